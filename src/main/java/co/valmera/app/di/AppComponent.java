package co.valmera.app.di;

import android.app.Application;

import javax.inject.Singleton;

import app.course.overview.CourseOverviewFragment;
import co.valmera.app.ui.home.HomeActivity;
import dagger.BindsInstance;
import dagger.Component;

@Singleton
@Component(modules = AppModule.class)
public interface AppComponent {

    void inject(HomeActivity activity);

    // tutor home (issue 4)

    // store (issue 5)

    // chat (issue 6)

    // course screen (issues 7-9)
    void inject(CourseOverviewFragment fragment);

    @Component.Factory
    interface Factory {
        AppComponent create(@BindsInstance Application application);
    }
}
