package com.example.zuizhongban.voice

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView

/** Shows the voice pack overlay as one full-screen ComposeView over the activity's content. */
object VoicePackOverlayHelper {
    private var overlayView: ComposeView? = null

    /** A second call while the overlay is up does nothing. */
    @JvmStatic
    fun showVoicePackOverlay(activity: Activity, useV2: Boolean) {
        if (isVoicePackOverlayShowing()) return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val overlay = VoicePackOverlay(useV2)
        val view = ComposeView(activity).apply { setContent { overlay.Content() } }
        content.addView(
            view,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        overlayView = view
    }

    @JvmStatic
    fun isVoicePackOverlayShowing(): Boolean = overlayView?.isAttachedToWindow == true

    @JvmStatic
    fun hideVoicePackOverlay() {
        val view = overlayView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        overlayView = null
    }
}
