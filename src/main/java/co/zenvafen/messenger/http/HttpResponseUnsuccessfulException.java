/*
 * Checked exception for a non-success HTTP status, keeping the status code and an anonymized URL
 * for its message.
 */
package co.zenvafen.messenger.http;

public class HttpResponseUnsuccessfulException extends Exception {
    private final int statusCode;
    private final String anonymizedUrl;

    public HttpResponseUnsuccessfulException(int statusCode, HttpRequest request) {
        this.statusCode = statusCode;
        this.anonymizedUrl = HttpLogUtils.anonymizeUrl(request);
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gives the status class by integer division: 503 gives 5 and 404 gives 4.
     */
    public int getErrorType() {
        return statusCode / 100;
    }

    @Override
    public String getMessage() {
        return "Error response " + getStatusCode() + " for " + anonymizedUrl;
    }
}
