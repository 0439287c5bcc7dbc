/*
 * Shows a tappable home-screen card that prompts NAT optimization. The NAT type picks the emoji,
 * the title, and a matching pair of tint colors. The NAT type and the pro flag together pick the
 * button label, and the pro flag alone picks the lock icon. Everything sits in one padded row
 * inside a rounded surface, and tapping anywhere on it calls onTap.
 */
package com.lormetra.android.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormetra.android.R
import com.lormetra.android.logic.NATType

/**
 * Stateless: every visual choice is recomputed from the three arguments on each recomposition, so
 * callers control the card by changing them.
 */
@Composable
fun OptimizationPromptCard(
    natType: NATType,
    isProUser: Boolean,
    onTap: () -> Unit,
) {
    // --- 1. 样式驱动 (Derived Logic) ---

    val emoji = when (natType) {
        // Any type other than these two falls through to the same emoji as PORT_RESTRICTED_CONE.
        NATType.PORT_RESTRICTED_CONE -> "🎉"
        NATType.SYMMETRIC -> "😭"
        else -> "🎉"
    }

    // Only SYMMETRIC gets a distinct tone. PORT_RESTRICTED_CONE and the fallback both congratulate
    // and differ only in wording.
    val titleText = when (natType) {
        NATType.PORT_RESTRICTED_CONE -> "恭喜，可优化为NAT1类型！"
        NATType.SYMMETRIC -> "哭了，NAT4网络这能忍啊？"
        else -> "恭喜，网络类型可优化为NAT1！"
    }

    // The background is the accent color at 12% alpha, so each branch here must stay in step with
    // accentColor below.
    val containerColor = when (natType) {
        NATType.PORT_RESTRICTED_CONE -> Color(0xFFFFBF33).copy(alpha = 0.12f)
        NATType.SYMMETRIC -> Color(0xFFFF4D4D).copy(alpha = 0.12f)
        else -> Color(0xFFFFBF33).copy(alpha = 0.12f)
    }

    val accentColor = when (natType) {
        NATType.PORT_RESTRICTED_CONE -> Color(0xFFFFBF33)
        NATType.SYMMETRIC -> Color(0xFFFF4D4D)
        else -> Color(0xFFFFBF33)
    }

    // Trace: SYMMETRIC and non-pro gives the guide label; any type with pro gives the tutorial
    // label; any other type with non-pro gives the unlock label.
    val buttonText = if (natType == NATType.SYMMETRIC && !isProUser) {
        "宽带优化指南"
    } else {
        if (isProUser) "优化教程" else "解锁教程"
    }

    // --- 2. UI 构建 ---

    val rowShape = RoundedCornerShape(16.dp)

    // The whole surface carries the click handler, so the button-like text and the chevron have no
    // handlers of their own.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp) // 保持两侧边距
            .shadow(elevation = 0.dp)
            .clickable { onTap() },

        shape = rowShape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Emoji 图标
            Text(
                emoji,
                fontSize = 16.sp
            )

            // The title that follows takes weight(1f), so it absorbs any width shortage and
            // ellipsizes, while the button group and chevron keep their natural size.
            Spacer(modifier = Modifier.width(12.dp))

            // 2. 标题文字 (单行显示，超长省略)
            Text(
                text = titleText,
                modifier = Modifier.weight(1f), // 占据剩余空间
                color = Color.Gray,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis, // 超长省略
                maxLines = 1 // 最大行数为 1
            )

            Spacer(modifier = Modifier.width(8.dp)) // 文字和按钮之间的间距

            // 3. 交互按钮 (锁/解锁图标 + 文字)
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The lock icon depends only on isProUser, not on natType. The open-lock drawable
                // is loaded as an ImageVector for pro users.
                Icon(
                    imageVector = if (isProUser) ImageVector.vectorResource(R.drawable.ic_lock_open_right) else Icons.Outlined.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp), // 调整图标尺寸
                    tint = accentColor
                )
                // The label is underlined and uses the accent tint, so it reads as a link even
                // though the surface handles the tap.
                Text(
                    text = buttonText,
                    color = accentColor,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    textDecoration = TextDecoration.Underline
                )
            }

            Spacer(modifier = Modifier.width(4.dp))

            // 4. 向右箭头
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(14.dp), // 调整图标尺寸
                tint = Color.Gray.copy(alpha = 0.5f)
            )
        }
    }
}
