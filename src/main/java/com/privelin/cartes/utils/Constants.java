/*
 * Shared compile-time constants with no behaviour: server endpoints, keys for intents and stored
 * preferences, activity request and result codes, statistics URLs, ad placement identifiers and
 * notification settings. Callers read the static fields directly, and nothing is instantiated or
 * computed.
 */
package com.privelin.cartes.utils;

public class Constants {
    public final static String AD_TARGET = "";

    /**
     * The URL_ endpoints are complete absolute addresses that need no base, unlike the
     * notification paths at the end of the class.
     */
    public final static String URL_CARDS = "http://app.example/cgi/flux/mobile/card_list.norevue.php";
    public final static String URL_QUEUED_CARDS = "http://app.example/cgi/flux/mobile/send_list.norevue.php";
    public final static String URL_SEND_CARD = "http://app.example/cgi/cartepostale/ecarte_coord.php";
    public final static String URL_DELETE_CARDS = "http://app.example/cgi/flux/mobile/send_remove.norevue.php";
    public final static String URL_CATALOGUE = "http://app.example/cgi/flux/mobile/category_list.norevue.php";
    public final static String URL_SELECTION = "http://app.example/cgi/flux/mobile/selection.norevue.php";
    public final static String URL_EVENTS = "http://app.example/cgi/flux/mobile/event.norevue.php";
    public final static String URL_GET_FACEBOOK_REMAINING = "http://app.example/cgi/flux/mobile/authorization_socialapi.norevue.php";
    public final static String URL_SEND_FACEBOOK = "http://app.example/cgi/flux/mobile/validation_socialapi.norevue.php";
    public final static String URL_FACEBOOK_STATS = "http://app.example/cgi/flux/mobile/statistics_socialapi.norevue.php";


    // Intents Keys
    public final static String EVENT_NAME = "event";
    /**
     * The three PREF_ keys equal the names of the matching Card fields name, email and signature.
     */
    public final static String PREF_USERNAME = "name";
    public final static String PREF_USERMAIL = "email";
    public final static String PREF_USERSIG = "signature";
    public final static String FIRST_LAUNCH = "first_launch";
    public final static String CONTACTS = "contacts";
    public final static String FACEBOOK = "facebook";
    public final static String FACEBOOK_REMAINING = "facebook_remaining";
    public final static String PARENT_ID = "parentId";
    public final static String SELECTION = "selection";
    public final static String PLANIFIER = "planifier";
    public final static String APP_SETTINGS = "appSettings";
    /**
     * Result codes are declared out of numeric order, with RESULT_PLAN_WITH_CONTACTS at 3 and
     * RESULT_FACEBOOK_CONTACT_IDS at 4, but all five values from 0 to 4 are distinct, so a new
     * result code has to avoid that range.
     */
    public static final int RESULT_NO = 0;
    public static final int RESULT_YES = 1;
    public static final int RESULT_SEND_WITH_CONTACTS = 2;
    public static final int RESULT_FACEBOOK_CONTACT_IDS = 4;
    public static final int RESULT_PLAN_WITH_CONTACTS = 3;
    /**
     * Request codes run consecutively from 1233 to 1236; Android passes request and result codes
     * in separate parameters, so a number reused across the two groups does not collide.
     */
    public static final int REQUEST_PICK_CONTACTS = 1233;
    public static final int REQUEST_SEND = 1234;
    public static final int REQUEST_PARAMETERS = 1235;
    public static final int REQUEST_DATE = 1236;
    /**
     * Every statistics URL ends with a slash, so a segment appended to it forms a deeper path.
     */
    public final static String TRACK_URL_CARD = "http://app.example/mobile/statistics/card/";
    public final static String TRACK_URL_HOME = "http://app.example/mobile/statistics/home/";
    public final static String TRACK_URL_VIDEO = "http://app.example/mobile/statistics/video/";
    public final static String TRACK_URL_CATALOGUE = "http://app.example/mobile/statistics/catalog/";
    public final static String TRACK_URL_SEND = "http://app.example/mobile/statistics/sending/";
    public final static String TRACK_URL_PLAN = "http://app.example/mobile/statistics/planning/";
    public final static String TRACK_URL_SENT = "http://app.example/mobile/statistics/sent/";
    public final static String TRACK_URL_ACCOUNT = "http://app.example/mobile/statistics/account/";
    /**
     * Banner and interstitial placements each take a page id string, a format id and a site id,
     * declared in the same order for both.
     */
    public static final String BANNER_PAGE_ID = "YOUR_BANNER_PAGE_ID";
    public static final int BANNER_FORMAT_ID = 13535;
    public static final int BANNER_SITE_ID = 0;
    public static final String INTER_PAGE_ID = "YOUR_INTER_PAGE_ID";
    public static final int INTER_FORMAT_ID = 13534;
    public static final int INTER_SITE_ID = 0;
    public static final String CUSTOM_INTENT = "com.isobar.com.intent.action.ALARM";

    //------------------NOTIFICATION URLS-------------------------
    public static final String BASE_URL_NOTIFICATION = "http://notify.example";
    /**
     * Both notification paths start with a slash and the base URL has none at its end, so base
     * plus path joins into one address, as in BASE_URL_NOTIFICATION + URL_NOTIFICATION_TOKEN.
     */
    public final static String URL_NOTIFICATION_TOKEN = "/cgi/notification/enregistre_terminal.php";
    public final static String URL_NOTIFICATION_OPENED = "/cgi/statistique/statistique_ouverture_notification.php";
    public static final String NOTIFICATION_SENDER_ID = "YOUR_SENDER_ID";
}
