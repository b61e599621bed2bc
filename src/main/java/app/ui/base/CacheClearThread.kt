package app.ui.base

import co.valmera.app.ValmeraApplication

/** Deletes what the app keeps in its cache directory. */
class CacheClearThread : Thread() {
    override fun run() {
        // listFiles answers null when the directory is missing, in which case nothing is deleted.
        ValmeraApplication.getInstance().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
}
