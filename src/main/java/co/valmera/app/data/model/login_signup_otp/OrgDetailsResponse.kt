/*
 * Organization details nested two levels deep, each level nullable.
 */
package co.valmera.app.data.model.login_signup_otp

class OrgDetailsResponse(val orgDetailsData: OrgDetailsData?) {
    class OrgDetailsData(val organizationDetails: OrganizationDetails?)
}
