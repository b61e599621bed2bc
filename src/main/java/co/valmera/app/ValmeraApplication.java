/*
 * Application subclass that builds the Dagger AppComponent in onCreate and holds app-wide objects:
 * two separate RxBus instances, a DownloadManager created on first use, and static references to
 * itself and to a survey fragment. getInstance and getComponent return null until onCreate has
 * run.
 */
package co.valmera.app;

import android.app.Application;

import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackFragment;

import app.common.download.DownloadManager;
import app.utils.rx.RxBus;
import co.valmera.app.di.AppComponent;
import co.valmera.app.di.DaggerAppComponent;
import timber.log.Timber;

public class ValmeraApplication extends Application {

    private static ValmeraApplication instance;

    /** The store's survey, prepared for SMSurveyActivity to show. */
    public static SMFeedbackFragment surveyFragment;

    private final RxBus socketEventBus = new RxBus();
    private DownloadManager downloadManager;

    /** Download events from the server's socket (DownloadSocketEvent, DownloadUpdateSocketEvent). */
    public RxBus socketEventBus() {
        return socketEventBus;
    }

    public DownloadManager downloadManager() {
        // Created on the first call with this application as its argument; later calls return that
        // same instance.
        if (downloadManager == null) {
            downloadManager = new DownloadManager(this);
        }
        return downloadManager;
    }

    public DownloadManager.DownloadConfig buildDownloadConfig(boolean wifiOnly) {
        return new DownloadManager.DownloadConfig(wifiOnly);
    }

    private AppComponent component;
    /**
     * Separate from socketEventBus, so events posted on one never reach subscribers of the other.
     */
    private final RxBus eventBus = new RxBus();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Timber.plant(new Timber.DebugTree());
        component = DaggerAppComponent.factory().create(this);
    }

    public static ValmeraApplication getInstance() {
        return instance;
    }

    public AppComponent getComponent() {
        return component;
    }

    /** The application-wide event bus (RefreshBatchesEvent, RefreshEvent, ...). */
    public RxBus getEventBus() {
        return eventBus;
    }
}
