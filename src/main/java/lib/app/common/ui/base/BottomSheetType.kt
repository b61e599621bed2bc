package lib.app.common.ui.base

/** The bottom sheets a deeplink can open; the alias names the sheet in the deeplink. */
enum class BottomSheetType(val alias: String) {
    /**
     * Changing the alias changes what a deeplink must carry to open this sheet.
     */
    SIGNUP("signup")
}
