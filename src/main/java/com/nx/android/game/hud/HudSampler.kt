package com.nx.android.game.hud

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import java.io.File

/**
 * Live telemetry sampler for the HUD overlay. It reads a handful of small /sys and /proc
 * files and never spawns a process.
 *
 * CPU load comes from **cpuidle residency**
 * (`/sys/devices/system/cpu/cpuN/cpuidle/stateM/time`), the µs each core spent in its
 * idle states, summed over all reporting cores. When cpuidle is absent we fall back to
 * this app's own `/proc/self/stat` CPU time.
 *
 * GPU busy is latched and only drops to 0 once no busy window has been seen for
 * [GPU_HOLD_MS], so the readout doesn't blink to 0 between frame bursts.
 *
 * Anything unreadable simply comes back null and the overlay drops that field.
 */
object HudSampler {

    // cpuidle residency, µs summed over all reporting cores, plus the time and core count
    // of the previous read. Cumulative: Δ idle over a window ÷ (Δ wall × cores) = fraction idle.
    private var lastIdleUs = -1L
    private var lastIdleMs = 0L
    private var lastIdleCores = 0

    // Own-process CPU fallback, in kernel jiffies (utime+stime) + wall ms between calls.
    // Used only when cpuidle is absent.
    private var lastJiffies = -1L
    private var lastMs = 0L

    private var coreCount = 0

    private var gpuLatched = 0f
    private var gpuWindowAt = 0L
    private const val GPU_HOLD_MS = 5000L

    /** Take one sample, populating only the requested [fields]. Nulls = unavailable. */
    fun take(ctx: Context, fields: Set<HudField>): HudSample {
        // Drop the CPU baselines while CPU isn't sampled, so the next window starts fresh
        // instead of spanning the gap.
        if (HudField.CPU !in fields) { lastIdleUs = -1L; lastIdleMs = 0L; lastJiffies = -1L; lastMs = 0L }
        if (HudField.GPU !in fields) gpuWindowAt = 0L
        val wantBatt = HudField.POWER in fields || HudField.TEMP in fields
        val b = if (wantBatt) battery(ctx, HudField.POWER in fields) else null
        return HudSample(
            cpuPercent = if (HudField.CPU in fields) cpuPercent() else null,
            gpuPercent = if (HudField.GPU in fields) gpuBusy() else null,
            appRamMb = if (HudField.APP_RAM in fields) appRamMb() else null,
            sysRamUsedMb = if (HudField.SYS_RAM in fields) sysRamUsedMb() else null,
            sysRamTotalMb = if (HudField.SYS_RAM in fields) sysRamTotalMb() else null,
            tempC = b?.tempC,
            powerW = b?.watts,
            capacity = b?.capacity,
            charging = b?.charging ?: false,
        )
    }

    /** CPU utilisation %, averaged over cores, 0–100. */
    private fun cpuPercent(): Float? =
        cpuidleIdle()?.let { idle ->
            lastJiffies = -1L   // fallback baseline is re-established if cpuidle disappears
            val (idleUs, cores) = idle
            val now = SystemClock.elapsedRealtime()
            val pIdle = lastIdleUs; val pCores = lastIdleCores; val pMs = lastIdleMs
            lastIdleUs = idleUs; lastIdleCores = cores; lastIdleMs = now
            if (pIdle < 0 || pMs == 0L || pCores != cores) null  // core set changed: re-baseline
            else {
                // Idle time over the window is clamped to the wall window across all cores.
                val elapsedUs = (now - pMs).coerceAtLeast(1) * 1000L * cores
                val idleDelta = (idleUs - pIdle).coerceIn(0, elapsedUs)
                (elapsedUs - idleDelta).toFloat() / elapsedUs * 100f
            }
        } ?: run {
            lastIdleUs = -1L
            processCpuPercent()
        }

    /** Package-wide cpuidle residency: (Σ µs, cores reporting), or null when the
     *  cpuidle tree isn't exposed or a state time can't be read. */
    private fun cpuidleIdle(): Pair<Long, Int>? {
        val root = File(SYS_CPU)
        var total = 0L
        var cores = 0
        for (name in root.list() ?: emptyArray()) {
            if (!name.matches(Regex("cpu\\d+"))) continue
            val states = File(root, "$name/cpuidle").list() ?: continue
            val sn = states.filter { it.startsWith("state") }.sorted()
            if (sn.isEmpty()) continue
            var coreIdle = 0L
            for (st in sn)
                coreIdle += runCatching { File(root, "$name/cpuidle/$st/time").readText().trim().toLong() }
                    .getOrElse { return null }
            total += coreIdle
            cores++
        }
        return if (cores > 0) Pair(total, cores) else null
    }

