/*
 * Collects the view model's state and draws a centred column: title and hint, then exactly one of
 * a loading line, the code with its countdown, or an error line, then any message and the settings
 * hint. The long-press target is the whole column, so it works anywhere on the screen.
 */
package online.rennoren.player.ui.pairing

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import online.rennoren.player.R
import online.rennoren.player.ui.theme.Cyan
import online.rennoren.player.ui.theme.Muted
import online.rennoren.player.ui.theme.Navy

/**
 * Shows the pairing code with its countdown; a long press opens the settings overlay, as on the
 * splash.
 */
@Composable
fun PairingScreen(viewModel: PairingViewModel, onOpenSettings: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, and each new state recomposes the
    // screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Navy)
            .combinedClickable(onClick = {}, onLongClick = onOpenSettings)
            .padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(stringResource(R.string.pairing_title), color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.pairing_hint), color = Muted, fontSize = 18.sp, textAlign = TextAlign.Center)
        // Copied to a local so the code branch can use it as non-null; the delegated state
        // property cannot be smart-cast.
        val code = state.code
        // Order matters: loading wins even when a code is present, and the default state (not
        // loading, no code) falls through to the error text.
        when {
            state.isLoading -> Text(stringResource(R.string.pairing_loading), color = Color.White, fontSize = 20.sp)
            code != null -> {
                Text(stringResource(R.string.pairing_code_label), color = Muted, fontSize = 18.sp)
                Text(code, color = Cyan, fontSize = 64.sp, fontWeight = FontWeight.Bold, letterSpacing = 8.sp)
                // Without countdown text, the generic expiry hint shows instead.
                Text(state.countdownText ?: stringResource(R.string.pairing_expires), color = Muted, fontSize = 18.sp)
            }
            else -> Text(stringResource(R.string.pairing_error), color = Color.White, fontSize = 20.sp)
        }
        // The message shows under whichever branch was drawn.
        state.message?.let { Text(it, color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center) }
        Text(stringResource(R.string.open_settings_hint), color = Muted, fontSize = 14.sp)
    }
}
