/*
 * User roles by integer value; the store presenter compares the stored type with TUTOR's 3.
 */
package app.utils.enums

enum class UserType(val value: Int) {
    STUDENT(1),
    PARENT(2),
    TUTOR(3),
    GUEST(4)
}
