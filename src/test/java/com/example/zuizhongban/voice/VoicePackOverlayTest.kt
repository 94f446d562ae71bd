/*
 * Drives the voice pack overlay end to end under Robolectric. Each test launches MainTabActivity,
 * taps the home screen's voice pack entry and then works the Compose screens through the compose
 * rule. Along the way it checks side effects in FavoriteManager, AudioFocusHandler, Robolectric's
 * toast, permission and media player shadows, and the activity's view tree. The rule comes from
 * createEmptyComposeRule because ActivityScenario, not the rule, starts the activity, so the rule
 * only finds and waits for the Compose content that activity shows. setUp resets overlay,
 * favourite and audio focus state before every test, and openOverlay with waitFor gives the common
 * start: the pack list counts as loaded once "sweeps" is on screen.
 */
package com.example.zuizhongban.voice

import android.Manifest
import android.app.Application
import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.viewpager.widget.ViewPager
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.zuizhongban.R
import com.example.zuizhongban.TestSupport
import com.example.zuizhongban.activity.MainTabActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** The 声音包 overlay as the home screen opens it. */
@RunWith(RobolectricTestRunner::class)
class VoicePackOverlayTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Taken from getInstance in setUp; the tests read and write this store and expect the screens
     * to show the same favourites.
     */
    private lateinit var favorites: FavoriteManager

    companion object {
        @JvmStatic
        @BeforeClass
        fun server() {
            // Runs once for the whole class, before the first test; @BeforeClass needs a static
            // method, hence the companion with @JvmStatic.
            TestSupport.startServer()
        }
    }

    @Before
    fun setUp() {
        // Sets "fi" in share_data to true before MainTabActivity is launched, so every test starts
        // from the same stored value.
        app.getSharedPreferences("share_data", Context.MODE_PRIVATE).edit().putBoolean("fi", true).commit()
        favorites = FavoriteManager.getInstance(app)
        // Cleared so favourites left by an earlier test do not turn up in the favourites screen or
        // in the size checks.
        favorites.clear()
        // Overlay visibility and the temporary AudioFocusHandler instances are reached through
        // static calls, so they are reset here rather than left to a fresh activity.
        VoicePackOverlayHelper.hideVoicePackOverlay()
        AudioFocusHandler.clearAllTemporaryInstances()
    }

    private fun openOverlay(grantRecord: Boolean = true): ActivityScenario<MainTabActivity> {
        // Granting RECORD_AUDIO up front keeps the permission dialog away;
        // permissionDialogCancelsOrAsksForRecording passes false to see it.
        if (grantRecord) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val scenario = ActivityScenario.launch(MainTabActivity::class.java)
        scenario.onActivity { it.findViewById<LinearLayout>(R.id.ll_voice_pack)!!.performClick() }
        // The wait runs even when the permission is not granted, so the pack list is expected to
        // load behind the dialog.
        waitFor("sweeps")
        return scenario
    }

    @Test
    fun opensListDetailFavouriteUseAndBackHides() {
        val scenario = openOverlay()
        assertTrue(VoicePackOverlayHelper.isVoicePackOverlayShowing())
        // sweeps shows 3 clips and tones shows 2; no permission dialog is up because openOverlay
        // granted RECORD_AUDIO.
        compose.onNodeWithText("3个音频").assertExists()
        compose.onNodeWithText("tones").assertExists()
        compose.onNodeWithText("2个音频").assertExists()
        compose.onNodeWithText("权限申请").assertDoesNotExist()

        compose.onNodeWithText("sweeps").performClick()
        // Waiting for wobble, the last of the three clips, means the detail list has loaded.
        waitFor("wobble")
        compose.onNodeWithText("fall").assertExists()
        compose.onNodeWithText("rise").assertExists()

        val fall = java.io.File(app.cacheDir, "voice_packs/sweeps/fall.wav").absolutePath
        // ShadowMediaPlayer only prepares data sources that have media info registered. Here
        // fall.wav, at the cache path its clip file is expected under, gets a 500 ms duration and
        // no preparation delay, so playback can start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fall), ShadowMediaPlayer.MediaInfo(500, 0))
        compose.onAllNodesWithContentDescription("播放")[0].performClick()
        // After play, exactly one 停止 node must exist. Stopping brings 播放 back on all three clips,
        // so only the playing clip ever shows a stop button.
        compose.onNodeWithContentDescription("停止").performClick()
        assertEquals(3, compose.onAllNodesWithContentDescription("播放").fetchSemanticsNodes().size)

        // Clips are sorted by name: fall, rise, wobble.
        compose.onAllNodesWithContentDescription("收藏")[1].performClick()
        // Index 1 is rise, so only rise turns into 取消收藏, and the store records it under pack
        // sweeps.
        compose.onNodeWithContentDescription("取消收藏").assertExists()
        assertTrue(favorites.isFavorite("sweeps", "rise"))
        assertFalse(favorites.isFavorite("sweeps", "fall"))

        // 使用 on fall must add exactly one AudioFocusHandler instance and mark the clip 使用中.
        // clearAllTemporaryInstances then brings the count back, which shows the instance is a
        // temporary one.
        val before = AudioFocusHandler.getActiveInstanceCount()
        compose.onAllNodesWithText("使用")[0].performClick()
        compose.onNodeWithText("使用中").assertExists()
        assertEquals(before + 1, AudioFocusHandler.getActiveInstanceCount())
        assertEquals("已选用「fall」，其他应用开始录音时将播放", ShadowToast.getTextOfLatestToast())
        AudioFocusHandler.clearAllTemporaryInstances()
        assertEquals(before, AudioFocusHandler.getActiveInstanceCount())

        // Back from the detail returns to the pack list, with tones visible again. 我的收藏 then opens
        // the favourites, where rise, favourited above, appears.
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("tones")
        compose.onNodeWithContentDescription("我的收藏").performClick()
        waitFor("rise")

        scenario.onActivity {
            val content = it.findViewById<ViewGroup>(android.R.id.content)!!
            val children = content.childCount
            // Showing the overlay again while it is already showing must not stack a second view
            // into android.R.id.content.
            VoicePackOverlayHelper.showVoicePackOverlay(it, true)
            assertEquals(children, content.childCount)
            // Back first leaves the favourites for the list, then hides the overlay.
            it.onBackPressedDispatcher.onBackPressed()
        }
        waitFor("tones")
        // After the first back the overlay is still up and the pack list is back on screen.
        assertTrue(VoicePackOverlayHelper.isVoicePackOverlayShowing())
        scenario.onActivity {
            val content = it.findViewById<ViewGroup>(android.R.id.content)!!
            val children = content.childCount
            // The second back hides the overlay at once, within the same onActivity call, and
            // takes exactly one child out of the content view.
            it.onBackPressedDispatcher.onBackPressed()
            assertFalse(VoicePackOverlayHelper.isVoicePackOverlayShowing())
            assertEquals(children - 1, content.childCount)
        }
    }

    /**
     * Polls for up to 5000 ms until some node's text equals the given text in full, since
     * onAllNodesWithText matches whole strings by default. waitUntil throws if time runs out,
     * which fails the test.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Asserts that the texts stand on screen from top to bottom in this order. */
    private fun assertOrder(vararg texts: String) {
        // Compares each node's top edge in root coordinates; onNodeWithText also fails if a text
        // is missing or shown twice.
        val tops = texts.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
    }

    @Test
    fun favouritesSearchSortOpenAndBatchDelete() {
        favorites.add("tones", "beep_low")
        // The 5 ms sleeps give the three favourites distinct added times: beep_low oldest, then
        // wobble, then fall.
        Thread.sleep(5)
        favorites.add("sweeps", "wobble")
        Thread.sleep(5)
        favorites.add("sweeps", "fall")
        openOverlay()
        compose.onNodeWithContentDescription("我的收藏").performClick()
        waitFor("beep_low")
        // The default order is newest first: fall, wobble, beep_low. 按名称 then sorts by name into
        // beep_low, fall, wobble.
        assertOrder("fall", "wobble", "beep_low")
        compose.onNodeWithContentDescription("排序").performClick()
        compose.onNodeWithText("按名称").performClick()
        assertOrder("beep_low", "fall", "wobble")

        // The search matches the pack name too, in any case.
        compose.onNodeWithContentDescription("搜索").performClick()
        // With "SWEEP" no clip name matches, so fall and wobble stay only through their pack,
        // sweeps. beep_low in tones drops out, and the name order chosen above still holds.
        compose.onNode(hasSetTextAction()).performTextInput("SWEEP")
        compose.onNodeWithText("beep_low").assertDoesNotExist()
        assertOrder("fall", "wobble")
        // 清空 clears the query but keeps the field. A query that matches nothing shows 没有匹配的收藏.
        // Tapping 搜索 again closes the field and its filter, so beep_low comes back.
        compose.onNodeWithContentDescription("清空").performClick()
        compose.onNodeWithText("beep_low").assertExists()
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.onNodeWithText("没有匹配的收藏").assertExists()
        compose.onNodeWithContentDescription("搜索").performClick()
        compose.onNode(hasSetTextAction()).assertDoesNotExist()
        compose.onNodeWithText("beep_low").assertExists()

        // A tap opens the favourite's pack.
        compose.onNodeWithText("beep_low").performClick()
        // tones opens with beep_high listed. beep_low, its only favourite, gives the single 取消收藏,
        // and back returns to the favourites rather than the pack list.
        waitFor("beep_high")
        compose.onNodeWithContentDescription("取消收藏").assertExists()
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("我的收藏")

        compose.onNodeWithContentDescription("批量操作").performClick()
        // Batch mode starts with nothing selected. Tapping a row selects it, and 删除选中 removes the
        // selection from the store and brings the 我的收藏 title back.
        compose.onNodeWithText("已选0项").assertExists()
        compose.onNodeWithText("wobble").performClick()
        compose.onNodeWithText("已选1项").assertExists()
        compose.onNodeWithContentDescription("删除选中").performClick()
        compose.onNodeWithText("我的收藏").assertExists()
        compose.onNodeWithText("wobble").assertDoesNotExist()
        assertFalse(favorites.isFavorite("sweeps", "wobble"))
        assertEquals(2, favorites.getAll().size)

        compose.onNodeWithContentDescription("批量操作").performClick()
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithText("已选2项").assertExists()
        // 取消 leaves batch mode and drops the selection: on entering again the count is 0, not 2.
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("我的收藏").assertExists()
        compose.onNodeWithContentDescription("批量操作").performClick()
        compose.onNodeWithText("已选0项").assertExists()
        compose.onNodeWithText("全选").performClick()
        compose.onNodeWithContentDescription("删除选中").performClick()
        // Deleting every favourite shows the empty text 暂无收藏 and leaves the store empty.
        compose.onNodeWithText("暂无收藏").assertExists()
        assertTrue(favorites.getAll().isEmpty())
    }

    @Test
    fun recordButtonHidesOverlayAndSelectsRecordingTab() {
        val scenario = openOverlay()
        // Moving the pager to tab 2 first means the check on item 0 below shows that 录音 changed
        // the tab.
        scenario.onActivity { it.setCurrent(2) }
        compose.onNodeWithText("录音").performClick()
        assertFalse(VoicePackOverlayHelper.isVoicePackOverlayShowing())
        scenario.onActivity { assertEquals(0, it.findViewById<ViewPager>(R.id.vp_main)!!.currentItem) }
    }

    @Test
    fun permissionDialogCancelsOrAsksForRecording() {
        val scenario = openOverlay(grantRecord = false)
        // Without RECORD_AUDIO the dialog appears. 取消 closes it without any permission request
        // reaching the activity.
        waitFor("权限申请")
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("权限申请").assertDoesNotExist()
        scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }

        // Opened again, the dialog is back; 同意 asks the activity for RECORD_AUDIO.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        scenario.onActivity { it.findViewById<LinearLayout>(R.id.ll_voice_pack)!!.performClick() }
        waitFor("权限申请")
        compose.onNodeWithText("同意").performClick()
        compose.onNodeWithText("权限申请").assertDoesNotExist()
        scenario.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            // 同意 must make the activity request exactly RECORD_AUDIO, with request code 123.
            assertEquals(123, request.requestCode)
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        }
    }
}
