/*
 * Records whether the user has agreed to the privacy notice, in private shared preferences.
 */
package top.quanelia.lightnote;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps one accepted flag in the private privacy_consent preferences; it is false until accept is
 * called, and clearing that file brings the prompt back.
 */
final class PrivacyConsentStore {
    private static final String PREFS = "privacy_consent";
    private static final String ACCEPTED = "accepted";

    private PrivacyConsentStore() {
    }

    static boolean isAccepted(Context context) {
        return prefs(context).getBoolean(ACCEPTED, false);
    }

    static void accept(Context context) {
        // apply writes in the background, yet a following isAccepted already reads true from the
        // in-memory preferences.
        prefs(context).edit().putBoolean(ACCEPTED, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
