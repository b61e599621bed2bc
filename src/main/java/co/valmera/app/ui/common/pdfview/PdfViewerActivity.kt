/*
 * A screen class that adds no members to `PlainActivity`.
 */
package co.valmera.app.ui.common.pdfview

import co.valmera.app.ui.common.PlainActivity

class PdfViewerActivity : PlainActivity()
