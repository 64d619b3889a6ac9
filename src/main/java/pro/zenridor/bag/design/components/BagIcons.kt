/*
 * Gives each icon the app uses one Bag name and binds it to a Material vector, so screens refer to
 * names such as BagIcons.Server or BagIcons.Crown instead of Material's own. As a Kotlin object,
 * its fields are set once, on first access, and then shared by every screen. A Bag name describes
 * the picture the app wants, and the Material name behind it may differ, as with Server drawn by
 * Dns. Four entries come from the AutoMirrored set, whose images flip in right-to-left layouts;
 * the rest, chevrons included, come from the plain outlined set.
 */
package pro.zenridor.bag.design.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.CallSplit
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Laptop
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.MergeType
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material.icons.outlined.Tv
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.WarningAmber
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material.icons.outlined.ZoomIn
import androidx.compose.ui.graphics.vector.ImageVector

/** Иконки Bag: одно имя — одна иконка Material. */
object BagIcons {
    /**
     * Advanced is drawn with the Tune sliders icon.
     */
    val Advanced: ImageVector = Icons.Outlined.Tune
    val Alert: ImageVector = Icons.Outlined.ErrorOutline
    val Apps: ImageVector = Icons.Outlined.Apps
    val Bell: ImageVector = Icons.Outlined.Notifications
    val Bolt: ImageVector = Icons.Outlined.Bolt
    val Chart: ImageVector = Icons.Outlined.BarChart
    val CheckCircle: ImageVector = Icons.Outlined.CheckCircle
    /**
     * Down and Up come from the KeyboardArrow icons, while Left and Right use the Chevron icons,
     * so the four directions draw from two Material families.
     */
    val ChevronDown: ImageVector = Icons.Outlined.KeyboardArrowDown
    /**
     * Main uses this as its back button. It comes from the plain set, so it points left in every
     * layout direction.
     */
    val ChevronLeft: ImageVector = Icons.Outlined.ChevronLeft
    val ChevronRight: ImageVector = Icons.Outlined.ChevronRight
    val ChevronUp: ImageVector = Icons.Outlined.KeyboardArrowUp
    val Clock: ImageVector = Icons.Outlined.Schedule
    val Copy: ImageVector = Icons.Outlined.ContentCopy
    /**
     * Crown is drawn with Material's WorkspacePremium badge.
     */
    val Crown: ImageVector = Icons.Outlined.WorkspacePremium
    val Eye: ImageVector = Icons.Outlined.Visibility
    val Gamepad: ImageVector = Icons.Outlined.SportsEsports
    val Gauge: ImageVector = Icons.Outlined.Speed
    val Globe: ImageVector = Icons.Outlined.Public
    /**
     * Hash is drawn with Material's Tag icon.
     */
    val Hash: ImageVector = Icons.Outlined.Tag
    val Image: ImageVector = Icons.Outlined.Image
    val Info: ImageVector = Icons.Outlined.Info
    /**
     * Invite is drawn with the add-person icon.
     */
    val Invite: ImageVector = Icons.Outlined.PersonAdd
    val Key: ImageVector = Icons.Outlined.Key
    val Language: ImageVector = Icons.Outlined.Language
    val Laptop: ImageVector = Icons.Outlined.Laptop
    val Layers: ImageVector = Icons.Outlined.Layers
    /**
     * Auto-mirrored, so the list icon flips in right-to-left layouts; Logout, Split and Undo below
     * behave the same way.
     */
    val List: ImageVector = Icons.AutoMirrored.Outlined.List
    val Lock: ImageVector = Icons.Outlined.Lock
    val Logout: ImageVector = Icons.AutoMirrored.Outlined.Logout
    val Mail: ImageVector = Icons.Outlined.Mail
    val Merge: ImageVector = Icons.Outlined.MergeType
    /**
     * Pulse is drawn with the heart-monitor icon.
     */
    val Pulse: ImageVector = Icons.Outlined.MonitorHeart
    val Refresh: ImageVector = Icons.Outlined.Refresh
    /**
     * Scissors is drawn with ContentCut.
     */
    val Scissors: ImageVector = Icons.Outlined.ContentCut
    /**
     * Server is drawn with Material's Dns icon.
     */
    val Server: ImageVector = Icons.Outlined.Dns
    val Settings: ImageVector = Icons.Outlined.Settings
    val Shield: ImageVector = Icons.Outlined.Shield
    /**
     * Split is drawn with the auto-mirrored CallSplit icon.
     */
    val Split: ImageVector = Icons.AutoMirrored.Outlined.CallSplit
    val Trash: ImageVector = Icons.Outlined.Delete
    val Tv: ImageVector = Icons.Outlined.Tv
    val Undo: ImageVector = Icons.AutoMirrored.Outlined.Undo
    val Warning: ImageVector = Icons.Outlined.WarningAmber
    /**
     * XCircle is drawn with Material's Cancel icon, a crossed circle.
     */
    val XCircle: ImageVector = Icons.Outlined.Cancel
    val Zoom: ImageVector = Icons.Outlined.ZoomIn
}
