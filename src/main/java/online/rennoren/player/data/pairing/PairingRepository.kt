package online.rennoren.player.data.pairing

import java.time.Instant
import java.time.OffsetDateTime
import java.time.format.DateTimeParseException

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import online.rennoren.player.data.api.ApiModule
import online.rennoren.player.data.api.CreatePairingSessionRequest
import online.rennoren.player.data.api.PairingSessionStatus
import online.rennoren.player.data.api.PlayerApi
import online.rennoren.player.data.local.ConfigStore

/**
 * Owns the device-pairing handshake:
 *
 *  1. Read the stored config and machine id via [ConfigStore].
 *  2. Create a pairing session -> a short-lived `pairing_code` + `expires_at`.
 *  3. POLL the session status; on `approved`, persist the credentials and
 *     emit [PairingUiState.Paired].
 *  4. If the session expires or is cancelled first, start a fresh one.
 *
 * Any failure emits [PairingUiState.Error], waits one poll interval and
 * starts over with a new session.
 */
class PairingRepository(
    private val configStore: ConfigStore,
) {
    /**
     * Read through the getter on every call, so whatever ApiModule.api holds at that moment is
     * used.
     */
    private val api: PlayerApi get() = ApiModule.api

    /**
     * Starts a pairing session and polls until approved, starting a new
     * session whenever the current one expires or is cancelled. On the
     * terminal paired state the device credentials are already persisted.
     */
    fun observePairing(pollIntervalMs: Long = 5_000L): Flow<PairingUiState> = flow {
        // Emitted once; later retries show Error or Ready, never Loading again.
        emit(PairingUiState.Loading)
        while (true) {
            try {
                // Config and machine id are read again for each new session rather than once per
                // flow.
                val config = configStore.getConfig()
                val machineId = configStore.getMachineId()
                val playerVersion = config.playerVersion

                val session = api.createPairingSession(
                    CreatePairingSessionRequest(
                        machineId = machineId,
                        playerVersion = playerVersion,
                    ),
                )

                val expiresAt = parseExpiresAt(session.expiresAt)
                emit(
                    PairingUiState.Ready(
                        code = session.pairingCode,
                        expiresAtEpochMs = expiresAt,
                    ),
                )

                // Poll status until approved, expired or cancelled.
                while (true) {
                    // Delays before the first status check, so a fresh session is polled no sooner
                    // than one interval after its code is shown.
                    delay(pollIntervalMs)

                    val status = api.getPairingStatus(session.pairingCode)

                    when (status.statusEnum) {
                        PairingSessionStatus.Approved -> {
                            val deviceId = status.deviceId
                            val deviceToken = status.deviceToken
                            if (deviceId.isNullOrBlank() || deviceToken.isNullOrBlank()) {
                                // Keep polling rather than emitting Paired
                                // without credentials.
                                emit(
                                    PairingUiState.Ready(
                                        code = session.pairingCode,
                                        expiresAtEpochMs = expiresAt,
                                        message = "Pareamento aprovado, mas faltam credenciais. Tentando novamente…",
                                    ),
                                )
                                // Approved without a device id or token is treated like Pending:
                                // the same code stays shown and polling resumes after the next
                                // delay, so Paired is never emitted without stored credentials.
                                continue
                            }
                            configStore.savePairing(
                                deviceId = deviceId,
                                deviceToken = deviceToken,
                                tenantId = status.tenantId,
                            )
                            emit(PairingUiState.Paired)
                            // Ends the flow; Paired is the only terminal state, every other path
                            // loops forever until the collector cancels.
                            return@flow
                        }

                        PairingSessionStatus.Expired,
                        PairingSessionStatus.Cancelled -> {
                            // Leaves only the inner loop; the outer loop then registers a new
                            // session and emits a new Ready code.
                            break // outer loop creates a fresh session
                        }

                        PairingSessionStatus.Pending -> {
                            emit(
                                PairingUiState.Ready(
                                    code = session.pairingCode,
                                    expiresAtEpochMs = expiresAt,
                                ),
                            )
                        }
                    }

                    // Client-side guard against running past the session expiry
                    // even if the server hasn't flipped the status yet.
                    if (System.currentTimeMillis() >= expiresAt) break
                }
                // Session expired/cancelled -> loop and register a new one.
            } catch (ex: Exception) {
                emit(PairingUiState.Error(pairingError(ex)))
                // Waits before retrying so a failing call doesn't spin; the retry creates a
                // brand-new session, so any earlier code shown is abandoned.
                delay(pollIntervalMs)
            }
        }
    }

    /**
     * Turns a pairing failure into a user-facing message. TLS certificate
     * failures anywhere in the cause chain get a hint about the device clock
     * instead of the raw exception text.
     */
    private fun pairingError(ex: Exception): String {
        // Joins the message of every cause from the outer exception inward, so a TLS failure
        // wrapped by the HTTP client is still detected; null messages add only a blank.
        val chain = generateSequence<Throwable>(ex) { it.cause }
            .joinToString(" ") { it.message ?: "" }
        // Case-insensitive substring checks on the joined text, not exception types, decide
        // whether the clock hint is shown.
        val tlsFailure = chain.contains("CertPathValidator", ignoreCase = true) ||
            chain.contains("Trust anchor", ignoreCase = true) ||
            chain.contains("SSLHandshake", ignoreCase = true)
        return if (tlsFailure) {
            "O aparelho não aceitou o certificado do servidor. Confira a data e a " +
                "hora do TV box. Se a data estiver certa, a rede está interceptando a conexão."
        } else {
            ex.message ?: "Falha ao contatar a API"
        }
    }

    /**
     * Returns epoch milliseconds. A value like "2024-01-01T10:00:00+02:00" is parsed with its
     * offset; anything unparseable falls back to now plus 900000 ms.
     */
    private fun parseExpiresAt(raw: String): Long {
        // ISO-8601 with an offset first, then a plain instant.
        return try {
            OffsetDateTime.parse(raw).toInstant().toEpochMilli()
        } catch (_: DateTimeParseException) {
            try {
                // Instant.parse only accepts a UTC form ending in "Z"; other failures fall through
                // to the default expiry.
                Instant.parse(raw).toEpochMilli()
            } catch (_: Exception) {
                // Unparseable -> assume 15 minutes from now so the UI still
                // has an expiry to show.
                System.currentTimeMillis() + 15 * 60 * 1000
            }
        }
    }
}
