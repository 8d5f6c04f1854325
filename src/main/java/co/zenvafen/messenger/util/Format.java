/*
 * Parses loosely typed phone numbers with libphonenumber and renders them for display, for dialing
 * and in E.164 form, or looks up their region and geocoded place. Every public method that parses
 * goes through parseNumber. It first strips the input down to digits, star, hash and plus, then
 * parses it against a default region. A parse failure becomes null, and each caller picks its own
 * fallback: an empty string, null, false or the stripped input. The account region from App
 * decides between national and international display. When no region is given, the network region
 * is tried before the account region.
 */
package co.zenvafen.messenger.util;

import android.text.TextUtils;

import co.zenvafen.messenger.App;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;

import java.util.Locale;

public class Format {

    static private PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    static private PhoneNumberOfflineGeocoder geocoder = PhoneNumberOfflineGeocoder.getInstance();

    static public String geocodeFromNumber(String number, String region) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(number, region);
        return (null == phoneNumber
                ? ""
                : geocoder.getDescriptionForNumber(phoneNumber, Locale.getDefault(), App.getAccountRegionCode()));
    }

    /**
     * Returns null instead of throwing when the number cannot be parsed, for example empty input.
     */
    static private Phonenumber.PhoneNumber parseNumber(String pseudoNumber, String defaultRegion) {
        Phonenumber.PhoneNumber phoneNumber = null;
        try {
            phoneNumber = phoneNumberUtil.parse(numberAsRaw(pseudoNumber), defaultRegion);
        } catch (NumberParseException e) {
            // Ignore
        }
        return phoneNumber;
    }

    public static boolean isValidNumberForRegion(String phoneNumber, String regionCode) {
        final Phonenumber.PhoneNumber parsedPhoneNumber = parseNumber(phoneNumber, regionCode);
        return (null == parsedPhoneNumber ? false : phoneNumberUtil.isValidNumberForRegion(parsedPhoneNumber, regionCode));
    }

    public static String getRegionCodeFromNumber(String phoneNumber) {
        // ZZ is libphonenumber's unknown region, so only numbers written with a leading plus and
        // country code can parse; any others yield null.
        Phonenumber.PhoneNumber parsedPhoneNumber = parseNumber(phoneNumber, "ZZ");
        return null == parsedPhoneNumber ? null : phoneNumberUtil.getRegionCodeForNumber(parsedPhoneNumber);
    }

    public static Country getCountryFromNumber(String phoneNumber) {
        final String regionCode = getRegionCodeFromNumber(phoneNumber);
        Country country = Country.findByRegionCode(regionCode);
        // The unknown-country entry is reported as null, so callers see a single "no country"
        // value.
        if (null != country && country.equals(Country.UNKNOWN_COUNTRY)) {
            country = null;
        }
        return country;
    }

    static public String numberForDisplay(String pseudoNumber, String defaultRegion) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(pseudoNumber, defaultRegion);

        final String number;
        if (null == phoneNumber) {
            number = pseudoNumber == null ? "" : pseudoNumber;
        } else if (defaultRegion != null && defaultRegion.equals(App.getAccountRegionCode())) {
            number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
        } else {
            number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        return number;
    }

    static public String numberForDialing(String pseudoNumber, String defaultRegion) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(pseudoNumber, defaultRegion);

        final String number;
        if (null == phoneNumber) {
            // Unparseable input is still dialed as its stripped characters rather than being
            // dropped.
            number = pseudoNumber == null ? "" : numberAsRaw(pseudoNumber);
        } else {
            number = phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        }
        return number;
    }

    static public String numberAsRaw(String pseudoNumber) {
        return (TextUtils.isEmpty(pseudoNumber)
                ? ""
                : PhoneNumberTransformationMethod.getInstance().getTransformation(pseudoNumber, null)
                .toString()
                .replaceAll("[^0-9*#+]", ""));
    }

    static public String numberAsE164(String pseudoNumber, String defaultRegion) {
        final Phonenumber.PhoneNumber phoneNumber = parseNumber(pseudoNumber, defaultRegion);
        return (null == phoneNumber
                ? null
                : phoneNumberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164));
    }

    static public String numberAsE164(String phoneNumber) {
        String result = null;
        if (!TextUtils.isEmpty(phoneNumber)) {
            Phonenumber.PhoneNumber parsedNumber;
        // The labeled block lets a successful first parse skip the account-region retry; result
        // stays null if the input is empty or both parses fail.
        parse:
            {
                parsedNumber = parseNumber(phoneNumber, App.getNetworkRegionCode());
                if (null != parsedNumber) {
                    result = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    break parse;
                }

                // If that fails, try use account region code as default
                if (null != App.getAccountRegionCode()) {
                    parsedNumber = parseNumber(phoneNumber, App.getAccountRegionCode());
                    if (null != parsedNumber) {
                        result = phoneNumberUtil.format(parsedNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
                    }
                }
            }
        }
        return result;
    }
}
