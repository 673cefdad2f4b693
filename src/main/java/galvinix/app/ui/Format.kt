package galvinix.app.ui

import java.util.Locale

/** ms → "h:mm:ss" / "m:ss". */
fun formatTime(ms: Long): String {
    // Negative input clamps to 0 and leftover milliseconds are dropped: 3725999 ms gives
    // "1:02:05".
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%d:%02d", m, s)
}

/** "h:mm:ss" / "m:ss" (parts separated by `:`, `.`, `,` or a space) → ms, or null when it isn't one. */
fun parseTime(text: String): Long? {
    val parts = text.trim().split(':', '.', ',', ' ')
    if (parts.isEmpty() || parts.size > 3) return null
    // An empty part (doubled or trailing separator), a sign, or a number too big for Long rejects
    // the whole text.
    val nums = parts.map { p -> if (p.isEmpty() || !p.all { it.isDigit() }) return null else p.toLongOrNull() ?: return null }
    // Only the leading part may exceed 59, so "90:00" is 90 minutes but "1:60" is rejected.
    if (nums.drop(1).any { it >= 60 }) return null
    // "1:02:05" gives (1*60+2)*60+5 = 3725 s, which is 3725000 ms.
    return nums.fold(0L) { acc, n -> acc * 60 + n } * 1000
}

/** seconds → "3 min" / "1 h 05 min". */
fun formatDurationShort(sec: Double): String {
    val total = sec.toLong().coerceAtLeast(0)
    return if (total >= 3600) String.format(Locale.ROOT, "%d h %02d min", total / 3600, (total % 3600) / 60)
    else String.format(Locale.ROOT, "%d min", total / 60)
}

/** A jump size, `h`/`min`/`s` as they fit — for the buttons labelled by how far they jump. */
fun formatJump(sec: Int): String {
    val h = sec / 3600
    val m = sec % 3600 / 60
    val s = sec % 60
    return when {
        h > 0 -> if (m > 0) "$h h $m min" else "$h h"
        m > 0 -> if (s > 0) "$m min $s s" else "$m min"
        else -> "$s s"
    }
}

/** Speed as "1.0×" — one decimal, a second only when the value needs it. */
fun formatSpeed(speed: Float): String {
    val oneDecimal = speed * 10 % 1f == 0f
    return String.format(Locale.ROOT, if (oneDecimal) "%.1f×" else "%.2f×", speed)
}
