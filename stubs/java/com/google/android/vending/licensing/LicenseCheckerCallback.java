// Stand-in for the licence library, whose licence server can't be had here: it always refuses.
package com.google.android.vending.licensing;

/** The answer of a licence check. */
public interface LicenseCheckerCallback {
    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
