// Stand-in for the Cocos2d-x engine's helper: the running activity and its stored strings.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class Cocos2dxHelper {
    static Activity activity;

    public static Activity getActivity() {
        return activity;
    }

    public static String getStringForKey(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences preferences() {
        // Uses this activity's own preferences file, not the Cocos2dxPrefsFile that Cocos2d-x
        // shares.
        return activity.getPreferences(Context.MODE_PRIVATE);
    }
}
