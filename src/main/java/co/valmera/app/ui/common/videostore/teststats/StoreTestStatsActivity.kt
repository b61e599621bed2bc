package co.valmera.app.ui.common.videostore.teststats

import co.valmera.app.ui.common.PlainActivity

class StoreTestStatsActivity : PlainActivity()
