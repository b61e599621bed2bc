/*
 * A screen class that adds no members to `PlainActivity`.
 */
package co.valmera.app.ui.student.cms.web

import co.valmera.app.ui.common.PlainActivity

class CMSWebviewActivity : PlainActivity()
