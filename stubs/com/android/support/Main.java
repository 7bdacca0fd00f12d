// Stand-in for outside start-up code that no registry serves; nothing is known of it but this call.
package com.android.support;

import android.content.Context;

public class Main {
    public static void Start(Context context) {
    }
}
