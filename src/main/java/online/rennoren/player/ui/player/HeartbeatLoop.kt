/*
 * Sends a sync heartbeat after each interval and stops when the scope is cancelled or the snapshot
 * becomes revoked.
 */
package online.rennoren.player.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class HeartbeatLoop(
    private val viewModel: PlayerRuntimeViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(PlayerRuntimeViewModel.HEARTBEAT_INTERVAL_MS)
            if (viewModel.syncRepository.snapshot.value.revoked) return
            // Failures are swallowed, so one failed heartbeat never ends the loop.
            runCatching { viewModel.syncRepository.heartbeat() }
        }
    }
}
