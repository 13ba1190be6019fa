/*
 * Robolectric tests of the exchanges with the chart server that AppTestBase starts. They cover a
 * chosen date or time coming back as the titled chart and info page, the next and prev commands
 * under a refused licence, and the new-version notice. They also cover failed or unreadable
 * replies and a repeated handshake after the server drops the client. The server's lastCommand
 * shows the bytes sent, and idle waits for each request thread and the main looper.
 */
package ru.evrinor.evrinor;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerTest extends AppTestBase {
    @Test
    public void chosenDateAndTimeComeBackAsThatMomentsChart() {
        showPage(1);
        // Only the time 13:45 matters here: the date listener keeps the current event's hour and
        // minute and replaces only the date.
        MainActivity.appState.event.setEvent(2000, 1, 1, 13, 45, 0);
        // Month 4 is May, because the picker's month is 0-based.
        chooseDate(1990, 4, 17);
        assertEquals("17.05.90 13:45", title());
        assertEquals(1990, MainActivity.appState.event.EvYear);
        // An empty infoText lets FDView draw the chart instead of a message.
        assertEquals("", MainActivity.fdView.infoText);
        assertEquals(View.VISIBLE, MainActivity.tableViewPrimary.getVisibility());
        assertEquals("1990", MainActivity.tableViewSecondary.getCell(1, 1).text);
        assertEquals("2074", MainActivity.tableViewSecondary.getCell(6, 3).text);
        String info = ((TextView) activity.findViewById(R.id.bodyText)).getText().toString();
        assertTrue(info, info.contains("1990-05-17 12:00:00") && info.contains("1990-05-17 14:00:00"));
        assertTrue(info, info.contains("Duration: 2 hours"));
        // -19800 seconds is -5.5 hours, which updateInfo shows as GMT -5:30.
        MainActivity.appState.event.HourDelta = -19800;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof FormulaInfoFragment) {
                ((FormulaInfoFragment) f).updateInfo();
            }
        }
        info = ((TextView) activity.findViewById(R.id.bodyText)).getText().toString();
        assertTrue(info, info.endsWith("GMT -5:30"));
        // The time listener keeps the event's date, 17 May 1990, and asks for 09:30.
        activity.timeSetListener.onTimeSet(null, 9, 30);
        idle();
        assertEquals("17.05.90 09:30", title());
    }

    @Test
    public void nextAndPreviousAreAskedBehindTheLicenceCheck() {
        chooseDate(2001, 0, 1);
        byte[] seed = MainActivity.appState.seed.clone();
        byte[] raw = MainActivity.appState.raw;
        shadowMenuClick(R.id.action_next);
        // Next is sent as 1, 9 and then the 8-byte seed, and prev as 1, 8 and the seed.
        assertArrayEquals(concat(new byte[] {1, 9}, seed), Arrays.copyOf(server.lastCommand, 10));
        String licence = activity.getString(R.string.license_refused);
        // The licence check refuses here, so the page shows the licence message and hides the
        // table, while appState.raw keeps the very same buffer.
        assertEquals(licence, MainActivity.fdView.infoText);
        assertEquals(View.GONE, MainActivity.tableViewPrimary.getVisibility());
        assertSame(raw, MainActivity.appState.raw);
        shadowMenuClick(R.id.action_prev);
        assertArrayEquals(concat(new byte[] {1, 8}, seed), Arrays.copyOf(server.lastCommand, 10));
        assertEquals(licence, MainActivity.fdView.infoText);
    }

    @Test
    public void newerVersionIsToldAndAnEqualOneIsNot() {
        chooseDate(2001, 0, 1);
        // An equal version leaves pendingMessage at "no" and shows no toast.
        assertEquals("no", MainActivity.pendingMessage);
        assertEquals(0, ShadowToast.shownToastCount());
        activity.lastIndex = -1;
        server.setVersion("2.0");
        chooseDate(2001, 0, 1);
        assertEquals("A new version of the app, 2.0, is available.", ShadowToast.getTextOfLatestToast());
        // The version is set back so that later tests start from 1.0.
        server.setVersion("1.0");
    }

    @Test
    public void failedExchangeShowsTheCommunicationError() throws Exception {
        // Port 1 on the API host is expected to refuse the connection, so the request ends in
        // comm_error.
        MyHttpClient.apiUrl = new URL("http", MyHttpClient.getHost(), 1, MyHttpClient.getApiPath());
        activity.dateSetListener.onDateSet(null, 2001, 0, 1);
        long end = System.currentTimeMillis() + 20000;
        // Polls the looper directly for up to 20 seconds until the error message appears.
        while (!activity.getString(R.string.comm_error).equals(MainActivity.fdView.infoText) && System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(activity.getString(R.string.comm_error), MainActivity.fdView.infoText);
        // The normal port is restored and a good chart loaded before the second failure case.
        MyHttpClient.apiUrl = new URL("http", MyHttpClient.getHost(), 80, MyHttpClient.getApiPath());
        idle();
        // a reply that none of the app's keys opens
        chooseDate(2001, 0, 1);
        // A local HttpServer on a free port answers every request with 100 zero bytes under the
        // sealed content type.
        HttpServer zeros = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        zeros.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "message/x-sealed");
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        zeros.start();
        MyHttpClient.apiUrl = new URL("http", "localhost", zeros.getAddress().getPort(), MyHttpClient.getApiPath());
        chooseDate(2002, 0, 1);
        // Stopping the server and restoring the URL happen after chooseDate, whose idle has
        // already waited for the reply.
        zeros.stop(0);
        MyHttpClient.apiUrl = new URL("http", MyHttpClient.getHost(), 80, MyHttpClient.getApiPath());
        assertEquals(activity.getString(R.string.comm_error), MainActivity.fdView.infoText);
    }

    @Test
    public void handshakeIsRedoneWhenTheServerForgotTheClient() {
        chooseDate(2001, 0, 1);
        // The token is copied, so the comparison below still sees the old value after a new
        // handshake.
        byte[] token = MyHttpClient.sealClient.sessionToken.clone();
        server.forgetClients();
        chooseDate(1999, 11, 31);
        // A title starting with 31.12. shows that the chart still came back after the server
        // forgot the client.
        assertTrue(title(), title().startsWith("31.12."));
        assertEquals(9, server.lastCommand.length);
        // A different token shows that a new handshake took place.
        assertFalse(Arrays.equals(token, MyHttpClient.sealClient.sessionToken));
    }

    @Test
    public void writingNothingAtTheStartEmptiesTheBuffer() {
        ByteArrayBuilder buffer = new ByteArrayBuilder(new byte[] {1, 2, 3});
        // Writing zero bytes at offset 0 leaves a buffer of length 0, not the three bytes it
        // started with.
        buffer.writeBytesAt(new byte[0], 0);
        assertEquals(0, buffer.length());
    }

    private void shadowMenuClick(int id) {
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /**
     * Returns a followed by b; the tests use it to build expected commands.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
