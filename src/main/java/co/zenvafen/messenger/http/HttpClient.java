/*
 * Sends one HttpRequest over HttpURLConnection and returns the status, headers, content type and
 * an open body stream. send parses the URL, opens any file body, opens the connection, applies the
 * request's SSL socket factory for HTTPS, and sets timeouts, method and headers. It then writes
 * the body for POST and PUT and reads the response code. The failures caught along the way are
 * logged with the anonymized URL and rethrown as HttpException, and the connection is disconnected
 * first once it exists.
 */
package co.zenvafen.messenger.http;

import co.zenvafen.messenger.util.IOUtils;
import co.zenvafen.messenger.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

public class HttpClient {
    static {
        // Disable connection reuse so every request opens a fresh connection.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Connect timeouts only: 3000 ms for ordinary requests and 15000 ms when the body is a file.
     */
    private static int TEXT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(3);
    private static int FILE_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(15);

    public static HttpResponse<InputStream> send(HttpRequest httpRequest) throws HttpException {
        String method = httpRequest.getMethod();

        URL url;

        try {
            url = new URL(httpRequest.getUrl());
        } catch (MalformedURLException e) {
            Log.e(HttpClient.class.getSimpleName(),
                    "Request to invalid URL " + HttpLogUtils.anonymizeUrl(httpRequest));
            throw new HttpException("Attempt to make a request to an invalid URL: "
                    + httpRequest.getUrl(), e);
        }

        Map<String, String> headers = httpRequest.getHeaders();
        String body = httpRequest.getBody();

        FileInputStream inputStream = null;

        // The file is opened before the connection, so a missing file fails without any network
        // work.
        if (httpRequest.hasFileBody()) {
            try {
                inputStream = new FileInputStream(httpRequest.getFile());
            } catch (FileNotFoundException e) {
                Log.e(HttpClient.class.getSimpleName(), "Couldn't open input stream for file body "
                    + HttpLogUtils.anonymizeUrl(httpRequest));
                throw new HttpException("Couldn't open input stream for file body: "
                    + url.toString(), e);
            }
        }

        HttpURLConnection connection;

        try {
            // A URL with another scheme, such as file:, yields a non-HTTP connection, and the cast
            // throws.
            connection = (HttpURLConnection) url.openConnection();
        } catch (ClassCastException e) {
            Log.e(HttpClient.class.getSimpleName(),
                    "Couldn't open a connection to URL, wasn't an HTTP URL: "
                            + HttpLogUtils.anonymizeUrl(httpRequest));
            throw new HttpException("URL wasn't an HTTP(S) URL: " + url.toString(), e);
        } catch (IOException e) {
            Log.e(HttpClient.class.getSimpleName(),
                    "Couldn't open a connection to URL "
                            + HttpLogUtils.anonymizeUrl(httpRequest));
            throw new HttpException("Couldn't open a connection to URL: " + url.toString(), e);
        }

        // HTTPS connections use whatever factory the request supplies, which ChargeHttpRequest
        // overrides.
        if(connection instanceof HttpsURLConnection) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(httpRequest.getSSLSocketFactory());
            } catch (IOException | GeneralSecurityException e) {
                connection.disconnect();
                Log.e(HttpClient.class.getSimpleName(),
                        "Couldn't build a pinned SSLSocketFactory "
                                + HttpLogUtils.anonymizeUrl(httpRequest));
                throw new HttpException("Couldn't build a pinned SSLSocketFactory", e);
            }
        }

        connection.setConnectTimeout(httpRequest.hasFileBody() ? FILE_TIMEOUT : TEXT_TIMEOUT);
        // Zero means reads never time out, so once connected, a slow response is not cut off by a
        // timeout.
        connection.setReadTimeout(0);

        try {
            // Must be set before the connection is used; an unsupported method name raises
            // ProtocolException.
            connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            connection.disconnect();
            Log.e(HttpClient.class.getSimpleName(),
                    "Attempt to set an invalid HTTP method "
                            + HttpLogUtils.anonymizeUrl(httpRequest));
            throw new HttpException("Attempt to set an invalid HTTP method", e);
        }

        if (headers != null) {
            for(Map.Entry<String, String> headerEntry : headers.entrySet()) {
                connection.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }
        }

        // Only POST and PUT send a body; for other methods the body string and file are not
        // written.
        if (method.equals("POST") || method.equals("PUT")) {
            connection.setDoOutput(true);
            try {
                if (httpRequest.hasFileBody()) {
                    // Fixed-length mode sends a Content-Length header and streams the body without
                    // buffering all of it; it must be set before getOutputStream is called.
                    connection.setFixedLengthStreamingMode((int) httpRequest.getFile().length());
                    OutputStream outStream = connection.getOutputStream();
                    IOUtils.copyLarge(inputStream, outStream);
                    outStream.flush();
                } else {
                    // The string is encoded with the default charset, so a body "a=1" gives 3
                    // bytes and Content-Length 3.
                    byte[] bytes = body.getBytes();
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream outStream = connection.getOutputStream();
                    outStream.write(bytes);
                }
            } catch (IOException e) {
                connection.disconnect();
                Log.e(HttpClient.class.getSimpleName(), "Couldn't open output stream "
                        + HttpLogUtils.anonymizeUrl(httpRequest));
                throw new HttpException("Couldn't open output stream for " + method + ": "
                    + url.toString(), e);
            } finally {
                // The file stream is closed here whether the write succeeded or failed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(HttpClient.class, "Unable to close stream", e);
                    }
                }
            }
        }

        HttpResponse<InputStream> response = new HttpResponse<InputStream>();

        try {
            // getResponseCode performs the request if it has not been sent yet, so network
            // failures for methods without a body surface here.
            response.setCode(connection.getResponseCode());
        } catch (IOException e) {
            connection.disconnect();
            Log.e(HttpClient.class.getSimpleName(), "Couldn't get response code; request must have failed "
                + HttpLogUtils.anonymizeUrl(httpRequest));
            throw new HttpException("Couldn't get response code; request must have failed: "
                    + url.toString(), e);
        }

        response.setHeaders(connection.getHeaderFields());
        response.setContentType(connection.getContentType());

        try {
            // For error statuses, HttpURLConnection throws from getInputStream, so the body of a
            // 4xx or 5xx response is read from the error stream instead.
            response.setBody(connection.getInputStream());
        } catch (IOException e) {
            response.setBody(connection.getErrorStream());
        }

        // The connection stays open, and the caller reads and owns the body stream.
        return response;
    }
}
