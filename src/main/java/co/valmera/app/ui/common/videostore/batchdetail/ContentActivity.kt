/*
 * A screen class that adds no members to `PlainActivity`.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import co.valmera.app.ui.common.PlainActivity

class ContentActivity : PlainActivity()
