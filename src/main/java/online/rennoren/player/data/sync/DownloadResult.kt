/*
 * Immutable result value: success flag, bytes written (default 0), optional HTTP code and error
 * text.
 */
package online.rennoren.player.data.sync

data class DownloadResult(
    val success: Boolean,
    val bytesWritten: Long = 0L,
    val httpCode: Int? = null,
    val error: String? = null,
)
