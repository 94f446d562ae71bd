package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object PermissionAgreeLabel {
    /**
     * No fontSize is given, so the size comes from the LocalTextStyle of the enclosing slot.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = "同意",
            color = Color(0xFF4A90E2),
            fontWeight = FontWeight.Medium
        )
    }
}
