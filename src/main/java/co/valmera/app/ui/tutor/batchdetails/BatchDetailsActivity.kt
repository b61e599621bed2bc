package co.valmera.app.ui.tutor.batchdetails

import co.valmera.app.ui.common.PlainActivity

/** A batch's details: PARAM_BATCH_CODE, param_open_tab, PARAM_OPEN_TAB_JOIN. */
class BatchDetailsActivity : PlainActivity()
