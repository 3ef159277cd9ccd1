/*
 * Checks that RuntimeStat.collect copies the memory figures from ActivityManager into its own
 * fields, and that dumpMem logs them in Mb. The Robolectric ActivityManager shadow and
 * ShadowPssDebug supply known values for every figure.
 */
package com.garrolia.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Debug
import com.garrolia.protectors.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDebug
import org.robolectric.shadows.ShadowLog

/** Reports a process whose Dalvik heap takes 2048 kB of PSS, as the kernel counts it. */
@Implements(Debug::class)
class ShadowPssDebug : ShadowDebug() {
    /**
     * Debug.getMemoryInfo is static, so Robolectric needs the replacement as a static method,
     * which the JvmStatic companion provides.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun getMemoryInfo(memoryInfo: Debug.MemoryInfo) {
            memoryInfo.dalvikPss = 2048
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPssDebug::class])
class RuntimeStatTest {

    @Test
    fun collectAndDumpReadTheRunningAppsMemory() {
        val activityManager = launch(null).getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            // shl 20 turns Mb into bytes, so 4096 shl 20 is 4096 × 1,048,576, and the report must
            // show it as 4096.00 Mb.
            totalMem = 4096L shl 20
            availMem = 1024L shl 20
            threshold = 256L shl 20
        })

        RuntimeStat.collect()
        RuntimeStat.dumpMem()

        assertEquals(4096L shl 20, RuntimeStat.totalMem)
        assertEquals(1024L shl 20, RuntimeStat.availMem)
        assertEquals(256L shl 20, RuntimeStat.threshold)
        assertTrue(RuntimeStat.nativeAlloc > 0)
        // single() fails unless exactly one entry is logged under this tag, so dumpMem must write
        // the whole report in one call. 2048 kB divided by 1024 gives the 2.00 Mb checked below.
        val report = ShadowLog.getLogsForTag("RuntimeStat").single().msg
        assertTrue(report, report.contains("totalMem: 4096.00 Mb\n") && report.contains("availMem: 1024.00 Mb\n")
                && report.contains("dalvikPss: 2.00 Mb\n"))
    }
}
