/*
 * Base task for requests whose body is read as text. It converts the raw response into one with
 * the same code and headers and the body decoded as a UTF-8 String, leaving onSuccess to
 * subclasses.
 */
package co.zenvafen.messenger.http;

import co.zenvafen.messenger.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public abstract class HttpAsyncTask extends BaseHttpAsyncTask<HttpResponse<String>> {
    public HttpAsyncTask(HttpRequest request) {
        super(request);
    }

    @Override
    protected HttpResponse<String> convertHttpResponse(HttpResponse<InputStream> response) {
        HttpResponse<String> stringResponse = new HttpResponse<String>();
        stringResponse.setCode(response.getCode());
        stringResponse.setHeaders(response.getHeaders());
        stringResponse.setBody(stringFromInputStream(response.getBody()));
        return stringResponse;
    }

    /**
     * Reads 1024 characters at a time until read returns -1. A null stream gives an empty string,
     * and on an IOException the error is logged and the text read so far is returned.
     */
    private static String stringFromInputStream(InputStream is) {
        if (is == null) {
            return "";
        }
        char[] buf = new char[1024];
        StringBuilder out = new StringBuilder();
        Reader in;
        try {
            in = new InputStreamReader(is, "UTF-8");
            while(true) {
                int charsRead = in.read(buf, 0, buf.length);
                if(charsRead < 0) break;
                out.append(buf, 0, charsRead);
            }
        } catch (IOException e) {
            Log.d(HttpClient.class.getSimpleName(), new HttpException("Couldn't open input stream for reading", e));
        }

        return out.toString();
    }
}
