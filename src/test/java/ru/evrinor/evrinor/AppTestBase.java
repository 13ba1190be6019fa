package ru.evrinor.evrinor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.evrinor.server.ChartServer;

/** Starts the server stand-in and the activity, with the app's static state as on a fresh start. */
public abstract class AppTestBase {
    public ChartServer server;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    @Before
    public void startApp() {
        server = ChartServer.start("1.0");
        server.lastCommand = null;
        ChartState state = MainActivity.appState;
        state.raw = state.seed = null;
        state.event = null;
        state.age = state.scrollX = state.scrollY = 0;
        state.zoom = 1f;
        for (int i = 0; i < 15; i++) {
            state.records[i] = new DayRecord(i);
        }
        MainActivity.pendingMessage = null;
        MainActivity.httpClient = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Waits for the request threads to end, then runs the main looper, until neither has work.
     * The looper runs only between requests, as the replies come after their thread's cleanup,
     * and a request that a reply starts waits for the looper, as a new thread's start lags.
     */
    public static void idle() {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (!requestRunning()) {
                synchronized (MyHttpClient.clock) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                if (!requestRunning() && shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static boolean requestRunning() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MyHttpClient && t.isAlive()) {
                return true;
            }
        }
        return false;
    }

    /** Chooses a date through the date dialog's listener and waits for the answer. */
    public void chooseDate(int year, int month0, int day) {
        activity.dateSetListener.onDateSet(null, year, month0, day);
        idle();
    }

    /**
     * A server data buffer: record i has score 1 + i % 3, category 1 for i < 5, sign i % 12 at
     * 14.25 degrees, number i, retrograde for i == 3; age 33; then the event block of native-lib:
     * zone +1 h, the packed event, seconds before and after it.
     */
    public static byte[] buffer(PackedDate event, int before, int after) {
        byte[] raw = new byte[184];
        for (int i = 0; i < 15; i++) {
            raw[i * 11] = (byte) i;
            raw[i * 11 + 2] = (byte) (1 + i % 3);
            raw[i * 11 + 3] = (byte) (i < 5 ? 1 : 0);
            raw[i * 11 + 4] = (byte) (i == 3 ? 1 : 0);
            raw[i * 11 + 5] = (byte) i;
            raw[i * 11 + 8] = (byte) (i % 12);
            raw[i * 11 + 9] = 14;
            raw[i * 11 + 10] = 25;
        }
        raw[165] = 33;
        raw[166] = 4;
        for (int i = 0; i < 8; i++) {
            raw[168 + i] = (byte) (event.value >> (8 * i));
        }
        for (int i = 0; i < 4; i++) {
            raw[176 + i] = (byte) (before >> (8 * i));
            raw[180 + i] = (byte) (after >> (8 * i));
        }
        return raw;
    }

    public String title() {
        return ((Toolbar) activity.findViewById(R.id.tool_bar)).getTitle().toString();
    }

    public void showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(page, false);
        idle();
    }
}
