/*
 * A screen class that adds no members to `PlainActivity`.
 */
package co.valmera.app.ui.common.jwplayer

import co.valmera.app.ui.common.PlainActivity

class JWPlayerActivity : PlainActivity()
