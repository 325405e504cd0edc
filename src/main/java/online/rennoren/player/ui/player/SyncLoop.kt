/*
 * Repeats a jittered wait followed by a sync, and ends the loop once the current snapshot is
 * revoked.
 */
package online.rennoren.player.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.random.Random

suspend fun CoroutineScope.syncLoop(model: PlayerRuntimeViewModel) {
    while (isActive) {
        // Wait 45–60 s, jittered, between sync attempts
        delay(PlayerRuntimeViewModel.SYNC_INTERVAL_MS + Random.nextInt(0, 15_000))
        if (model.syncRepository.snapshot.value.revoked) return
        // runCatching drops any sync exception, so one failed attempt doesn't end the loop.
        runCatching { model.syncRepository.sync() }
    }
}
