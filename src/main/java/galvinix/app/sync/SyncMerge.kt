package galvinix.app.sync

// Merges two sync states: each record keeps the newest copy (field by field for progress speed and
// equalizer), and tombstones keep removed stops, bookmarks, read marks and notes out of the result.
object SyncMerge {
    // How far a device's exported clock may run ahead before its stamps are corrected.
    const val CLOCK_TOLERANCE_MS = 5 * 60_000L

    /**
     * Every field takes part in the order, so copies of one uid tie only when identical and the
     * winner does not depend on which side they came from.
     */
    private val NOTE_ORDER: Comparator<SyncNote> =
        compareBy<SyncNote>({ it.changedAt }, { it.title }, { it.text }, { it.bookKey }, { it.createdAt })
            .thenBy { it.bookTitle }
            .thenBy { it.bookAuthors }
            .thenBy { it.deviceId }

    private val settingOrder: Comparator<SyncSetting> =
        compareBy({ it.at }, { it.deviceId }, { it.value.toString() })

    fun merge(a: SyncState, b: SyncState): SyncState {
        // Tombstones first: the latest removal per item decides what the merges below drop.
        val tombstones = (a.tombstones + b.tombstones)
            .groupBy { it.kind to it.id }
            .values
            .map { group -> group.maxBy { it.at } }
        val removedAt = tombstones.associate { (it.kind to it.id) to it.at }
        fun gone(kind: String, id: String) = removedAt.containsKey(kind to id)

        val progress = (a.progress + b.progress).groupBy { it.bookKey }.values.map { group ->
            group.reduce { one, other -> newer(one, other) }
        }

        val readMarks = (a.readMarks + b.readMarks).groupBy { it.bookKey }.values
            .map { group -> group.maxWith(compareBy({ it.readAt }, { it.deviceId })) }
            .filter { it.readAt > (removedAt["read" to it.bookKey] ?: Long.MIN_VALUE) }

        // Stops and bookmarks with any tombstone are dropped whatever its time, unlike read marks
        // and notes.
        val stops = (a.stops + b.stops).groupBy { it.id }.filterKeys { !gone("stop", it) }.values
            .map { group ->
                // The furthest point wins; the stop counts as settled if any copy was settled.
                val reached = group.maxWith(compareBy({ it.positionMs }, { it.chapterIndex }))
                // Settled is sticky: one settled copy settles the merged stop.
                reached.copy(settled = group.any { it.settled })
            }.let(StopLimit::keep)
        // The note text comes from the copy with the newest note, the rest from the newest mark.
        val bookmarks = (a.bookmarks + b.bookmarks).groupBy { it.uid }.filterKeys { !gone("bookmark", it) }.values.map { group ->
            val label = group.maxWith(compareBy({ it.noteAt }, { it.note.orEmpty() }))
            // deviceId is the greatest among all copies, not necessarily the winning copy's own.
            group.maxWith(compareBy({ it.at }, { it.positionMs })).copy(
                note = label.note,
                noteAt = label.noteAt,
                deviceId = group.maxOf { it.deviceId },
            )
        }
        val notes = (a.notes + b.notes).groupBy { it.uid }.values
            .map { group -> group.maxWith(NOTE_ORDER) }
            .filter { it.changedAt > (removedAt["note" to it.uid] ?: Long.MIN_VALUE) }
        val settings = mergeSettings(a.settings, b.settings)

        val base = SyncState(
            progress = progress, readMarks = readMarks, stops = stops, bookmarks = bookmarks,
            tombstones = tombstones, listening = (a.listening + b.listening).groupBy { it.deviceId to it.day }.values.map { it.maxBy { entry -> entry.ms } },
            settings = settings, notes = notes,
        ).content()
        // Origin fields come from a.
        return base.copy(
            deviceId = a.deviceId, deviceName = a.deviceName, exportedAt = a.exportedAt,
            books = (a.books + b.books).groupBy { it.bookKey }.values
                .map { group -> group.maxWith(compareBy({ it.title }, { it.authors })) }
                .sortedWith(MergedBookOrder()),
            devices = (a.devices + b.devices).groupBy { it.id }.values
                .map { group -> group.maxWith(compareBy({ it.seenAt }, { it.name })) }
                .sortedWith(MergedDeviceOrder()),
            keyMap = (a.keyMap + b.keyMap).distinct().sortedWith(compareBy({ it.old }, { it.new })),
        )
    }

