/*
 * Robolectric tests that drive the TaskCheck plugin through the Capacitor bridge the way the web
 * page does. Each test gets a fresh MainActivity, a handle on the shadow UsageStatsManager and one
 * shared "now" timestamp from start(). It then seeds usage events or daily totals for PKG and
 * posts a bridge message through call(). call() drains the loopers and parses the reply the bridge
 * evaluated in the WebView, and check() additionally requires success and returns the reply's data
 * object.
 */
package com.nordanix.app;

import static android.app.usage.UsageEvents.Event.ACTIVITY_PAUSED;
import static android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

@RunWith(RobolectricTestRunner.class)
public class TaskCheckPluginTest {
    /**
     * Events and stats are recorded under this package, not the app's own, so the plugin has to
     * filter by the requested name.
     */
    private static final String PKG = "com.example.target";
    private MainActivity activity;
    private ShadowUsageStatsManager usage;
    /**
     * Read once per test so seeded timestamps and expected values share one reference point.
     */
    private long now;

    @Before
    public void start() {
        // setup() drives the activity to resumed, which creates the bridge and WebView that call()
        // posts into.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        usage = shadowOf((UsageStatsManager) activity.getSystemService(Context.USAGE_STATS_SERVICE));
        now = System.currentTimeMillis();
    }

    /** Posts a call as the page does and returns what the bridge sends back to it. */
    private JSONObject call(String method, String options) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"TaskCheck\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The plugin work runs on a non-main looper and its reply is posted to the main looper, so
        // the other loopers are idled first and the main one last; otherwise no reply has been
        // evaluated yet.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle(); // the plugins' thread
        }
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The reply arrives as window.Capacitor.fromNative(<json>), so the JSON is taken from
        // after the first '(' to before the last ')'.
        assertTrue(js, js.startsWith("window.Capacitor.fromNative("));
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /**
     * Every seeded event belongs to PKG; only the activity class, time and type vary.
     */
    private void event(String cls, long ts, int type) {
        usage.addEvent(EventBuilder.buildEvent().setPackage(PKG).setClass(cls).setTimeStamp(ts).setEventType(type).build());
    }

    private JSONObject check(String options) throws Exception {
        JSONObject reply = call("check", options);
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    @Test
    public void startsAndAnswersInfo() throws Exception {
        JSONObject data = call("info", "{}").getJSONObject("data");
        assertEquals("1.0", data.getString("appVersion"));
        assertTrue(data.getBoolean("usageAccess"));
    }

    @Test
    public void checkSumsUsageOfAnInstalledPackage() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        shadowOf(activity.getPackageManager()).installPackage(info);
        event("A", now - 100000, ACTIVITY_RESUMED);
        event("A", now - 10000, ACTIVITY_PAUSED);
        JSONObject data = check("{\"packageName\":\"" + PKG + "\"}");
        assertTrue(data.getBoolean("installed"));
        assertEquals("events", data.getString("method"));
        // Resumed at now-100000 and paused at now-10000 gives 90,000 ms, so 90 seconds and 1
        // minute.
        assertEquals(90, data.getInt("usageSeconds"));
        assertEquals(1, data.getInt("usageMinutes"));
        assertEquals(now - 100000, data.getLong("firstUsedAt"));
        assertEquals(now - 10000, data.getLong("lastUsedAt"));

        // A package name of only whitespace is answered with a failed call rather than empty data.
        JSONObject rejected = call("check", "{\"packageName\":\" \"}");
        assertFalse(rejected.getBoolean("success"));
        assertEquals("packageName required", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void openUsageSettingsStartsTheUsageAccessPage() throws Exception {
        assertTrue(call("openUsageSettings", "{}").getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started.getAction());
        // The settings page is opened for the app's own package.
        assertEquals(Uri.parse("package:com.nordanix.app"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutUsageAccessNothingIsCounted() throws Exception {
        // MODE_IGNORED denies usage access to the app, so the seeded events must not be counted
        // and info must report usageAccess false.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        event("A", now - 100000, ACTIVITY_RESUMED);
        event("A", now - 10000, ACTIVITY_PAUSED);
        JSONObject data = check("{\"packageName\":\"" + PKG + "\"}");
        assertFalse(data.getBoolean("installed"));
        assertFalse(data.getBoolean("permissionGranted"));
        assertEquals("none", data.getString("method"));
        assertEquals(0, data.getInt("usageSeconds"));
        assertFalse(data.has("firstUsedAt") || data.has("lastUsedAt"));
        assertFalse(call("info", "{}").getJSONObject("data").getBoolean("usageAccess"));
    }

    @Test
    public void eventsSumOverlapsOnceIgnoreStrayPausesAndCountOpenIntervalsToNow() throws Exception {
        // Only usage at or after sinceMs, one hour back here, is counted.
        long since = now - 3600000;
        event("A", since - 30000, ACTIVITY_RESUMED); // before sinceMs: left out
        event("A", since - 10000, ACTIVITY_PAUSED);
        long t = since + 1000;
        event("A", t, ACTIVITY_RESUMED); // A and B overlap: 60,000 ms once
        event("B", t + 10000, ACTIVITY_RESUMED);
        event("A", t + 20000, ACTIVITY_PAUSED);
        event("B", t + 60000, ACTIVITY_PAUSED);
        event("D", t + 100000, ACTIVITY_RESUMED); // C was not resumed: its pause keeps D open, 119,999 ms
        event("C", t + 110000, ACTIVITY_PAUSED);
        event("D", t + 219999, ACTIVITY_PAUSED);
        String options = "{\"packageName\":\"" + PKG + "\",\"sinceMs\":" + since + "}";
        JSONObject data = check(options);
        // A and B together cover t to t+60000, which is 60,000 ms once. D covers t+100000 to
        // t+219999, which is 119,999 ms. The total is 179,999 ms, so 179 seconds, and 2 minutes,
        // which shows the minutes are truncated rather than rounded.
        assertEquals(179, data.getInt("usageSeconds"));
        assertEquals(2, data.getInt("usageMinutes"));
        assertEquals(t, data.getLong("firstUsedAt"));
        assertEquals(t + 219999, data.getLong("lastUsedAt"));

        // E is never paused, so its interval runs to the time of the call, and lastUsedAt reports
        // that end.
        event("E", now - 60000, ACTIVITY_RESUMED); // still open: counts up to the call's now
        data = check(options);
        long end = data.getLong("lastUsedAt");
        assertTrue(end >= now);
        // The earlier 179,999 ms plus E's open span from now-60000 to that end, divided by 1000.
        assertEquals((179999 + end - (now - 60000)) / 1000, data.getInt("usageSeconds"));
    }

    @Test
    public void withoutEventsTheDailyTotalIsUsed() throws Exception {
        // No events are seeded here, only a daily total of 300,000 ms in the foreground, so the
        // plugin falls back to the "daily" method.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName(PKG)
            .setFirstTimeStamp(now - 7200000).setLastTimeStamp(now - 1000).setTotalTimeInForeground(300000)
            .setLastTimeUsed(now - 5000).build());
        JSONObject data = check("{\"packageName\":\"" + PKG + "\"}");
        assertEquals("daily", data.getString("method"));
        assertEquals(300, data.getInt("usageSeconds"));
        // lastUsedAt comes from lastTimeUsed, and the daily path sets no firstUsedAt.
        assertEquals(now - 5000, data.getLong("lastUsedAt"));
        assertFalse(data.has("firstUsedAt"));
    }
}
