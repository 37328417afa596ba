package io.jalvibex.proximity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Local settings kept across launches in the app's SharedPreferences. Only the UI language code is
 * stored; it reads "en" until a code is saved.
 *
 * Written in Java so that callers can use both dataManager.localLanguage and
 * dataManager.getLocalLanguage() / setLocalLanguage(code).
 */
public class DataManager {

    private static final String TAG = "DataManager";
    private static final String PREFERENCES_NAME = "proximity_settings";
    private static final String KEY_LOCAL_LANGUAGE = "localLanguage";
    private static final String DEFAULT_LANGUAGE = "en";

    private final SharedPreferences preferences;

    public DataManager(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getLocalLanguage() {
        return preferences.getString(KEY_LOCAL_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * apply() writes to disk in the background, while the value can be read back at once.
     */
    public void setLocalLanguage(String code) {
        Log.d(TAG, "setLocalLanguage() :: code = " + code);
        preferences.edit().putString(KEY_LOCAL_LANGUAGE, code).apply();
    }
}
