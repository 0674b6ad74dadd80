package iq.ailati.app.data

import iq.ailati.app.child.Say
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/**
 * English module engine: catalog, per-child progress, level gates and
 * SRS, all kept on the device.
 *
 * Clips are matched by TEXT hash (sha1 of lang|normalized), never by id.
 */
object En {

    const val DAILY_GOAL = 5

    /* ---------- stores ---------- */
    private val _cat = MutableStateFlow(EnCatalog())
    val catalog = _cat.asStateFlow()
    private val _local = MutableStateFlow(EnLocal())
    val local = _local.asStateFlow()

    /** Serializes writes to the local store. Reads stay lock-free. */
    private val lock = Mutex()

    private var clipMap: Map<String, Media> = emptyMap()
    private var tplMap: Map<String, EnTemplate> = emptyMap()

    fun file(name: String) = File(Repo.appContext.filesDir, name)

    fun init() {
        // A missing or unparsable file leaves the empty default in place.
        runCatching { appJson.decodeFromString<EnCatalog>(file("en.json").readText()) }
            .getOrNull()?.let(::setCatalog)
        runCatching { appJson.decodeFromString<EnLocal>(file("en_local.json").readText()) }
            .getOrNull()?.let { _local.value = it }
    }

    private fun setCatalog(c: EnCatalog) {
        _cat.value = c
        // Lookup maps are rebuilt from the catalog, and only here.
        clipMap = c.clips.associate { it.h to it.m }
        tplMap = c.templates.associateBy { "${it.key}|${it.stage}" }
    }

    /** Drop the catalog and local progress, in memory and on disk. */
    fun clear() {
        setCatalog(EnCatalog())
        _local.value = EnLocal()
        file("en.json").delete()
        file("en_local.json").delete()
    }

    /* ---------- sync ---------- */
    suspend fun sync() {
        // Catalog by version; nothing to store when the server reports it unchanged.
        val cur = _cat.value
        // With no words stored locally, a null version asks for the full catalog.
        val r = Repo.api.english(if (cur.words.isEmpty()) null else cur.v)
        if (!r.unchanged) {
            setCatalog(r)
            withContext(Dispatchers.IO) {
                val t = file("en.json.tmp")
                t.writeText(appJson.encodeToString(r))
                // Writing a temp file and renaming it means an interrupted write never truncates
                // the existing en.json.
                t.renameTo(file("en.json"))
            }
        }
        // Once per child: restore remote word/level progress into the
        // local store, keyed by that child.
        for (c in Repo.me.value?.children ?: emptyList()) {
            // restored is only updated inside a successful merge, so a failed fetch is retried on
            // the next sync.
            if (c.id in _local.value.restored) continue
            val p = runCatching { Repo.api.englishProgress(c.id) }.getOrNull() ?: continue
            edit { st ->
                var w = st.words
                p.words.forEach { rw ->
                    val k = "${c.id}:${rw.wordId}"
                    // Additive merge: keep whichever side has more correct answers.
                    val lw = w[k]
                    if (lw == null || rw.correct > lw.correct)
                        // Restored rows are marked clean so they are not uploaded back.
                        w = w + (k to rw.copy(childId = c.id, dirty = false))
                }
                var l = st.levels
                p.levels.forEach { rl ->
                    val k = "${c.id}:${rl.levelId}"
                    // For levels, an existing local row always wins over the remote one.
                    if (l[k] == null) l = l + (k to rl.copy(childId = c.id, dirty = false))
                }
                st.copy(words = w, levels = l, restored = st.restored + c.id)
            }
        }
    }

    /** Serialized read-modify-write, persisted through a temp file and a
     *  rename. Returns whether the rename succeeded. */
    private suspend fun edit(block: (EnLocal) -> EnLocal): Boolean {
        return lock.withLock {
            // The block runs under the lock on the latest state, so concurrent edits are never
            // lost.
            val next = block(_local.value)
            _local.value = next
            withContext(Dispatchers.IO) {
                val t = file("en_local.json.tmp")
                t.writeText(appJson.encodeToString(next)); t.renameTo(file("en_local.json"))
            }
        }
    }

