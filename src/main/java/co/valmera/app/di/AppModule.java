/*
 * Dagger bindings for app-wide services. It provides a Context from the bound Application, a
 * scheduler provider, a fresh CompositeDisposable on every request and the FirebaseMessaging
 * instance. It also exposes two presenter implementations under their generic presenter interface
 * types. None of these methods is scoped, so Dagger calls each one again for every injection
 * point.
 */
package co.valmera.app.di;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import app.utils.rx.AppSchedulerProvider;
import app.utils.rx.SchedulerProvider;
import app.videostore.home.VideoStorePresenter;
import app.videostore.home.VideoStorePresenterImpl;
import app.videostore.home.VideoStoreView;
import dagger.Module;
import dagger.Provides;
import io.reactivex.disposables.CompositeDisposable;
import lib.app.common.ui.tutor.home.batches.BatchesPresenter;
import lib.app.common.ui.tutor.home.batches.BatchesView;
import lib.app.common.ui.tutor.home.batches.MvpPresenter;

@Module
public class AppModule {

    @Provides
    Context provideContext(Application application) {
        // Returns the Application itself, so any injected Context lives as long as the app, not a
        // screen.
        return application;
    }

    @Provides
    SchedulerProvider provideSchedulerProvider() {
        // A new AppSchedulerProvider per injection, since the method is unscoped.
        return new AppSchedulerProvider();
    }

    /** Unscoped: each ViewModel disposes its own in onCleared. */
    @Provides
    CompositeDisposable provideCompositeDisposable() {
        return new CompositeDisposable();
    }

    @Provides
    FirebaseMessaging provideFirebaseMessaging() {
        // Unscoped, but getInstance returns the library's shared instance each time.
        return FirebaseMessaging.getInstance();
    }

    @Provides
    MvpPresenter<BatchesView> provideBatchesPresenter(BatchesPresenter presenter) {
        // Dagger must be able to build BatchesPresenter on its own; this method only exposes it
        // under the MvpPresenter<BatchesView> type.
        return presenter;
    }

    @Provides
    VideoStorePresenter<VideoStoreView> provideVideoStorePresenter(VideoStorePresenterImpl presenter) {
        // Same pattern: the implementation is handed out as the
        // VideoStorePresenter<VideoStoreView> interface.
        return presenter;
    }
}
