/*
 * Helpers for notifications. One checks whether this process is in the foreground using
 * ActivityManager.getMyMemoryState. The others choose the small icon and the accent color by
 * looking up resource names at runtime. applyNotificationIcon sets the icon through
 * getNotificationIconResId and sets a color only when a notification_icon_color resource exists.
 * It returns the same builder for chaining.
 */
package app.call

import android.app.ActivityManager
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

object NotificationUtils {
fun isAppInForeground(): Boolean {
  val appProcessInfo = ActivityManager.RunningAppProcessInfo()
  ActivityManager.getMyMemoryState(appProcessInfo)
  // Only IMPORTANCE_FOREGROUND counts; lower importance levels, such as visible, return false.
  return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
}

fun getNotificationIconResId(context: Context): Int {
  // Prefer the dedicated notification_icon drawable when the app ships one.
  val named = context.resources.getIdentifier("notification_icon", "drawable", context.packageName)
  // getIdentifier returns 0 when no resource has that name.
  if (named != 0) return named
  // Otherwise fall back to the launcher icon.
  return context.applicationInfo.icon
}

fun applyNotificationIcon(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder = builder.run {
  setSmallIcon(getNotificationIconResId(context))
  val colorId = context.resources.getIdentifier("notification_icon_color", "color", context.packageName)
  if (colorId != 0) {
    color = ContextCompat.getColor(context, colorId)
  }
  this
}
}