    /** Push the dirty word/level rows. Flags are cleared ONLY after the
     *  server took the upload, so a failed round keeps every dirty flag. */
    suspend fun uploadPending(): Boolean {
        // This snapshot is compared after the upload to decide which rows to mark clean.
        val s = _local.value
        val w = s.words.values.filter { it.dirty }
        val l = s.levels.values.filter { it.dirty }
        // Nothing dirty counts as a successful upload.
        if (w.isEmpty() && l.isEmpty()) return true
        return try {
            Repo.api.uploadEnglish(
                EnUploadBody(
                    w.map { EnWordUp(it.childId, it.wordId, it.attempts, it.correct,
                        it.gamesMask, it.daysCorrect, it.lastCorrectOn, it.firstTryOk,
                        it.masteredAt, it.srsBox, it.nextReviewAt) },
                    l.map { EnLevelUp(it.childId, it.levelId, it.startedAt, it.completedAt) }
                ))
            edit { st ->
                // Only the pushed snapshot is clean: a word answered WHILE
                // the upload was in flight is a different value and stays
                // dirty for the next round.
                st.copy(
                    words = st.words.mapValues { (k, v) ->
                        if (s.words[k] == v) v.copy(dirty = false) else v },
                    levels = st.levels.mapValues { (k, v) ->
                        if (s.levels[k] == v) v.copy(dirty = false) else v })
            }
            true
        } catch (_: Throwable) { false }
    }

    /* ---------- catalog queries ---------- */

    /** Media worth pre-downloading: level teachers, station covers, word
     *  and anchor images, and all clips. */
    fun offlineMedia(): List<Media> {
        val c = _cat.value
        return buildList {
            c.levels.forEach { it.teacher?.let(::add) }
            c.stations.forEach { it.cover?.let(::add) }
            c.words.forEach { w ->
                w.image?.let(::add); w.anchorImage?.let(::add)
            }
            c.clips.forEach { add(it.m) }
        }
    }

    fun hasContent(): Boolean = _cat.value.words.isNotEmpty()

    /**
     * Ages up to 4 fall in "3-4" and ages from 7 up fall in "7-8".
     */
    fun ageGroup(child: Child) =
        if (child.age <= 4) "3-4" else if (child.age <= 6) "5-6" else "7-8"

    fun levels(): List<EnLevel> = _cat.value.levels.sortedBy { it.no }
    fun stationsOf(levelId: Long) = _cat.value.stations.filter { it.levelId == levelId }
    fun station(id: Long) = _cat.value.stations.firstOrNull { it.id == id }
    fun wordsOf(stationId: Long) = _cat.value.words.filter { it.stationId == stationId }
    fun levelOf(stationId: Long) = station(stationId)?.let { st ->
        _cat.value.levels.firstOrNull { it.id == st.levelId }
    }
    fun wordsOfLevel(levelId: Long) =
        stationsOf(levelId).map { it.id }.toSet()
            .let { ids -> _cat.value.words.filter { it.stationId in ids } }

    /* ---------- fading ---------- */
    fun stage(child: Child, levelId: Long): String =
        _cat.value.fading.firstOrNull { it.levelId == levelId && it.age == ageGroup(child) }
            ?.stage ?: "A"

    /* ---------- games ---------- */
    fun gamesOf(stationId: Long) =
        _cat.value.games.filter { it.stationId == stationId && it.template in EnGames.playable }

