/*
 * UI tests that launch MainActivity in a 960×540 dp landscape configuration against TestBackend
 * and wait on Compose text. They cover the splash then the pairing code, playback when paired,
 * credentials stored after approval, an error then a retry, revocation back to pairing, the black
 * and dimmed sleep screen, and the settings overlay opened by key. idleUntil advances the main
 * looper while shows polls the semantics tree, so network results and delayed UI both get to
 * arrive.
 */
package online.rennoren.player.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import online.rennoren.player.PAIRING
import online.rennoren.player.HEARTBEAT
import online.rennoren.player.MANIFEST
import online.rennoren.player.heartbeat
import online.rennoren.player.manifest
import online.rennoren.player.RennoRenApp
import online.rennoren.player.TestBackend
import online.rennoren.player.idleUntil
import online.rennoren.player.pairingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val backend = TestBackend()

    /**
     * Draws the whole decor view into an ARGB bitmap and samples the center, telling a black
     * screen from a drawn one.
     */
    private fun centerPixel(activity: Activity): Int {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(view.width / 2, view.height / 2)
    }

    /**
     * Substring match over all nodes without asserting, so it can be polled and matches text
     * inside longer strings.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun unpairedStartShowsTheSplashThenThePairingCode() {
        backend.on(PAIRING, pairingSession("ABC123"))
        backend.on("$PAIRING/ABC123", """{"status":0}""")
        backend.connectApp()
        // Freezing the Compose clock holds the splash in place for the assertion before time
        // resumes.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("RennoRen").assertExists()
        compose.mainClock.autoAdvance = true
        // Status 0 never changes, so the code stays on screen.
        idleUntil { shows("ABC123") }
        assertTrue(shows("Expira em"))
    }

    @Test
    fun pairedStartShowsThePlaybackScreen() {
        backend.on(MANIFEST, """{"deviceId":"dev-1","version":3,"items":[]}""")
        backend.connectApp(paired = true)
        ActivityScenario.launch(MainActivity::class.java)
        idleUntil { shows("Nenhuma mídia para exibir") }
    }

    @Test
    fun approvedCodeStoresTheCredentialsAndPlaybackFollows() {
        backend.on(PAIRING, pairingSession("XYZ789"))
        // The first poll is pending; the second approves with credentials and a tenant, after
        // which playback should replace pairing.
        backend.on("$PAIRING/XYZ789", """{"status":0}""", """{"status":1,"deviceId":"dev-9","deviceToken":"tok-9","tenantId":"t1"}""")
        backend.on(MANIFEST, """{"deviceId":"dev-9","version":1,"items":[]}""")
        backend.connectApp()
        ActivityScenario.launch(MainActivity::class.java)
        idleUntil { shows("XYZ789") }
        idleUntil { shows("Nenhuma mídia para exibir") }
        val config = runBlocking { RennoRenApp.instance.configStore.getConfig() }
        assertEquals(listOf("dev-9", "tok-9", "t1"), listOf(config.deviceId, config.deviceToken, config.tenantId))
    }

    @Test
    fun backendDownShowsTheErrorThenRetries() {
        // Every pairing request gets 500, and the error text is expected to include that code.
        backend.fail(PAIRING)
        backend.connectApp()
        ActivityScenario.launch(MainActivity::class.java)
        idleUntil { shows("Não foi possível obter um código") }
        assertTrue(shows("500"))
        // Routes are swapped while the screen is retrying, so a later request gets a code.
        backend.on(PAIRING, pairingSession("RETRY1"))
        backend.on("$PAIRING/RETRY1", """{"status":0}""")
        idleUntil { shows("RETRY1") }
    }

    @Test
    fun revokedScreenGoesBackToPairing() {
        backend.on(MANIFEST, manifest(1))
        // Revoked on the heartbeat, so a paired start must end on a new pairing code with the
        // pairing cleared.
        backend.on(HEARTBEAT, heartbeat(1).replace("\"deviceRevoked\":false", "\"deviceRevoked\":true"))
        backend.on(PAIRING, pairingSession("NEW456"))
        backend.on("$PAIRING/NEW456", """{"status":0}""")
        backend.connectApp(paired = true)
        ActivityScenario.launch(MainActivity::class.java)
        idleUntil { shows("NEW456") }
        assertFalse(runBlocking { RennoRenApp.instance.configStore.getConfig() }.isPaired)
    }

    @Test
    fun asleepScreenIsDarkAndDimmedUntilItWakes() {
        backend.on(MANIFEST, manifest(1))
        // An enabled schedule with day mask 0 means asleep at any time.
        backend.on(HEARTBEAT, heartbeat(1, ""","powerScheduleEnabled":true,"powerOnMinutes":480,"powerOffMinutes":1080,"powerDays":0"""))
        backend.connectApp(paired = true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        var brightness = -1f
        // waitForIdle settles the composition before brightness is read; 0 means fully dimmed, and
        // a negative value means no override.
        val read = { compose.waitForIdle(); scenario.onActivity { brightness = it.window.attributes.screenBrightness } }
        idleUntil { read(); brightness == 0f }
        scenario.onActivity { assertEquals(Color.BLACK, centerPixel(it)) }
        runBlocking {
            // Disabling the schedule and refreshing wakes the screen without waiting for a
            // heartbeat.
            RennoRenApp.instance.configStore.setPowerSchedule(false, null, null, 0, null)
            RennoRenApp.instance.syncRepository.refreshPowerState()
        }
        idleUntil { read(); brightness < 0f }
        scenario.onActivity { assertNotEquals(Color.BLACK, centerPixel(it)) }
    }

    @Test
    fun menuKeyOpensTheSettingsOverlayWhoseActionsFireAndClose() {
        // A failing pairing backend keeps the pairing screen up under the overlay.
        backend.fail(PAIRING)
        backend.connectApp()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        idleUntil { shows("Parear esta tela") }
        // Calls onKeyUp directly, as a press of the remote's menu key would.
        scenario.onActivity { it.onKeyUp(KeyEvent.KEYCODE_MENU, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)) }
        idleUntil { shows("Configurações") }
        assertTrue(shows("Início automático desligado"))
        compose.onNodeWithText("Abrir configurações do Android").performClick()
        // The button starts Android settings and also closes the overlay, which is checked next.
        scenario.onActivity { assertEquals(Settings.ACTION_SETTINGS, shadowOf(it).nextStartedActivity.action) }
        idleUntil { !shows("Ajustes do TV box") }
        // With a null event, KEYCODE_SETTINGS alone must open the overlay too.
        scenario.onActivity { it.onKeyUp(KeyEvent.KEYCODE_SETTINGS, null) }
        idleUntil { shows("Ajustes do TV box") }
        compose.onNodeWithText("Fechar", substring = true).performClick()
        idleUntil { !shows("Ajustes do TV box") }
    }
}
