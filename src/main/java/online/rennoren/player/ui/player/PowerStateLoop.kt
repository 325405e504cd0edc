/*
 * Refreshes the power state through the sync repository every 15 seconds until the scope is
 * cancelled or the snapshot is revoked.
 */
package online.rennoren.player.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private class PowerStateLoop(
    private val viewModel: PlayerRuntimeViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        while (scope.isActive && !viewModel.syncRepository.snapshot.value.revoked) {
            // The refresh runs before the first delay, so it happens right away on start, and
            // failures are ignored.
            runCatching { viewModel.syncRepository.refreshPowerState() }
            delay(15_000)
        }
    }
}
