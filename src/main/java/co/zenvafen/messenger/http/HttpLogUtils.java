package co.zenvafen.messenger.http;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * Utilities for logging HTTP requests and errors.
 */
public class HttpLogUtils {
	/**
	 * Matches any run of digits, so segments with ids are hidden.
	 */
	private static final Pattern pattern = Pattern.compile("\\d+");
	
	/**
	 * Anonymize the given request for logging.
	 */
	public static String anonymizeUrl(HttpRequest httpRequest) {
		return anonymizeUrl(httpRequest.getUrl(), httpRequest.getMethod());
	}
	
	/**
	 * Anonymize the given url for logging: only the path is kept, and path segments
	 * containing digits are masked.
	 */
	public static String anonymizeUrl(String url, String method) {
		URI uri = URI.create(url);

        String path = uri.getPath();

        StringBuilder sb = new StringBuilder(method).append(" ");
        for (String part : path.split("/")) {
            if (pattern.matcher(part).find()) {
            	sb.append("/...");
            } else if (!part.isEmpty()) {
            	sb.append("/").append(part);
            }
        }
        
        return sb.toString();
	}
}
