package online.rennoren.player.data.sync

import kotlin.math.max

// =============================================================================
// ScreenQueue — pure state machine that decides which leaf plays next, given
// a list of slots and a per-slot playback mode.
// =============================================================================

class ScreenQueue {

    /** All top-level slots. Non-playlist items are leaves. */
    private var slots: List<LocalMediaItem> = emptyList()

    /** Index of the slot we're currently inside. */
    private var slotIndex = 0

    /**
     * For ONE_PER_ROUND: next child cursor per playlist id, kept across
     * rounds so a folder rotates fairly.
     */
    private val onePerRoundCursor = mutableMapOf<String, Int>()

    /**
     * For SEQUENTIAL / SHUFFLE inside a playlist: which child we're playing.
     * For SHUFFLE this is a position in [shuffleOrder]; for SEQUENTIAL it's a
     * direct index.
     */
    private var childIndex = -1

    /** Pre-shuffled playback order for SHUFFLE playlists. */
    private var shuffleOrder: List<Int> = emptyList()

    /**
     * Restarts at slot 0 outside any folder; cursors of playlists still present are kept so their
     * rotation continues.
     */
    fun reset(nextSlots: List<LocalMediaItem>) {
        // Drop one-per-round cursors for playlists that left the slot list to
        // keep the map bounded.
        val stillLive = nextSlots.filter { it.isPlaylist }.map { it.mediaId }.toSet()
        onePerRoundCursor.keys.retainAll(stillLive)
        slots = nextSlots
        slotIndex = 0
        // False leaves slotIndex at 0 while clearing child and shuffle state.
        leaveFolder(advanceSlot = false)
    }

    fun isEmpty(): Boolean = slots.isEmpty()

    /** The leaf to play now, or null when there is nothing playable. */
    val currentPlayable: LocalMediaItem?
        get() {
            if (slots.isEmpty()) return null
            val slot = slots[slotIndex]
            if (!slot.isPlaylist) return slot
            val children = slot.playableChildren
            if (children.isEmpty()) return null
            if (slot.playbackMode == ONE_PER_ROUND) {
                // Modulo covers a shrunken child list: cursor 5 with 3 children picks child 2.
                val cursor = getCursor(slot.mediaId) % children.size
                return children[cursor]
            }
            // Reading can enter the folder, which draws a new shuffle order the first time.
            ensureInsideFolder(slot, children.size)
            val realIdx = if (shuffleOrder.isNotEmpty()) shuffleOrder[childIndex] else childIndex
            return children.getOrNull(realIdx.coerceIn(0, children.lastIndex))
        }

    /** Move forward by one; rolls through nested structure. */
    fun advance() {
        if (slots.isEmpty()) return
        val slot = slots[slotIndex]
        if (!slot.isPlaylist) {
            nextSlot(); return
        }
        val children = slot.playableChildren
        if (children.isEmpty()) {
            nextSlot(); return
        }
        if (slot.playbackMode == ONE_PER_ROUND) {
            // The cursor grows without wrapping and is reduced modulo the child count when read.
            onePerRoundCursor[slot.mediaId] = getCursor(slot.mediaId) + 1
            nextSlot(); return
        }
        ensureInsideFolder(slot, children.size)
        childIndex += 1
        // Past the last child the folder is left and the next slot begins.
        if (childIndex >= children.size) nextSlot()
    }

    /** Starts at the first child (shuffling the order for SHUFFLE) when entering a playlist. */
    private fun ensureInsideFolder(slot: LocalMediaItem, childCount: Int) {
        if (childIndex >= 0) return
        childIndex = 0
        shuffleOrder = if (slot.playbackMode == SHUFFLE && childCount > 0) {
            (0 until childCount).shuffled()
        } else emptyList()
    }

    private fun nextSlot() {
        leaveFolder(advanceSlot = true)
    }

    private fun leaveFolder(advanceSlot: Boolean) {
        childIndex = -1
        shuffleOrder = emptyList()
        // Wraps to slot 0 after the last slot, so the list loops.
        if (advanceSlot && slots.isNotEmpty()) slotIndex = (slotIndex + 1) % slots.size
    }

    private fun getCursor(playlistId: String): Int = onePerRoundCursor[playlistId] ?: 0

    /** Cycle guard: at least 8, otherwise twice the number of playable leaves. */
    val skipLimit: Int
        get() = max(8, flattenedCount * 2)

    /**
     * An empty playlist counts as one step; a leaf plus a 3-child playlist gives 4, so skipLimit
     * is 8.
     */
    private val flattenedCount: Int
        get() = slots.sumOf { if (it.isPlaylist) max(1, it.playableChildren.size) else 1 }

    companion object {
        const val SEQUENTIAL = 0
        const val SHUFFLE = 1
        const val ONE_PER_ROUND = 2
    }
}
