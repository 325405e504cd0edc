package online.rennoren.player.ui.player

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

private class TicketExpiry(
    private val viewModel: PlayerRuntimeViewModel,
) {
    suspend operator fun invoke() {
        // Cancelling this coroutine before eight seconds leaves the alert showing.
        delay(8_000)
        // Only the call alert is cleared; the displayed ticket stays.
        viewModel._ticket.update { ticket -> ticket.copy(flashActive = false) }
    }
}
