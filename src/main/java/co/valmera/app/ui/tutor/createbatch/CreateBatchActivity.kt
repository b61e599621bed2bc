/*
 * Posts the name the tutor typed to the server as a JSON body, together with the saved access
 * token, and closes with RESULT_OK once the call succeeds. The component injects dataManager and
 * schedulerProvider in onCreate, before any click can reach createBatch. The request runs on the
 * io scheduler, and its outcome is handled back on the ui scheduler, where the views may be
 * touched.
 */
package co.valmera.app.ui.tutor.createbatch

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.data.DataManager
import app.utils.rx.SchedulerProvider
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import com.google.gson.JsonObject
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_create_batch.*
import javax.inject.Inject

/** Creates a batch on the server from the name the tutor types; RESULT_OK once the batch exists. */
class CreateBatchActivity : AppCompatActivity() {

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ValmeraApplication).component.inject(this)
        setTitle(R.string.add_batch)
        setContentView(R.layout.activity_create_batch)
        bt_create_batch.setOnClickListener { createBatch() }
    }

    private fun createBatch() {
        // Disabled so that a second tap cannot post a second batch while this one is in flight;
        // only the error path enables it again.
        bt_create_batch.isEnabled = false
        val body = JsonObject().apply { addProperty("name", et_batch_name.text.toString()) }
        disposables.add(
            dataManager.createBatch(dataManager.getAccessToken(), body)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    setResult(RESULT_OK)
                    finish()
                }, { error ->
                    bt_create_batch.isEnabled = true
                    Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                })
        )
    }

    override fun onDestroy() {
        // Disposing drops the pending request, so a reply that arrives after the screen is gone
        // never touches its views.
        disposables.dispose()
        super.onDestroy()
    }
}
