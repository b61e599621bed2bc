/*
 * A parent's id and the list of children linked to the account.
 */
package co.valmera.app.data.model.login_signup_otp

import co.valmera.app.data.model.base.StudentBaseModel

class ParentLoginDetails(val parentId: Int, val children: List<StudentBaseModel>)
