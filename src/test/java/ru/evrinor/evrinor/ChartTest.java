/*
 * Robolectric checks of how a server buffer becomes tables, records and drawings, and how touches
 * move the two charts. They also check that the chart state survives both a saved-instance Bundle
 * and a full restart through the JSON kept in the preferences. Buffers come from
 * AppTestBase.buffer or from a chosen date. Touch events come from touch, which gives each pointer
 * the id of its position.
 */
package ru.evrinor.evrinor;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChartTest extends AppTestBase {
    @Test
    public void receivedBufferShowsInTablesRecordsAndCharts() {
        // A 184-byte buffer for 10 March 1980 at 12:30, with 1800 seconds before the event and
        // 5400 after it.
        byte[] raw = buffer(new PackedDate(1980, 3, 10, 12, 30, 0), 1800, 5400);
        Message msg = Message.obtain();
        // A 165-byte copy holds only the 15 records of 11 bytes each, without the age and event
        // block, and the initial message stays in place for it.
        msg.getData().putByteArray("DATA", Arrays.copyOf(raw, 165));
        activity.requestDispatcher.handleMessage(msg);
        assertEquals(activity.getString(R.string.fd_init_error), MainActivity.fdView.infoText);
        msg = Message.obtain();
        msg.getData().putByteArray("DATA", raw);
        activity.requestDispatcher.handleMessage(msg);
        idle();
        // scores 1,2,3,1,2 | 3,1 | 2,3,1; categories 1 for the first five: inner 9, outer 10
        String[][] expected = {{"9", "47.4"}, {"4", "21.1"}, {"6", "31.6"}, {"10", "52.6"}, {"9", "47.4"}, {"19", "100"}};
        // Rows 1 to 6 of the primary table hold a sum and its share of the total 19, rounded to
        // one decimal: 9 of 19 is 47.4, 4 of 19 is 21.1, 10 of 19 is 52.6.
        for (int row = 1; row <= 6; row++) {
            assertEquals(expected[row - 1][0], MainActivity.tableViewPrimary.getCell(row, 1).text);
            assertEquals(expected[row - 1][1], MainActivity.tableViewPrimary.getCell(row, 2).text);
        }
        assertEquals("33", MainActivity.tableViewSecondary.getCell(0, 1).text);
        assertEquals("1987", MainActivity.tableViewSecondary.getCell(2, 1).text);
        // Record 3 carries what buffer wrote for i == 3: sign 3, the 14.25 from bytes 14 and 25,
        // score 1 + 3 % 3 = 1, number 3, and the retrograde flag, which shows up as isTransit.
        DayRecord record = MainActivity.cosmoView.chart.getPlanet(3);
        assertEquals(3, record.zdt);
        assertEquals(14.25f, record.age, 1e-4);
        assertEquals(24, record.offset);
        assertEquals(1, record.score);
        assertEquals(3, record.dh);
        assertTrue(record.isTransit);
        assertEquals(33f, MainActivity.appState.age, 0);
        // Drawing into a 400 by 400 bitmap only checks that both onDraw paths run on the loaded
        // data without throwing.
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        MainActivity.cosmoView.draw(new Canvas(bitmap));
        MainActivity.fdView.draw(new Canvas(bitmap));
    }

    @Test
    public void pinchZoomsAndDragScrollsTheRoundChart() {
        // The round chart's page is shown first, so cosmoView exists and has the size that the
        // scroll limits use.
        showPage(1);
        CosmoView view = MainActivity.cosmoView;
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // Pointer index 1 goes into the action's index bits, so the handler sees the second finger
        // go down at (200, 200).
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 200));
        // The fingers' spacing doubles against the spacing at POINTER_DOWN, so zoom goes from 1 to
        // 2.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 250, 250));
        assertEquals(2f, MainActivity.appState.zoom, 1e-4);
        // The spacing doubles again, and the resulting 2 × 2 = 4 is clamped to 3.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 0, 400, 400));
        assertEquals(3f, MainActivity.appState.zoom, 0);
        // Lifting pointer 1 leaves pointer 0 at (0, 0) as the start of the next drag.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 0, 0, 400, 400));
        // Moving to (-50, -80) scrolls by 50 and 80, since the finger's movement is subtracted
        // from the scroll.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -50, -80));
        assertEquals(50, MainActivity.appState.scrollX);
        assertEquals(80, MainActivity.appState.scrollY);
        // A large move the other way is clamped at 0.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5000, 5000));
        assertEquals(0, MainActivity.appState.scrollX);
        // Far to the left, the scroll stops at its limit of (3 - 1) × viewWidth.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -5000, 0));
        assertEquals(2 * view.viewWidth, MainActivity.appState.scrollX);
    }

    @Test
    public void tapSelectsTheNearestRecordAndLosingFocusClearsIt() {
        FDView view = MainActivity.fdView;
        for (int i = 0; i < 15; i++) {
            // Offsets 0, 5, ..., 70 spread the records over the scale, so record 7 at offset 35 is
            // the nearest to a tap at age 36 just below its row.
            MainActivity.appState.records[i].offset = i * 5;
        }
        DayRecord target = MainActivity.appState.records[7];
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, view.xOf(36), view.yOf(target) + 3));
        // Only the UP event selects; the DOWN before it is consumed without effect.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, view.xOf(36), view.yOf(target) + 3));
        assertSame(target, view.selected);
        assertTrue(view.hasFocus());
        // The tap gave the view focus, and losing focus is expected to drop the selection.
        view.clearFocus();
        assertNull(view.selected);
    }

    @Test
    public void savedStateAndSettingsZoomAreRestored() {
        // The chosen date fills raw and event; writing zoom_list "2" to the preferences is
        // expected to reach appState.zoom.
        chooseDate(2001, 0, 1);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("zoom_list", "2").commit();
        assertEquals(2f, MainActivity.appState.zoom, 0);
        MainActivity.appState.scrollX = 30;
        byte[] raw = MainActivity.appState.raw;
        Bundle saved = new Bundle();
        activity.onSaveInstanceState(saved);
        // clearState wipes the fields that the Bundle has to bring back.
        clearState();
        activity.onRestoreInstanceState(saved);
        assertRestored(raw);
    }

    @Test
    public void stateWrittenAsJsonIsReadBackByOnCreate() {
        chooseDate(2001, 0, 1);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("zoom_list", "2").commit();
        MainActivity.appState.scrollX = 30;
        byte[] raw = MainActivity.appState.raw;
        // Destroying this activity and building a new one makes onCreate rebuild the state from
        // the JSON kept in the preferences.
        controller.pause().stop().destroy();
        clearState();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertRestored(raw);
    }

    /**
     * Resets only the fields that assertRestored checks.
     */
    private void clearState() {
        MainActivity.appState.raw = null;
        MainActivity.appState.event = null;
        MainActivity.appState.zoom = 1;
        MainActivity.appState.scrollX = 0;
    }

    private void assertRestored(byte[] raw) {
        assertArrayEquals(raw, MainActivity.appState.raw);
        assertEquals(2001, MainActivity.appState.event.EvYear);
        assertEquals(2f, MainActivity.appState.zoom, 0);
        assertEquals(30, MainActivity.appState.scrollX);
        // The title starts with the event's date as day.month.two-digit year; the title itself
        // serves as the failure message.
        assertTrue(title(), title().startsWith("01.01.01 "));
    }

    /**
     * Builds one pointer per x, y pair, with ids 0, 1 and so on; the action may carry a pointer
     * index in its high bits.
     */
    static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Both times are 0, the x and y precisions are 1, and meta state, buttons, device, edge
        // flags, source and flags are all 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
