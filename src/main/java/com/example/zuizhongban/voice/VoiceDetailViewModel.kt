package com.example.zuizhongban.voice

import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class VoiceDetailUiState(
    val isLoading: Boolean = true,
    val clips: List<VoiceClip> = emptyList(),
    val favoriteClips: Set<String> = emptySet(),
    val playingClip: String? = null,
    val usedClip: String? = null,
    val error: String? = null
)

/** One pack's clips: play and stop, favourite, and use a clip for the next recording of another app. */
class VoiceDetailViewModel(
    private val repository: VoicePackRepository,
    private val favoriteManager: FavoriteManager
) : ViewModel() {
    private val _uiState = MutableStateFlow(VoiceDetailUiState())
    val uiState: StateFlow<VoiceDetailUiState> = _uiState

    private var packName = ""
    private var mediaPlayer: MediaPlayer? = null

    fun loadClips(packName: String) {
        this.packName = packName
        viewModelScope.launch {
            try {
                val clips = withContext(Dispatchers.IO) { repository.getVoiceClips(packName) }
                val favorites = clips.map { it.name }.filter { favoriteManager.isFavorite(packName, it) }.toSet()
                _uiState.update { it.copy(isLoading = false, clips = clips, favoriteClips = favorites, error = null) }
            } catch (e: Exception) {
                _uiState.update { it.copy(isLoading = false, error = "加载失败：${e.message}") }
            }
        }
    }

    /** Plays the clip, or stops it when it is the one playing. */
    fun togglePlay(clip: VoiceClip) {
        val wasPlaying = _uiState.value.playingClip == clip.name
        stopPlaying()
        if (wasPlaying) return
        try {
            mediaPlayer = MediaPlayer().apply {
                setDataSource(clip.file.absolutePath)
                setOnCompletionListener { stopPlaying() }
                prepare()
                start()
            }
            _uiState.update { it.copy(playingClip = clip.name) }
        } catch (e: Exception) {
            Log.e(TAG, "播放失败: " + e.message)
            stopPlaying()
        }
    }

    fun stopPlaying() {
        mediaPlayer?.release()
        mediaPlayer = null
        _uiState.update { it.copy(playingClip = null) }
    }

    fun toggleFavorite(clip: VoiceClip) {
        val favorites = _uiState.value.favoriteClips
        if (clip.name in favorites) {
            favoriteManager.remove(packName, clip.name)
            _uiState.update { it.copy(favoriteClips = favorites - clip.name) }
        } else {
            favoriteManager.add(packName, clip.name)
            _uiState.update { it.copy(favoriteClips = favorites + clip.name) }
        }
    }

    /**
     * Holds the clip in a temporary AudioFocusHandler in one-time mode, so it plays once when
     * another app starts recording. The clip used before is dropped.
     */
    fun useClip(clip: VoiceClip) {
        AudioFocusHandler.clearAllTemporaryInstances()
        val handler = AudioFocusHandler(repository.context)
        handler.setRecordFileOneTime(clip.file.absolutePath)
        handler.start()
        _uiState.update { it.copy(usedClip = clip.name) }
    }

    override fun onCleared() {
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private companion object {
        const val TAG = "VoiceDetailViewModel"
    }
}
