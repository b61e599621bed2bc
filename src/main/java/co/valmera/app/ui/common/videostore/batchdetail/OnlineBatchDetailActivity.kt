package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.ui.common.PlainActivity

/** The course screen (PARAM_COURSE_ID, PARAM_COURSE_NAME). */
class OnlineBatchDetailActivity : PlainActivity()
