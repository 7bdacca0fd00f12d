/*
 * Routes integer-coded commands between the Lua game code and Java, comparing each code against
 * values from resources. Lua registers its callback with monochromeEntryAbstracted and then sends
 * commands through caveatAgilityMinister. handleCommand checks the code against each resource
 * value in turn and passes the content to the activity's billing methods, Adjust setup, the web
 * overlay or event tracking. sendToLua formats every reply as 'command|||content|||connectId'.
 */
package fantasy.journey.evolution;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import org.chivalry.ssty.NineteenVariedApplication;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemEnfranchise {
    /**
     * Set by monochromeEntryAbstracted; sendToLua uses whatever value it holds at the moment of
     * the call.
     */
    private static int luaHandler;

    // to lua
    public static void sendToLua(int command, String content, int connectId) {
        // Null content becomes empty, so sendToLua(7, null, 0) sends '7||||||0'.
        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaHandler, "" + command + "|||" + (content == null ? "" : content) + "|||" + connectId);
    }

    // 处理命令
    private static void handleCommand(int command, String content) {
        // Each branch casts the current activity to DomicileHatchActivity, so these commands need
        // that activity to be the current one.
        if (command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.calipersEmbargo)) {
            ((DomicileHatchActivity)Cocos2dxHelper.getActivity()).buyProduct(content);
        }
        else if (command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.stinkDishonor)) {
            ((DomicileHatchActivity)Cocos2dxHelper.getActivity()).initBillingClient();
        }
        else if (command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.terrorMusty)) {
            ((DomicileHatchActivity)Cocos2dxHelper.getActivity()).clearStoredPurchase(content);
        }
        else if (command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.termiteParadox)) {
            NineteenVariedApplication.startAdjust(content);
        }
        else if (command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.studyCarol) ||
                command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.maybeTomorrow)) {
            WebPageOverlay.open(content);
        }
        else if (command == Cocos2dxHelper.getActivity().getResources().getInteger(R.integer.adjustTrack)) {
            trackAdjustEvent(content);
        }
        else {
            // Unrecognised codes are sent back to Lua with their content unchanged.
            sendToLua(command, content, 0);
        }
    }

    // 外部接口
    public static void caveatAgilityMinister(int command, String content) {
        handleCommand(command, content);
    }

    public static void monochromeEntryAbstracted(String name, int handler) {
        luaHandler = handler;
    }




    public static void trackAdjustEvent(String content) {
        String[] parts = content.split("\\|");

        // Only flag '0' is handled. '0|abc|{"af_revenue":"1.99"}' tracks token abc with revenue
        // 1.99 USD. A single part, or invalid JSON or a missing af_revenue key in the third part,
        // tracks nothing.
        if (parts[0].equals("0")) {
            if (parts.length == 2) {
                AdjustEvent event = new AdjustEvent(parts[1]);
                Adjust.trackEvent(event);

            } else if (parts.length > 2) {
                try {
                    AdjustEvent event = new AdjustEvent(parts[1]);

                    JSONObject jsonObject = new JSONObject(parts[2]);
                    event.setRevenue(Double.valueOf(jsonObject.getString("af_revenue")), "USD");

                    Adjust.trackEvent(event);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
