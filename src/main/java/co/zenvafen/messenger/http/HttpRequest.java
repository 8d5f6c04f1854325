package co.zenvafen.messenger.http;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request as HttpClient sends it: method, absolute URL, headers and a body that is either
 * a string or a file. Only POST and PUT send the body.
 */
public class HttpRequest {

    private final String method;
    private final String url;
    /**
     * May be null; subclasses may replace or add to it after construction.
     */
    protected Map<String, String> headers;
    private final String body;
    private final File file;

    public HttpRequest(String method, String url, Map<String, String> headers) {
        // No body means an empty string, not null, so a string body is always present and
        // hasFileBody is false.
        this(method, url, headers, "");
    }

    public HttpRequest(String method, String url, Map<String, String> headers, Map<String, String> params) {
        // params must not be null; it is encoded into the body once, here at construction.
        this(method, url, headers, bodyFromParams(params));
    }

    public HttpRequest(String method, String url, Map<String, String> headers, String body) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        // Exactly one of body and file is set, and hasFileBody tells which one.
        this.file = null;
    }

    public HttpRequest(String method, String url, Map<String, String> headers, File file) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = null;
        this.file = file;
    }

    /**
     * Form-encodes the parameters as k=v pairs joined by '&', both sides URL-encoded as UTF-8; a
     * null value is sent as an empty one, e.g. {a=1, b=null} gives "a=1&b=".
     */
    protected static String bodyFromParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // Pairs come out in the map's iteration order.
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder uses form encoding, so a space becomes '+', e.g. "a b" gives "a+b".
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
                if (param.getValue() != null) {
                    sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBody() {
        return body;
    }

    public File getFile() {
        return file;
    }

    public boolean hasFileBody() {
        return file != null;
    }

    /**
     * Plain requests trust the platform's default certificate authorities.
     */
    public SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException, IOException {
        return DefaultSSLSocketFactory.getInstance();
    }
}
