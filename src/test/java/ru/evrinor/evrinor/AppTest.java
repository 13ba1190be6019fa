package ru.evrinor.evrinor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void startsWithToolbarPagesMenuAndNoDataMessage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.tool_bar);
        assertEquals("Evrinor", toolbar.getTitle().toString());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_next));
        assertEquals(activity.getString(R.string.fd_init_error), MainActivity.fdView.infoText);
    }
}
