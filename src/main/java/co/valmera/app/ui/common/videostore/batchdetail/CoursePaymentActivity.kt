package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.ui.common.PlainActivity

/** Pays for a course: PARAM_COURSE_ID, PARAM_AMOUNT (paise), PARAM_STATE, PARAM_COUPON_CODE. */
class CoursePaymentActivity : PlainActivity()
