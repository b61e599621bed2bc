package co.valmera.app.data.model.login_signup_otp

/** The sign-in answer: the session and the details of the user's role. */
class SignInResponse(
    val userLoginDetails: UserLoginDetails?,
    val tutorLoginDetails: TutorLoginDetails?,
    val studentLoginDetails: StudentLoginDetails?,
    val parentLoginDetails: ParentLoginDetails?
)
