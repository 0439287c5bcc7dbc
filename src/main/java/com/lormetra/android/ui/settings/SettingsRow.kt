/*
 * Provides shared pieces for the settings screens: a toast helper, one-line getters and setters
 * over Compose state holders, and three layout composables. Each helper only reads or writes
 * value. A write therefore recomposes whatever reads that holder, and a read inside a composable
 * subscribes that caller to changes. SettingsSection draws a caption and a rounded surface, and
 * SettingsRow and SwitchRow are meant to sit inside its column.
 */
package com.lormetra.android.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lormetra.android.ui.theme.MaxOrange

/**
 * Shows a short-duration toast. Toast.makeText needs a thread with a Looper.
 */
fun showToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * Each of these helpers reads or writes the given holder's value and does nothing else, so callers
 * can pass the holder from SettingsView by name.
 */
internal fun getNewTagName(newTagName: MutableState<String>) = newTagName.value
internal fun setNewTagName(newTagName: MutableState<String>, name: String) { newTagName.value = name }
internal fun setShowClaimCodeDialog(showClaimCodeDialog: MutableState<Boolean>, show: Boolean) { showClaimCodeDialog.value = show }
internal fun setClaimCodeError(claimCodeError: MutableState<String?>, error: String?) { claimCodeError.value = error }
internal fun setIsClaimingCode(isClaimingCode: MutableState<Boolean>, claiming: Boolean) { isClaimingCode.value = claiming }
internal fun getIsClaimingCode(isClaimingCode: MutableState<Boolean>) = isClaimingCode.value
internal fun setShowServerPicker(showServerPicker: MutableState<Boolean>, show: Boolean) { showServerPicker.value = show }
internal fun setSelectedServerHost(selectedServerHost: MutableState<String>, host: String) { selectedServerHost.value = host }
/**
 * These take a read-only State, because the values come from flows collected with collectAsState
 * and cannot be written back through it.
 */
internal fun getCustomSTUNHost(customSTUNHost: State<String>) = customSTUNHost.value
internal fun getIsVIP(isVIP: State<Boolean>) = isVIP.value
internal fun setShowPaywall(showPaywall: MutableState<Boolean>, show: Boolean) { showPaywall.value = show }
internal fun getIsLoggedIn(isLoggedIn: State<Boolean>) = isLoggedIn.value
internal fun setShowWechatLoginDialog(showWechatLoginDialog: MutableState<Boolean>, show: Boolean) { showWechatLoginDialog.value = show }
internal fun setShowLogoutDialog(showLogoutDialog: MutableState<Boolean>, show: Boolean) { showLogoutDialog.value = show }

/** One row of a settings card: an optional icon (on a coloured badge when showBadge), texts, a trailing icon. */
@Composable
fun SettingsRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    badgeColor: Color = MaxOrange,
    showBadge: Boolean = true,
    trailingIcon: ImageVector? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the whole padded row is the tap target and shows the
    // ripple.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            // With showBadge the icon is white on a badgeColor square. Without it the square is
            // transparent and the icon itself takes badgeColor. For example, showBadge false with
            // the default colour gives an orange icon and no badge.
            Box(Modifier.size(30.dp).background(if (showBadge) badgeColor else Color.Transparent, RoundedCornerShape(8.dp)), contentAlignment = Alignment.Center) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = if (showBadge) Color.White else badgeColor)
            }
            // The spacer is added only with an icon, so rows without an icon start their text at
            // the row padding.
            Spacer(Modifier.width(12.dp))
        }
        // weight(1f) takes the leftover width, which pushes the trailing icon to the end of the
        // row.
        Column(Modifier.weight(1f)) {
            Text(title, fontSize = 16.sp)
            subtitle?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        trailingIcon?.let { Icon(it, contentDescription = null, tint = Color.Gray) }
    }
}

@Composable
internal fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // toggleable covers the whole row and passes the inverted value to onChange. The Switch has no
    // handler of its own, so a tap is handled once, by the row.
    Row(modifier.toggleable(value = checked, onValueChange = onChange).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 16.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
internal fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The caption sits outside the surface, above the rounded card.
    Text(title, Modifier.padding(start = 16.dp, top = 8.dp, bottom = 6.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
        // content runs in ColumnScope, so callers can use weight and align on their rows.
        Column(Modifier.fillMaxWidth(), content = content)
    }
}
