/*
 * Shows a web page over the running game. open posts all view work to the UI thread, inflates a
 * layout holding a WebView and a close button, loads the given URL, and adds the layout to the
 * Cocos2d-x activity's frame on top of the game view. The close button's listener removes that
 * same layout from the frame and destroys its WebView, so each open call makes its own overlay
 * that stays until its own button is pressed. Cocos2dxHelper.getActivity must return a
 * Cocos2dxActivity, or the casts that fetch the frame throw ClassCastException.
 */
package fantasy.journey.evolution;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class WebPageOverlay {
    public static void open(final String url) {

        // Views may only be created and attached on the main thread, so the whole build is posted
        // there and open returns before the overlay exists.
        Cocos2dxHelper.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LayoutInflater layoutInflater = LayoutInflater.from(Cocos2dxHelper.getActivity());
                // Inflated with no parent, so the root's XML layout params are dropped; addView
                // then gives it FrameLayout's default MATCH_PARENT size, filling the frame.
                final LinearLayout layout = (LinearLayout)layoutInflater.inflate(R.layout.infidelappropriate, null);
                final WebView webView = layout.findViewById(R.id.discontinuous);
                webView.getSettings().setSupportMultipleWindows(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setAllowFileAccess(true);
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.getSettings().setAppCacheEnabled(true);
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setSupportZoom(true);
                webView.loadUrl(url);
                webView.requestFocus();
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webView.setWebViewClient(new WebViewClient());

                webView.setBackgroundColor(Color.WHITE);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                Button button = layout.findViewById(R.id.introspection);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FrameLayout frameLayout = ((Cocos2dxActivity) Cocos2dxHelper.getActivity()).getMFrameLayout();
                        
                        if (frameLayout != null && layout != null) {
                            // The layout is detached before the WebView is destroyed, because a
                            // destroyed WebView must not be drawn or used again.
                            frameLayout.removeView(layout);
                            layout.destroyDrawingCache();
                            webView.destroy();
                        }
                    }
                });

                FrameLayout frameLayout = ((Cocos2dxActivity) Cocos2dxHelper.getActivity()).getMFrameLayout();
                // Added after the game view, so it draws above it and sits at child index 1.
                frameLayout.addView(layout);
            }
        });
    }
}
