package com.garrolia.utils

import android.app.ActivityManager
import android.content.Context
import com.garrolia.protectors.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RuntimeStatTest {

    @Test
    fun collectAndDumpReadTheRunningAppsMemory() {
        val activityManager = launch(null).getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(activityManager).setMemoryInfo(ActivityManager.MemoryInfo().apply {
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
        val report = ShadowLog.getLogsForTag("RuntimeStat").single().msg
        assertTrue(report, report.contains("totalMem: 4096.00 Mb\n") && report.contains("availMem: 1024.00 Mb\n"))
    }
}