    /** Per-age (options, rounds) for a game: taken from the game's config
     *  for the child's age band, with age defaults. */
    fun gameConfig(g: EnGame?, child: Child): Pair<Int, Int> {
        val band = ageGroup(child)
        val defOpt = if (band == "3-4") 3 else if (band == "5-6") 4 else 6
        val defRounds = if (band == "3-4") 4 else if (band == "5-6") 6 else 8
        // Config is keyed by age band. A missing or malformed entry falls back to the band
        // defaults.
        val spec = runCatching { g?.config?.jsonObject?.get(ageGroup(child))?.jsonObject }.getOrNull()
        // Options are clamped to 2..8 and rounds to 2..12, whatever the config says.
        return (spec?.get("options")?.jsonPrimitive?.intOrNull ?: defOpt).coerceIn(2, 8) to
                (spec?.get("rounds")?.jsonPrimitive?.intOrNull ?: defRounds).coerceIn(2, 12)
    }

    /* ---------- clip resolution (text-hash keyed) ---------- */
    private fun norm(t: String) = t.trim().replace(Regex("\\s+"), " ")
    private fun sha1(s: String): String {
        val b = MessageDigest.getInstance("SHA-1").digest(s.toByteArray())
        // Locale.US keeps the hex digits ASCII whatever the device locale.
        return b.joinToString("") { "%02x".format(Locale.US, it) }
    }
    /**
     * The key is the lowercase hex SHA-1 of "lang|text" with whitespace collapsed. It must match
     * the hashes in the catalog's clips.
     */
    fun clip(lang: String, text: String): Media? = clipMap[sha1("$lang|${norm(text)}")]

    /** Render a template for a word at a fading stage. Returns the parts
     *  that can actually be said (missing English clip / phantom anchor
     *  sub-paragraph = skipped). */
    fun render(key: String, stage: String, w: EnWord): List<Say> {
        // Falls back to the stage A template. With neither template, nothing is said.
        val tpl = tplMap["$key|$stage"] ?: tplMap["$key|A"] ?: return emptyList()
        val st = station(w.stationId)
        val intro = w.introAr?.takeIf { it.isNotBlank() }
            ?: st?.introAr?.takeIf { it.isNotBlank() } ?: "هذا"
        // Colours, numbers and family words take no article. All other words get "the ".
        val the = if (w.kind == "colour" || w.kind == "number") "" else
            if (w.en.lowercase() in family) "" else "the "
        val out = mutableListOf<Say>()
        for (p in tpl.parts) {
            if (p.text.contains("{anchor}") && w.anchorAr.isNullOrBlank()) continue // phantom memory bridge
            val text = norm(p.text.replace("{ar}", w.ar).replace("{en}", w.en)
                .replace("{intro}", intro).replace("{anchor}", w.anchorAr ?: "")
                .replace("{sentence}", w.sentence)
                .replace("{the}", the))
            // Parts that become empty after substitution are dropped, as happens with
            // renderPlain's blank word.
            if (text.isEmpty()) continue
            val md = clip(p.lang, text)
            // Non-English parts are kept without a clip (md is null). English parts are not.
            if (md == null && p.lang == "en") continue // no English line without its clip
            out += Say(text, md)
        }
        return out
    }

    /** Intro/praise style templates need no word. */
    fun renderPlain(key: String, stage: String): List<Say> =
        render(key, stage, EnWord(en = "", ar = ""))

    fun wordSay(w: EnWord): List<Say> =
        listOfNotNull(clip("en", w.en)?.let { Say(w.en, it) })

    /* ---------- progress + rules ---------- */
    fun wordSt(childId: Long, wordId: Long): EnWordSt? = _local.value.words["$childId:$wordId"]
    fun isMastered(childId: Long, wordId: Long): Boolean = wordSt(childId, wordId)?.masteredAt != null

    /** Spiral revisit: mastered words whose review is due. Words of
     *  LOCKED levels stay out until their level opens. */
    fun dueWords(child: Child): List<EnWord> {
        val now = Repo.nowIso()
        val open = openLevelIds(child)
        return _cat.value.words.filter { w ->
            val st = wordSt(child.id, w.id)
            // Words whose station or level is not found are excluded.
            st != null && st.masteredAt != null && (st.nextReviewAt ?: "") <= now &&
                levelOf(w.stationId)?.let { it.id in open } == true
        }
    }

