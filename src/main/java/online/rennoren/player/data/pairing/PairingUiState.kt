package online.rennoren.player.data.pairing

/**
 * UI-facing state of the pairing flow.
 */
sealed interface PairingUiState {
    /** Initial state: resolving config + registering the pairing session. */
    data object Loading : PairingUiState

    /**
     * Code is issued and waiting for the operator to approve it.
     * [expiresAtEpochMs] is when the code stops being valid.
     */
    data class Ready(
        val code: String,
        val expiresAtEpochMs: Long,
        val message: String? = null,
    ) : PairingUiState

    /** Pairing succeeded; device credentials are persisted. */
    data object Paired : PairingUiState

    /** A failure while pairing; the flow retries after the poll interval. */
    data class Error(val message: String) : PairingUiState
}