    // Own-process CPU: utime+stime (/proc/self/stat fields 14-15, taken after the last
    // ')' so a ')' inside the comm name can't shift them), divided by cores × wall-ms.
    private fun processCpuPercent(): Float? {
        val stat = runCatching { File("/proc/self/stat").readText() }.getOrNull() ?: return null
        val f = stat.substringAfterLast(')').trim().split(' ')
        val jiffies = (f.getOrNull(11)?.toLongOrNull() ?: return null) +   // utime
            (f.getOrNull(12)?.toLongOrNull() ?: 0)                         // stime
        val now = System.currentTimeMillis()
        val pj = lastJiffies; val pm = lastMs
        lastJiffies = jiffies; lastMs = now
        if (pj < 0 || pm == 0L) return null
        val cpuSec = (jiffies - pj) / USER_HZ.toFloat()
        val wallSec = ((now - pm).coerceAtLeast(1)) / 1000f
        return cpuSec / wallSec / cores().coerceAtLeast(1) * 100f
    }

    private fun cores(): Int {
        if (coreCount > 0) return coreCount
        coreCount = (File(SYS_CPU).list() ?: emptyArray())
            .count { it.matches(Regex("cpu\\d+")) }
        return coreCount
    }

    /**
     * GPU busy 0–100 from the KGSL counter pair (word 0 = busy, word 1 = total).
     *
     * When a window reports total cycles, the busy ratio is latched and [gpuWindowAt]
     * advances. A window without cycles keeps the latched value until [GPU_HOLD_MS] have
     * passed since the last such window, then the readout drops to 0.
     *
     * When the counters can't be read, the first parsable devfreq load node is used.
     */
    private fun gpuBusy(): Float? {
        val pair = runCatching { File(KGSL).readText().trim() }.getOrNull()
            ?.split(Regex("\\s+"))?.map { it.toLongOrNull() }
        val busy = pair?.getOrNull(0)
        val total = pair?.getOrNull(1)
        if (busy != null && total != null) {
            val now = SystemClock.elapsedRealtime()
            if (total > 0) {
                gpuLatched = (busy * 100f / total).coerceIn(0f, 100f)
                gpuWindowAt = now
            } else if (gpuWindowAt != 0L && now - gpuWindowAt > GPU_HOLD_MS) {
                gpuLatched = 0f   // idle for longer than the hold window
            }
            return gpuLatched
        }
        return listOf("/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load",
                      "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage")
            .firstNotNullOfOrNull { path ->
                runCatching { Regex("\\d+(\\.\\d+)?").find(File(path).readText())?.value?.toFloat() }
                    .getOrNull()
            }?.coerceIn(0f, 100f)
    }

    // Resident set of this process, MB.
    private fun appRamMb(): Long? = runCatching {
        val rssPages = File("/proc/self/statm").readLines()[0].split(' ')[1].toLong()
            rssPages * PAGE_SIZE / (1024 * 1024)
    }.getOrNull()

    // System RAM from /proc/meminfo (MemTotal/MemAvailable, kB).
    private fun sysRamUsedMb(): Long? = meminfo()?.let { (total, avail) -> (total - avail) / 1024 }
    private fun sysRamTotalMb(): Long? = meminfo()?.first?.let { it / 1024 }

    private fun meminfo(): Pair<Long, Long>? = runCatching {
        var total = 0L; var avail = 0L
        File("/proc/meminfo").forEachLine { line ->
            val p = line.split(Regex("[:\\s]+"))
            when (p.getOrNull(0)) {
                "MemAvailable" -> avail = p.getOrNull(1)?.toLongOrNull() ?: 0L
                "MemTotal" -> total = p.getOrNull(1)?.toLongOrNull() ?: 0L
            }
        }
        if (total > 0) Pair(total, avail) else null
    }.getOrNull()

    private class BatteryReading(
        val watts: Float?, val charging: Boolean, val tempC: Float?, val capacity: Int?,
    )

    /**
     * Battery telemetry. Temperature, charging state, capacity and voltage come from the
     * sticky ACTION_BATTERY_CHANGED intent. Power draw is voltage × |CURRENT_NOW| from
     * BatteryManager; the absolute value is used since the sign convention varies.
     *
     * Current is fetched only when [wantPower] is set; without it, or when the current
     * is unavailable, watts is null.
     */
    private fun battery(ctx: Context, wantPower: Boolean): BatteryReading? = runCatching {
        val intent = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return@runCatching null
        val tempC = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }?.let { it / 10f }
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val capacity = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            .takeIf { it >= 0 }?.let { level ->
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100).takeIf { it > 0 } ?: 100
                level * 100 / scale
            }
        val mV = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)

        val uA = if (wantPower) runCatching {
            ctx.getSystemService(BatteryManager::class.java)
                ?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        }.getOrNull() ?: 0L else 0L
        val amps = when {
            uA == 0L || uA == Long.MIN_VALUE -> -1f
            Math.abs(uA) < 20_000 -> Math.abs(uA) / 1_000f   // mA
            else -> Math.abs(uA) / 1_000_000f                // µA
        }
        val watts = if (mV > 0 && amps > 0f) mV / 1000f * amps else null
        BatteryReading(watts, charging, tempC, capacity)
    }.getOrNull()

    private const val SYS_CPU = "/sys/devices/system/cpu"
    private const val KGSL = "/sys/class/kgsl/kgsl-3d0/gpubusy"
    private const val USER_HZ = 100L
    private const val PAGE_SIZE = 4096L
}
