/*
 * Student login part: the student id and an untyped, nullable parents value.
 */
package co.valmera.app.data.model.login_signup_otp

class StudentLoginDetails(val studentId: Int, val parents: Any?)
