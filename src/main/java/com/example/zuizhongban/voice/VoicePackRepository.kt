package com.example.zuizhongban.voice

import android.content.Context
import java.io.File

/** A voice pack: its name and how many clips it holds. */
data class VoicePack(val name: String, val clipCount: Int)

/** One clip of a pack, as a file that a MediaPlayer or AudioFocusHandler can play. */
data class VoiceClip(val name: String, val file: File)

/**
 * The voice packs. The demo packs ship with the app as assets/voice_packs/<pack name>/<clip files>;
 * a clip is copied to the cache folder the first time its pack is opened, so it has a file path.
 */
class VoicePackRepository(context: Context) {
    val context: Context = context.applicationContext

    /** Only the demo packs exist, so outside demo mode the list is empty. */
    fun getVoicePacks(isDemoMode: Boolean): List<VoicePack> {
        if (!isDemoMode) return emptyList()
        val assets = context.assets
        // Some asset managers (Robolectric's) list the nested files as "<pack>/<clip>" here, so the
        // pack is the first segment.
        return assets.list(PACKS_DIR).orEmpty().map { it.substringBefore('/') }.distinct().sorted().map { name ->
            VoicePack(name, assets.list("$PACKS_DIR/$name").orEmpty().size)
        }
    }

    fun getVoiceClips(packName: String): List<VoiceClip> {
        if (packName.isEmpty()) return emptyList()
        val dir = File(context.cacheDir, "$PACKS_DIR/$packName")
        return context.assets.list("$PACKS_DIR/$packName").orEmpty().sorted().map { fileName ->
            val file = File(dir, fileName)
            if (!file.exists()) {
                dir.mkdirs()
                context.assets.open("$PACKS_DIR/$packName/$fileName").use { input ->
                    file.outputStream().use { input.copyTo(it) }
                }
            }
            VoiceClip(fileName.substringBeforeLast('.'), file)
        }
    }

    private companion object {
        const val PACKS_DIR = "voice_packs"
    }
}
