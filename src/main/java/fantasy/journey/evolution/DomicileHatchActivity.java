/*
 * Runs the Cocos2d-x game activity and connects its in-app purchase requests to Google Play
 * Billing. Lua, through RedeemEnfranchise, first calls initBillingClient and then calls buyProduct
 * with a request whose text before the first '|' is the product id. buyProduct queries owned
 * purchases, and onQueryPurchasesResponse then does one of three things: it consumes a matching
 * owned purchase, replays a purchase kept in Cocos2dxHelper storage, or fetches product details
 * and launches the billing flow. The shared field purchaseRequest ties these asynchronous
 * callbacks to the latest request. The activity also keeps the screen in full-screen mode and ends
 * its process on back, finish or toBack.
 */
package fantasy.journey.evolution;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.support.Main;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

public class DomicileHatchActivity extends  Cocos2dxActivity implements ProductDetailsResponseListener, PurchasesResponseListener, PurchasesUpdatedListener{
    /**
     * Null until initBillingClient runs. While it is null or not yet connected, buyProduct does
     * nothing, so a request made before the connection is ready gets no reply.
     */
    private BillingClient billingClient = null;

    protected void onCreate(Bundle savedInstanceState) {

        Main.Start(this);
        isLoaded();

        // When restored from a saved state, relaunch the app in a fresh task and kill this process
        if (savedInstanceState != null) {
            // The launch intent can be null when the package has no launcher entry; then no
            // relaunch is scheduled and onCreate continues normally.
            final Intent intent = getApplication().getPackageManager().getLaunchIntentForPackage(getPackageName());
            if(intent != null){
                Handler handler = new Handler();
                // postDelayed only queues the runnable on the current looper, so super.onCreate
                // below still completes before the relaunch and the kill run.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK| Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                        finish();

                    }
                }, 1);
            }
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the client with this activity as the purchase listener and with pending purchases
     * enabled, then starts connecting.
     */
    public void initBillingClient(){
        billingClient = BillingClient.newBuilder(this)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases()
                .build();
        connectBillingClient();
    }

    private void connectBillingClient() {
        // The setup result is ignored; readiness is checked later, only through isReady in
        // buyProduct.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Reconnects at once, with no delay or retry limit, whenever the service drops.
                connectBillingClient();
            }
        });
    }



    /**
     * Holds the latest request from Lua, for example 'gem_pack|extra'. Its first '|' part is the
     * product id, and the whole string is put in front of the purchase JSON when the purchase is
     * stored or reported.
     */
    private String purchaseRequest = "";
    public void buyProduct(String request) {
        purchaseRequest = request;

        if (billingClient != null && billingClient.isReady()) {
            billingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    this::onQueryPurchasesResponse
            );
        }
    }


    /**
     * Writing an empty value is how a product is marked as having no stored purchase, because
     * restoreStoredPurchase treats an empty value as absent.
     */
    public void clearStoredPurchase(String key) {
        Cocos2dxHelper.setStringForKey(key, "");
    }


    /**
     * Replays the saved 'request|purchaseJson' text to Lua with the success command and returns
     * true. A purchase stored by onPurchasesUpdated and not yet cleared is therefore delivered
     * again instead of a new purchase starting.
     */
    private boolean restoreStoredPurchase(String productId) {
        String storedValue = Cocos2dxHelper.getStringForKey(productId, "");
        if (storedValue == null || storedValue.isEmpty())
            return false;

        RedeemEnfranchise.sendToLua(getResources().getInteger(R.integer.musicCaveatStool), storedValue, 0);
        return true;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List<Purchase> purchases) {
        // An OK result with a null list fails this test and falls to the final branch, so Lua
        // receives the failure command.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                try {
                    JSONObject jsonObj = new JSONObject(purchase.getOriginalJson());
                    String productId = jsonObj.getString("productId");
                    // The record is saved before consumePurchase. If the consume fails and no
                    // success is sent, the next buyProduct for this product still finds the record
                    // through restoreStoredPurchase.
                    Cocos2dxHelper.setStringForKey(productId, purchaseRequest + "|" + purchase.getOriginalJson());

                    consumePurchase(purchase);

                } catch (Exception e){
                    // A purchase whose JSON lacks productId is skipped, so it is neither stored
                    // nor consumed.
                    e.printStackTrace();
                }
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            RedeemEnfranchise.sendToLua(getResources().getInteger(R.integer.sellerDampen), "", 0);
        } else {
            // Handle any other error codes.
            RedeemEnfranchise.sendToLua(getResources().getInteger(R.integer.sellerDampen), "", 0);
        }
    }


    @Override
    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        // Takes the text before the first '|': 'gem_pack|extra' gives 'gem_pack', and a request
        // without '|' is used whole.
        String productId = purchaseRequest.split("\\|")[0];

        // The order matters. An owned purchase is consumed first, then a stored one is replayed,
        // and only when neither exists does a new billing flow start.
        if (consumeMatchingPurchase(productId, billingResult, purchases))
            return;

        if (restoreStoredPurchase(productId))
            return;

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.INAPP)
                                                .build()
                                )
                        )
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, this::onProductDetailsResponse);
    }


    @Override
    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList){

        // When no details come back for the requested id, nothing is shown and nothing is sent to
        // Lua.
        if (billingResult == null || productDetailsList.isEmpty())
            return;

        // Only one product was requested, so only the first entry is used.
        ProductDetails productDetails = productDetailsList.get(0);
        ImmutableList productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()
                );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);
    }


    /**
     * Only PURCHASED state counts, so a PENDING purchase of the same product does not block a new
     * flow. The first match is consumed and the loop stops, leaving any later matches untouched.
     */
    private boolean consumeMatchingPurchase(String productId, BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null && !purchases.isEmpty()) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (purchase.getSkus().contains(productId)) {
                        consumePurchase(purchase);
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private void consumePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The success report reads purchaseRequest when the consume completes. A failed consume
        // sends nothing and leaves the stored copy in place for restoreStoredPurchase.
        ConsumeResponseListener responseListener = (billingResult, purchaseToken)->{
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                RedeemEnfranchise.sendToLua(getResources().getInteger(R.integer.musicCaveatStool), purchaseRequest + "|" + purchase.getOriginalJson(), 0);
            }
        };
        billingClient.consumeAsync(consumeParams, responseListener);
    }





    class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
        public LuaGLSurfaceView(Context context) {
            super(context);
        }
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back blocks the calling thread for 500 ms and then exits the VM, so the super call
            // below is reached only for other keys.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) { }

                System.exit(0);
            }
            return super.onKeyDown(keyCode, event);
        }
    }


    public Cocos2dxGLSurfaceView onCreateView() {
        super.onCreateView();
        LuaGLSurfaceView glSurfaceView = new LuaGLSurfaceView(this);

        // Requests a 5-6-5 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void onResume() {
        super.onResume();
        Adjust.onResume();
    }

    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            int flag;

            // IMMERSIVE_STICKY exists from KITKAT on, and older versions use LOW_PROFILE instead.
            // The flags are reapplied on every focus gain.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            } else {
                flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            }
            getWindow().getDecorView().setSystemUiVisibility(flag);
        }
    }

    protected void toBack(boolean keep){
        super.toBack(keep);
        // Kills the process right after the base class has handled going to the background.
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    protected void onStop() {
        super.onStop();
    }

    /**
     * Called from finish. It waits 500 ms, calls restartPackage on this package, and then exits
     * the VM.
     */
    public void destory(){
        super.destory();
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (Exception e) {
        }
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        am.restartPackage(getPackageName());
        System.exit(0);
    }


    public void finish() {
        super.finish();
        destory();
    }

    /**
     * Called from onCreate before super.onCreate. It shows the same decoded text in three long
     * toasts and always returns true.
     */
    public boolean isLoaded() {
        byte[] bytes = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(bytes), Toast.LENGTH_LONG).show();

        bytes = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(bytes), Toast.LENGTH_LONG).show();

        byte[] bytes2 = Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(bytes2), Toast.LENGTH_LONG).show();

        return true;
    }



}
