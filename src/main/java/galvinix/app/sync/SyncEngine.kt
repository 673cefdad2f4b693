/*
 * Gathers every sync manifest in a store folder, merges them into the local repository, and writes
 * this device's own manifest back. sync() lists and sorts the manifest names, decodes each one,
 * sorts failures into newer or damaged, corrects peer clocks through repo.onThisClock, merges
 * everything with repo.mergeIn, folds in settings when enabled, then writes only if content or key
 * map changed. The kinds gate is read once per cycle, and every incoming and outgoing state is
 * narrowed with only(on). peek and print only read the folder.
 */
package galvinix.app.sync

import galvinix.app.data.AudioFileEntity
import galvinix.app.data.BookKey
import java.io.IOException

/**
 * ソースディレクトリ内の全マニフェスト（自分の書き出し +
 * 他機器の最新）を集約して再分配する。
 *
 * 設計上の要点
 * 1. 取り込み：フォルダー内の全マニフェストを適用
 * 2. 再分配：自分の端末のマニフェストを書き出す
 * 3. 既存マニフェストの読み込み失敗は `damaged` を積んで読み飛ばし、書き換えない
 * 4. ディレクトリ列挙の例外は `error=folder` で中断
 * 5. 書き込み失敗は `error=write`
 * 6. 自分のファイルが既に同内容なら書き込みを抑止
 * 7. 成功時は `synced` に SyncAuto.print の結果を記録
 */
