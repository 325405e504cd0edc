/*
 * Runs PairingRepository.observePairing against TestBackend and checks the PairingUiState values
 * it emits. An approval without credentials keeps polling, expired or cancelled sessions get a
 * fresh code, and an untrusted certificate gives an error mentioning the server certificate.
 * statesUntil collects emissions at a 20 ms poll interval until a chosen state appears, and fails
 * after 20 s.
 */
package online.rennoren.player.data

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import online.rennoren.player.PAIRING
import online.rennoren.player.RennoRenApp
import online.rennoren.player.TestBackend
import online.rennoren.player.data.pairing.PairingRepository
import online.rennoren.player.data.pairing.PairingUiState
import online.rennoren.player.pairingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PairingRepositoryTest {
    private val backend = TestBackend()
    /**
     * A getter, so the repository is built inside statesUntil, after connectApp has stored the
     * server URL.
     */
    private val repository get() = PairingRepository(RennoRenApp.instance.configStore)

    private fun statesUntil(last: (PairingUiState) -> Boolean): List<PairingUiState> = runBlocking {
        val seen = mutableListOf<PairingUiState>()
        // Runs on runBlocking's single thread next to the wait loop; each delay(10) yields so the
        // collector can run.
        val collecting = launch { repository.observePairing(pollIntervalMs = 20).collect { seen.add(it) } }
        // withTimeout throws if the state never comes; the cancel stops the flow so runBlocking
        // can return.
        withTimeout(20_000) { while (seen.none(last)) delay(10) }
        collecting.cancel()
        seen
    }

    @Test
    fun approvalWithoutCredentialsKeepsPollingUntilTheyArrive() {
        backend.on(PAIRING, pairingSession("AAA111"))
        // The first approval lacks deviceId and deviceToken; the second, which then repeats,
        // carries them.
        backend.on("$PAIRING/AAA111", """{"status":1}""", """{"status":1,"deviceId":"dev-2","deviceToken":"tok-2"}""")
        backend.connectApp()
        val states = statesUntil { it == PairingUiState.Paired }
        val waiting = states.filterIsInstance<PairingUiState.Ready>().mapNotNull { it.message }
        // Exactly one Ready state carries a message, and it is the missing-credentials notice.
        assertTrue(waiting.single().contains("faltam credenciais"))
        assertTrue(runBlocking { RennoRenApp.instance.configStore.getConfig().isPaired })
    }

    @Test
    fun expiredOrCancelledSessionGetsANewCode() {
        // Each new session request takes the next code from this queue.
        backend.on(PAIRING, pairingSession("OLD111"), pairingSession("MID222"), pairingSession("NEW333"))
        backend.on("$PAIRING/OLD111", """{"status":2}""")
        backend.on("$PAIRING/MID222", """{"status":3}""")
        backend.on("$PAIRING/NEW333", """{"status":0}""")
        backend.connectApp()
        // distinct collapses the repeated Ready states emitted while each code is polled.
        val codes = statesUntil { it is PairingUiState.Ready && it.code == "NEW333" }
            .filterIsInstance<PairingUiState.Ready>().map { it.code }.distinct()
        // The order shows that both status 2 and status 3 lead to a new session request.
        assertEquals(listOf("OLD111", "MID222", "NEW333"), codes)
    }

    @Test
    fun untrustedCertificateGivesTheClockHint() {
        // A self-signed certificate for localhost that the app's client has no reason to trust, so
        // the TLS handshake fails.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        backend.server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        backend.on(PAIRING, pairingSession("TLS111"))
        backend.connectApp()
        // The last element is the Error, because statesUntil stops at the first match.
        val error = statesUntil { it is PairingUiState.Error }.last() as PairingUiState.Error
        assertTrue(error.message, error.message.contains("certificado do servidor"))
    }
}
