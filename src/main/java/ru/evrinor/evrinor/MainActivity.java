/*
 * Hosts the app's main screen: it keeps one shared ChartState, fills it from a byte buffer and
 * mirrors it into fragments, the toolbar title and the calendar icon. The state is restored from a
 * JSON string in shared preferences on a fresh start, or from the instance Bundle after
 * recreation. It is saved back to preferences on pause and after UI refreshes while "keep_date" is
 * on. Menu actions open date and time pickers, open the settings screen, or start a MyHttpClient
 * request carrying the state's seed, with a license check and a progress indicator. Preference
 * changes switch the zoom, the picker style, persistence and the compact view.
 */
package ru.evrinor.evrinor;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.List;

import org.json.JSONObject;
import org.libsodium.jni.NaCl;
import org.libsodium.jni.SodiumJNI;

public class MainActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    static {
        // Runs once when the class loads, so the native getTimeEvent is bound before any instance
        // can call it.
        System.loadLibrary("native-lib");
    }
    /**
     * Native parser that builds a TimeEvent from the bytes of buffer starting at index; loadData
     * calls it with index 166.
     */
    public native TimeEvent getTimeEvent(byte[] buffer, int index);
    /**
     * Static, so the compact-view flag is shared by every holder of this class; it is toggled only
     * through the "view_compact" preference.
     */
    public static boolean compactView;

    public static final byte[] salt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * Single static chart state, so it outlives activity recreation; every load, save and restore
     * step here reads and writes this one object.
     */
    public static final ChartState appState = new ChartState();
    /**
     * Receives the results of the MyHttpClient requests started from the menu and from the
     * compact-view preference.
     */
    public final ServerResponseHandler requestDispatcher = new ServerResponseHandler(new MainActivityHolder(this));

    /**
     * Ids passed to showDialog and removeDialog; removing an id drops the cached dialog so the
     * next showDialog rebuilds it with current values.
     */
    public final int dateDialogId = 1;
    public final int timeDialogId = 2;
    public boolean calendarStyle;
    public boolean keepDate;
    public SharedPreferences prefs;
    /**
     * Both flags are read by loadData: when ready is false it only shows statusText and parses
     * nothing.
     */
    public int lastIndex = -1;
    public boolean ready;
    public String statusText;
    public LicenseChecker licenseChecker;
    public LicenseCallback licenseCallback;


    /**
     * Static view references, cleared at each onCreate so views from an earlier instance of this
     * activity are not used.
     */
    public static FDView fdView;
    public static CosmoView cosmoView;
    public static TableView tableViewSecondary;
    public static TableView tableViewPrimary;
    public static TableView tableViewTertiary;
    public static boolean isPortrait;

    /**
     * At most one request client is held here; callers reset and drop the old one before starting
     * a new one.
     */
    public static MyHttpClient httpClient = null;
    public static String pendingMessage;

    public View progressIndicator;

    public final DateListener dateSetListener = new DateListener(this);

    public final TimeListener timeSetListener = new TimeListener(this);

    /**
     * Maps a day of month 1..31 to its calendar drawable, for example 7 to d07; any other value
     * gives 0, which every caller treats as "leave the icon unchanged".
     */
    public static int getDayIcon(int day) {
        if (1 == day)   return R.drawable.d01;
        if (2 == day)   return R.drawable.d02;
        if (3 == day)   return R.drawable.d03;
        if (4 == day)   return R.drawable.d04;
        if (5 == day)   return R.drawable.d05;
        if (6 == day)   return R.drawable.d06;
        if (7 == day)   return R.drawable.d07;
        if (8 == day)   return R.drawable.d08;
        if (9 == day)   return R.drawable.d09;
        if (10 == day)  return R.drawable.d10;
        if (11 == day)  return R.drawable.d11;
        if (12 == day)  return R.drawable.d12;
        if (13 == day)  return R.drawable.d13;
        if (14 == day)  return R.drawable.d14;
        if (15 == day)  return R.drawable.d15;
        if (16 == day)  return R.drawable.d16;
        if (17 == day)  return R.drawable.d17;
        if (18 == day)  return R.drawable.d18;
        if (19 == day)  return R.drawable.d19;
        if (20 == day)  return R.drawable.d20;
        if (21 == day)  return R.drawable.d21;
        if (22 == day)  return R.drawable.d22;
        if (23 == day)  return R.drawable.d23;
        if (24 == day)  return R.drawable.d24;
        if (25 == day)  return R.drawable.d25;
        if (26 == day)  return R.drawable.d26;
        if (27 == day)  return R.drawable.d27;
        if (28 == day)  return R.drawable.d28;
        if (29 == day)  return R.drawable.d29;
        if (30 == day)  return R.drawable.d30;
        if (31 == day)  return R.drawable.d31;

        return 0;
    }

    /**
     * Puts a message into the main view and hides the primary and secondary tables; loadData with
     * updateUI makes them visible again and clears the text.
     */
    public static void showMessage(String message) {
        if (fdView != null) {
            fdView.infoText = message;
            fdView.invalidate();
        }
        if (tableViewSecondary != null) {
            tableViewSecondary.setVisibility(View.GONE);
        }
        if (tableViewPrimary != null) {
            tableViewPrimary.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before anything else so a loadData reached from this start does real parsing instead
        // of only showing statusText.
        ready = true;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Up to and including Lollipop the standard calendar-style picker is always used and the
        // preference is ignored.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            calendarStyle = true;
        } else {
            calendarStyle = prefs.getBoolean("calendar_style", false);
        }
        keepDate = prefs.getBoolean("keep_date", true);
        compactView = prefs.getBoolean("view_compact", true);
        statusText = "";

        // loads the libsodium JNI library
        NaCl.sodium();
        SodiumJNI.sodium_init();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.tool_bar);

        // install the toolbar as the action bar
        setSupportActionBar(toolbar);

        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        licenseCallback = new LicenseCallback(this);
        String deviceId = getPackageName();
        licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(salt, getPackageName(), android_id)));


        final PageAdapter adapter = new PageAdapter(getSupportFragmentManager());

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A square screen counts as portrait because the test uses less-or-equal.
        isPortrait = metrics.widthPixels <= metrics.heightPixels;
        fdView = null;
        cosmoView = null;



        final ViewPager pager = findViewById(R.id.container);
        pager.setAdapter(adapter);

        // Local alias of the static state; any field changes below are visible everywhere appState
        // is used.
        final ChartState stateData = appState;



        // A null Bundle means a fresh start, so the state comes from preferences; otherwise it
        // comes from the saved instance data.
        if (savedInstanceState == null) {
            toolbar.setTitle(R.string.app_name);
            String data;
            if (keepDate) {
                data = prefs.getString("DATA", null);
                if (data != null) {
                    // Any parse failure jumps to the empty catch, keeping the fields assigned
                    // before it and the defaults for the rest.
                    try {
                        JSONObject json = new JSONObject(data);
                        stateData.zoom = (float) json.optDouble("csScale", 1.0);
                        stateData.scrollY = json.optInt("csY", 0);
                        stateData.scrollX = json.optInt("csX", 0);
                        stateData.age = (float) json.optDouble("age", 0.0);
                        long date = json.optLong("date", 0L);
                        if (date != 0L) {
                            // packed bit fields: second, minute, hour, day, month, year + 8000
                            int second = (int) (date & 0x3FL);
                            int minute = (int) (date >> 6 & 0x3FL);
                            int hour = (int) (date >> 12 & 0x1FL);
                            int day = (int) (date >> 17 & 0x1FL);
                            int month = (int) (date >> 22 & 0xFL);
                            // Example: a year field of 10000 gives 2000. Years outside 1900..2100
                            // are rejected, which leaves the existing event untouched, including
                            // the month, day and time fields.
                            int year = (int) ((date >> 26) - 8000L);
                            if (year >= 1900 && year <= 2100) {
                                if (stateData.event == null) {
                                    stateData.event = new TimeEvent();
                                }
                                TimeEvent event = stateData.event;
                                event.EvYear = year;
                                event.EvMonth = month;
                                event.EvDay = day;
                                event.EvHour = hour;
                                event.EvMinute = minute;
                                event.EvSecond = second;
                            }
                        }
                        // Without a "raw" entry the buffer is cleared, so loadData then reports
                        // the init error instead of showing stale data.
                        if (json.has("raw")) {
                            stateData.raw = Base64.decode(json.getString("raw"), Base64.DEFAULT);
                        } else {
                            stateData.raw = null;
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } else {
            // Rebuilds the state from the Bundle written by onSaveInstanceState.
            stateData.restoreFrom(savedInstanceState);
        }

        progressIndicator = findViewById(R.id.progress_indicator);
        // Hidden at start; it is shown only when a menu request starts a client.
        setProgressVisible(false);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        final ChartState state = appState;
        // Creates an empty event first so the date fields below can always be read.
        if (null == state.event) {
            state.event = new TimeEvent();
        }
        // The raw buffer is stored under "DATA" next to the date fields, the age and the view
        // position and zoom, for restoreFrom to read back.
        outState.putByteArray("DATA", state.raw);
        outState.putInt("year", state.event.EvYear);
        outState.putInt("month", state.event.EvMonth);
        outState.putInt("day", state.event.EvDay);
        outState.putInt("hour",  state.event.EvHour);
        outState.putInt("minute", state.event.EvMinute);
        outState.putFloat("age", state.age);
        outState.putInt("csX", state.scrollX);
        outState.putInt("csY", state.scrollY);
        outState.putFloat("csScale", state.zoom);

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onDestroy() {
        // Sends the sealed message with code 5 through MyHttpClient before the clients are reset
        // and released.
        MyHttpClient.sendSealed((byte)5, null, 0);
        if (httpClient != null) {
            MyHttpClient.reset();
            httpClient = null;
        }
        // The static client reference inside MyHttpClient is also cleared so it does not outlive
        // this activity.
        if (MyHttpClient.httpClient != null) {
            MyHttpClient.httpClient = null;
        }
        // Releases the license checker and the preference listener that onCreate set up.
        licenseChecker.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
	}

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        final ChartState state = appState;
        state.restoreFrom(savedInstanceState);
        // Nothing is parsed or titled when no raw buffer was restored.
        if (state.raw != null) {
            // Parses the buffer without touching fragments; only the toolbar title and the icon
            // are refreshed here.
            loadData(false);
            if (state.event != null && state.event.EvYear > 0) {
                String msg;
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Narrow screens get a two-digit year: 5 March 2021 at 14:07 shows as "05.03.21
                // 14:07", wider ones as "05.03.2021 14:07".
                if (metrics.widthPixels < 512) {
                    msg = String.format("%02d.%02d.%02d %02d:%02d", state.event.EvDay,  state.event.EvMonth, state.event.EvYear % 100, state.event.EvHour, state.event.EvMinute);
                } else {
                    msg = String.format("%02d.%02d.%04d %02d:%02d", state.event.EvDay,  state.event.EvMonth, state.event.EvYear, state.event.EvHour, state.event.EvMinute);
                }
                Toolbar toolbar = findViewById(R.id.tool_bar);
                int ic = getDayIcon(state.event.EvDay);
                Menu menu= toolbar.getMenu();
                if (0 != ic && null != menu) {
                    MenuItem item = menu.findItem(R.id.action_calendar);
                    if (null != item) {
                        //noinspection deprecation
                        item.setIcon(getResources().getDrawable(ic));
                    } else {
                        // If the menu has no calendar item yet, the menu is rebuilt so that
                        // onCreateOptionsMenu sets the day icon.
                        invalidateOptionsMenu();
                    }
                }
                toolbar.setTitle(msg);
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Every resume re-parses the current buffer without a fragment refresh, which also
        // refreshes the toolbar title and icon.
        loadData(false);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (keepDate) {
            String data = appState.toJson();
            // commit writes synchronously, so the state is on disk before the activity may be
            // killed after pausing.
            prefs.edit().putString("DATA", data).commit();
        }
    }

    /**
     * Generate menu
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        final ChartState stateData = appState;
        // The day icon replaces the default one only when a buffer is present and the event has a
        // positive year.
        if (stateData.raw != null && stateData.event != null && stateData.event.EvYear > 0) {
            int ic = getDayIcon(stateData.event.EvDay);
            if (0 != ic) {
                MenuItem item = menu.findItem(R.id.action_calendar);
                if (null != item) {
                    //noinspection deprecation
                    item.setIcon(getResources().getDrawable(ic));
                }
            }
        }

        return true;
    }

    public final void checkLicense() {
        // Starts an asynchronous license check; the result goes to licenseCallback.
        licenseChecker.checkAccess(licenseCallback);
    }


    /**
     * Handler of pressing menu buttons
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_calendar) {
            // Calendar and time return at once; the other items fall through to the superclass
            // call at the end.
            showDialog(dateDialogId);
            return true;
        }
        if (id == R.id.action_time) {
            showDialog(timeDialogId);
            return true;
        }
        if (id == R.id.action_prefs) {
            Intent prefIntent = new Intent(this, PrefActivity.class);
            startActivity(prefIntent);
        } else {
            ServerResponseHandler responseHandler = requestDispatcher;
            ChartState chartState = appState;
            if (id == R.id.action_prev) {
                // Previous and next need the seed, which loadData sets only from a buffer of at
                // least 184 bytes. Without it the item does nothing.
                if (chartState.seed != null) {
                    if (httpClient != null) {
                        // Any running client is reset and dropped first, so only one request is in
                        // flight.
                        MyHttpClient.reset();
                        httpClient = null;
                    }
                    setProgressVisible(true);
                    checkLicense();
                    // Codes 8 and 9 select the previous or next request; the result goes to
                    // requestDispatcher.
                    httpClient = new MyHttpClient(responseHandler, (byte) 8, chartState.seed);
                    httpClient.start();
                }
            } else if (id == R.id.action_next && chartState.seed != null) {
                if (httpClient != null) {
                    MyHttpClient.reset();
                    httpClient = null;
                }
                setProgressVisible(true);
                checkLicense();
                httpClient = new MyHttpClient(responseHandler, (byte) 9, chartState.seed);
                httpClient.start();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final Dialog onCreateDialog(int id) {
        // Without an event all values stay 0 and the pickers open at those values.
        int year = 0, month = 0, day = 0, hour = 0, minute = 0;
        TimeEvent rec = appState.event;

        if (rec != null) {
            year = rec.EvYear;
            month = rec.EvMonth;
            day = rec.EvDay;
            hour = rec.EvHour;
            minute = rec.EvMinute;
        }

        if (id == dateDialogId) {
            if (calendarStyle) {
                // The month is decremented because the Android date picker counts months from 0
                // while the event stores them from 1.
                return new DatePickerDialog(this, dateSetListener, year, month-1, day);
            } else {
                // When the calendar style is off, the dialog is built on a Holo Light dialog
                // theme.
                ContextThemeWrapper holographicContext = new ContextThemeWrapper(this,
                        android.R.style.Theme_Holo_Light_Dialog);
                ThemedDatePickerDialog dlg = new ThemedDatePickerDialog(holographicContext, dateSetListener, year, month-1, day);
                return dlg;
            }
        } else if (id == timeDialogId) {
            return new TimePickerDialog(this, timeSetListener, hour, minute, true);
        }

        return super.onCreateDialog(id);
    }

    /**
     * Load formula data
     */
    public final void loadData(boolean updateUI) {
        if (!ready) {
            showMessage(statusText);
            return;
        }
        ChartState stateData = appState;
        // The buffer starts with 15 records of 11 bytes each, which fills bytes 0..164, and the
        // age at byte 165.
        if (null == stateData.raw || stateData.raw.length < 166) {
            String msg = getString(R.string.fd_init_error);
            showMessage(msg);
            return;
        }
        byte zod1, zn1, scolp, zdt1, dh1, st1;
        float age1;

        for (int i = 0; i < 15; i++) {
            zod1 = stateData.raw[i*11];
            zn1 = stateData.raw[i*11+1];
            scolp = stateData.raw[i*11+2];
            st1 = stateData.raw[i*11+3];
            boolean isTransit = (1 == stateData.raw[i*11+4]);
            dh1 = stateData.raw[i*11+5];
            boolean isAspect = (1 == stateData.raw[i*11+6]);
            zdt1 = stateData.raw[i*11+8];
            // Month offsets are looked up for indexes below 12, and 12 or more falls back to entry
            // 0.
            int zdtdays = (zdt1 < 12) ? ChartState.monthOffsets[zdt1] : ChartState.monthOffsets[0];

            // The age is the whole part at byte 9 plus hundredths at byte 10, for example 12 and
            // 50 give 12.5.
            age1 = stateData.raw[i * 11 + 10] * 0.01F + stateData.raw[i * 11 + 9];

            // Records are filled only when the state's record array exists, and only up to its
            // length.
            if (stateData.records != null && i >= 0 && i < stateData.records.length) {
                DayRecord record = stateData.records[i];
                record.key = zod1;
                record.mark = zn1;
                record.score = scolp;
                record.category = st1;
                record.isTransit = isTransit;
                record.dh = dh1;
                record.active = isAspect;
                record.zdtDays = zdtdays;
                record.zdt = zdt1;
                record.age = age1;
                // Example: zdt 3 with age 12.5 gives 21 plus (int)(87.5/30), which is 2, so 23.
                record.offset = zdt1 * 7 + (int) (age1 * 7.0 / 30.0);
            }
        }
        stateData.age = stateData.raw[165];
        // Longer buffers carry the 8-byte seed at bytes 168..175 and an event parsed natively from
        // byte 166 onward.
        if (stateData.raw.length >= 184) {
            stateData.seed = new byte[8];
            System.arraycopy(stateData.raw, 168, stateData.seed, 0, 8);
            TimeEvent te = getTimeEvent(stateData.raw, 166);
            // Cached pickers are dropped when the event changes so they reopen on the new date and
            // time.
            if (null == stateData.event || stateData.event.evDiffers(te)) {
                removeDialog(dateDialogId);
                removeDialog(timeDialogId);
            }
            // A null result from the native parser leaves the previous event in place.
            if (te != null) {
                stateData.event = te;
            }
        } else {
            // Without a seed the previous and next actions do nothing, and an empty event keeps
            // the title code below working.
            stateData.seed = null;
            if (null == stateData.event) {
                stateData.event = new TimeEvent();
            }
        }
        // The counter wraps to 0 after passing 500000.
        stateData.counter++;
        if (stateData.counter > 500000) {
            stateData.counter = 0;
        }

        if (updateUI) {
            // Only fragments that are currently attached are refreshed, and each type gets its own
            // update call.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment f : fragments) {
                if (f instanceof FDFragment) {
                    if (null != fdView) {
                        fdView.infoText = "";
                        fdView.invalidate();
                    }
                    if (null != tableViewSecondary) {
                        tableViewSecondary.setVisibility(View.VISIBLE);
                    }
                    if (null != tableViewPrimary) {
                        tableViewPrimary.setVisibility(View.VISIBLE);
                    }
                    ((FDFragment) f).updateTables();
                } else if (f instanceof ChartFragment) {
                    ((ChartFragment) f).updateTables();
                } else if (f instanceof FormulaInfoFragment) {
                    ((FormulaInfoFragment) f).updateInfo();
                }

            }
        }
        if (appState.event != null) {
            String msg;
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (metrics.widthPixels < 512) {
                msg = String.format("%02d.%02d.%02d %02d:%02d", appState.event.EvDay, appState.event.EvMonth, appState.event.EvYear % 100, appState.event.EvHour, appState.event.EvMinute);
            } else {
                msg = String.format("%02d.%02d.%04d %02d:%02d", appState.event.EvDay, appState.event.EvMonth, appState.event.EvYear, appState.event.EvHour, appState.event.EvMinute);
            }
            Toolbar toolbar = findViewById(R.id.tool_bar);
            int ic = getDayIcon(appState.event.EvDay);
            Menu menu = toolbar.getMenu();
            if (0 != ic && null != menu) {
                MenuItem item = menu.findItem(R.id.action_calendar);
                if (null != item) {
                    //noinspection deprecation
                    item.setIcon(getResources().getDrawable(ic));
                } else {
                    invalidateOptionsMenu();
                }
            }
            toolbar.setTitle(msg);
        }
        // Only refreshes that touch the UI persist the state; the resume and restore paths leave
        // that to onPause.
        if (updateUI && keepDate) {
            String data = stateData.toJson();
            prefs.edit().putString("DATA", data).commit();
        }
    }

    /**
     * Event handler when toggling properties
     */
    @Override
    public final void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key) {
        // The key is matched with a chain of compareTo checks, and each branch acts only when the
        // new value differs from the current one.
        int ck = key.compareTo("zoom_list");
        final ChartState stateData = appState;

        if (0 == ck) {
            // Zoom "1", "2" or "3" maps to that scale on the chart view, applied only when it
            // differs from the stored zoom; any other value is ignored.
            String zoom = prefs.getString("zoom_list", "1");
            ck = zoom.compareTo("2");
            int p = zoom.compareTo("3");
            int m = zoom.compareTo("1");

            if (0 == ck && stateData.zoom != 2.0f) {
                cosmoView.setZoom(2.0f);
            } else if (0 == p && stateData.zoom != 3.0f) {
                cosmoView.setZoom(3.0f);
            } else if (0 == m && stateData.zoom != 1.0f) {
                cosmoView.setZoom(1.0f);
            }
        } else {
            ck = key.compareTo("calendar_style");
            if (0 == ck) {
                if (calendarStyle != prefs.getBoolean("calendar_style", false)) {
                    calendarStyle = !calendarStyle;
                    // Dropping the cached date dialog makes the next showDialog build it in the
                    // new style.
                    removeDialog(dateDialogId);
                }
            } else {
                ck = key.compareTo("keep_date");
                if (0 == ck) {
                    if (keepDate != prefs.getBoolean("keep_date", false)) {
                        keepDate = !keepDate;
                        // Enabling persistence saves the current state at once instead of waiting
                        // for the next pause.
                        if (keepDate) {
                            String data = stateData.toJson();
                            prefs.edit().putString("DATA", data).commit();
                        }
                    }
                } else {
                    ck = key.compareTo("view_compact");
                    if (0 == ck) {
                        if (compactView != prefs.getBoolean("view_compact", true)) {
                            compactView = !compactView;
                            // Writing the same value back triggers this listener again, but
                            // compactView then already matches the preference, so nothing repeats.
                            prefs.edit().putBoolean("view_compact", compactView).commit();
                            final byte[] seed = stateData.seed;
                            final ServerResponseHandler handler = requestDispatcher;
                            // Code 12 requests the data again with the current seed under the new
                            // view mode.
                            httpClient = new MyHttpClient(handler, (byte) 12, seed);
                            httpClient.start();
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * Shows or hides the indicator found in onCreate, so it must not be called before onCreate has
     * set it.
     */
    public final void setProgressVisible(final boolean visible) {
        if (visible) {
            progressIndicator.setVisibility(View.VISIBLE);
        } else {
            progressIndicator.setVisibility(View.GONE);
        }
    }

}
