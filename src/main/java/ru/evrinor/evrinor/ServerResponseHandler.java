/*
 * Handles messages that carry server replies and updates MainActivity. A bundle with a positive
 * "ERR" value reports a failure. Otherwise "DATA" holds either a short version reply or chart
 * data, which is stored in MainActivity.appState and loaded. Version checks are started as a new
 * MyHttpClient with request type 11. The shared MainActivity.pendingMessage holds the server's
 * version, or "no" once the installed version matches it.
 */
package ru.evrinor.evrinor;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.util.Calendar;

public final class ServerResponseHandler extends Handler {
    public final MainActivityHolder owner;

    public ServerResponseHandler(MainActivityHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        MainActivity targetActivity = owner.activity;
        targetActivity.setProgressVisible(false);
        // Until the activity is ready, only its status text is shown, the reply is dropped, and
        // the shared client reference is left unchanged.
        if (!targetActivity.ready) {
            MainActivity.showMessage(targetActivity.statusText);
            return;
        }

        String pendingMessage;
        Bundle data = msg.getData();
        int errorCode = data.getInt("ERR", 0);
        ServerResponseHandler dispatcher = targetActivity.requestDispatcher;
        // A null pendingMessage means no version reply has arrived yet, so a version request is
        // started. The value "no" means the version matched, so a plain error is shown. Any other
        // value names a newer version to mention.
        if (errorCode > 0) {
            pendingMessage = MainActivity.pendingMessage;
            if (pendingMessage != null) {
                MainActivity.showMessage(pendingMessage.compareTo("no") == 0 ? targetActivity.getString(R.string.comm_error)
                        : targetActivity.getString(R.string.comm_error_new_version_1) + MainActivity.pendingMessage + targetActivity.getString(R.string.comm_error_new_version_2));
            } else {
                MainActivity.showMessage(targetActivity.getString(R.string.comm_error));
                MainActivity.httpClient = new MyHttpClient(dispatcher, (byte) 11, null);
                MainActivity.httpClient.start();
            }
        } else {
            pendingMessage = null;
            byte[] payload = data.getByteArray("DATA");
            // A short reply of type 11 carries the latest app version; longer replies carry chart data
            if (payload.length < 165) {
                // Short replies of any other type are ignored.
                if (11 == payload[0]) {
                    try {
                        // The version text is decoded from every byte after the type byte, using
                        // the platform default charset.
                        MainActivity.pendingMessage = new String(payload, 1, payload.length - 1);
                        try {
                            pendingMessage = targetActivity.getPackageManager().getPackageInfo(targetActivity.getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException pnnfe) {
                            pnnfe.printStackTrace();
                        }

                        // If the installed version can't be read, pendingMessage stays null and
                        // the newer-version toast is shown.
                        if (pendingMessage != null && MainActivity.pendingMessage.compareTo(pendingMessage) == 0) {
                            MainActivity.pendingMessage = "no";
                        } else {
                            pendingMessage = targetActivity.getString(R.string.comm_error_new_version_3) + MainActivity.pendingMessage + targetActivity.getString(R.string.comm_error_new_version_2);
                            Toast toast = Toast.makeText(targetActivity.getApplicationContext(), pendingMessage, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (IndexOutOfBoundsException ioobe) {
                        MainActivity.pendingMessage = null;
                    }
                }
            } else {
                MainActivity.appState.raw = payload;
                targetActivity.loadData(true);
                // DAY_OF_WEEK runs from 1 to 7, so a version check is started whenever the weekday
                // differs from the one stored in lastIndex.
                int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
                if (today != targetActivity.lastIndex) {
                    targetActivity.lastIndex = today;
                    MainActivity.httpClient = new MyHttpClient(dispatcher, (byte) 11, null);
                    MainActivity.httpClient.start();
                }
            }
        }

        // On every path past the readiness check, MyHttpClient.reset is called and the shared
        // client reference is cleared.
        if (MainActivity.httpClient != null) {
            MyHttpClient.reset();
            MainActivity.httpClient = null;
        }
    }
}
