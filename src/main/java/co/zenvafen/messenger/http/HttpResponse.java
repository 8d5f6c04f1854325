package co.zenvafen.messenger.http;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status code, headers, content type and body of one response; the body type depends on the
 * stage, the raw stream from HttpClient or what a task converted it to.
 */
public class HttpResponse<T> {

    private int code;
    /**
     * Starts as an empty case-insensitive map, so getHeaders never returns null, even before
     * setHeaders.
     */
    private Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private String contentType;
    private T body;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Header names are looked up ignoring case, e.g. get("Content-Type") finds "content-type".
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Copies the headers into a case-insensitive map, as Android's connection gives them; the
     * status line, which the connection keys under null, is left out.
     */
    public void setHeaders(Map<String, List<String>> headers) {
        // A fresh map each call, so no header from an earlier call survives. The value lists are
        // stored as given, not copied.
        this.headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() != null) {
                this.headers.put(header.getKey(), header.getValue());
            }
        }
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public T getBody() {
        return body;
    }

    public void setBody(T body) {
        this.body = body;
    }

    /**
     * True for any 2xx status.
     */
    public boolean isSuccess() {
        // Integer division keeps only the hundreds, e.g. 204 gives 2 and 304 gives 3; a negative
        // code is never a success.
        return code / 100 == 2;
    }

    /**
     * Redirects (3xx) count as failures here as well.
     */
    public void throwIfUnsuccessful(HttpRequest request) throws HttpResponseUnsuccessfulException {
        if (!isSuccess()) {
            throw new HttpResponseUnsuccessfulException(code, request);
        }
    }
}
