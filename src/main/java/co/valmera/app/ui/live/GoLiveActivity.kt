/*
 * A screen class that adds no members to `PlainActivity`.
 */
package co.valmera.app.ui.live

import co.valmera.app.ui.common.PlainActivity

class GoLiveActivity : PlainActivity()
