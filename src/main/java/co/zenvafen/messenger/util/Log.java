/*
 * Static logging front end that turns a context object into a tag and forwards to one shared
 * Logger; setLogger swaps that Logger for every caller at once.
 */
package co.zenvafen.messenger.util;

public class Log {

    static private Logger logger = new StdIOLogger();

    public static void setLogger(Logger l) {
        logger = l;
    }

    public static void d(Object context, String message) {
        logger.d(tagName(context), message);
    }

    public static void d(Object context, String message, Exception e) {
        logger.e(tagName(context), message, e);
    }

    public static void d(Object context, Exception e) {
        logger.e(tagName(context), e.getMessage(), e);
    }

    public static void e(Object context, String message) {
        logger.e(tagName(context), message);
    }

    public static void e(Object context, String message, Exception e) {
        logger.e(tagName(context), message, e);
    }

    public static void e(Object context, Exception e) {
        logger.e(tagName(context), e.getMessage(), e);
    }

    /**
     * A String is used as the tag verbatim; any other object gives the simple name of its runtime
     * class.
     */
    static private String tagName(Object context) {
        return (context instanceof String ? (String) context : context.getClass().getSimpleName());
    }
}
