/*
 * An activity that adds nothing of its own to PlainActivity.
 */
package co.valmera.app.ui.tutor.batchdetails.resources.playvideo

import co.valmera.app.ui.common.PlainActivity

class PlayVideoActivity : PlainActivity()
