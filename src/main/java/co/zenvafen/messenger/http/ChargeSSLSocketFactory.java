/*
 * Builds and caches the socket factory that ChargeHttpRequest hands to HTTPS connections. The
 * first call loads a BKS key store bundled as a class resource and builds trust managers from it,
 * so server certificates are checked against that store's entries rather than the system ones. It
 * then wraps them in a TLS context; later calls return the cached factory.
 */
package co.zenvafen.messenger.http;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ChargeSSLSocketFactory {
    private static final String TRUSTSTORE_PASSWORD = "TRUSTSTORE_PASSWORD_PLACEHOLDER";

    private static SSLSocketFactory sslSocketFactory = null;

    public static SSLSocketFactory getInstance() throws GeneralSecurityException, IOException {
        if(sslSocketFactory == null) {
            InputStream trustStoreInStream = ChargeSSLSocketFactory.class
                    .getResourceAsStream("/co/zenvafen/messenger/http/charge.co.truststore");
            KeyStore trustStore = KeyStore.getInstance("BKS");
            trustStore.load(trustStoreInStream, TRUSTSTORE_PASSWORD.toCharArray());
            trustStoreInStream.close();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);

            SSLContext ctx = SSLContext.getInstance("TLS");
            // No key managers are passed, so no client certificate is offered.
            ctx.init(null, tmf.getTrustManagers(), null);

            sslSocketFactory = ctx.getSocketFactory();
        }

        return sslSocketFactory;
    }
}
