package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.ui.common.PlainActivity

/**
 * Pays for a course: PARAM_COURSE_ID, PARAM_AMOUNT (paise), PARAM_STATE, PARAM_COUPON_CODE. Payment is
 * billing, which is not rebuilt here: the screen shows what it was started with and takes no payment,
 * so the course stays unpaid.
 */
class CoursePaymentActivity : PlainActivity()
