package online.rennoren.player.boot

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import android.widget.Toast

/**
 * Ajudantes para o auto-start: verifica e abre o serviço de Acessibilidade do
 * RennoRen e controla uma janela de graça em que o player não é trazido para a
 * frente, deixando o usuário mexer em Configurações.
 */
object AutoStart {
    private const val PREFS = "rennoren_setup"
    private const val GRACE_BOOT = "autostart_grace_boot"
    private const val GRACE_UNTIL = "autostart_grace_until"

    /** O serviço de Acessibilidade do RennoRen está ligado? */
    fun isEnabled(context: Context): Boolean {
        return try {
            val flat = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ) ?: return false
            val mine = ComponentName(context, RennoRenAccessibilityService::class.java).flattenToString()
            // Compara por token, ignorando caixa
            flat.split(':').any { it.equals(mine, ignoreCase = true) }
        } catch (e: Exception) { false }
    }

    /**
     * Abre os detalhes do serviço de Acessibilidade do RennoRen (ou a tela
     * geral de Acessibilidade) e diz ao usuário como liberar as configurações
     * restritas e ativar o serviço.
     */
    fun openAccessibilitySettings(context: Context) {
        // The window is opened before Settings launches, so the accessibility service does not
        // pull the player back over the Settings screen.
        allowSettings(context) // abre a janela de graça
        val component = ComponentName(context, RennoRenAccessibilityService::class.java).flattenToString()
        val details = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
            .putExtra(Intent.EXTRA_COMPONENT_NAME, component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(details)
        } catch (e: Exception) {
            try {
                context.startActivity(
                    Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e2: Exception) {
                // Nothing was opened, so the return skips the second toast.
                Toast.makeText(context, "Abra Configurações → Acessibilidade e ative o RennoRen", Toast.LENGTH_LONG).show()
                return
            }
        }
        Toast.makeText(
            context,
            "Ative o RennoRen. Se o interruptor estiver apagado: Apps → RennoRen → três pontos → Permitir configurações restritas.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Abre uma JANELA de graça: enquanto estiver aberta, o auto-start não traz
     * o player para a frente, deixando o usuário mexer em Configurações para
     * liberar as "configurações restritas". Fecha sozinha após [minutes] ou
     * quando o aparelho reinicia.
     */
    fun allowSettings(context: Context, minutes: Int = 5) {
        // Wall-clock time of the current boot, as now minus uptime. It identifies this boot so
        // that a reboot closes the window.
        val boot = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // The deadline is on the uptime clock, so wall-clock changes do not move it. With the
        // default 5 minutes it is now plus 300_000 ms.
        val until = SystemClock.elapsedRealtime() + minutes * 60_000L
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(GRACE_BOOT, boot).putLong(GRACE_UNTIL, until).apply()
    }

    /** A janela de graça está aberta (no boot atual)? */
    fun isGrace(context: Context): Boolean {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val boot = p.getLong(GRACE_BOOT, Long.MIN_VALUE)
        val nowBoot = System.currentTimeMillis() - SystemClock.elapsedRealtime()
        // Boot time computed at two moments can drift, so up to 20 s of difference still counts as
        // the same boot.
        if (kotlin.math.abs(nowBoot - boot) > 20_000) return false // reiniciou -> expirou
        return SystemClock.elapsedRealtime() < p.getLong(GRACE_UNTIL, 0L)
    }
}
