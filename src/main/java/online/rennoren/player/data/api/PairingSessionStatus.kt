/*
 * Maps integer codes 0 to 3 to pairing session states.
 */
package online.rennoren.player.data.api

enum class PairingSessionStatus(val value: Int) {
    Pending(0),
    Approved(1),
    Expired(2),
    Cancelled(3);

    companion object {
        /**
         * An unknown code such as 7 falls back to Pending rather than throwing.
         */
        fun fromInt(value: Int): PairingSessionStatus =
            entries.firstOrNull { it.value == value } ?: Pending
    }
}
