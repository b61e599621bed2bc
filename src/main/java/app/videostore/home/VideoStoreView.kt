package app.videostore.home

import co.valmera.app.data.model.videostore.storetabs.TabModel

/** What the store's presenter shows on the store screen. */
interface VideoStoreView {

    /**
     * tabs may be null.
     */
    fun showTabs(tabs: ArrayList<TabModel>?)

    fun showNoConnection(message: String)

    /**
     * hash is blank when there is no survey.
     */
    fun checkSurveyHash(hash: String)
}
