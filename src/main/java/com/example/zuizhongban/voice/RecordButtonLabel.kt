package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object RecordButtonLabel {
    /**
     * The RowScope receiver fits Row-content slots. Because it lives in an object, one instance is
     * reused across recompositions.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = "录音",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
