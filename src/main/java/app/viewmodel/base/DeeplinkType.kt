/*
 * Deeplink kinds, each carrying its alias text; sign-up is the only one.
 */
package app.viewmodel.base

enum class DeeplinkType(val alias: String) {
    SIGNUP("signup")
}
