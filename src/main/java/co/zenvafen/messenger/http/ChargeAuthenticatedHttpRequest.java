/*
 * Request type that adds an Authorization header, taken from App.getAccountPassword(), on top of
 * the User-Agent header that ChargeHttpRequest sets. Every constructor ends in one of the two that
 * call super and then put the header, so it is set whatever form the body takes.
 */
package co.zenvafen.messenger.http;

import co.zenvafen.messenger.App;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChargeAuthenticatedHttpRequest extends ChargeHttpRequest {

    public ChargeAuthenticatedHttpRequest(String method, String path, Map<String, String> headers, String body) {
        super(method, path, headers, body);
        // ChargeHttpRequest has already replaced a null headers map with an empty one, which the
        // (method, path, body) form relies on because it passes null.
        getHeaders().put("Authorization", App.getAccountPassword());
    }

    public ChargeAuthenticatedHttpRequest(String method, String path, String body) {
        this(method, path, null, body);
    }

    public ChargeAuthenticatedHttpRequest(String method, String path) {
        this(method, path, "");
    }

    public ChargeAuthenticatedHttpRequest(String method, String path, Map<String, String> params) {
        this(method, path, bodyFromParams(params));
    }

    public ChargeAuthenticatedHttpRequest(String method, String url, File file) {
        this(method, url, new HashMap<String, String>(), file);
    }

    public ChargeAuthenticatedHttpRequest(String method, String url, Map<String, String> headers, File file) {
        super(method, url, headers, file);
        getHeaders().put("Authorization", App.getAccountPassword());
    }
}
