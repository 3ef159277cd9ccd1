/*
 * Builds scheduled pools whose threads are daemons named name-1, name-2 and so on, counted per
 * pool, so that they never keep the JVM alive.
 */
package app.util.concurrent.executor

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicInteger

object ExecutorFactory {

    fun createScheduledExecutor(threads: Int, name: String): ScheduledThreadPoolExecutor {
        val count = AtomicInteger()
        return ScheduledThreadPoolExecutor(threads) { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }
    }
}
