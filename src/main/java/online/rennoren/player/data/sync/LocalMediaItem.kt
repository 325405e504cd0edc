package online.rennoren.player.data.sync

import java.time.Instant

/**
 * Any parse exception is swallowed, so callers only ever see null.
 */
private fun parseIsoMillis(iso: String): Long? {
    // Null when the text isn't a valid ISO-8601 instant.
    return try { Instant.parse(iso).toEpochMilli() } catch (_: Throwable) { null }
}
