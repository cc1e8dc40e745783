/*
 * Exposes three bridge calls to the web layer: check reports whether a named package is installed,
 * whether this app holds usage access, and how long that package was in the foreground within a
 * time window; openUsageSettings sends the user to the system page where that access is granted;
 * info returns this app's version and access status. check first sums resumed-to-paused intervals
 * from the event stream, and falls back to daily foreground totals only when that sum is zero.
 * check and info share the appVersion and hasUsageAccess helpers, and check queries no usage data
 * unless access is granted.
 */
package com.nordanix.app;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports usage of another app on this device.
 *
 * Requires usage access (PACKAGE_USAGE_STATS), which the user must grant in system settings.
 * Usage is first summed from UsageEvents resume/pause intervals; if that yields nothing,
 * the coarser daily UsageStats foreground totals are used instead.
 */
@CapacitorPlugin(name = "TaskCheck")
public class TaskCheckPlugin extends Plugin {

    /**
     * Always resolves with installed, appVersion, permissionGranted, method, usageMinutes and
     * usageSeconds, plus firstUsedAt and lastUsedAt only when they are nonzero; method stays
     * "none" when no usage source was read.
     */
    @PluginMethod
    public void check(PluginCall call) {
        String pkg = call.getString("packageName");
        // A missing, blank or whitespace-only name rejects the call before any result object is
        // built.
        if (pkg == null || pkg.trim().isEmpty()) {
            call.reject("packageName required");
            return;
        }
        Long since = call.getLong("sinceMs"); // optional window start, epoch ms

        Context ctx = getContext();
        JSObject out = new JSObject();

        // Is the package installed at all?
        boolean installed = false;
        // getPackageInfo throws NameNotFoundException for an absent package, so reaching the next
        // line means the package was found.
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException ignored) { }
        out.put("installed", installed);
        out.put("appVersion", appVersion(ctx));

        boolean permitted = hasUsageAccess(ctx);
        out.put("permissionGranted", permitted);

        long usageMs = 0L;
        long firstUsed = 0L;
        long lastUsed = 0L;
        String method = "none";

        if (permitted) {
            UsageStatsManager usm =
                (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
            long now = System.currentTimeMillis();
            // Window starts at sinceMs (if valid), else last 7 days.
            long start = (since != null && since > 0 && since < now) ? since : now - (7L * 24 * 3600 * 1000);

            if (usm != null) {
                // Method 1: event-based foreground/background interval sum.
                UsageEvents events = usm.queryEvents(start, now);
                if (events != null) {
                    method = "events";
                    // Tracking resumed classes makes a switch between the app's own activities
                    // count as one interval, which opens when the set goes from empty to non-empty
                    // and closes only when the last class pauses. Example: A resumes at 1000, B
                    // resumes at 1500, A pauses at 1600, B pauses at 4000, giving 3000 ms.
                    Set<String> openClasses = new HashSet<>(); // activity classes currently resumed
                    long openedAt = 0L;
                    // One Event instance is reused and refilled by getNextEvent on each pass of
                    // the loop.
                    UsageEvents.Event ev = new UsageEvents.Event();
                    while (events.hasNextEvent()) {
                        events.getNextEvent(ev);
                        if (!pkg.equals(ev.getPackageName())) continue;
                        int type = ev.getEventType();
                        // A null class name is mapped to "" so its resume and pause still pair up
                        // in the set.
                        String cls = ev.getClassName() == null ? "" : ev.getClassName();
                        long ts = ev.getTimeStamp();
                        if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                            if (openClasses.isEmpty()) openedAt = ts; // foreground interval begins
                            openClasses.add(cls);
                            if (firstUsed == 0) firstUsed = ts;
                            lastUsed = ts;
                        } else if (type == UsageEvents.Event.ACTIVITY_PAUSED) {
                            // A pause for a class not in the set, such as one resumed before the
                            // window start, adds no time but still moves lastUsed.
                            if (openClasses.remove(cls) && openClasses.isEmpty() && openedAt > 0) {
                                usageMs += Math.max(0, ts - openedAt);
                                openedAt = 0L;
                            }
                            lastUsed = ts;
                        }
                    }
                    // App still foreground at query time — count up to now.
                    if (!openClasses.isEmpty() && openedAt > 0) {
                        // An activity resumed and not yet paused is counted up to the query time,
                        // and lastUsed becomes now.
                        usageMs += Math.max(0, now - openedAt);
                        lastUsed = now;
                    }
                }

                // Method 2 fallback: daily bucket total foreground time.
                if (usageMs == 0) {
                    List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        start, now);
                    if (stats != null) {
                        long sum = 0L;
                        for (UsageStats s : stats) {
                            if (!pkg.equals(s.getPackageName())) continue;
                            sum += s.getTotalTimeInForeground();
                            // lastUsed can be raised here, but firstUsed is only ever set from
                            // events.
                            if (s.getLastTimeUsed() > lastUsed) lastUsed = s.getLastTimeUsed();
                        }
                        // method becomes "daily" only for a positive sum; otherwise it keeps its
                        // earlier value and usage stays zero.
                        if (sum > 0) {
                            usageMs = sum;
                            method = "daily";
                        }
                    }
                }
            }
        }

        out.put("method", method);
        // Integer division truncates, so 119,999 ms reports 1 minute and 119 seconds.
        out.put("usageMinutes", (int) (usageMs / 60000L));
        out.put("usageSeconds", (int) (usageMs / 1000L));
        if (firstUsed > 0) out.put("firstUsedAt", firstUsed);
        if (lastUsed > 0) out.put("lastUsedAt", lastUsed);

        call.resolve(out);
    }

    /** Open the system "Usage access" page so the user can grant PACKAGE_USAGE_STATS. */
    @PluginMethod
    public void openUsageSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            // The page is first targeted at this package through a package: URI; if starting it
            // throws, the generic usage access list is tried, and the call rejects only if both
            // attempts fail.
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            call.resolve();
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(i);
                call.resolve();
            } catch (Exception e2) {
                call.reject("Could not open usage access settings");
            }
        }
    }

    /** App versionName + current usage-access status. */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject out = new JSObject();
        out.put("appVersion", appVersion(getContext()));
        out.put("usageAccess", hasUsageAccess(getContext()));
        call.resolve(out);
    }

    /**
     * Returns this app's versionName, or "" if the lookup throws.
     */
    private String appVersion(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the usage-stats app-op for this app's own uid; only MODE_ALLOWED counts as access.
     * From API Q the unsafeCheckOpNoThrow variant is used, since checkOpNoThrow is deprecated
     * there.
     */
    private boolean hasUsageAccess(Context ctx) {
        AppOpsManager ops = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        if (ops == null) return false;
        int mode;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName());
        } else {
            mode = ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), ctx.getPackageName());
        }
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
