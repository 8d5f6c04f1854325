package co.zenvafen.messenger.http;

/**
 * Thrown when a request never produced a status code (bad URL, no connection, TLS setup or I/O
 * failure); callers treat it as a network error.
 */
public class HttpException extends Exception {

    public HttpException(String message, Throwable cause) {
        // Keeps the cause, so the underlying network error can still be inspected.
        super(message, cause);
    }
}
