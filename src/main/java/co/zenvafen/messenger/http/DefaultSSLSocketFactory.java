/*
 * Lazily creates and caches a TLS socket factory whose context gets null managers, which makes it
 * use the platform's default key and trust managers.
 */
package co.zenvafen.messenger.http;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class DefaultSSLSocketFactory {

    private static SSLSocketFactory sslSocketFactory = null;

    public static SSLSocketFactory getInstance() throws GeneralSecurityException {
        if(sslSocketFactory == null) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, null, null);

            sslSocketFactory = ctx.getSocketFactory();
        }

        return sslSocketFactory;
    }
}