    /** Apply one answer.
     *  Returns true exactly when this answer crossed the mastery bar. */
    suspend fun answer(childId: Long, wordId: Long, game: String, correct: Boolean, firstTry: Boolean): Boolean {
        var mastered = false
        val today = LocalDate.now().toString()
        val nowL = LocalDateTime.now()
        edit { st ->
            val k = "$childId:$wordId"
            var w = st.words[k] ?: EnWordSt(childId, wordId)
            w = w.copy(attempts = w.attempts + 1, dirty = true)
            if (correct) {
                w = w.copy(correct = w.correct + 1,
                    gamesMask = w.gamesMask or (1 shl (EnGames.bits[game] ?: 0)),
                    firstTryOk = w.firstTryOk || firstTry)
                // daysCorrect counts distinct days, because it only grows when the last correct
                // date differs from today.
                if (w.lastCorrectOn != today)
                    w = w.copy(daysCorrect = w.daysCorrect + 1, lastCorrectOn = today)
            }
            when {
                w.masteredAt == null -> {
                    // Mastery bar: correct in at least 3 different games
                    // and on at least 2 different days.
                    val bar = correct && Integer.bitCount(w.gamesMask) >= 3 &&
                        w.daysCorrect >= 2
                    if (bar) {
                        mastered = true
                        w = w.copy(masteredAt = Repo.nowIso(), srsBox = 1,
                            nextReviewAt = iso(nowL.plusDays(REVIEW_DAYS[0])))
                    }
                }
                (w.nextReviewAt ?: "") <= Repo.nowIso() -> {
                    // Spiral revisit: Leitner boxes.
                    val box = if (correct) (w.srsBox + 1).coerceAtMost(5)
                              else (w.srsBox - 1).coerceAtLeast(1)
                    w = w.copy(srsBox = box,
                        nextReviewAt = iso(nowL.plusDays(REVIEW_DAYS[box - 1])))
                }
            }
            val dk = "$childId:$today"
            val cnt = st.today
            val newToday = if (correct && wordId !in (cnt[dk] ?: emptyList()))
                // Keeps only today's "child:date" keys, so older days are dropped whenever a new
                // word is added. A word counts once per child per day, and only on a correct
                // answer.
                cnt.filterKeys { it.substringAfter(':') == today } + (dk to ((cnt[dk] ?: emptyList()) + wordId))
                else cnt
            st.copy(words = st.words + (k to w), today = newToday)
        }
        return mastered
    }
    /**
     * withNano(0) drops fractions, so toString ends at seconds, or at minutes when the seconds are
     * zero. take(19) caps the length at the seconds field.
     */
    private fun iso(t: LocalDateTime) = t.withNano(0).toString().take(19)

    /** Records that the child has seen a station's cards. */
    suspend fun cardsSeen(childId: Long, stationId: Long) {
        val k = "$childId:$stationId"
        // Already recorded, so no lock is taken and no disk write happens.
        if (k in _local.value.cardsSeen) return
        edit { it.copy(cardsSeen = it.cardsSeen + k) }
    }
    fun todayCount(childId: Long): Int =
        _local.value.today["$childId:${LocalDate.now()}"]?.size ?: 0

    /** A praise line. Above stage A, usually a recorded praise phrase
     *  open at this level; otherwise the "praise" template. */
    fun praise(stage: String, levelNo: Int): List<Say> {
        // Stages are compared as strings, so every stage after "A" qualifies.
        if (stage > "A") {
            val pool = _cat.value.phrases
                .filter { it.usage == "praise" && it.fromLevel <= levelNo }
                .mapNotNull { p -> clip("en", p.en)?.let { Say(p.en, it) } }
            // About 60% of the time a recorded phrase is used. Otherwise the praise falls back to
            // the template.
            if (pool.isNotEmpty() && Math.random() < 0.6) return listOf(pool.random())
        }
        return renderPlain("praise", stage)
    }

