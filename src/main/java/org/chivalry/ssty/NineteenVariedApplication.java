/*
 * Keeps the running Application in a static field at onCreate, so the static startAdjust can later
 * build Adjust's production config from that context. startAdjust must not run before onCreate,
 * since instance is null until then.
 */
package org.chivalry.ssty;

import android.app.Application;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;

public class NineteenVariedApplication extends Application {
    private static NineteenVariedApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    // Starts Adjust with the app token that Lua sends
    public static void startAdjust(String appToken) {
        AdjustConfig config = new AdjustConfig(instance, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);
        Adjust.onCreate(config);
    }
}
