// Stand-in for the Cocos2d-x engine's activity: no engine runs; it holds the game view in its frame.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private FrameLayout mFrameLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.activity = this;
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(onCreateView());
        setContentView(mFrameLayout);
    }

    public FrameLayout getMFrameLayout() {
        return mFrameLayout;
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    protected void toBack(boolean keep) {
        moveTaskToBack(keep);
    }

    // The engine's own teardown: there is no engine here to tear down.
    public void destory() {
    }
}
