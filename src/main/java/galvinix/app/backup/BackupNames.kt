package galvinix.app.backup

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.ResolverStyle

/**
 * The file names Galvinix gives its backups, and reading them back.
 *
 * ```
 * galvinix-backup-2026-07-26-1830-Pixel8.zip
 * galvinix-backup-2026-07-26-1830-Pixel8-before-load.zip
 * ```
 *
 * Two backups from the same device in the same minute get the next free name instead of replacing each
 * other.
 */
object BackupNames {

    private const val PREFIX = "galvinix-backup-"
    private const val BEFORE_LOAD = "-before-load"

    /** Minute precision, formatted in the zone the caller passes. */
    private val minute = DateTimeFormatter
        .ofPattern("uuuu-MM-dd-HHmm")
        .withResolverStyle(ResolverStyle.STRICT)

    /**
     * Groups: the timestamp, the device, the optional before-load marker and the optional counter that
     * [free] appends. `[^-.]+` for the device keeps it from swallowing the markers after it.
     */
    private val pattern = Regex(
        "^$PREFIX(\\d{4}-\\d{2}-\\d{2}-\\d{4})-([^-.]+)($BEFORE_LOAD)?(-[2-9]|-[1-9]\\d+)?\\.zip$",
    )

    /** What [parse] reads out of a backup file name. */
    data class Parsed(
        /** The start of the minute as millis at the zone it was named in. */
        val createdAt: Long,
        val deviceId: String,
        val beforeLoad: Boolean,
    )

    fun name(
        createdAt: Long,
        deviceId: String,
        beforeLoad: Boolean,
        zone: ZoneId,
    ): String = buildString {
        append(PREFIX)
        // Seconds are dropped: 18:30:59 names as 1830, and parse gives back 18:30:00 only when
        // given the same zone.
        append(minute.format(Instant.ofEpochMilli(createdAt).atZone(zone)))
        append('-')
        // The device must hold no '-' or '.', or parse cannot read the name back.
        append(deviceId)
        if (beforeLoad) append(BEFORE_LOAD)
        append(".zip")
    }

    /** Null for a file that is not one of ours. */
    fun parse(
        name: String,
        zone: ZoneId,
    ): Parsed? {
        val m = pattern.matchEntire(name) ?: return null
        val at = try {
            // STRICT with uuuu rejects dates such as 2026-02-30.
            LocalDateTime.parse(m.groupValues[1], minute)
        } catch (e: DateTimeParseException) {
            return null // a day that does not exist is not one of ours, whatever the shape.
        }
        return Parsed(
            createdAt = at.atZone(zone).toInstant().toEpochMilli(),
            deviceId = m.groupValues[2],
            beforeLoad = m.groups[3] != null,
        )
    }

    /** [name] if it is not taken, else the first of `-2`, `-3`, ... before `.zip` that is free. */
    fun free(name: String, taken: Set<String>): String {
        if (name !in taken) return name
        // The counter goes after the before-load marker, the order the pattern expects.
        val stem = name.removeSuffix(".zip")
        // Counting starts at 2 because the pattern rejects a -1 counter; the sequence stops at the
        // first name not in taken.
        return generateSequence(2) { it + 1 }
            .map { "$stem-$it.zip" }
            .first { it !in taken }
    }
}
