/*
 * Turns the pairing repository's flow of states into one screen state, and runs a once-per-second
 * expiry countdown alongside it. startPairing, which init also calls, cancels both jobs and resets
 * the state before it collects again, so a retry never leaves an old collector or countdown
 * writing to _state. Ready starts a countdown, while Loading, Error and Paired cancel it. Factory
 * builds the model with a repository made from a ConfigStore.
 */
package online.rennoren.player.ui.pairing

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import online.rennoren.player.data.local.ConfigStore
import online.rennoren.player.data.pairing.PairingRepository
import online.rennoren.player.data.pairing.PairingUiState

class PairingViewModel(private val repository: PairingRepository) : ViewModel() {

    private val _state = MutableStateFlow(PairingScreenState())
    val state: StateFlow<PairingScreenState> = _state.asStateFlow()

    private var pairingJob: Job? = null
    private var countdownJob: Job? = null

    init {
        startPairing()
    }

    fun startPairing() {
        pairingJob?.cancel()
        countdownJob?.cancel()
        // Replaces the whole state, so any code, message and countdown text from an earlier
        // attempt are cleared.
        _state.value = PairingScreenState(isLoading = true)

        pairingJob = viewModelScope.launch {
            repository.observePairing().collect { ui ->
                when (ui) {
                    PairingUiState.Loading -> {
                        countdownJob?.cancel()
                        _state.value = PairingScreenState(isLoading = true)
                    }
                    is PairingUiState.Ready -> {
                        _state.update {
                            it.copy(
                                isLoading = false,
                                code = ui.code,
                                message = ui.message,
                                isPaired = false,
                            )
                        }
                        // Each Ready cancels the previous countdown inside startCountdown and
                        // counts down to the new expiry instead.
                        startCountdown(ui.expiresAtEpochMs)
                    }
                    is PairingUiState.Error -> {
                        countdownJob?.cancel()
                        // Only loading and message change, so the last code shown stays on screen
                        // beside the error.
                        _state.update {
                            it.copy(
                                isLoading = false,
                                message = ui.message,
                            )
                        }
                    }
                    PairingUiState.Paired -> {
                        countdownJob?.cancel()
                        // The message is cleared, but the code and the last countdown text are
                        // kept.
                        _state.update { it.copy(isLoading = false, message = null, isPaired = true) }
                    }
                }
            }
        }
    }

    private fun startCountdown(expiresAtEpochMs: Long) {
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            while (isActive) {
                val remaining = expiresAtEpochMs - System.currentTimeMillis()
                // After it writes the expiry text the loop stops, and it runs again only if a
                // later Ready arrives.
                if (remaining <= 0) {
                    _state.update { it.copy(countdownText = "Expirado — gerando novo código…") }
                    break
                }
                // Integer division truncates: with 125400 ms left, totalSec is 125, which gives
                // min 2 and sec 5, shown as 2min 05s.
                val totalSec = remaining / 1000
                val min = totalSec / 60
                val sec = totalSec % 60
                _state.update { it.copy(countdownText = "Expira em ${min}min ${sec.toString().padStart(2, '0')}s") }
                delay(1000)
            }
        }
    }

    class Factory(private val configStore: ConfigStore) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and a PairingViewModel is returned for any requested class,
            // hence the unchecked cast.
            return PairingViewModel(PairingRepository(configStore)) as T
        }
    }
}
