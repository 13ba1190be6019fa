package ru.evrinor.evrinor;

import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * The licence check's answer. A refusal or an application error leaves the activity showing only
 * the licence message: it stops being ready, so loadData and ServerResponseHandler show statusText.
 */
public final class LicenseCallback implements LicenseCheckerCallback {
    public final MainActivity activity;

    public LicenseCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void allow(int reason) {
    }

    @Override
    public final void dontAllow(int reason) {
        refuse();
    }

    @Override
    public final void applicationError(int errorCode) {
        refuse();
    }

    private void refuse() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.ready = false;
                activity.statusText = activity.getString(R.string.license_refused);
                MainActivity.showMessage(activity.statusText);
                activity.setProgressVisible(false);
            }
        });
    }
}
