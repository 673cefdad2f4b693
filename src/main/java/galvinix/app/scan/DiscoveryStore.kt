package galvinix.app.scan

import galvinix.core.model.DiscoveryFile
import java.io.File
import kotlinx.serialization.json.Json

/**
 * The [DiscoveryFile] of each root's latest detection, kept in `discovery-<rootId>.json`
 * under [dir].
 */
class DiscoveryStore(private val dir: File) {
    /**
     * Unknown keys are skipped so that files with extra fields still load. Defaults are not
     * written, which keeps each file small.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; prettyPrint = false }

    /** The last discovery recorded for [rootId], or null when there is none or it cannot be read. */
    fun load(rootId: Long): DiscoveryFile? {
        val f = file(rootId)
        if (!f.isFile) return null
        // A corrupt or incompatible file reads as null instead of throwing.
        return runCatching { json.decodeFromString(DiscoveryFile.serializer(), f.readText()) }.getOrNull()
    }

    /** Writes through a temp file renamed over the old one; a null [discovery] deletes the file. Failures are ignored. */
    fun save(rootId: Long, discovery: DiscoveryFile?) {
        val f = file(rootId)
        if (discovery == null) { f.delete(); return }
        runCatching {
            dir.mkdirs()
            val tmp = File(dir, "${f.name}.tmp")
            tmp.writeText(json.encodeToString(DiscoveryFile.serializer(), discovery))
            // Where the rename cannot replace an existing file, the old file is deleted and the
            // rename is tried again. A failure between these two steps leaves no file, and load
            // then returns null.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    /**
     * **Merge** [fresh] into what is already stored, by item id: a fresh item replaces a stored
     * one with the same id, and the result takes [fresh]'s generation time.
     */
    fun update(rootId: Long, fresh: DiscoveryFile) {
        val existing = load(rootId)
        if (existing == null) { save(rootId, fresh); return }
        // Replacing a key in a LinkedHashMap keeps its position, so a replaced id stays where it
        // was. Ids that appear only in fresh are added at the end.
        val byId = LinkedHashMap(existing.byId())
        for (d in fresh.items) byId[d.id] = d
        save(rootId, DiscoveryFile(fresh.generatedAt, byId.values.toList()))
    }

    fun delete(rootId: Long) { file(rootId).delete() }

    private fun file(rootId: Long): File = File(dir, "discovery-$rootId.json")
}
