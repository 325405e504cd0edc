/*
 * Hosts a kiosk-style player screen. It keeps the display on, hides the system bars, and requests
 * startup permissions along with the keep-alive service. It then shows a splash, the pairing
 * screen or the playback screen, depending on the stored config and live pairing state. One
 * activity-level Compose state flag controls a settings overlay, and it can be set from Compose
 * callbacks, from a secondary mouse click in dispatchTouchEvent, or from several remote keys in
 * onKeyUp. Overlay actions close the overlay first, then call AutoStart helpers and launch system
 * settings screens with fallbacks.
 */
package online.rennoren.player.ui

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.rennoren.player.RennoRenApp
import online.rennoren.player.boot.AutoStart
import online.rennoren.player.permissions.PlayerPermissions
import online.rennoren.player.service.PlayerKeepAliveService
import online.rennoren.player.ui.pairing.PairingScreen
import online.rennoren.player.ui.pairing.PairingViewModel
import online.rennoren.player.ui.player.PlaybackScreen
import online.rennoren.player.ui.player.PlayerRuntimeViewModel
import online.rennoren.player.ui.theme.RennoRenTheme
import online.rennoren.player.ui.theme.Navy

class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first access and kept across configuration changes by the viewModels
     * delegate; the factory lambda runs only when a new instance is needed.
     */
    private val pairingViewModel: PairingViewModel by viewModels {
        PairingViewModel.Factory(RennoRenApp.instance.configStore)
    }

    private val playerRuntimeViewModel: PlayerRuntimeViewModel by viewModels {
        PlayerRuntimeViewModel.Factory(
            RennoRenApp.instance.syncRepository,
            RennoRenApp.instance.configStore,
        )
    }

    /**
     * Held as an activity field rather than inside setContent so that the non-Compose touch and
     * key overrides can open the overlay; writing it triggers recomposition of the composables
     * that read it.
     */
    private val settingsMenuVisible = mutableStateOf(false)

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * reaches STARTED. The callback ignores the grant map, so the service start and battery prompt
     * happen whether the user allows or denies.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        PlayerKeepAliveService.start(this)
        maybeRequestBatteryOptimization()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Bars are hidden before content is set; onWindowFocusChanged repeats this because the
        // system can bring them back.
        hideSystemUi()
        requestStartupPermissions()
        setContent {
            RennoRenTheme {
                // Stays true, keeping the splash on screen, until the first-launch effect below
                // has read the stored config.
                var checking by remember { mutableStateOf(true) }
                var paired by remember { mutableStateOf(false) }
                var showSettingsMenu by settingsMenuVisible
                val pairingState by pairingViewModel.state.collectAsStateWithLifecycle()

                BackHandler(enabled = false) { showSettingsMenu = !showSettingsMenu }

                // Keyed on Unit, so it runs once when this composition enters and not on
                // recomposition. Example: a stored config with isPaired = true sets paired = true,
                // then checking = false, and the playback screen appears.
                LaunchedEffect(Unit) {
                    paired = RennoRenApp.instance.configStore.getConfig().isPaired
                    checking = false
                }

                // Flip to the paired UI as soon as a pairing succeeds (instead of showing the
                // QR again until the next app start).
                LaunchedEffect(pairingState.isPaired) {
                    // Only promotes to paired; going back to unpaired happens solely through the
                    // onUnpair callback below.
                    if (pairingState.isPaired) paired = true
                }

                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // Order matters: the splash wins while checking, so the initial paired = false
                    // is never shown as the pairing screen before the stored config has been read.
                    when {
                        checking -> Box(
                            Modifier.fillMaxSize().background(Navy),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Boot splash: long-press this logo opens the settings overlay.
                            Text(
                                text = "RennoRen",
                                color = Color.White,
                                fontSize = 28.sp,
                                modifier = Modifier.combinedClickable(
                                    onClick = {},
                                    onLongClick = { settingsMenuVisible.value = true },
                                ),
                            )
                        }
                        !paired -> PairingScreen(
                            viewModel = pairingViewModel,
                            onOpenSettings = { settingsMenuVisible.value = true },
                        )
                        else -> PlaybackScreen(
                            viewModel = playerRuntimeViewModel,
                            onUnpair = {
                                // Clear local config and start a fresh pairing without
                                // restarting the app.
                                RennoRenApp.instance.syncRepository.resetAfterUnpair()
                                pairingViewModel.startPairing()
                                paired = false
                            },
                            onOpenSettings = { settingsMenuVisible.value = true },
                        )
                    }

                    // Placed after the when block inside the same Box so it is drawn above
                    // whichever screen is current; autoStartEnabled is re-read on every
                    // recomposition.
                    SettingsMenuOverlay(
                        visible = settingsMenuVisible.value,
                        autoStartEnabled = AutoStart.isEnabled(this@MainActivity),
                        onOpenAccessibility = {
                            settingsMenuVisible.value = false
                            AutoStart.openAccessibilitySettings(this@MainActivity)
                        },
                        onOpenAndroidSettings = {
                            settingsMenuVisible.value = false
                            AutoStart.allowSettings(this@MainActivity)
                            openAndroidSettings()
                        },
                        onOpenHomeSettings = {
                            settingsMenuVisible.value = false
                            AutoStart.allowSettings(this@MainActivity)
                            openHomeLauncherSettings()
                        },
                        onClose = { settingsMenuVisible.value = false },
                    )
                }
            }
        }
    }

    // --- Remote keys and secondary mouse clicks open the settings overlay ---

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev != null && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Kotlin infix and binds tighter than !=, so the button bits are masked first. For
            // example, a press with both primary and secondary buttons held still leaves the
            // secondary bit set and counts as a secondary click.
            val secondaryClick = ev.buttonState and MotionEvent.BUTTON_SECONDARY != 0
            if (secondaryClick) {
                settingsMenuVisible.value = true
                // Returning true without calling super means the screen below never receives this
                // down event.
                return true
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            // Any of these keys opens the overlay on release; returning true skips super.onKeyUp,
            // so the default handling for them does not run.
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_BUTTON_MODE,
            KeyEvent.KEYCODE_INFO,
            KeyEvent.KEYCODE_GUIDE,
            KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_HELP,
            -> {
                settingsMenuVisible.value = true
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-hides the bars whenever focus returns, for example after a system dialog or another
        // activity.
        if (hasFocus) hideSystemUi()
    }

    /** Opens Android system Settings. */
    fun openAndroidSettings() {
        try {
            // startActivity throws when no activity resolves the intent, which is why each launch
            // is wrapped.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        } catch (_: Exception) {
            // Fall back to the application settings screen.
            try {
                startActivity(Intent(Settings.ACTION_APPLICATION_SETTINGS))
            } catch (_: Exception) {
                Toast.makeText(this, "Não foi possível abrir as configurações", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Opens the default Home/Launcher picker, falling back to the default apps screen and then
     * to the general Settings. Does NOT set the default launcher automatically — the user must
     * choose RennoRen explicitly.
     */
    fun openHomeLauncherSettings() {
        // Tried in order; the first screen that opens wins.
        val candidates = listOf(
            Intent(Settings.ACTION_HOME_SETTINGS),
            Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        // Returns on the first launch that does not throw; the toast below runs only if all three
        // fail.
        for (intent in candidates) {
            try {
                startActivity(intent)
                return
            } catch (_: Exception) {
                // Try next option.
            }
        }
        Toast.makeText(
            this,
            "Abra Configurações → Apps → App inicial e escolha RennoRen",
            Toast.LENGTH_LONG,
        ).show()
    }

    private fun requestStartupPermissions() {
        val missing = PlayerPermissions.missingPermissions(this)
        if (missing.isNotEmpty()) {
            // The launcher callback then starts the service and shows the battery prompt once the
            // permission dialog finishes.
            permissionLauncher.launch(missing)
        } else {
            PlayerKeepAliveService.start(this)
            maybeRequestBatteryOptimization()
        }
        // Start keep-alive regardless of the permission outcome.
        PlayerKeepAliveService.start(this)
    }

    private fun maybeRequestBatteryOptimization() {
        val prefs = getSharedPreferences("rennoren_setup", MODE_PRIVATE)
        // Defaults to false, so an absent key means the user has not been asked yet.
        val asked = prefs.getBoolean("battery_asked", false)
        // If the app is already exempt, the flag is not written, so a later loss of the exemption
        // can still trigger one prompt.
        if (!asked && !PlayerPermissions.isIgnoringBatteryOptimizations(this)) {
            // Ask at most once per install.
            prefs.edit().putBoolean("battery_asked", true).apply()
            PlayerPermissions.requestIgnoreBatteryOptimizations(this)
        }
    }

    private fun hideSystemUi() {
        // Lets content lay out behind the bars, so hiding them frees the full screen instead of
        // leaving empty inset space.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // An edge swipe brings the bars back only temporarily, and they hide again on their own
        // instead of staying visible.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
