package online.rennoren.player.boot

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import online.rennoren.player.ui.MainActivity

/**
 * Serviço de Acessibilidade que traz o player de volta para a frente quando
 * outro app (fora os ignorados) aparece em primeiro plano.
 *
 * Não age durante a janela de graça de [AutoStart] e respeita um intervalo
 * mínimo entre uma reabertura e outra.
 */
class RennoRenAccessibilityService : AccessibilityService() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Zero means no launch has happened yet.
     */
    private var lastLaunch = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Traz o player para a frente logo após o serviço conectar, com um
        // pequeno atraso.
        handler.postDelayed({ bringToFront("boot") }, 4_000L)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only a window-state change signals that a different app came to the foreground.
        if (event == null || event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // Skipping our own package also keeps the event from our own relaunch from triggering
        // another relaunch.
        if (pkg == packageName) return // já estamos na frente
        if (pkg in IGNORED) return

        // Janela de graça aberta → não atrapalha o usuário.
        if (AutoStart.isGrace(this)) return

        // Outro app em primeiro plano: traz o RennoRen de volta.
        bringToFront(pkg)
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        // Drops the pending 4 s launch so it cannot fire on a destroyed service.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun bringToFront(reason: String) {
        // Ignora se o player acabou de ser (re)aberto — evita laço de
        // reabertura (reopen→event→reopen...).
        val now = SystemClock.elapsedRealtime()
        // Minimum of 2.5 s between launches; a launch at 10_000 ms blocks further ones until
        // 12_500 ms.
        if (now - lastLaunch < 2_500L) return
        lastLaunch = now

        Log.i(TAG, "Trazendo o player para a frente ($reason)")
        val launch = Intent(this, MainActivity::class.java).apply {
            // REORDER_TO_FRONT moves an existing MainActivity forward instead of creating another
            // one.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            putExtra(BootReceiver.EXTRA_FROM_BOOT, true)
        }
        try {
            startActivity(launch)
        } catch (e: Exception) {
            Log.e(TAG, "Falha ao abrir o player", e)
        }
    }

    companion object {
        private const val TAG = "RennoRen.AutoStart"
        // Overlays/sistema/instaladores que NÃO devem acionar a reabertura.
        private val IGNORED = setOf(
            "com.android.systemui", "android",
            "com.android.permissioncontroller", "com.google.android.permissioncontroller",
            "com.android.packageinstaller", "com.google.android.packageinstaller"
        )
    }
}
