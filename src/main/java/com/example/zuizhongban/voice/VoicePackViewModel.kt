package com.example.zuizhongban.voice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class VoicePackUiState(
    val isLoading: Boolean = true,
    val packs: List<VoicePack> = emptyList(),
    val error: String? = null
)

/** The voice pack list's state. Nothing loads until the list screen asks. */
class VoicePackViewModel(private val repository: VoicePackRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(VoicePackUiState())
    val uiState: StateFlow<VoicePackUiState> = _uiState

    private var isDemoMode = true
    private var started = false

    /** Loads once per mode; later calls with the same mode keep the loaded list. */
    fun loadVoicePacks(isDemoMode: Boolean) {
        if (started && isDemoMode == this.isDemoMode) return
        this.isDemoMode = isDemoMode
        reload()
    }

    fun reload() {
        started = true
        _uiState.value = VoicePackUiState(isLoading = true)
        viewModelScope.launch {
            _uiState.value = try {
                VoicePackUiState(isLoading = false, packs = withContext(Dispatchers.IO) { repository.getVoicePacks(isDemoMode) })
            } catch (e: Exception) {
                VoicePackUiState(isLoading = false, error = "加载失败：${e.message}")
            }
        }
    }
}
