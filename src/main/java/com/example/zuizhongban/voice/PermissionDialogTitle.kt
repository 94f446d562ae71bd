package com.example.zuizhongban.voice

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object PermissionDialogTitle {
    /**
     * Unlike the RowScope labels, this has no receiver scope, so it can fill any plain composable
     * slot.
     */
    val content: @Composable () -> Unit = {
        Text(
            text = "权限申请",
            color = Color(0xFF1A1A1A),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
