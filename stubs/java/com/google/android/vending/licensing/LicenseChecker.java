// Stand-in for the licence library, whose licence server can't be had here: it always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

/** Checks the app's licence. This stand-in asks no server and always answers dontAllow. */
public class LicenseChecker {
    /** The reason given with a refusal. */
    public static final int NOT_LICENSED = 1;

    public LicenseChecker(Context context, Policy policy) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
