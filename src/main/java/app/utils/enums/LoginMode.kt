/*
 * Login states, each carrying an integer type: logged out 0, logged in 1.
 */
package app.utils.enums

enum class LoginMode(val type: Int) {
    MODE_LOGGED_OUT(0),
    MODE_LOGGED_IN(1)
}
