/*
 * An activity that adds nothing of its own to PlainActivity.
 */
package co.valmera.app.ui.tutor.smsrecharge

import co.valmera.app.ui.common.PlainActivity

class SmsRechargeActivity : PlainActivity()
