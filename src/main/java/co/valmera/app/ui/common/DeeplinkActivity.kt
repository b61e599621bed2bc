package co.valmera.app.ui.common

import android.os.Bundle
import app.videostore.home.VideoStoreFragment
import co.lynde.lfrnc.R

/**
 * The screen a deeplink names (sign-up sheet, study material, ...): PARAM_SCREEN, PARAM_ONE, PARAM_SOURCE.
 * SCREEN_STORE shows the store on the tab PARAM_ONE names.
 */
class DeeplinkActivity : PlainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every other screen keeps PlainActivity's listing of the extras.
        if (intent.getStringExtra("PARAM_SCREEN") != "SCREEN_STORE") return
        title = getString(R.string.store)
        textView.text = ""
        // Only on first creation: after recreation the fragment manager restores the store, and
        // adding it again would stack a second one; a missing PARAM_ONE becomes "".
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(android.R.id.content, VideoStoreFragment.newInstanceForTab(intent.getStringExtra("PARAM_ONE") ?: "")).commit()
    }

    /** The store loads once its view is set up (in onStart). */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        // Runs after onStart on every creation; with no store fragment present, nothing loads.
        super.onPostCreate(savedInstanceState)
        (supportFragmentManager.findFragmentById(android.R.id.content) as? VideoStoreFragment)?.loadStore()
    }
}