    /* ---------- levels & locks ---------- */

    /** A level passes when the child mastered enough of it, measured
     *  against the level's OWN size and its unlock percentage. */
    data class LevelState(val level: EnLevel, val total: Int, val mastered: Int, val open: Boolean) {
        /**
         * Ceiling of total × unlockPercent / 100, clamped to 1..total. For example, 7 words at 80%
         * gives (560 + 99) / 100 = 6 words needed.
         */
        val need: Int get() = if (total == 0) 0
            else ((total * level.unlockPercent + 99) / 100).coerceIn(1, total)
        /**
         * An empty level never passes.
         */
        val passed: Boolean get() = total > 0 && mastered >= need
        /**
         * Integer percent, rounded down.
         */
        val pct: Int get() = if (total == 0) 0 else mastered * 100 / total
    }

    /** Linear gates, forward from the first level: a level stays locked
     *  until the one before it is passed, unless all levels are unlocked
     *  in the child's settings. */
    fun levelStates(child: Child): List<LevelState> {
        var open = true
        // Empty levels are left out of the result; they still close the
        // gate for the levels above them.
        return levels()
            .map { l ->
                val ws = wordsOfLevel(l.id)
                val m = ws.count { isMastered(child.id, it.id) }
                // Open is read before this level updates it, so a level is open when every level
                // below it passed. An empty level never passes, so it closes the gate.
                LevelState(l, ws.size, m, open || child.settings.unlockAllLevels)
                    .also { s -> if (!s.passed) open = false }
            }
            .filter { it.total > 0 }
    }
    fun openLevelIds(child: Child): Set<Long> =
        levelStates(child).filter { it.open }.map { it.level.id }.toSet()

    /** The last open level (the frontier), or null when there is none. */
    fun currentLevel(child: Child): LevelState? =
        levelStates(child).lastOrNull { it.open }

    fun sawCards(childId: Long, stationId: Long): Boolean =
        "$childId:$stationId" in _local.value.cardsSeen

    private val REVIEW_DAYS = listOf(1L, 3L, 7L, 14L, 30L)

    private val family = setOf("mum", "dad", "grandma", "grandpa")

    /** Records start and completion of the open levels and returns the
     *  frontier level to celebrate when it advanced, if any. */
    suspend fun checkLevels(child: Child): EnLevel? {
        val states = levelStates(child)
        // With no open level, nothing is recorded.
        val front = states.lastOrNull { it.open } ?: return null
        val now = Repo.nowIso()
        var newlyPassed: EnLevel? = null
        edit { st ->
            var l = st.levels
            states.filter { it.open }.forEach { s ->
                val k = "${child.id}:${s.level.id}"
                val cur = l[k]
                if (cur == null) {
                    // A level that is already passed at first sight gets the same start and
                    // completion time.
                    l = l + (k to EnLevelSt(child.id, s.level.id, now, if (s.passed) now else null))
                } else if (s.passed && cur.completedAt == null) {
                    l = l + (k to cur.copy(completedAt = now, dirty = true))
                }
            }
            // Celebrate when the frontier advanced past the recorded
            // high-water mark; the first record celebrates nothing.
            val seen = st.levelSeen[child.id.toString()]
            val levelSeen = when {
                // The first record only sets the high-water mark, so the current level is not
                // celebrated.
                seen == null -> st.levelSeen + (child.id.toString() to front.level.no)
                // Celebration happens only when the frontier level number rises above the recorded
                // one.
                front.level.no > seen -> { newlyPassed = front.level; st.levelSeen + (child.id.toString() to front.level.no) }
                else -> st.levelSeen
            }
            st.copy(levels = l, levelSeen = levelSeen)
        }
        return newlyPassed
    }

    /** Number of words the child has mastered. */
    fun masteredCount(childId: Long) =
        _local.value.words.values.count { it.childId == childId && it.masteredAt != null }
}
