/*
 * Memory statistics for the running Unity app. collect refreshes a set of public static fields
 * with system and native-heap figures for callers to read. dumpMem gathers a wider report from
 * ActivityManager, Runtime, Debug and Debug.MemoryInfo into one multi-line string and logs it. The
 * shared ActivityManager is looked up once, when the class loads, from
 * UnityPlayer.currentActivity, so that activity must exist before any member is first used.
 */
package com.garrolia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class RuntimeStat {

    /**
     * Byte counts from the last collect call. All of them stay 0 until collect has run once, and
     * each call overwrites them together.
     */
    public static long totalMem = 0;
    public static long availMem = 0;
    public static long threshold = 0;
    public static long nativeHeap = 0;
    public static long nativeAlloc = 0;

    private static ActivityManager _activityManager =
            (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
    /**
     * Every collect call reuses this object and refills it in place instead of allocating a new
     * one.
     */
    private static ActivityManager.MemoryInfo _memoryInfo = new ActivityManager.MemoryInfo();

    public static void collect() {
        _activityManager.getMemoryInfo(_memoryInfo);
        totalMem  = _memoryInfo.totalMem;
        availMem  = _memoryInfo.availMem;
        threshold = _memoryInfo.threshold;

        // Native heap size and the allocated part of it, in bytes, read in the same call as the
        // system figures above.
        nativeHeap = Debug.getNativeHeapSize();
        nativeAlloc = Debug.getNativeHeapAllocatedSize();
    }

    /**
     * Picks the largest unit that gives at least one whole unit. For 1536 bytes there are 0 whole
     * megabytes, so it prints "1.50 Kb", while 500 prints "500 b". Zero and negative values fall
     * through to the byte form, and the decimal separator follows the default locale.
     */
    private static String humansize(long bytes) {
        final long MEG = 1024*1024;
        final long KIG = 1024;
        String ret;
        if ((bytes / MEG) > 0) {
            ret = String.format("%.2f Mb", (float) bytes / MEG);
        } else if ((bytes / KIG) > 0) {
            ret = String.format("%.2f Kb", (float) bytes / KIG);
        } else {
            ret = String.format("%d b", bytes);
        }
        return ret;
    }

    public static void dumpMem() {
        Activity context = UnityPlayer.currentActivity;
        StringBuilder stringBuilder = new StringBuilder();
        ActivityManager.RunningAppProcessInfo appProcessInfo = new ActivityManager.RunningAppProcessInfo();
        {
            stringBuilder.append("==== ActivityManager:\n");
            // Fills appProcessInfo for this process; only lastTrimLevel from it goes into the
            // report.
            ActivityManager.getMyMemoryState(appProcessInfo);
            stringBuilder.append("lastTrimLevel: ")
                         .append(appProcessInfo.lastTrimLevel)
                         .append('\n');

            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            {
                // The memory class values are already in megabytes, so they are printed as they
                // are, without humansize.
                stringBuilder.append("getMemoryClass: ")
                             .append(activityManager.getMemoryClass())
                             .append(" Mb\n");
            }
            {
                stringBuilder.append("getLargeMemoryClass: ")
                        .append(activityManager.getLargeMemoryClass())
                        .append(" Mb\n");
            }

            stringBuilder.append("==== ActivityManager.MemoryInfo:\n");
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            stringBuilder.append("totalMem: ")
                         .append(humansize(memoryInfo.totalMem))
                         .append('\n');

            stringBuilder.append("threshold: ")
                         .append(humansize(memoryInfo.threshold))
                         .append('\n');

            stringBuilder.append("availMem: ")
                         .append(humansize(memoryInfo.availMem))
                         .append('\n');

            stringBuilder.append("lowMemory: ")
                         .append(memoryInfo.lowMemory)
                         .append('\n');
        }


        Runtime runtime = Runtime.getRuntime();
        stringBuilder.append("==== Runtime:\n");
        stringBuilder.append("maxMemory: ")
                     .append(humansize(runtime.maxMemory()))
                     .append('\n');

        stringBuilder.append("totalMemory: ")
                     .append(humansize(runtime.totalMemory()))
                     .append('\n');

        stringBuilder.append("freeMemory: ")
                     .append(humansize(runtime.freeMemory()))
                     .append('\n');

        stringBuilder.append("==== Debug:\n");
        {
            stringBuilder.append("getNativeHeapSize: ")
                         .append(humansize(Debug.getNativeHeapSize()))
                         .append('\n');
            stringBuilder.append("getNativeHeapAllocatedSize: ")
                         .append(humansize(Debug.getNativeHeapAllocatedSize()))
                         .append('\n');
            stringBuilder.append("getNativeHeapFreeSize: ")
                         .append(humansize(Debug.getNativeHeapFreeSize()))
                         .append('\n');
        }
        stringBuilder.append("==== Debug.MemoryInfo:\n");
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        {
            // The PSS fields are in kilobytes; multiplying by 1024L converts them to bytes in long
            // arithmetic before formatting.
            stringBuilder.append("dalvikPss: ")
                         .append(humansize(memoryInfo.dalvikPss * 1024L))
                         .append('\n');
            stringBuilder.append("nativePss: ")
                         .append(humansize(memoryInfo.nativePss * 1024L))
                         .append('\n');
            stringBuilder.append("otherPss: ")
                         .append(humansize(memoryInfo.otherPss * 1024L))
                         .append('\n');

            // getMemoryStats exists only from API level 23, and its string values are appended as
            // returned, without conversion.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Map<String, String> memoryStats = memoryInfo.getMemoryStats();
                for (Map.Entry<String, String> entry : memoryStats.entrySet()) {
                    stringBuilder.append(entry.getKey())
                            .append(": ")
                            .append(entry.getValue())
                            .append('\n');
                }
            }

            stringBuilder.append("getTotalPss: ")
                         .append(humansize(memoryInfo.getTotalPss() * 1024L))
                         .append('\n');
        }
        // The whole report goes out as a single log entry at error level under the tag
        // RuntimeStat.
        Log.e("RuntimeStat", stringBuilder.toString());
    }
}
