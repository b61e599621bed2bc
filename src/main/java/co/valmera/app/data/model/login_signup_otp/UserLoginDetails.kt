/*
 * Login part common to all roles: access and refresh tokens with an expiry time, the user,
 * optional notification settings, and organization details, which are non-null here unlike in
 * TutorLoginDetails.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.UserBaseModel

class UserLoginDetails(
    val token: String?,
    val refreshToken: String?,
    val tokenExpiryTime: Long,
    val user: UserBaseModel,
    val userSettings: UserSettings?,
    val organizationDetails: OrganizationDetails
) {
    class UserSettings(val sms: Boolean, val emails: Boolean, val notifications: Boolean)
}
