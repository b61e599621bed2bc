/*
 * Tutor login part: tutor id, premium plan fields, an untyped upgrade model and optional
 * organization details.
 */
package co.valmera.app.data.model.login_signup_otp

class TutorLoginDetails(
    val tutorId: Int,
    val premiumExpiry: Long,
    val premiumStatus: String?,
    val premiumType: Int,
    val upgradeToProModel: Any?,
    val organizationDetails: OrganizationDetails?
)
