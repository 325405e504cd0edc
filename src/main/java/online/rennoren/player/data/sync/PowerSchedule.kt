package online.rennoren.player.data.sync

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Decides from the power schedule settings whether the screen counts as
 * "off" at a given moment.
 */
object PowerSchedule {
    /** Zone used when none, a blank one or an invalid one is given. */
    const val DEFAULT_ZONE: String = "America/Sao_Paulo"

    /**
     * Returns true when the screen should be considered "off" at [utcNow].
     *
     * Decision rules:
     *   - Schedule disabled OR null power-on/off times → never closed.
     *   - powerOnMinutes == powerOffMinutes → never closed.
     *   - Day-of-week excludes the current day → closed.
     *   - Wraps-midnight window: closed inside [powerOff, powerOn).
     *     A 08:00 → 18:00 window: closed < 08:00 || >= 18:00.
     *   - Null, blank or unknown timezone → fall back to [DEFAULT_ZONE].
     */
    fun isClosed(
        utcNow: Instant = Instant.now(),
        enabled: Boolean,
        powerOnMinutes: Int?,
        powerOffMinutes: Int?,
        daysMask: Int,
        timeZoneId: String?,
    ): Boolean {
        // Without both times no schedule applies, so the screen stays on.
        if (!enabled || powerOnMinutes == null || powerOffMinutes == null) return false
        // Equal times form an empty window, not a full-day closure.
        if (powerOnMinutes == powerOffMinutes) return false

        // ZoneId.of throws on unknown ids, and the catch falls back to the default zone.
        val zone = try {
            ZoneId.of(timeZoneId?.takeIf { it.isNotBlank() } ?: DEFAULT_ZONE)
        } catch (e: Exception) {
            ZoneId.of(DEFAULT_ZONE)
        }

        val zoned = ZonedDateTime.ofInstant(utcNow, zone)

        // DayOfWeek in java.time uses Mon=1..Sun=7. daysMask uses bit 0 for
        // Sunday through bit 6 for Saturday, so `value % 7` gives the bit.
        val bitIndex = zoned.dayOfWeek.value % 7 // Sun=0 ... Sat=6
        // Wednesday has value 3, so bit 3 (mask 8) must be set.
        val dayHit = (daysMask and (1 shl bitIndex)) != 0
        if (!dayHit) return true

        // Minutes since local midnight, e.g. 18:30 gives 1110.
        val mins = zoned.hour * 60 + zoned.minute
        return if (powerOnMinutes < powerOffMinutes) {
            mins < powerOnMinutes || mins >= powerOffMinutes
        } else {
            // On after off, e.g. on 1320, off 360: closed from 06:00 until before 22:00.
            mins in powerOffMinutes..<powerOnMinutes
        }
    }
}
