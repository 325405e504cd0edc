/*
 * Draws a dimmed full-screen backdrop with a fixed-width card that holds a title, a subtitle, an
 * auto-start status line, three action buttons and a dismiss button. The caller owns visibility:
 * the overlay never changes visible itself, so onClose must clear it. The action buttons only
 * forward to their callbacks and leave the overlay open.
 */
package online.rennoren.player.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import online.rennoren.player.R
import online.rennoren.player.ui.theme.Cyan
import online.rennoren.player.ui.theme.Muted
import online.rennoren.player.ui.theme.NavyCard

/**
 * Settings panel drawn over the current screen while [visible]; Back or the dismiss button closes
 * it.
 */
@Composable
fun SettingsMenuOverlay(
    visible: Boolean,
    autoStartEnabled: Boolean,
    onOpenAccessibility: () -> Unit,
    onOpenAndroidSettings: () -> Unit,
    onOpenHomeSettings: () -> Unit,
    onClose: () -> Unit,
) {
    // Returning before BackHandler means Back is intercepted only while the overlay is shown; when
    // hidden, Back reaches earlier handlers.
    if (!visible) return
    // Registered later in composition, this handler receives Back ahead of handlers registered
    // before it.
    BackHandler(onBack = onClose)
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.width(560.dp).background(NavyCard).padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(stringResource(R.string.settings_menu_title), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.settings_menu_subtitle), color = Muted, fontSize = 16.sp)
            // autoStartEnabled switches both the message and its colour: a cyan confirmation when
            // on, muted help text when off.
            Text(
                stringResource(if (autoStartEnabled) R.string.settings_autostart_on else R.string.settings_autostart_help),
                color = if (autoStartEnabled) Cyan else Muted,
                fontSize = 16.sp,
            )
            Button(onClick = onOpenAccessibility) { Text(stringResource(R.string.settings_enable_autostart)) }
            Button(onClick = onOpenAndroidSettings) { Text(stringResource(R.string.settings_open_android)) }
            Button(onClick = onOpenHomeSettings) { Text(stringResource(R.string.settings_set_home_launcher)) }
            // Calls onClose, the same path Back takes.
            TextButton(onClick = onClose) { Text(stringResource(R.string.settings_menu_dismiss_hint), color = Muted) }
        }
    }
}
