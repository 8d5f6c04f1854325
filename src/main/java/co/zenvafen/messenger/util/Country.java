/*
 * Holds a fixed table of countries, each with a two-letter region code, display name, dialling
 * prefix and extra spellings, and indexes them for lookup by region code or by prefix. Each
 * construction builds the derived display and search strings. It also registers the instance in
 * the static maps and, when flagged, in the authenticatable list. Static fields initialize in
 * declaration order, so both maps must precede the sentinel and the authenticatable list must
 * precede the full table, or the first constructor would hit a null collection. Flag drawables are
 * resolved by name from the application's resources at call time.
 */
package co.zenvafen.messenger.util;

import android.content.res.Resources;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import co.zenvafen.messenger.App;
import co.zenvafen.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Country {

	/**
	 * Code of the sentinel below; because the sentinel registers under it, findByRegionCode("ZZ")
	 * also returns the sentinel through the map.
	 */
	public static final String UNKNOWN_REGION_CODE = "ZZ";

	/**
	 * Keys are the region codes exactly as passed, so lookups are case-sensitive; a later country
	 * with the same code replaces the earlier entry.
	 */
	private static final HashMap<String, Country> REGION_CODE_LOOKUP = new HashMap<>();
	/**
	 * Keyed by the prefix string, and when several countries share a prefix the one constructed
	 * last wins. So "1" maps to United States (after Canada, Dominican Republic and Puerto Rico),
	 * "44" to United Kingdom, "61" to Cocos (Keeling) Islands and "7" to Russian Federation. The
	 * sentinel registers the empty prefix.
	 */
	private static final HashMap<String, Country> COUNTRY_PREFIX_LOOKUP = new HashMap<>();

	/**
	 * Sentinel with empty name and prefix, so its display string is " (+)". It is registered in
	 * both maps like any other country but is not an element of ALL.
	 */
	public static final Country UNKNOWN_COUNTRY = new Country(UNKNOWN_REGION_CODE, "", "", "");

	public static final int LONGEST_COUNTRY_PREFIX = 4;
	/**
	 * Filled by the constructor with every country built with authenticatable true, in
	 * construction order, which for ALL gives Canada, United Kingdom, United States. It must stay
	 * declared before ALL, otherwise it would still be null while ALL's entries are constructed.
	 */
	public static final List<Country> AUTHENTICATABLE = new ArrayList<>();
	/**
	 * Fixed-size list backed by the array in the order written: set works, but add or remove throw
	 * UnsupportedOperationException. Building it is what fills the lookup maps and
	 * AUTHENTICATABLE.
	 */
	public static final List<Country> ALL = Arrays.asList(
		new Country("AF", "Afghanistan", "93", "AF,Afġānistān"),
		new Country("AX", "Åland Islands", "358", "AX,Aaland,Aland"),
		new Country("AL", "Albania", "355", "AL,Shqipëri,Shqipëria,Shqipnia"),
		new Country("DZ", "Algeria", "213", "DZ,al-Jazā'ir"),
		new Country("AS", "American Samoa", "1684", "AS,Amerika Sāmoa"),
		new Country("AD", "Andorra", "376", "AD"),
		new Country("AO", "Angola", "244", "AO"),
		new Country("AI", "Anguilla", "1264", "AI"),
		new Country("AG", "Antigua and Barbuda", "1268", "AG"),
		new Country("AR", "Argentina", "54", "AR"),
		new Country("AM", "Armenia", "374", "AM,Hayastan"),
		new Country("AW", "Aruba", "297", "AW"),
		new Country("AU", "Australia", "61", "AU"),
		new Country("AT", "Austria", "43", "AT,Österreich,Osterreich,Oesterreich"),
		new Country("AZ", "Azerbaijan", "994", "AZ"),
		new Country("BS", "Bahamas", "1242", "BS"),
		new Country("BH", "Bahrain", "973", "BH"),
		new Country("BD", "Bangladesh", "880", "BD"),
		new Country("BB", "Barbados", "1246", "BB"),
		new Country("BY", "Belarus", "375", "BY"),
		new Country("BE", "Belgium", "32", "BE,België,Belgie,Belgien,Belgique"),
		new Country("BZ", "Belize", "501", "BZ"),
		new Country("BJ", "Benin", "229", "BJ"),
		new Country("BM", "Bermuda", "1441", "BM"),
		new Country("BT", "Bhutan", "975", "BT"),
		new Country("BO", "Bolivia", "591", "BO"),
		new Country("BQ", "Bonaire", "5997", "BQ"),
		new Country("BA", "Bosnia and Herzegovina", "387", "BA"),
		new Country("BW", "Botswana", "267", "BW"),
		new Country("BR", "Brazil", "55", "BR,Brasil"),
		new Country("IO", "British Indian Ocean Territory", "246", "IO"),
		new Country("BN", "Brunei Darussalam", "673", "BN"),
		new Country("BG", "Bulgaria", "359", "BG"),
		new Country("BF", "Burkina Faso", "226", "BF"),
		new Country("BI", "Burundi", "257", "BI"),
		new Country("KH", "Cambodia", "855", "KH"),
		new Country("CM", "Cameroon", "237", "CM"),
		new Country("CA", "Canada", "1", "CA", true),
		new Country("CV", "Cape Verde", "238", "CV,Cabo"),
		new Country("KY", "Cayman Islands", "1345", "KY"),
		new Country("CF", "Central African Republic", "236", "CF"),
		new Country("TD", "Chad", "235", "TD,Tchad"),
		new Country("CL", "Chile", "56", "CL"),
		new Country("CN", "China", "86", "CN,Zhongguo,Zhonghua,Peoples Republic"),
		new Country("CX", "Christmas Island", "61", "CX"),
		new Country("CC", "Cocos (Keeling) Islands", "61", "CC"),
		new Country("CO", "Colombia", "57", "CO"),
		new Country("KM", "Comoros", "269", "KM"),
		new Country("CG", "Republic of the Congo", "242", "CG,Congo-Brazzaville,Repubilika ya Kongo"),
		new Country("CD", "Democratic Republic of the Congo", "243", "CD"),
		new Country("CK", "Cook Islands", "682", "CK"),
		new Country("CR", "Costa Rica", "506", "CR"),
		new Country("CI", "Côte d'Ivoire", "225", "CI,Cote,dIvoire"),
		new Country("HR", "Croatia", "385", "HR,Hrvatska"),
		new Country("CU", "Cuba", "53", "CU"),
		new Country("CW", "Curaçao", "5999", "CW,Curacao"),
		new Country("CY", "Cyprus", "357", "CY,Kýpros"),
		new Country("CZ", "Czech Republic", "420", "CZ,Ceska"),
		new Country("DK", "Denmark", "45", "DK,Danmark"),
		new Country("DJ", "Djibouti", "253", "DJ,Jabuuti,Gabuuti"),
		new Country("DM", "Dominica", "1767", "DM,Dominique"),
		new Country("DO", "Dominican Republic", "1", "DO"),
		new Country("EC", "Ecuador", "593", "EC"),
		new Country("EG", "Egypt", "20", "EG"),
		new Country("SV", "El Salvador", "503", "SV"),
		new Country("GQ", "Equatorial Guinea", "240", "GQ"),
		new Country("ER", "Eritrea", "291", "ER"),
		new Country("EE", "Estonia", "372", "EE,Eesti"),
		new Country("ET", "Ethiopia", "251", "ET"),
		new Country("FK", "Falkland Islands (Malvinas)", "500", "FK"),
		new Country("FO", "Faroe Islands", "298", "FO,Føroyar,Færøerne"),
		new Country("FJ", "Fiji", "679", "FJ,Viti"),
		new Country("FI", "Finland", "358", "FI,Suomi"),
		new Country("FR", "France", "33", "FR,République française"),
		new Country("GF", "French Guiana", "594", "GF"),
		new Country("PF", "French Polynesia", "689", "PF,Polynésie française"),
		new Country("GA", "Gabon", "241", "GA,République Gabonaise"),
		new Country("GM", "Gambia", "220", "GM"),
		new Country("GE", "Georgia", "995", "GE"),
		new Country("DE", "Germany", "49", "DE,Bundesrepublik,Deutschland"),
		new Country("GH", "Ghana", "233", "GH"),
		new Country("GI", "Gibraltar", "350", "GI"),
		new Country("GR", "Greece", "30", "GR"),
		new Country("GL", "Greenland", "299", "GL,grønland"),
		new Country("GD", "Grenada", "1473", "GD"),
		new Country("GP", "Guadeloupe", "590", "GP"),
		new Country("GU", "Guam", "1671", "GU"),
		new Country("GT", "Guatemala", "502", "GT"),
		new Country("GG", "Guernsey", "44", "GG"),
		new Country("GN", "Guinea", "224", "GN"),
		new Country("GW", "Guinea-Bissau", "245", "GW"),
		new Country("GY", "Guyana", "592", "GY"),
		new Country("HT", "Haiti", "509", "HT"),
		new Country("VA", "Vatican City", "39066", "VA"),
		new Country("HN", "Honduras", "504", "HN"),
		new Country("HK", "Hong Kong", "852", "HK"),
		new Country("HU", "Hungary", "36", "HU,Magyarország"),
		new Country("IS", "Iceland", "354", "IS,Island"),
		new Country("IN", "India", "91", "IN,Hindustan"),
		new Country("ID", "Indonesia", "62", "ID"),
		new Country("IR", "Iran", "98", "IR"),
		new Country("IQ", "Iraq", "964", "IQ"),
		new Country("IE", "Ireland", "353", "IE,Éire"),
		new Country("IM", "Isle of Man", "44", "IM"),
		new Country("IL", "Israel", "972", "IL"),
		new Country("IT", "Italy", "39", "IT,Italia"),
		new Country("JM", "Jamaica", "1876", "JM"),
		new Country("JP", "Japan", "81", "JP,Nippon,Nihon"),
		new Country("JE", "Jersey", "44", "JE"),
		new Country("JO", "Jordan", "962", "JO"),
		new Country("KZ", "Kazakhstan", "7", "KZ"),
		new Country("KE", "Kenya", "254", "KE"),
		new Country("KI", "Kiribati", "686", "KI"),
		new Country("KW", "Kuwait", "965", "KW"),
		new Country("KG", "Kyrgyzstan", "996", "KG"),
		new Country("LA", "Laos", "856", "LA"),
		new Country("LV", "Latvia", "371", "LV,Latvija"),
		new Country("LB", "Lebanon", "961", "LB"),
		new Country("LS", "Lesotho", "266", "LS"),
		new Country("LR", "Liberia", "231", "LR"),
		new Country("LY", "Libya", "218", "LY"),
		new Country("LI", "Liechtenstein", "423", "LI"),
		new Country("LT", "Lithuania", "370", "LT,Lietuva"),
		new Country("LU", "Luxembourg", "352", "LU"),
		new Country("MO", "Macao", "853", "MO"),
		new Country("MK", "Macedonia", "389", "MK"),
		new Country("MG", "Madagascar", "261", "MG,Madagasikara"),
		new Country("MW", "Malawi", "265", "MW"),
		new Country("MY", "Malaysia", "60", "MY"),
		new Country("MV", "Maldives", "960", "MV"),
		new Country("ML", "Mali", "223", "ML"),
		new Country("MT", "Malta", "356", "MT"),
		new Country("MH", "Marshall Islands", "692", "MH"),
		new Country("MQ", "Martinique", "596", "MQ"),
		new Country("MR", "Mauritania", "222", "MR"),
		new Country("MU", "Mauritius", "230", "MU"),
		new Country("YT", "Mayotte", "262", "YT"),
		new Country("MX", "Mexico", "52", "MX,Mexicanos"),
		new Country("FM", "Micronesia", "691", "FM"),
		new Country("MD", "Moldova", "373", "MD"),
		new Country("MC", "Monaco", "377", "MC"),
		new Country("MN", "Mongolia", "976", "MN"),
		new Country("ME", "Montenegro", "382", "ME"),
		new Country("MS", "Montserrat", "1664", "MS"),
		new Country("MA", "Morocco", "212", "MA"),
		new Country("MZ", "Mozambique", "258", "MZ,Moçambique"),
		new Country("MM", "Myanmar (Burma)", "95", "MM"),
		new Country("NA", "Namibia", "264", "NA,Namibië"),
		new Country("NR", "Nauru", "674", "NR,Naoero"),
		new Country("NP", "Nepal", "977", "NP"),
		new Country("NL", "Netherlands", "31", "NL,Holland,Nederland"),
		new Country("NC", "New Caledonia", "687", "NC"),
		new Country("NZ", "New Zealand", "64", "NZ,Aotearoa"),
		new Country("NI", "Nicaragua", "505", "NI"),
		new Country("NE", "Niger", "227", "NE,Nijar"),
		new Country("NG", "Nigeria", "234", "NG,Nijeriya,Naíjíríà"),
		new Country("NU", "Niue", "683", "NU"),
		new Country("NF", "Norfolk Island", "672", "NF"),
		new Country("KP", "North Korea", "850", "KP"),
		new Country("MP", "Northern Mariana Islands", "1670", "MP"),
		new Country("NO", "Norway", "47", "NO,Norge,Noreg"),
		new Country("OM", "Oman", "968", "OM"),
		new Country("PK", "Pakistan", "92", "PK"),
		new Country("PW", "Palau", "680", "PW"),
		new Country("PS", "Palestinian Territory", "970", "PS"),
		new Country("PA", "Panama", "507", "PA"),
		new Country("PG", "Papua New Guinea", "675", "PG"),
		new Country("PY", "Paraguay", "595", "PY"),
		new Country("PE", "Peru", "51", "PE"),
		new Country("PH", "Philippines", "63", "PH,Pilipinas"),
		new Country("PN", "Pitcairn", "64", "PN"),
		new Country("PL", "Poland", "48", "PL,Polska"),
		new Country("PT", "Portugal", "351", "PT,Portuguesa"),
		new Country("PR", "Puerto Rico", "1", "PR"),
		new Country("QA", "Qatar", "974", "QA"),
		new Country("RE", "Réunion", "262", "RE,Reunion"),
		new Country("RO", "Romania", "40", "RO,Rumania,Roumania,România"),
		new Country("RU", "Russian Federation", "7", "RU,Rossiya"),
		new Country("RW", "Rwanda", "250", "RW"),
		new Country("BL", "Saint Barthélemy", "590", "BL,St. Barthelemy"),
		new Country("SH", "Saint Helena", "290", "SH,St."),
		new Country("KN", "Saint Kitts and Nevis", "1869", "KN,St."),
		new Country("LC", "Saint Lucia", "1758", "LC,St."),
		new Country("MF", "Saint Martin", "590", "MF,St."),
		new Country("PM", "Saint Pierre and Miquelon", "508", "PM,St."),
		new Country("VC", "Saint Vincent and the Grenadines", "1784", "VC,St."),
		new Country("WS", "Samoa", "685", "WS"),
		new Country("SM", "San Marino", "378", "SM"),
		new Country("ST", "São Tomé and Príncipe", "239", "ST"),
		new Country("SA", "Saudi Arabia", "966", "SA"),
		new Country("SN", "Senegal", "221", "SN,Sénégal"),
		new Country("RS", "Serbia", "381", "RS,Srbija"),
		new Country("SC", "Seychelles", "248", "SC"),
		new Country("SL", "Sierra Leone", "232", "SL"),
		new Country("SG", "Singapore", "65", "SG,Singapura"),
		new Country("SX", "Sint Maarten", "1721", "SX"),
		new Country("SK", "Slovakia", "421", "SK,Slovenská,Slovensko"),
		new Country("SI", "Slovenia", "386", "SI,Slovenija"),
		new Country("SB", "Solomon Islands", "677", "SB"),
		new Country("SO", "Somalia", "252", "SO"),
		new Country("ZA", "South Africa", "27", "ZA,RSA,Suid-Afrika"),
		new Country("GS", "South Georgia", "500", "GS"),
		new Country("KR", "South Korea", "82", "KR"),
		new Country("SS", "South Sudan", "211", "SS"),
		new Country("ES", "Spain", "34", "ES,España"),
		new Country("LK", "Sri Lanka", "94", "LK"),
		new Country("SD", "Sudan", "249", "SD"),
		new Country("SR", "Suriname", "597", "SR,Sarnam,Sranangron"),
		new Country("SJ", "Svalbard and Jan Mayen", "4779", "SJ"),
		new Country("SZ", "Swaziland", "268", "SZ,weSwatini,Swatini,Ngwane"),
		new Country("SE", "Sweden", "46", "SE,Sverige"),
		new Country("CH", "Switzerland", "41", "CH,Swiss Confederation,Schweiz,Suisse,Svizzera,Svizra"),
		new Country("SY", "Syrian Arab Republic", "963", "SY,Syria"),
		new Country("TW", "Taiwan", "886", "TW"),
		new Country("TJ", "Tajikistan", "992", "TJ,Toçikiston"),
		new Country("TZ", "Tanzania", "255", "TZ"),
		new Country("TH", "Thailand", "66", "TH,Prathet,Thai"),
		new Country("TL", "Timor-Leste", "670", "TL"),
		new Country("TG", "Togo", "228", "TG,Togolese"),
		new Country("TK", "Tokelau", "690", "TK"),
		new Country("TO", "Tonga", "676", "TO"),
		new Country("TT", "Trinidad and Tobago", "1868", "TT"),
		new Country("TN", "Tunisia", "216", "TN"),
		new Country("TR", "Turkey", "90", "TR,Türkiye,Turkiye"),
		new Country("TM", "Turkmenistan", "993", "TM,Türkmenistan"),
		new Country("TC", "Turks and Caicos Islands", "1649", "TC"),
		new Country("TV", "Tuvalu", "688", "TV"),
		new Country("UG", "Uganda", "256", "UG"),
		new Country("UA", "Ukraine", "380", "UA,Ukrayina"),
		new Country("AE", "United Arab Emirates", "971", "AE,UAE"),
		new Country("GB", "United Kingdom", "44", "GB,Great Britain,England,UK,Wales,Scotland,Northern Ireland", true),
		new Country("US", "United States", "1", "US,USA,United States of America,America", true),
		new Country("UY", "Uruguay", "598", "UY"),
		new Country("UZ", "Uzbekistan", "998", "UZ,O'zbekstan,O‘zbekiston"),
		new Country("VU", "Vanuatu", "678", "VU"),
		new Country("VE", "Venezuela", "58", "VE"),
		new Country("VN", "Viet Nam", "84", "VN,Viet,Nam,Vietnam"),
		new Country("VG", "Virgin Islands (British)", "1284", "VG"),
		new Country("VI", "Virgin Islands (U.S.)", "1340", "VI"),
		new Country("WF", "Wallis and Futuna", "681", "WF"),
		new Country("EH", "Western Sahara", "212", "EH"),
		new Country("YE", "Yemen", "967", "YE"),
		new Country("ZM", "Zambia", "260", "ZM"),
		new Country("ZW", "Zimbabwe", "263", "ZW")
	);

	/**
	 * Read once during class initialization, so App.getContext() must already return a usable
	 * context the first time Country is touched; the constructor also calls it for the span.
	 */
	private static final Resources resources = App.getContext().getResources();
	private static final String packageName = App.getContext().getPackageName();
	/**
	 * A single span object, created by the first constructed country and attached to every
	 * nameAndCountryPrefix. Because it has no initializer, class initialization does not overwrite
	 * the value the earlier constructors assigned. An initializer here would run after ALL is
	 * built and replace it.
	 */
	private static TextAppearanceSpan countryPrefixTextSpan;


	// Properties
	public String regionCode; // 2 Alpha
	public String name;
	public String countryPrefix;
	public String alternateSpellings;
	public SpannableString nameAndCountryPrefix;
	/**
	 * Lower-cased name, spellings and prefix, each term preceded by a comma.
	 */
	public String search;
	public boolean authenticatable;



	// Constructors
	public Country(String regionCode, String name, String countryPrefix, String alternateSpellings) {
		// Countries built through this constructor are never added to AUTHENTICATABLE.
		initializeCountry(regionCode, name, countryPrefix, alternateSpellings, false);
	}
	public Country(String regionCode, String name, String countryPrefix, String alternateSpellings, boolean authenticatable) {
		initializeCountry(regionCode, name, countryPrefix, alternateSpellings, authenticatable);
	}
	/**
	 * Shared by both constructors. Besides filling fields, it registers the instance in the static
	 * maps, so constructing any Country, even outside ALL, can overwrite an existing lookup entry.
	 * name must be non-null because name.length() is read.
	 */
	public void initializeCountry(String regionCode, String name, String countryPrefix, String alternateSpellings, boolean authenticatable) {

		// Created lazily on the first construction, which during class initialization is
		// UNKNOWN_COUNTRY; R.style.Bolt supplies the text appearance for the prefix part.
		if (Country.countryPrefixTextSpan == null) Country.countryPrefixTextSpan = new TextAppearanceSpan(App.getContext(), R.style.Bolt);

		this.regionCode = regionCode;
		this.name = name;
		this.countryPrefix = countryPrefix;
		this.alternateSpellings = alternateSpellings;
		this.nameAndCountryPrefix = new SpannableString(name + " (+" + countryPrefix + ")");
		// The span runs from the end of the name to the end of the string, covering " (+prefix)".
		// For Afghanistan, "Afghanistan (+93)" is 17 characters and the span covers indexes 11 to
		// 17.
		this.nameAndCountryPrefix.setSpan(Country.countryPrefixTextSpan, name.length(), this.nameAndCountryPrefix.length(), 0);
		// Austria becomes ",austria,at,österreich,osterreich,oesterreich,43". Since every term
		// follows a comma, matching "," plus a query hits only term starts. toLowerCase() here
		// uses the default locale, unlike flagImageResourceId.
		this.search = ("," + name + "," + alternateSpellings + "," + countryPrefix).toLowerCase();
		this.authenticatable = authenticatable;

		// Add to the lookup tables
		Country.REGION_CODE_LOOKUP.put(regionCode, this);
		// Last write wins for shared prefixes; see COUNTRY_PREFIX_LOOKUP.
		Country.COUNTRY_PREFIX_LOOKUP.put(countryPrefix, this);
		// Appended on each construction, so constructing an authenticatable country twice lists it
		// twice.
		if (this.authenticatable) Country.AUTHENTICATABLE.add(this);

	}

	/**
	 * Looks up a drawable named flag_ plus the lower-cased region code, such as flag_us, each time
	 * it is called. Resources.getIdentifier returns 0 when no such drawable exists, so callers
	 * must treat 0 as no flag. Locale.ROOT keeps codes like "IN" mapping to "in" rather than a
	 * dotless i under a Turkish default locale.
	 */
	public int flagImageResourceId() {
		return resources.getIdentifier("flag_" + this.regionCode.toLowerCase(Locale.ROOT), "drawable", packageName);
	}

	/**
	 * True only when the account region code equals this regionCode exactly; a null account code
	 * gives false.
	 */
	public boolean isAccountCountry() {
		String accountRegionCode = App.getAccountRegionCode();
		return (this.regionCode.equals(accountRegionCode));
	}

	/**
	 * Country does not override equals, so this is an identity check: only the UNKNOWN_COUNTRY
	 * instance matches, not another Country built with "ZZ".
	 */
	public boolean isUnknownCountry() {
		return this.equals(Country.UNKNOWN_COUNTRY);
	}

	public boolean isAuthenticatable() {
		return this.authenticatable;
	}




	// Statics
	public static Country findByRegionCode(String regionCode) {
		// Null or empty codes go straight to the sentinel.
		if (TextUtils.isEmpty(regionCode)) return Country.UNKNOWN_COUNTRY;
		// Case-sensitive; returns null, not the sentinel, for an unmatched code such as "us" or
		// "XX".
		return Country.REGION_CODE_LOOKUP.get(regionCode);
	}
	public static Country findByCountryPrefix(String countryPrefix) {
		// Returns the country that registered this prefix last, the sentinel for "", and null for
		// a null or unknown prefix. The prefix must be bare digits without "+", matching the
		// stored form.
		return Country.COUNTRY_PREFIX_LOOKUP.get(countryPrefix);
	}





}
