package co.zenvafen.messenger.util;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import co.zenvafen.messenger.App;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Shows a phone number formatted as it would be while typed, for the account's region (or the
 * network's before sign-up), e.g. "4155552671" as "(415) 555-2671" in the US.
 */
public class PhoneNumberTransformationMethod implements TransformationMethod {

    private static PhoneNumberTransformationMethod instance;

    /**
     * One shared instance, so views share the formatter and its cached region.
     */
    public static PhoneNumberTransformationMethod getInstance() {
        if (instance == null) {
            instance = new PhoneNumberTransformationMethod();
        }
        return instance;
    }

    /**
     * Kept between calls and cleared for each, so the region's metadata is looked up only when the
     * region changes; calls are serialised because a formatter holds state.
     */
    private AsYouTypeFormatter formatter;
    private String formatterRegionCode;

    /**
     * Separators in the source are dropped and the remaining dialable characters (digits, '+', '*',
     * '#') are formatted afresh; a source with none is returned unchanged.
     */
    @Override
    public synchronized CharSequence getTransformation(CharSequence source, View view) {
        // The account's region comes first, then the network's.
        String regionCode = App.getAccountRegionCode();
        if (regionCode == null) {
            regionCode = App.getNetworkRegionCode();
        }
        if (regionCode == null) {
            // "ZZ" is libphonenumber's unknown region, used when neither region is known.
            regionCode = "ZZ";
        }
        if (formatter == null || !regionCode.equals(formatterRegionCode)) {
            formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(regionCode);
            formatterRegionCode = regionCode;
        } else {
            // Clears the previous call's digits so they don't run into this number.
            formatter.clear();
        }

        String formatted = null;
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.isDigit(c) || c == '+' || c == '*' || c == '#') {
                // Each inputDigit returns all input formatted so far, so the last result is the
                // whole number.
                formatted = formatter.inputDigit(c);
            }
        }
        return formatted == null ? source : formatted;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
                               Rect previouslyFocusedRect) {
    }
}
