/*
 * Checks the layer behind the voice pack overlay: FavoriteManager storage, the demo packs
 * VoicePackRepository serves from assets, VoicePackViewModel loading, and VoiceDetailViewModel's
 * favourite and use actions, including what happens when another app records. Loads in the view
 * models are not finished when the call returns, so each test polls uiState through
 * TestSupport.await for up to 5000 ms before asserting. Tests that use the FavoriteManager
 * singleton or AudioFocusHandler clear them first. The last test also clears the handler in
 * finally, so nothing carries over to other tests.
 */
package com.example.zuizhongban.voice

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.zuizhongban.TestSupport
import com.example.zuizhongban.flow.PlaySoundEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the voice pack overlay: favourites, the demo packs and what a pack's screen does with a clip. */
@RunWith(RobolectricTestRunner::class)
class VoicePackRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** A FavoriteManager of its own, as a new process would make it. */
    private fun newFavoriteManager(): FavoriteManager =
        FavoriteManager::class.java.getDeclaredConstructor(Context::class.java)
            .apply { isAccessible = true }.newInstance(app)

    @Test
    fun favouritesAreOnePerPackAndClipAndPersist() {
        val favorites = newFavoriteManager()
        // Cleared first because the store persists across instances, as checked below.
        favorites.clear()
        favorites.add("sweeps", "rise")
        val added = favorites.getAll().single().addedTime
        Thread.sleep(5)
        // Adding the same pack and clip again, 5 ms later, must keep the first addedTime and still
        // leave a single item.
        favorites.add("sweeps", "rise")
        assertEquals(added, favorites.getAll().single().addedTime)
        // rise under tones is a separate favourite from rise under sweeps, because the key is pack
        // plus clip.
        favorites.add("tones", "rise")
        favorites.add("tones", "beep_low")
        favorites.add("sweeps", "fall")
        assertTrue(favorites.isFavorite("tones", "rise"))
        assertFalse(favorites.isFavorite("tones", "fall"))

        val other = newFavoriteManager()
        // A second instance reads the same list, and a removal through it shows up in the first,
        // so isFavorite must reflect the stored data rather than a copy held per instance.
        assertEquals(favorites.getAll(), other.getAll())
        other.remove("sweeps", "rise")
        assertFalse(favorites.isFavorite("sweeps", "rise"))
        assertTrue(favorites.isFavorite("tones", "rise"))

        // A set is matched by pack and clip, whatever time its items carry.
        favorites.removeAll(setOf(FavoriteItem("tones", "rise", 0), FavoriteItem("tones", "nothing", 0)))
        // Of rise (sweeps), rise (tones), beep_low and fall, the removals leave beep_low then
        // fall, in the order they were added. The unknown "nothing" item is simply ignored.
        assertEquals(listOf("beep_low", "fall"), other.getAll().map { it.clipName })
        other.clear()
        assertTrue(favorites.getAll().isEmpty())
    }

    @Test
    fun repositoryGivesTheDemoPacksAndTheirClipsAsFiles() {
        val repository = VoicePackRepository(app)
        // With true the repository gives the two demo packs, sweeps and tones, with their clip
        // counts, in that order; with false it gives none.
        assertEquals(listOf(VoicePack("sweeps", 3), VoicePack("tones", 2)), repository.getVoicePacks(true))
        assertTrue(repository.getVoicePacks(false).isEmpty())

        val clips = repository.getVoiceClips("tones")
        // Clips come sorted by name, and each clip's file holds exactly the bytes of its asset
        // under voice_packs.
        assertEquals(listOf("beep_high", "beep_low"), clips.map { it.name })
        val asset = app.assets.open("voice_packs/tones/beep_low.wav").use { it.readBytes() }
        assertArrayEquals(asset, clips[1].file.readBytes())
        // An empty or unknown pack name gives an empty list rather than an error.
        assertTrue(repository.getVoiceClips("").isEmpty())
        assertTrue(repository.getVoiceClips("missing").isEmpty())
    }

    @Test
    fun listLoadsOncePerModeAndReportsAFailure() {
        val viewModel = VoicePackViewModel(VoicePackRepository(app))
        viewModel.loadVoicePacks(true)
        assertTrue(TestSupport.await({ !viewModel.uiState.value.isLoading }, 5000))
        assertEquals(2, viewModel.uiState.value.packs.size)
        // A second load in the same mode leaves isLoading false right away, so nothing is
        // reloaded. A change to false loads again and gives no packs.
        viewModel.loadVoicePacks(true)
        assertFalse(viewModel.uiState.value.isLoading)
        viewModel.loadVoicePacks(false)
        assertTrue(TestSupport.await({ !viewModel.uiState.value.isLoading }, 5000))
        assertTrue(viewModel.uiState.value.packs.isEmpty())

        val broken = object : ContextWrapper(app) {
            // Returning the wrapper itself means code that moves to the application context still
            // reaches the throwing getAssets.
            override fun getApplicationContext(): Context = this
            override fun getAssets(): AssetManager = throw IllegalStateException("无法读取")
        }
        val failing = VoicePackViewModel(VoicePackRepository(broken))
        failing.loadVoicePacks(true)
        assertTrue(TestSupport.await({ !failing.uiState.value.isLoading }, 5000))
        // The error is 加载失败： followed by the exception's message, here 无法读取.
        assertEquals("加载失败：无法读取", failing.uiState.value.error)
    }

    class Played {
        val files = mutableListOf<String>()

        @Subscribe
        fun on(event: PlaySoundEvent) {
            files.add(event.url)
        }
    }

    @Test
    fun usingAClipReplacesTheLastOneAndPlaysItOnceForAnotherAppsRecording() {
        AudioFocusHandler.clearAllTemporaryInstances()
        val favorites = FavoriteManager.getInstance(app)
        favorites.clear()
        favorites.add("sweeps", "rise")
        val repository = VoicePackRepository(app)
        val viewModel = VoiceDetailViewModel(repository, favorites)
        viewModel.loadClips("sweeps")
        assertTrue(TestSupport.await({ !viewModel.uiState.value.isLoading }, 5000))
        // rise was favourited before the load, so favoriteClips starts as {rise}. Clips are
        // sorted, so the first two are fall and rise.
        assertEquals(setOf("rise"), viewModel.uiState.value.favoriteClips)
        val (fall, rise) = viewModel.uiState.value.clips

        viewModel.toggleFavorite(rise)
        viewModel.toggleFavorite(fall)
        assertFalse(favorites.isFavorite("sweeps", "rise"))
        assertTrue(favorites.isFavorite("sweeps", "fall"))

        val before = AudioFocusHandler.getActiveInstanceCount()
        viewModel.useClip(fall)
        viewModel.useClip(rise)
        // Using fall and then rise adds one temporary instance, not two, and marks rise as used,
        // so each new use replaces the last.
        assertEquals(before + 1, AudioFocusHandler.getActiveInstanceCount())
        assertEquals("rise", viewModel.uiState.value.usedClip)

        val played = Played()
        EventBus.getDefault().register(played)
        try {
            val audio = shadowOf(app.getSystemService(AudioManager::class.java))
            val recording = audio.createActiveRecordingConfiguration(1, MediaRecorder.AudioSource.MIC, "com.other.app")
            // Each round starts a microphone recording by another package and then ends it, idling
            // the main looper so the callbacks run. Over two rounds, rise must be played once, by
            // its file path.
            repeat(2) {
                audio.setActiveRecordingConfigurations(listOf(recording), true)
                shadowOf(Looper.getMainLooper()).idle()
                audio.setActiveRecordingConfigurations(emptyList(), true)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(listOf(rise.file.absolutePath), played.files)
        } finally {
            // Unregistered and cleared even when an assertion fails, so the subscriber and the
            // handler instance cannot leak into other tests.
            EventBus.getDefault().unregister(played)
            AudioFocusHandler.clearAllTemporaryInstances()
        }
        assertEquals(before, AudioFocusHandler.getActiveInstanceCount())
    }
}