    // The latest saved position wins; speed and equalizer each follow their own timestamp.
    internal fun newer(x: SyncProgress, y: SyncProgress): SyncProgress {
        // Ties on updatedAt fall to the larger position, then to finished, so newer(x, y) and
        // newer(y, x) pick the same copy.
        val saved = maxOf(x, y, compareBy({ it.updatedAt }, { it.positionMs }, { it.finished }))
        // A missing speed ranks as -1, so at equal speedAt a set speed beats an unset one.
        val speed = maxOf(x, y, compareBy({ it.speedAt }, { it.speed ?: -1f }))
        val preset = maxOf(x, y, compareBy({ it.equalizerAt }, { it.equalizer.orEmpty() }))
        // lastPlayedAt is the later of both copies and is null only when neither has one.
        return saved.copy(
            speed = speed.speed, speedAt = speed.speedAt,
            lastPlayedAt = listOfNotNull(x.lastPlayedAt, y.lastPlayedAt).maxOrNull(),
            equalizer = preset.equalizer, equalizerAt = preset.equalizerAt,
        )
    }

    // The latest change of a setting wins; ties go to the greater device id, then the value.
    fun newerSetting(x: SyncSetting, y: SyncSetting): SyncSetting =
        maxOf(x, y, settingOrder)

    // Every setting from both sides, one per name.
    fun mergeSettings(a: List<SyncSetting>, b: List<SyncSetting>): List<SyncSetting> =
        (a + b).groupBy { it.name }
            .values.map { group -> group.reduce(::newerSetting) }
            .sortedWith(MergedSettingOrder())

    // Moves the state's timestamps back by how far its clock ran ahead; unset (zero) optional
    // stamps stay zero.
    fun shiftClock(state: SyncState, aheadMs: Long): SyncState {
        // A clock that is on time or behind leaves the state unchanged.
        if (aheadMs <= 0L) return state
        return state.copy(
            progress = state.progress.map {
                it.copy(
                    updatedAt = it.updatedAt - aheadMs,
                    speedAt = if (it.speedAt > 0L) it.speedAt - aheadMs else 0L,
                    lastPlayedAt = it.lastPlayedAt?.let { at -> at - aheadMs },
                    equalizerAt = if (it.equalizerAt > 0L) it.equalizerAt - aheadMs else 0L,
                )
            },
            readMarks = state.readMarks.map { it.copy(readAt = it.readAt - aheadMs) },
            bookmarks = state.bookmarks.map {
                // Zero marks an unset stamp; shifting it would make it negative and look like a
                // real, very old time.
                it.copy(at = if (it.at > 0L) it.at - aheadMs else 0L, noteAt = if (it.noteAt > 0L) it.noteAt - aheadMs else 0L)
            },
            tombstones = state.tombstones.map { it.copy(at = it.at - aheadMs) },
            settings = state.settings.map {
                it.copy(at = if (it.at > 0L) it.at - aheadMs else 0L)
            },
            notes = state.notes.map {
                // These stamps are always set, so they are shifted without the zero check.
                it.copy(createdAt = it.createdAt - aheadMs, changedAt = it.changedAt - aheadMs)
            },
        )
    }

    // Pulls stamps lying more than the tolerance past seenAt back to seenAt.
    fun clampFuture(state: SyncState, seenAt: Long): SyncState {
        // With seenAt 1,000,000 and 300,000 tolerance, a stamp of 1,300,000 stays and 1,300,001
        // becomes 1,000,000.
        fun fix(t: Long): Long = if (t > seenAt + CLOCK_TOLERANCE_MS) seenAt else t
        return state.copy(
            progress = state.progress.map {
                it.copy(
                    updatedAt = fix(it.updatedAt),
                    speedAt = fix(it.speedAt),
                    lastPlayedAt = it.lastPlayedAt?.let(::fix),
                    equalizerAt = fix(it.equalizerAt),
                )
            },
            readMarks = state.readMarks.map { it.copy(readAt = fix(it.readAt)) },
            bookmarks = state.bookmarks.map { it.copy(at = fix(it.at), noteAt = fix(it.noteAt)) },
            tombstones = state.tombstones.map { it.copy(at = fix(it.at)) },
            settings = state.settings.map { it.copy(at = fix(it.at)) },
            notes = state.notes.map {
                it.copy(createdAt = fix(it.createdAt), changedAt = fix(it.changedAt))
            },
        )
    }

    // How far the state's export time lies ahead of now, or 0 within the tolerance.
    fun clockAhead(state: SyncState, now: Long): Long =
        (state.exportedAt - now).takeIf { it > CLOCK_TOLERANCE_MS } ?: 0L
}
