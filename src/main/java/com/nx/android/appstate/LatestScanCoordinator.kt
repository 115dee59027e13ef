/*
 * Runs scans on an executor for each request, coalescing bursts so one worker loop rescans until
 * its result matches the latest request count, then reports it and clears the scanning flag.
 */
package com.nx.android.appstate

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class LatestScanCoordinator<T>(
    private val executor: Executor,
    private val scan: () -> T,
    private val publish: (T) -> Unit,
    private val setScanning: (Boolean) -> Unit,
    private val onFailure: (Exception) -> Unit
) {
    private val lock = Any()
    private val scheduled = AtomicBoolean(false)
    /**
     * Number of request calls; published is the count whose result last reached publish or
     * onFailure.
     */
    private var requested = 0L
    private var published = 0L

    fun request() {
        synchronized(lock) {
            requested++
            setScanning(true)
        }
        schedule()
    }

    private fun schedule() {
        // Only one scan runs at a time; a result superseded by a newer request is dropped
        // and the scan runs again, so only the latest request is ever published.
        if (!scheduled.compareAndSet(false, true)) return
        executor.execute {
            try {
                while (true) {
                    val targetRequested = synchronized(lock) { requested }
                    val result = try {
                        Result.success(scan())
                    } catch (e: Exception) {
                        Result.failure(e)
                    }
                    val done = synchronized(lock) {
                        // A request came during the scan, e.g. target 3 while requested is now 4,
                        // so the loop rescans.
                        if (targetRequested != requested) return@synchronized false
                        result
                            .onSuccess { publish(it) }
                            .onFailure { error -> onFailure(error as Exception) }
                        published = targetRequested
                        setScanning(false)
                        true
                    }
                    if (done) break
                }
            } finally {
                // Clearing the flag before rechecking lets a request whose compareAndSet failed
                // near the loop's end still get a scan.
                scheduled.set(false)
                if (synchronized(lock) { requested != published }) schedule()
            }
        }
    }
}
