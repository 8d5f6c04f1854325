package co.zenvafen.messenger.util;

/**
 * Text helpers beside android.text.TextUtils, which does the work.
 */
public class TextUtils {

    /**
     * Joins the tokens' string forms with the delimiter, e.g. ("a", "b") with ", " gives "a, b".
     */
    public static String join(CharSequence delimiter, Iterable tokens) {
        // An empty iterable gives an empty string.
        return android.text.TextUtils.join(delimiter, tokens);
    }
}
