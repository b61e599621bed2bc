/*
 * A screen class that adds no members to `PlainActivity`.
 */
package co.valmera.app.ui.student.cms.instructions

import co.valmera.app.ui.common.PlainActivity

class InstructionsActivity : PlainActivity()
