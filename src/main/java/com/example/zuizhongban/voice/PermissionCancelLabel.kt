package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal object PermissionCancelLabel {
    /**
     * This is the grey counterpart to the blue 同意 label. Its size also comes from the surrounding
     * LocalTextStyle.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消",
            color = Color(0xFF666666),
            fontWeight = FontWeight.Medium
        )
    }
}
