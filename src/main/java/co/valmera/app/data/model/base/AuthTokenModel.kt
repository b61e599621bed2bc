/*
 * Auth token payload: a nullable token string and its expiry time.
 */
package co.valmera.app.data.model.base

class AuthTokenModel(val authToken: AuthToken) {
    class AuthToken(val token: String?, val tokenExpiryTime: Long)
}
