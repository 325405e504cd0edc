/*
 * Unit tests for two manifest rules. A LocalMediaItem plays only inside its startsAt/endsAt
 * window, and a folder filters its children by the same test. ManifestItemDto decodes numeric
 * fields from either JSON numbers or strings. The instants lie an hour on either side of
 * construction, so the window checks hold unless a test runs for more than an hour.
 */
package online.rennoren.player.data

import java.time.Instant
import kotlinx.serialization.json.Json
import online.rennoren.player.data.api.ManifestItemDto
import online.rennoren.player.data.sync.LocalMediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ManifestRulesTest {
    /**
     * Id m, type 1 and no window by default; only the bounds vary.
     */
    private fun item(startsAt: String? = null, endsAt: String? = null) =
        LocalMediaItem("m", "m.png", "/m.png", 1, startsAt = startsAt, endsAt = endsAt)

    private val past = Instant.now().minusSeconds(3600).toString()
    private val future = Instant.now().plusSeconds(3600).toString()

    @Test
    fun playableNowOnlyInsideItsWindowAndUnreadableBoundsStayOpen() {
        assertTrue(item().isPlayableNow())
        assertTrue(item(startsAt = past, endsAt = future).isPlayableNow())
        assertFalse(item(startsAt = future).isPlayableNow())
        assertFalse(item(endsAt = past).isPlayableNow())
        // Bounds that do not parse as instants, blank included, count as absent and leave the item
        // playable.
        assertTrue(item(startsAt = "amanhã", endsAt = "").isPlayableNow())
        // Type 3 acts as a folder: the expired child is dropped and the started one is kept,
        // identified here by its startsAt.
        val folder = item().copy(mediaType = 3, children = listOf(item(endsAt = past), item(startsAt = past)))
        assertEquals(listOf(past), folder.playableChildren.map { it.startsAt })
        // An expired folder yields no playable children, even when a child's own window is open.
        assertTrue(folder.copy(endsAt = past, children = listOf(item())).playableChildren.isEmpty())
    }

    @Test
    fun numbersArriveAsJsonNumbersOrStrings() {
        val json = Json { ignoreUnknownKeys = true }
        val fromStrings = json.decodeFromString<ManifestItemDto>(
            """{"mediaId":"a","fileName":"a.mp4","mediaType":"0","sizeBytes":"3000000000","durationSeconds":"7.5"}""")
        assertEquals(Triple(0, 3_000_000_000L, 7.5), Triple(fromStrings.mediaType, fromStrings.sizeBytes, fromStrings.durationSeconds))
        val fromNumbers = json.decodeFromString<ManifestItemDto>(
            """{"mediaId":"a","fileName":"a.png","mediaType":1.0,"sizeBytes":12,"durationSeconds":null}""")
        assertEquals(Triple(1, 12L, null), Triple(fromNumbers.mediaType, fromNumbers.sizeBytes, fromNumbers.durationSeconds))
        assertNull(json.decodeFromString<ManifestItemDto>("""{"mediaId":"a","fileName":"a","mediaType":2}""").durationSeconds)
    }
}