class SyncEngine(
    private val repo: SyncRepository,
    private val deviceId: String,
    private val deviceName: String,
    /** 現在時刻。 */
    private val clock: () -> Long = DefaultClock,
    /** 分類ごとの同期ゲート（毎サイクル引く）。 */
    private val kinds: suspend () -> SyncKinds = DefaultKinds(),
    /**
     * 設定値の取り込み先。null なら設定は同期しない。
     */
    private val settings: SettingsSync? = null,
) {
    /** 最後の sync で SyncAuto.print が作った文字列。失敗時は null。 */
    @Volatile
    var synced: String? = null
        /**
         * Callers can read the last printed result, but only sync() assigns it.
         */
        private set

    /** フォルダーを読み取るだけ（書き込まない）。壊れたファイルは黙って飛ばす。 */
    suspend fun peek(store: SyncStore): List<SyncState> {
        // Sorting by name gives a fixed order whatever the store's list order is.
        val names = store.list().filter(SyncFiles::isSyncFile).sorted()
        return names.mapNotNull { name ->
            val text = try {
                store.read(name)
            } catch (e: IOException) {
                null
            } catch (e: SecurityException) {
                null
            }
            // A file that failed to read (null text) or decoded to anything but Ok is dropped from
            // the list.
            when (val d = text?.let(SyncCodec::decode)) {
                is SyncCodec.Decoded.Ok -> d.state
                else -> null
            }
        }
    }

    /** いまの自分のデータ（同期対象の分類だけ）。 */
    private suspend fun local(now: Long, on: SyncKinds): SyncState {
        val snap = repo.snapshot(deviceId, deviceName, now)
        return (
            if (on.settings && settings != null) {
                // Settings replace the snapshot's only when the gate allows them and a settings
                // sink exists; the result is then narrowed to the enabled kinds.
                snap.copy(settings = settings.current())
            } else {
                snap
            }
        ).only(on)
    }

    /** フォルダーの中身と自分の状態から SyncAuto の表示文字列を作る。失敗時は null。 */
    suspend fun print(store: SyncStore): String? {
        return try {
            val files = store.list()
                .filter(SyncFiles::isSyncFile)
                .map { it to (try { store.read(it) } catch (e: IOException) { null }) }
            // kinds() is called again here, so the gate reflects its current value.
            SyncAuto.print(files, local(clock(), kinds()))
        } catch (e: IOException) {
            // フォルダの列挙や読み取りができない
            null
        } catch (e: SecurityException) {
            null
        }
    }

    /** 旧方式の書キー（サイズと長さから作る）を新しいキーへ結び付ける。 */
    suspend fun adoptOldKeys(books: Map<String, List<AudioFileEntity>>) {
        val keys = books.mapNotNull { (path, files) ->
            val old = BookKey.legacyOf(files.map { it.size to it.durationSec })
            // Books whose legacy key already equals the path are skipped, since there is nothing
            // to map.
            SyncKey(old, path).takeIf { it.old != it.new }
        }
        // With no mappings, mergeIn is not called.
        if (keys.isEmpty()) return
        val seed = SyncState(keyMap = keys)
        repo.mergeIn(listOf(seed), deviceId, deviceName, clock())
    }

    /** 自分の現在の状態（設定の取り込み先があれば設定も含む）。 */
    suspend fun state(): SyncState {
        val snap = repo.snapshot(deviceId, deviceName, clock())
        // Unlike local(), this state is not narrowed by the kinds gate.
        return if (settings != null) {
            snap.copy(settings = settings.current())
        } else {
            snap
        }
    }

    /**
     * 渡された状態を LOAD モードで取り込む。
     */
    suspend fun load(state: SyncState, kinds: SyncKinds): SyncReport {
        val now = clock()
        // 未来の時刻は now に丸めてから取り込む。
        val incoming = state.only(kinds).let { SyncMerge.clampFuture(it, now) }
        val merged = repo.mergeIn(
            listOf(incoming), deviceId, deviceName, now, MergeMode.LOAD
        )
        // The settings count is added to the merge count in changed; it stays 0 when settings are
        // gated off or absent.
        val toggled = if (kinds.settings && settings != null) settings.takeIn(incoming.settings, now).size else 0
        return SyncReport(
            at = now,
            changed = merged.changed + toggled,
            progressChanged = merged.progressChanged,
        )
    }

    /** 1 サイクル：全マニフェストを取り込み、再分配する。 */
    suspend fun sync(store: SyncStore): SyncReport {
        val now = clock()
        // 前回の結果を消し、成功したときだけ設定し直す。
        synced = null
        val on = kinds()
        val texts = LinkedHashMap<String, String?>()
        val damaged = mutableListOf<String>()
        val newer = mutableListOf<String>()
        val peerAhead = mutableListOf<String>()
        val imported = mutableListOf<String>()
        val times = mutableListOf<Long>()
        val states = mutableListOf<SyncState>()
        var own: SyncState? = null
        // If listing fails, the cycle stops before any merge or write and reports FOLDER.
        val names = try {
            store.list().filter(SyncFiles::isSyncFile).sorted()
        } catch (e: IOException) {
            return SyncReport(now, error = SyncReport.Error.FOLDER)
        } catch (e: SecurityException) {
            return SyncReport(now, error = SyncReport.Error.FOLDER)
        }
        for (name in names) {
            val text = try {
                store.read(name)
            } catch (e: IOException) {
                null
            } catch (e: SecurityException) {
                null
            }
            texts[name] = text
            // An unreadable file (null text) is treated as a DAMAGED decode.
            when (val d = text?.let(SyncCodec::decode) ?: SyncCodec.Decoded.Bad(SyncCodec.Reason.DAMAGED)) {
                is SyncCodec.Decoded.Bad -> {
                    // 新しすぎる版は newer、それ以外は damaged へ積む。
                    if (d.reason == SyncCodec.Reason.NEWER) newer.add(name) else damaged.add(name)
                    continue
                }
                is SyncCodec.Decoded.Ok -> {
                    val state = d.state
                    // Own is matched by file name, separately from the deviceId check below, so it
                    // is set only from this device's file.
                    if (name == SyncFiles.nameFor(deviceId)) {
                        // 自分のファイルの中身を覚えておく（書き込み抑止の比較用）。
                        own = state.only(on)
                    }
                    if (state.deviceId == deviceId) {
                        // 自分の端末 id の状態は時計の補正なしで取り込む。
                        states.add(state.only(on))
                        continue
                    }
                    // A blank device name falls back to the device id as the peer label.
                    val who = if (state.deviceName.isNullOrBlank()) state.deviceId else state.deviceName
                    // 自分の時刻を基準にする（未来の時刻は now に丸める）。
                    val writtenAt = minOf(state.exportedAt, now)
                    // Keeps the latest time per peer: with now=200, files from one peer at 100 and
                    // 250 give 100, then min(250,200)=200, which replaces it.
                    val idx = imported.indexOf(who)
                    if (idx < 0) {
                        imported.add(who)
                        times.add(writtenAt)
                    } else if (writtenAt > times[idx]) {
                        times[idx] = writtenAt
                    }
                    // 相手の時計のずれを補正し、先行していれば記録する。
                    val (resolved, ahead) = repo.onThisClock(state, now)
                    // Each peer is listed once in clockAhead, however many of its files were
                    // ahead.
                    if (ahead && who !in peerAhead) peerAhead.add(who)
                    states.add(resolved.only(on))
                }
            }
        }
        // Own-id states and clock-corrected peer states are merged together in one call.
        val merged = repo.mergeIn(states, deviceId, deviceName, now)
        // 設定が同期対象なら取り込み、変わった件数を数えて現在の設定で状態を作り直す。
        var settingsMerged = 0
        val finalState = if (on.settings && settings != null) {
            settingsMerged = settings.takeIn(merged.state.settings).size
            merged.state.copy(settings = settings.current())
        } else {
            merged.state
        }
        val report = SyncReport(
            at = now,
            devices = imported,
            written = times,
            changed = merged.changed + settingsMerged,
            progressChanged = merged.progressChanged,
            damaged = damaged,
            newer = newer,
            clockAhead = peerAhead,
        )
        // 書き出す状態も同期対象の分類だけに絞る。
        val out = finalState.only(on)

        // 6) 変化なしなら自分のファイルを書き換えない
        //    （中身が既に同じ → 書き込みなし・synced を更新するだけ）
        val same = own?.content() == out.content() &&
            own?.keyMap?.toSet() == out.keyMap.toSet()
        // Key maps are compared as sets, so order and duplicates in keyMap do not force a rewrite.
        if (same) {
            synced = SyncAuto.print(texts.toList(), out)
            return report
        }
        try {
            val enc = SyncCodec.encode(out)
            store.write(SyncFiles.nameFor(deviceId), enc)
            // Storing the new text lets SyncAuto.print see what was just written for this device.
            texts[SyncFiles.nameFor(deviceId)] = enc
            synced = SyncAuto.print(texts.toList(), out)
        } catch (e: IOException) {
            // The report keeps its counts but carries WRITE, and synced stays null.
            return report.copy(error = SyncReport.Error.WRITE)
        } catch (e: SecurityException) {
            return report.copy(error = SyncReport.Error.WRITE)
        }
        return report
    }
}
