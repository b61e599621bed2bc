/*
 * Singleton-scoped Dagger component over AppModule, created from the Application through its
 * Factory; ValmeraApplication builds it in onCreate. It injects the listed activities and
 * fragments and exposes DataManager to anyone holding the component.
 */
package co.valmera.app.di;

import android.app.Application;

import javax.inject.Singleton;

import app.course.overview.CourseOverviewFragment;
import app.data.DataManager;
import app.videostore.home.VideoStoreFragment;
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity;
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity;
import co.valmera.app.ui.common.videostore.coursestab.CoursesTabFragment;
import co.valmera.app.ui.home.HomeActivity;
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity;
import co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment;
import dagger.BindsInstance;
import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    void inject(HomeActivity activity);

    // The download manager and the receipt service fetch files
    DataManager dataManager();

    void inject(BatchesFragment fragment);

    void inject(CreateBatchActivity activity);

    void inject(VideoStoreFragment fragment);

    void inject(CoursesTabFragment fragment);

    void inject(SelectRecipientActivity activity);

    void inject(ShowAllFiltersActivity activity);

    void inject(CourseOverviewFragment fragment);

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance Application application);
    }
}
