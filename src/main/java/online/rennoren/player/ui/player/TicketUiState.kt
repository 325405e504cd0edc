/*
 * Ticket UI state: a queue board, null by default, and a flash flag.
 */
package online.rennoren.player.ui.player

import online.rennoren.player.data.api.QueueBoardDto

data class TicketUiState(
    val board: QueueBoardDto? = null,
    val flashActive: Boolean = false,
)
