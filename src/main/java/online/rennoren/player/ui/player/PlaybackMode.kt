/*
 * Lists the states the playback screen can be in.
 */
package online.rennoren.player.ui.player

enum class PlaybackMode {
    Bootstrapping,
    Syncing,
    Empty,
    Image,
    Video,
    News,
    Weather,
    Lottery,
}
