package online.rennoren.player.data.api

/**
 * Player state reported in each heartbeat as its Int value.
 */
enum class PlayerState(val value: Int) {
    /**
     * Each Int value is what the backend receives; keep them fixed if entries are reordered.
     */
    Syncing(0),
    Playing(1),
    OfflinePlaying(2),
    PairedNoContent(3),
    ErrorRecovering(4),
    Revoked(5),
}
