/*
 * Polls the ticket about once a second until the scope is cancelled or the snapshot reports
 * revocation.
 */
package online.rennoren.player.ui.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.ticketLoop(model: PlayerRuntimeViewModel) {
    while (isActive && !model.syncRepository.snapshot.value.revoked) {
        runCatching { model.pollTicket() }
        delay(1_000)
    }
}
