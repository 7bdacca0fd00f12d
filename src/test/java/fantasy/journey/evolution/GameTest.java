/*
 * Robolectric tests that start DomicileHatchActivity fresh for each test and play Lua's side:
 * commands go in through RedeemEnfranchise.caveatAgilityMinister with a resource-integer code, and
 * replies are read back from the log that Cocos2dxLuaJavaBridge writes. start registers function
 * id 7, so every reply is expected as "7 code|||content|||0". Billing tests first send the billing
 * start command, then reach the activity's private billingClient by reflection to seed owned
 * purchases and read its listener.
 */
package fantasy.journey.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.chivalry.ssty.NineteenVariedApplication;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

// Each job of the game, run from the started activity with Lua's part played through RedeemEnfranchise.
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * A purchase of product "gem" with token "token" and purchaseState 1, which Purchase reads as
     * PURCHASED.
     */
    private static final String JSON = "{\"productId\":\"gem\",\"purchaseToken\":\"token\",\"purchaseState\":1}";
    private ActivityController<DomicileHatchActivity> controller;
    private DomicileHatchActivity activity;

    @Before
    public void start() {
        // setup runs create, start and resume and makes the window visible, so each test begins
        // with a showing activity.
        controller = Robolectric.buildActivity(DomicileHatchActivity.class).setup();
        activity = controller.get();
        // Id 7 is the number every reply to Lua is expected to start with; toLua and the
        // unknown-command test depend on it.
        RedeemEnfranchise.monochromeEntryAbstracted("handler", 7);
    }

    /**
     * Codes are looked up as integer resources, so commands are sent by resource name rather than
     * literal numbers.
     */
    private void lua(int codeId, String content) {
        RedeemEnfranchise.caveatAgilityMinister(activity.getResources().getInteger(codeId), content);
    }

    // What Lua's handler got, as the bridge stand-in logs it
    private List<String> luaGot() {
        List<String> got = new ArrayList<>();
        // Each log line under the bridge tag is one call Lua would have received, kept in call
        // order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            got.add(item.msg);
        }
        return got;
    }

    private String toLua(int codeId, String content) {
        return "7 " + activity.getResources().getInteger(codeId) + "|||" + content + "|||0";
    }

    private BillingClient startBilling() throws Exception {
        // Sending the billing start command creates the client; startConnection here reports OK at
        // once, so the client is ready when this returns.
        lua(R.integer.stinkDishonor, "");
        Field field = DomicileHatchActivity.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        return (BillingClient) field.get(activity);
    }

    @Test
    public void startsTheGame() {
        assertTrue(activity.getApplication() instanceof NineteenVariedApplication);
        assertEquals(3, ShadowToast.shownToastCount());
        FrameLayout frame = activity.getMFrameLayout();
        assertTrue(frame.isAttachedToWindow());
        assertTrue(frame.getChildAt(0) instanceof DomicileHatchActivity.LuaGLSurfaceView);
        // The immersive flag is checked only after the window has been given focus.
        controller.windowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    // Only created: the posted relaunch ends the process, so no time may pass
    @Test
    public void restoredStartSchedulesARelaunch() {
        // Passing a Bundle makes this a restored start rather than a first one.
        Robolectric.buildActivity(DomicileHatchActivity.class).create(new Bundle());
        long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        // The next main-looper task must be due exactly 1 ms after now, which is the relaunch.
        assertEquals(SystemClock.uptimeMillis() + 1, next);
    }

    @Test
    public void toBackEndsTheProcess() {
        activity.toBack(true);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unknownCommandIsAnsweredToLua() {
        // Code 99 matches no command, and the reply echoes it unchanged: "7 99|||hello|||0".
        RedeemEnfranchise.caveatAgilityMinister(99, "hello");
        assertEquals(List.of("7 99|||hello|||0"), luaGot());
    }

    @Test
    public void billingReconnectsWhenTheConnectionIsLost() throws Exception {
        BillingClient client = startBilling();
        assertTrue(client.isReady());
        BillingClientStateListener first = client.stateListener;
        first.onBillingServiceDisconnected();
        // startConnection stores the listener it is given, so a different object proves a new
        // connection was started.
        assertNotSame(first, client.stateListener);
    }

    @Test
    public void buyingConsumesAnOwnedPurchase() throws Exception {
        BillingClient client = startBilling();
        client.owned.add(new Purchase(JSON, ""));
        // With an owned, unconsumed purchase, buying reports it as "product|account|json" and
        // consumes it.
        lua(R.integer.calipersEmbargo, "gem|account");
        assertEquals(List.of(toLua(R.integer.musicCaveatStool, "gem|account|" + JSON)), luaGot());
        assertTrue(client.owned.isEmpty());
    }

    @Test
    public void buyingLaunchesTheFlowThenStoresAndResendsAPurchase() throws Exception {
        BillingClient client = startBilling();
        lua(R.integer.calipersEmbargo, "gem|account"); // nothing owned or stored: the store cancels the flow
        Purchase purchase = new Purchase(JSON, "");
        client.owned.add(purchase);
        // The test delivers the successful update itself, since launchBillingFlow only ever
        // reports a cancel; the purchase is then stored under its product id.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(purchase));
        assertEquals("gem|account|" + JSON, Cocos2dxHelper.getStringForKey("gem", ""));
        lua(R.integer.calipersEmbargo, "gem|account");
        String bought = toLua(R.integer.musicCaveatStool, "gem|account|" + JSON);
        // Three replies in order: the cancel from the first buy, then the bought message twice,
        // sent after the update and the second buy.
        assertEquals(List.of(toLua(R.integer.sellerDampen, ""), bought, bought), luaGot());
    }

    @Test
    public void clearingForgetsAStoredPurchase() throws Exception {
        startBilling();
        Cocos2dxHelper.setStringForKey("gem", "gem|account|" + JSON);
        lua(R.integer.terrorMusty, "gem");
        // The stored value is emptied rather than removed, since the "x" default is not returned;
        // the next buy then finds nothing and ends in a cancel.
        assertEquals("", Cocos2dxHelper.getStringForKey("gem", "x"));
        lua(R.integer.calipersEmbargo, "gem|account");
        assertEquals(List.of(toLua(R.integer.sellerDampen, "")), luaGot());
    }

    @Test
    public void failedPurchaseReachesLuaAndNoProductLaunchesNoFlow() throws Exception {
        startBilling();
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_NOT_OWNED), null);
        activity.onProductDetailsResponse(new BillingResult(BillingClient.BillingResponseCode.OK), List.of());
        // Only the failed update answers Lua; an empty product list sends nothing.
        assertEquals(List.of(toLua(R.integer.sellerDampen, "")), luaGot());
    }

    // Adjust writes what it tracks to its package queue from its own thread
    @Test
    public void startsAdjustAndTracksEvents() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        lua(R.integer.termiteParadox, "abcdefghijkl");
        lua(R.integer.adjustTrack, "1|aaaaaa");
        lua(R.integer.adjustTrack, "0|bbbbbb|{}");
        lua(R.integer.adjustTrack, "0|cccccc");
        // Only cccccc and dddddd are expected in the queue, the latter with af_revenue turned into
        // 1.99 USD revenue.
        lua(R.integer.adjustTrack, "0|dddddd|{\"af_revenue\":\"1.99\"}");
        File queue = new File(activity.getFilesDir(), "AdjustIoPackageQueue");
        String tracked = "";
        // Polls at most 100 times at 100 ms, about 10 seconds, until the last event appears;
        // ISO-8859-1 maps every byte to a char, so the binary queue file can be searched for ASCII
        // text.
        for (int i = 0; i < 100 && !tracked.contains("dddddd"); i++) {
            Thread.sleep(100);
            tracked = queue.exists() ? new String(Files.readAllBytes(queue.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        assertTrue(tracked.contains("abcdefghijkl"));
        assertTrue(tracked.contains("cccccc"));
        assertTrue(tracked.contains("(1.99000 USD, 'dddddd')"));
        assertFalse(tracked.contains("aaaaaa") || tracked.contains("bbbbbb"));
    }

    @Test
    public void opensAndClosesAWebPage() {
        FrameLayout frame = activity.getMFrameLayout();
        for (int codeId : new int[] {R.integer.studyCarol, R.integer.maybeTomorrow}) {
            lua(codeId, "https://example.com/" + codeId);
            // Child 0 is the game view, so a single overlay is child 1.
            View overlay = frame.getChildAt(1);
            WebView webView = overlay.findViewById(R.id.discontinuous);
            assertEquals("https://example.com/" + codeId, shadowOf(webView).getLastLoadedUrl());
            overlay.findViewById(R.id.introspection).performClick();
            assertEquals(1, frame.getChildCount());
            assertTrue(shadowOf(webView).wasDestroyCalled());
        }
    }
}
