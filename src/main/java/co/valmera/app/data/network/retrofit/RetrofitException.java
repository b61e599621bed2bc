/*
 * Unchecked exception that classifies a failed server call by kind and keeps the HTTP status, a
 * message and whether the server reported an expired token. The constructor is private, so
 * httpError, networkError and unexpectedError are the only ways to build one. httpError parses the
 * error body, while the other two keep the cause and its message with code 0.
 */
package co.valmera.app.data.network.retrofit;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

/** A failed server call: an HTTP error answer, a network failure, or anything unexpected. */
public class RetrofitException extends RuntimeException {

    public enum ErrorKind {
        NETWORK,
        HTTP,
        UNEXPECTED
    }

    private final ErrorKind kind;
    /**
     * The HTTP status for the HTTP kind; 0 for the network and unexpected kinds, which have no
     * response.
     */
    private final int code;
    private final String errorMessage;
    private final boolean tokenExpired;

    private RetrofitException(ErrorKind kind, int code, String errorMessage, boolean tokenExpired, Throwable cause) {
        // Passes the message to the superclass too, so getMessage() and getErrorMessage() return
        // the same text.
        super(errorMessage, cause);
        this.kind = kind;
        this.code = code;
        this.errorMessage = errorMessage;
        this.tokenExpired = tokenExpired;
    }

    /** An HTTP error; the server's body is {"message": ..., "tokenExpired": ...}. */
    public static RetrofitException httpError(int code, String body) {
        String message = null;
        boolean expired = false;
        try {
            // Empty, malformed or non-object text makes parseString or getAsJsonObject throw, and
            // the catch below leaves message null and expired false.
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // Read before tokenExpired: if this line throws, expired keeps its false default.
            message = json.has("message") ? json.get("message").getAsString() : null;
            // Example: {"message":"Session over","tokenExpired":true} yields that message and
            // true; a body without tokenExpired yields false.
            expired = json.has("tokenExpired") && json.get("tokenExpired").getAsBoolean();
        } catch (RuntimeException ignored) {
            // a body that is not the server's JSON carries no message
        }
        // No cause, since an HTTP error answer has no underlying throwable.
        return new RetrofitException(ErrorKind.HTTP, code, message, expired, null);
    }

    public static RetrofitException networkError(IOException exception) {
        // Code 0 because no HTTP response exists; the IOException is kept as the cause.
        return new RetrofitException(ErrorKind.NETWORK, 0, exception.getMessage(), false, exception);
    }

    public static RetrofitException unexpectedError(Throwable throwable) {
        return new RetrofitException(ErrorKind.UNEXPECTED, 0, throwable.getMessage(), false, throwable);
    }

    public ErrorKind getKind() {
        return kind;
    }

    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isTokenExpired() {
        return tokenExpired;
    }
}
