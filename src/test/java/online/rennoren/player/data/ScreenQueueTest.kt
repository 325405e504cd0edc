/*
 * Tests ScreenQueue's walk over a playlist of leaves and folders. reset loads the slots,
 * currentPlayable names the item to show, and advance moves on. A folder plays its children by its
 * mode (SEQUENTIAL, ONE_PER_ROUND or SHUFFLE), and skipLimit is derived from the count of playable
 * leaves.
 */
package online.rennoren.player.data

import online.rennoren.player.data.sync.LocalMediaItem
import online.rennoren.player.data.sync.ScreenQueue
import org.junit.Assert.assertEquals
import org.junit.Test

class ScreenQueueTest {
    private fun leaf(id: String) = LocalMediaItem(id, "$id.png", "/$id.png", 1)
    private fun folder(id: String, mode: Int, vararg children: LocalMediaItem) =
        LocalMediaItem(id, id, "playlist:", 3, playbackMode = mode, children = children.toList())

    /**
     * Records the current id before each advance, steps times over.
     */
    private fun ScreenQueue.play(steps: Int) = (1..steps).map { currentPlayable!!.mediaId.also { advance() } }

    @Test
    fun sequentialFolderPlaysEachChildThenTheListWraps() {
        val queue = ScreenQueue().apply { reset(listOf(leaf("a"), folder("f", ScreenQueue.SEQUENTIAL, leaf("x"), leaf("y")))) }
        assertEquals(listOf("a", "x", "y", "a", "x"), queue.play(5))
    }

    @Test
    fun onePerRoundFolderRotatesOneChildEachRoundAcrossResets() {
        val slots = listOf(leaf("a"), folder("f", ScreenQueue.ONE_PER_ROUND, leaf("x"), leaf("y"), leaf("z")))
        val queue = ScreenQueue().apply { reset(slots) }
        assertEquals(listOf("a", "x", "a", "y"), queue.play(4))
        // The folder's rotation outlives reset: after x and y, the next round resumes at z.
        queue.reset(slots)
        assertEquals(listOf("a", "z", "a", "x"), queue.play(4))
    }

    @Test
    fun shuffleFolderPlaysEveryChildOncePerPass() {
        val queue = ScreenQueue().apply { reset(listOf(folder("f", ScreenQueue.SHUFFLE, leaf("x"), leaf("y"), leaf("z")))) }
        // Only a set is compared because the order is random; three steps cover one pass.
        assertEquals(setOf("x", "y", "z"), queue.play(3).toSet())
    }

    @Test
    fun skipLimitIsTwiceThePlayableLeavesAndAtLeastEight() {
        // Four leaves give 2 × 4 = 8, which meets the floor; five leaves give 2 × 5 = 10.
        assertEquals(8, ScreenQueue().apply { reset(listOf(leaf("a"), folder("f", 0, leaf("x"), leaf("y"), leaf("z")))) }.skipLimit)
        assertEquals(10, ScreenQueue().apply { reset((1..5).map { leaf("$it") }) }.skipLimit)
    }
}
