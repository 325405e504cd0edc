package online.rennoren.player.ui.pairing

/**
 * What the pairing screen shows; the default is the blank state before the first session.
 */
data class PairingScreenState(
    val isLoading: Boolean = false,
    val code: String? = null,
    val message: String? = null,
    val isPaired: Boolean = false,
    val countdownText: String? = null,
)
