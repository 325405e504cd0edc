/*
 * Builds a dark Material 3 color scheme from the navy and cyan palette and applies it to any
 * Compose content wrapped in RennoRenTheme.
 */
package online.rennoren.player.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Paleta do tema escuro (fundo azul-marinho + texto branco)
val Navy = Color(0xFF0B1F3A)
val NavyCard = Color(0xFF1E3A5F)
val Cyan = Color(0xFF00B8D9)
val Muted = Color(0xFF94A3B8)
val MutedDark = Color(0xFF64748B)

/**
 * Only these six color roles are set; every other role keeps the darkColorScheme default.
 */
private val colors = darkColorScheme(
    primary = Cyan,
    onPrimary = Navy,
    background = Navy,
    onBackground = Color.White,
    surface = NavyCard,
    onSurface = Color.White,
)

@Composable
fun RennoRenTheme(content: @Composable () -> Unit) {
    // Content nested inside reads these colors through MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colors, content = content)
}
