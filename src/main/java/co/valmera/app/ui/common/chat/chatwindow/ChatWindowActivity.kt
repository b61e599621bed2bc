/*
 * Chat window screen; all its behaviour is PlainActivity's extras display.
 */
package co.valmera.app.ui.common.chat.chatwindow

import co.valmera.app.ui.common.PlainActivity

class ChatWindowActivity : PlainActivity()
