package galvinix.app.backup

import java.io.Closeable
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * A backup file — a zip carrying everything one library knows: meta first,
 * then the body, then every cover.
 *
 * Meta is deliberately first and a separate entry, so a file can be told
 * apart without reading the body.
 */
object BackupZip {

    internal val json = Json {
        // An older reader can still parse meta that a newer writer extended.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    const val META = "meta.json"
    const val BODY = "backup.json"
    private val coverEntry = Regex("""^covers/([0-9a-f]{64})\.([a-z0-9]{1,5})$""")
    private val hash = Regex("""^[0-9a-f]{64}$""")
    private val extension = Regex("""^[a-z0-9]{1,5}$""")

    /** Writes the backup into [out] and leaves closing to the caller. */
    fun write(out: OutputStream, backup: Backup, images: Map<String, File>) {
        val zip = ZipOutputStream(out)
        zip.putNextEntry(entry(backup, META))
        zip.write(json.encodeToString(BackupMeta.serializer(), backup.meta).toByteArray())
        zip.closeEntry()

        zip.putNextEntry(entry(backup, BODY))
        zip.write(json.encodeToString(Backup.serializer(), backup).toByteArray())
        zip.closeEntry()

        // Pictures are already compressed, so the fastest level is enough.
        zip.setLevel(Deflater.BEST_SPEED)

        // Sorted so the same backup always writes its covers in the same order.
        for ((sha, file) in images.toSortedMap()) {
            require(hash.matches(sha)) { "not a sha-256: $sha" }
            // An odd or missing extension falls back to jpg; the stored name
            // never gets to pick a path.
            val ext = file.extension.lowercase().takeIf(extension::matches) ?: "jpg"
            zip.putNextEntry(entry(backup, "covers/$sha.$ext"))
            file.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
        // finish writes the central directory but leaves out open, as the caller owns it.
        zip.finish()
        zip.flush()
    }

    /** Meta alone — enough to list a file. Null when the entry is not there
     *  or cannot be read. */
    fun meta(input: InputStream): BackupMeta? = runCatching {
        val zip = ZipInputStream(input)
        // The return leaves meta() itself, because runCatching is inline.
        if (zip.nextEntry?.name != META) return null
        decodeMeta(zip.readBytes().decodeToString())
    }.getOrNull()

    /**
     * Opens a backup and checks it: meta, body, every cover against its
     * name, and the central directory at the end.
     *
     * [input] is called again for each call to [ImageStream.each]: a stream
     * that has been read once cannot be read twice. [Opened.Damaged] never
     * says which check said no.
     */
    fun open(input: () -> InputStream): Opened = try {
        Reader(input()).use { read(it, input) }
    } catch (e: Exception) {
        // Any read or parse failure counts as damage.
        Opened.Damaged
    }

    /** True when [open] finds a complete, verified backup. */
    fun check(input: () -> InputStream): Boolean = open(input) is Opened.Ok

    /**
     * Lists the .zip backups in a folder, newest first: meta when there is
     * any, and whether each reads through to a complete end. [only] narrows
     * the files before any of them is opened.
     */
    fun listed(
        folder: BackupFolder,
        only: (BackupFile) -> Boolean = { true },
    ): List<Listed> = folder.list()
        .filter { it.name.endsWith(".zip", ignoreCase = true) }
        .filter(only)
        .map { file ->
            var mine: BackupMeta? = null
            val intact = try {
                Reader(folder.open(file.name)).use { zip ->
                    val first = zip.next()
                    // Meta is only looked for as the first entry. Anything else there is just read
                    // through.
                    if (first?.name == META) mine = decodeMeta(zip.zip.readBytes().decodeToString())
                    else if (first != null) zip.skipEntry()
                    while (zip.next() != null) zip.skipEntry()
                    zip.ended()
                }
            } catch (e: Exception) {
                // Any failure marks the file not intact, but meta read before it is still listed.
                false
            }
            Listed(file, mine, intact)
        }
        .sortedWith(compareByDescending<Listed> { it.meta?.createdAt }.thenByDescending { it.file.name })

    /** Null rather than an error, so a file with unreadable meta still lists. */
    private fun decodeMeta(text: String): BackupMeta? =
        runCatching { json.decodeFromString(BackupMeta.serializer(), text) }.getOrNull()

    private fun newerMeta(o: JsonObject, format: Int): BackupMeta {
        // A missing or non-primitive field becomes an empty string rather than an error.
        fun str(name: String) = runCatching { o[name]?.jsonPrimitive?.contentOrNull }.getOrNull().orEmpty()
        return BackupMeta(
            format = format,
            kind = BackupKind.entries.firstOrNull { it.name == str("kind") } ?: BackupKind.HAND,
            deviceId = str("deviceId"),
            deviceName = str("deviceName"),
            program = str("program"),
            appVersion = str("appVersion"),
            createdAt = runCatching { o["createdAt"]?.jsonPrimitive?.longOrNull }.getOrNull() ?: 0L,
            counts = BackupCounts(0, 0, 0, 0, 0),
        )
    }

    /** What [open] found: a readable backup, one written by newer software,
     *  or a damaged file. */
    sealed interface Opened {
        data class Ok(val backup: Backup, val images: ImageStream) : Opened
        data class Newer(val meta: BackupMeta) : Opened
        object Damaged : Opened
    }

    /** Pictures on request: each call walks the zip once, front to back,
     *  handing over the wanted ones. */
    fun interface ImageStream {
        fun each(want: Set<String>, take: (sha: String, bytes: ByteArray) -> Unit)
    }

    data class Listed(val file: BackupFile, val meta: BackupMeta?, val intact: Boolean)

    private class Reader(raw: InputStream) : Closeable {
        private val tail = Tail(raw)
        val zip = ZipInputStream(tail)
        private var count = 0

        /**
         * Counted here so ended() can compare against the directory's entry total. Every entry
         * must pass through next().
         */
        fun next(): ZipEntry? = zip.nextEntry?.also { count++ }

        override fun close() = zip.close()

        /** Reads what is left of the current entry, where the crc check lives. */
        fun skipEntry() {
            val buf = ByteArray(DEFAULT_BUFFER_SIZE)
            // Reading to the end is what makes ZipInputStream compare the CRC. Skipping would
            // leave the entry unchecked.
            while (zip.read(buf) >= 0) Unit
        }

        /**
         * At the end: every entry the archive holds was read, and what follows
         * the members is a central directory that accounts for exactly that
         * many and ends the file.
         */
        fun ended(): Boolean {
            tail.drain()
            val end = tail.last()
            // Searched from the back, because a comment of unknown length may follow the record.
            var at = end.size - END
            while (at >= 0) {
                if (u32(end, at) == END_SIGNATURE) {
                    val comment = u16(end, at + 20)
                    // Only a signature whose comment length reaches exactly to the last byte
                    // counts, so the same four bytes inside a comment or a member are passed over.
                    if (at + END + comment == end.size) {
                        // Little-endian fields of the end record: total entries at +10, directory
                        // size at +12, directory offset at +16.
                        val entries = u16(end, at + 10)
                        val size = u32(end, at + 12)
                        val offset = u32(end, at + 16)
                        // Zip64 keeps the real numbers elsewhere; these markers are taken as they are.
                        if (entries == 0xffff || size == 0xffffffffL || offset == 0xffffffffL) return true
                        // The central directory must end exactly where the end record starts. For
                        // a 5000-byte file with no comment, the record sits at 4978, so offset +
                        // size must be 4978.
                        return entries == count && offset + size == tail.total - (end.size - at)
                    }
                }
                at--
            }
            return false
        }

        private fun u16(b: ByteArray, at: Int) =
            (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

        private fun u32(b: ByteArray, at: Int) =
            u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)

        companion object {
            private const val END = 22
            private const val END_SIGNATURE = 0x06054b50L
        }
    }

    /**
     * Keeps the last bytes read through it. A zip's central directory lives at
     * the end, so whether the file holds exactly what it promised is only
     * checkable down there, and the stream is read front to back only.
     */
    private class Tail(input: InputStream) : FilterInputStream(input) {
        /**
         * 22 bytes of end record plus the longest comment a zip can carry (65535), so the whole
         * end record is always still in the ring when the stream runs out.
         */
        private val ring = ByteArray(22 + 65535)
        var total: Long = 0
            private set

        private fun keep(b: ByteArray, off: Int, len: Int) {
            var from = off
            var left = len
            // Only the last ring.size bytes can survive, so the earlier ones are counted in total
            // but never copied.
            if (left > ring.size) {
                total += left - ring.size
                from += left - ring.size
                left = ring.size
            }
            while (left > 0) {
                // total doubles as the write position. With 87579 bytes already seen, writing
                // resumes at 22.
                val at = (total % ring.size).toInt()
                val n = minOf(left, ring.size - at)
                System.arraycopy(b, from, ring, at, n)
                from += n
                left -= n
                total += n
            }
        }

        override fun read(): Int = super.read().also {
            // Single-byte reads must be kept too, or the tail would have holes.
            if (it >= 0) keep(byteArrayOf(it.toByte()), 0, 1)
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also {
            if (it > 0) keep(b, off, it)
        }

        override fun skip(n: Long): Long {
            // Reading instead of skipping is deliberate: the thing that sees
            // every byte is the only thing that can keep the tail honest.
            if (n <= 0) return 0
            // Reads at most one buffer per call. Returning less than n is allowed, and
            // ZipInputStream asks again.
            val b = ByteArray(minOf(n, DEFAULT_BUFFER_SIZE.toLong()).toInt().coerceAtLeast(1))
            return read(b, 0, b.size).let { if (it < 0) 0 else it.toLong() }
        }

        fun drain() {
            val b = ByteArray(DEFAULT_BUFFER_SIZE)
            while (read(b, 0, b.size) >= 0) Unit
        }

        /** The kept bytes, oldest first. */
        fun last(): ByteArray {
            val n = minOf(total, ring.size.toLong()).toInt()
            val out = ByteArray(n)
            // Starts total - n bytes in, so the result runs oldest to newest even after the ring
            // has wrapped.
            for (i in 0 until n) out[i] = ring[((total - n + i) % ring.size).toInt()]
            return out
        }
    }

    /** Metadata first: a file that is not a backup is refused before the
     *  catalog is parsed, and before anything tries to read a picture. */
    private fun read(zip: Reader, again: () -> InputStream): Opened {
        if (zip.next()?.name != META) return Opened.Damaged
        val raw = zip.zip.readBytes().decodeToString()

        val o = json.parseToJsonElement(raw) as? JsonObject ?: return Opened.Damaged
        // format is read from the loose object first, so a newer file whose meta no longer decodes
        // still comes back as Newer, not Damaged.
        val format = runCatching { o["format"]?.jsonPrimitive?.intOrNull }.getOrNull()
            ?: return Opened.Damaged
        // An unknown format is from software this version cannot read.
        val meta = decodeMeta(raw)
        if (format > Backup.FORMAT) return Opened.Newer(meta ?: newerMeta(o, format))

        if (meta == null || meta.format < 1) return Opened.Damaged
        if (zip.next()?.name != BODY) return Opened.Damaged
        val backup = json.decodeFromString(Backup.serializer(), zip.zip.readBytes().decodeToString())
        // Two parses disagreeing means the file was stitched together.
        if (backup.meta != meta) return Opened.Damaged

        val seen = mutableSetOf<String>()
        while (true) {
            val entry = zip.next() ?: break
            val sha = coverEntry.matchEntire(entry.name)?.groupValues?.get(1)
            if (sha == null) {
                // Unknown names are skipped, not rejected: a future writer
                // may add entries this reader has never heard of.
                zip.skipEntry()
                continue
            }
            // The name is checked against the bytes that decompressed.
            if (sha256(zip.zip) != sha) return Opened.Damaged
            seen += sha
        }
        // A zip cut short before its central directory can still read
        // cleanly entry by entry.
        if (!zip.ended()) return Opened.Damaged
        // Every picture the catalog refers to must be in the file.
        val needed = backup.covers.map { it.image } + backup.coverChoices.mapNotNull { it.image }
        // Duplicates and unreferenced covers pass. Only a missing one fails.
        if (!seen.containsAll(needed)) return Opened.Damaged
        return Opened.Ok(backup) { want, take -> images(again, want, take) }
    }

    /** Re-opens and walks the zip once more, handing over every wanted
     *  picture as it passes. Refuses one whose bytes stopped matching the
     *  name between opens. */
    private fun images(input: () -> InputStream, want: Set<String>, take: (String, ByteArray) -> Unit) {
        val left = want.toMutableSet()
        ZipInputStream(input()).use { zip ->
            while (left.isNotEmpty()) {
                val entry = zip.nextEntry ?: break
                // Duplicate entries for one sha are ignored after the first, since it has left the
                // set.
                val sha = coverEntry.matchEntire(entry.name)?.groupValues?.get(1) ?: continue
                if (sha !in left) continue
                // Read once, verify, then hand over.
                val bytes = zip.readBytes()
                if (sha256(bytes.inputStream()) != sha) throw IOException(
                    "a picture changed after the file was checked",
                )
                left -= sha
                take(sha, bytes)
            }
        }
        if (left.isNotEmpty()) throw IOException("${left.size} pictures are missing from the file")
    }

    private fun sha256(input: InputStream): String {
        val sha = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            sha.update(buf, 0, n)
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    private fun entry(backup: Backup, name: String): ZipEntry =
        ZipEntry(name).apply { time = backup.meta.createdAt }
}
