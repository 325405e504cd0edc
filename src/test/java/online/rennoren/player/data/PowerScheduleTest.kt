/*
 * Tests PowerSchedule.isClosed, which decides whether the screen should be off from an instant, an
 * enabled flag, on and off minutes after midnight, a weekday bitmask and a zone id. closedAt
 * defaults to every day, zone UTC and enabled, so each test varies one input.
 */
package online.rennoren.player.data

import java.time.Instant
import online.rennoren.player.data.sync.PowerSchedule
import org.junit.Assert.assertEquals
import org.junit.Test

class PowerScheduleTest {
    /**
     * Seven bits, one per weekday, all set.
     */
    private val allDays = 0b1111111

    /**
     * Times are minutes after midnight in the zone, so 480 is 08:00 and 1080 is 18:00.
     */
    private fun closedAt(utc: String, on: Int?, off: Int?, days: Int = allDays, zone: String? = "UTC", enabled: Boolean = true) =
        PowerSchedule.isClosed(Instant.parse(utc), enabled, on, off, days, zone)

    @Test
    fun daytimeWindowIsOpenBetweenOnAndOff() {
        // 08:00 to 18:00, on Wednesday 2026-12-16.
        assertEquals(true, closedAt("2026-12-16T07:59:00Z", 480, 1080))
        assertEquals(false, closedAt("2026-12-16T08:00:00Z", 480, 1080))
        assertEquals(false, closedAt("2026-12-16T17:59:00Z", 480, 1080))
        // On is inclusive and off exclusive: 08:00 opens, 18:00 closes.
        assertEquals(true, closedAt("2026-12-16T18:00:00Z", 480, 1080))
    }

    @Test
    fun windowPastMidnightIsOpenOvernight() {
        // On 22:00, off 06:00.
        assertEquals(false, closedAt("2026-12-16T23:30:00Z", 1320, 360))
        assertEquals(false, closedAt("2026-12-16T05:59:00Z", 1320, 360))
        // When on is later than off the open span wraps past midnight, and off stays exclusive:
        // 06:00 is closed.
        assertEquals(true, closedAt("2026-12-16T06:00:00Z", 1320, 360))
        assertEquals(true, closedAt("2026-12-16T21:59:00Z", 1320, 360))
    }

    @Test
    fun daysMaskClosesTheDaysLeftOut() {
        // 1 shl 3 is 8, Wednesday's bit; the following Thursday falls outside the mask.
        val wednesdayOnly = 1 shl 3
        assertEquals(false, closedAt("2026-12-16T12:00:00Z", 480, 1080, wednesdayOnly))
        assertEquals(true, closedAt("2026-12-17T12:00:00Z", 480, 1080, wednesdayOnly))
        // Sunday is bit 0.
        assertEquals(false, closedAt("2026-12-13T12:00:00Z", 480, 1080, 1))
    }

    @Test
    fun missingOrEqualTimesOrDisabledNeverClose() {
        // A null time, on equal to off, or a disabled schedule leaves the screen open, even at
        // 03:00 outside any window.
        assertEquals(false, closedAt("2026-12-16T03:00:00Z", null, 1080))
        assertEquals(false, closedAt("2026-12-16T03:00:00Z", 480, 480))
        assertEquals(false, closedAt("2026-12-16T03:00:00Z", 480, 1080, enabled = false))
    }

    @Test
    fun unknownOrBlankZoneFallsBackToSaoPaulo() {
        // 10:30 UTC is 07:30 in São Paulo: before an 08:00 opening there, after it in UTC.
        assertEquals(false, closedAt("2026-12-16T10:30:00Z", 480, 1080, zone = "UTC"))
        assertEquals(true, closedAt("2026-12-16T10:30:00Z", 480, 1080, zone = "Mars/Olympus"))
        // A blank zone is treated like an unknown one.
        assertEquals(true, closedAt("2026-12-16T10:30:00Z", 480, 1080, zone = " "))
    }
}
