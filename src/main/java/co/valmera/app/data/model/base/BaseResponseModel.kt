/*
 * Open response base holding a success flag and an optional message.
 */
package co.valmera.app.data.model.base

open class BaseResponseModel(val success: Boolean, val message: String?)
