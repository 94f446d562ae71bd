package com.example.zuizhongban.voice

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * 全选按钮文字
 */
internal val favoriteSelectAllText: @Composable RowScope.() -> Unit = {
    Text(
        text = "全选",
        color = Color(0xFF00FF88),
        fontSize = 12.sp
    )
}
