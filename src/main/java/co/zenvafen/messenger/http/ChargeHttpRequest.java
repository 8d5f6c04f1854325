/*
 * Request type that adds a User-Agent header in each of its constructors and makes HTTPS
 * connections use ChargeSSLSocketFactory instead of the platform default. The three URI constants
 * hold base addresses for the app's hosts.
 */
package co.zenvafen.messenger.http;

import android.net.Uri;

import co.zenvafen.messenger.App;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public class ChargeHttpRequest extends HttpRequest {

    public static final Uri CONTACTS_URI_BASE = Uri.parse("https://contacts.messenger.example");
    public static final Uri AUTH_URI_BASE = Uri.parse("https://auth.messenger.example");
    public static final Uri API_URI_BASE = Uri.parse("https://api.messenger.example");

    /**
     * Computed once when the class loads, so the version name is read at that time.
     */
    private static final String USER_AGENT_PREFIX = "messenger-android/" + App.getVersionName();

    public ChargeHttpRequest(String method, String url, Map<String, String> headers, Map<String, String> params) {
        this(method, url, headers, bodyFromParams(params));
    }

    public ChargeHttpRequest(String method, String url, Map<String, String> headers, String body) {
        super(method, url, headers, body);
        setUserAgentHeader();
    }

    public ChargeHttpRequest(String method, String url, Map<String, String> headers, File file) {
        super(method, url, headers, file);
        setUserAgentHeader();
    }

    private void setUserAgentHeader() {
        if(headers == null) {
            headers = new HashMap<String, String>();
        }

        // With version name V and http.agent value A, the header is "messenger-android/V A"; if
        // the property is unset, the value ends in a trailing space.
        headers.put("User-Agent", USER_AGENT_PREFIX + " " + System.getProperty("http.agent", ""));
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() throws GeneralSecurityException, IOException {
        return ChargeSSLSocketFactory.getInstance();
    }
}
