/*
 * Holds the app's shared state as StateFlows: the signed-in family, the content catalog, the
 * child's local learning state, the app config, offline download progress and notices. init must
 * run before anything else, because the context, prefs and api are lateinit and the cached JSON
 * files in filesDir are read there. Server data comes in through refresh and sync methods, which
 * replace a flow's value and then persist it with writeFile. Learning events go through editLocal
 * under ioLock and are flagged dirty; uploadMain later sends them and clears only the entries
 * still equal to what it sent. Media is resolved to local files named by id and checksum prefix,
 * and downloadOffline walks the wanted list under its own lock.
 */
package iq.ailati.app.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import iq.ailati.app.push.Push
import java.io.File
import java.io.FileInputStream
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Family API + local-first learning state. */
object Repo {
    /**
     * Holds the application context rather than an Activity, so this singleton keeps no screen
     * alive; reading it before init throws.
     */
    lateinit var appContext: Context
        private set

    lateinit var api: Api
        private set
    lateinit var prefs: Prefs
        private set

    fun init(context: Context) {
        // prefs is created before api because Api takes prefs; readFile needs appContext, so it
        // must be set first.
        appContext = context.applicationContext
        prefs = Prefs(appContext)
        api = Api(prefs)
        // Each cache restores the last known state so the UI has data before any network call; a
        // missing or unreadable file leaves the flow's default.
        readFile<MeResponse>("me.json")?.let { _me.value = it }
        readFile<Catalog>("catalog.json")?.let { _catalog.value = it }
        readFile<LocalState>("local.json")?.let { _local.value = it }
        readFile<AppInfo>("info.json")?.let { _info.value = it }
        En.init()
    }

    /**
     * Any failure (missing file, bad JSON, changed schema) becomes null, so callers simply keep
     * their defaults.
     */
    private inline fun <reified T> readFile(name: String): T? = try {
        appJson.decodeFromString<T>(file(name).readText())
    } catch (e: Throwable) { null }

    // ═══════════════ Family account + invites ═══════════════

    /** Site base (from the privacy URL, else the server URL without api/), with an optional ?src= tag. */
    fun siteUrl(src: String? = null): String {
        // substringBefore returns the whole string when the marker is absent. For example,
        // "host/site/privacy.php" gives "host/". The server URL cut at "api/" is used only when
        // the config gives a blank result.
        val base = _info.value.privacyUrl.substringBefore("site/privacy.php")
            .ifBlank { prefs.serverUrl.substringBefore("api/") }
        // The tag is not URL-encoded. inviteText relies on this "?" being present when it appends
        // "&i=".
        return base + (src?.let { "?src=$it" } ?: "")
    }

    /** The invite MESSAGE: text + link + family code.
     *  Placeholders: {الرابط} {الرمز}. Shared via WhatsApp / system sheet. */
    fun inviteText(): String {
        // The code is empty when there is no session, no family or no invite code, and the lines
        // below adapt to that.
        val code = _me.value?.family?.inviteCode.orEmpty()
        val url = siteUrl("invite") + (if (code.isNotEmpty()) "&i=$code" else "")
        // The template comes from the server config; a blank one falls back to the built-in text,
        // which has both placeholders.
        val tpl = _info.value.invite.text.ifBlank {
            "جرّبنا «عائلتي» ويّا أطفالنا وعجبنا كلش 💛\n" +
            "تطبيق عراقي آمن للأطفال من ٣ إلى ٨ سنوات: قصص وألعاب بالعربي، بلا إعلانات، ويشتغل بدون إنترنت.\n" +
            "نزّلوه مجاناً من هنا:\n{الرابط}\n" +
            "ورمز دعوتنا: {الرمز}"
        }
        var t = tpl.replace("{الرابط}", url).replace("{الرمز}", code)
        if (!tpl.contains("{الرابط}")) t += "\n" + url          // link always present
        // Without a code, the label line that would end in a dangling colon is dropped, e.g. the
        // built-in last line once its placeholder is replaced by "".
        if (code.isEmpty()) t = t.lines().filterNot { it.contains("رمز") && it.trim().endsWith(":") }.joinToString("\n")
        return t
    }

    /** WhatsApp (regular, then business) first; the system chooser otherwise. */
    fun shareInvite(ctx: Context) {
        // NEW_TASK is needed because ctx may be a non-Activity context.
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, inviteText()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            // Intent(send) copies the base intent, so setPackage does not stick to it.
            // startActivity throws when the package is not installed, which runCatching turns into
            // false so the next package is tried.
            if (runCatching { ctx.startActivity(Intent(send).setPackage(pkg)); true }.getOrDefault(false)) return
        }
        // Last resort: the system chooser. A failure here is swallowed, and the user sees nothing.
        runCatching {
            ctx.startActivity(Intent.createChooser(send, "ادعُ عائلة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Play install referrer: src, i (invite code), utm_source → src.
     *  Allow-list: only values matching the patterns are kept. */
    suspend fun installReferrer(): Map<String, String> {
        // A referrer cached in prefs is reused. Otherwise it is fetched with a 4-second limit; an
        // empty result becomes null, so it is not cached and the next call tries again.
        val raw = prefs.installRef
            ?: withTimeoutOrNull(4000) { fetchInstallReferrer().ifEmpty { null } }
                ?.also { prefs.installRef = it } ?: ""

        val out = mutableMapOf<String, String>()
        for (kv in raw.split('&')) {
            // A pair without '=' gets an empty value, which fails every pattern below.
            val k = kv.substringBefore('='); val v = URLDecoder.decode(kv.substringAfter('=', ""), "UTF-8")
            // Example: "utm_source=fb&i=abc123" gives src=fb and i=ABC123. An explicit src always
            // wins over utm_source because of putIfAbsent, whatever the order of the pairs.
            when (k) {
                "src" -> if (v.matches(Regex("^[a-z0-9_-]{1,40}$"))) out["src"] = v
                "i"   -> if (v.matches(Regex("^[A-Za-z0-9]{6}$")))   out["i"] = v.uppercase()
                "utm_source" -> if (v != "google-play" && v != "(not set)" && v.matches(Regex("^[a-z0-9_-]{1,40}$"))) out.putIfAbsent("src", v)
            }
        }
        return out
    }

    /**
     * Internal so other code in the module can set the family directly; outside it is read only
     * through me.
     */
    internal val _me = MutableStateFlow<MeResponse?>(null)
    val me: StateFlow<MeResponse?> = _me.asStateFlow()

    private val _catalog = MutableStateFlow(Catalog())
    val catalog: StateFlow<Catalog> = _catalog.asStateFlow()

    private val _local = MutableStateFlow(LocalState())
    val local: StateFlow<LocalState> = _local.asStateFlow()

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the rest. It runs on Main, so
     * blocking work must switch dispatcher, as download does.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Serializes editLocal and syncCatalog. Mutex is not reentrant, so code running under it must
     * not call either of them again.
     */
    private val ioLock = Mutex()

    private val _info = MutableStateFlow(AppInfo())
    val info: StateFlow<AppInfo> = _info.asStateFlow()
    suspend fun refreshInfo() {
        // On any failure the cached config stays as it is and nothing is written.
        val fresh = runCatching { api.config().config }.getOrNull() ?: return
        _info.value = fresh
        writeFile("info.json", fresh)
    }

    /** First load when the UI starts: config (update check), then with a session the family,
     *  the children's voices (parents), catalog and notices. A failed step keeps the cached state. */
    suspend fun bootstrap() {
        // Config is fetched even without a session, so update checks work before sign-in.
        refreshInfo()
        if (prefs.token == null) return
        // Each step is guarded on its own, so one failing call does not stop the later ones;
        // startChildVoices only launches work and returns at once.
        runCatching { refreshMe() }
        startChildVoices()
        runCatching { syncCatalog() }
        refreshNotices()
    }

    /**
     * All cache files live directly in the app's private filesDir.
     */
    internal fun file(name: String) = File(appContext.filesDir, name)

    /**
     * Writes to "<name>.tmp" and then renames it, so a failed write leaves the previous file
     * untouched. Returns false on any exception or a failed rename.
     */
    private suspend inline fun <reified T> writeFile(name: String, value: T): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val tmp = file("$name.tmp")
            tmp.writeText(appJson.encodeToString(value))
            tmp.renameTo(file(name))
        }.getOrDefault(false)
    }

    // ═══════════════ session ═══════════════

    suspend fun saveSession(resp: MeResponse) {
        // Token and role are overwritten only when the response carries them, so a plain profile
        // response keeps the current session.
        resp.token?.let { prefs.token = it }
        resp.role?.let { prefs.role = it }
        // The token is stripped before caching, so me.json never holds it; it lives only in prefs.
        setMe(resp.copy(token = null))
        // Push registration is refreshed only when a new token arrived.
        if (resp.token != null) Push.refresh()
    }

    /**
     * Order matters: publish, persist, then remember the device's child (child devices only), then
     * merge bonus stars from the new children list.
     */
    private suspend fun setMe(m: MeResponse) {
        _me.value = m
        writeFile("me.json", m)
        if (m.device.role == "child") m.device.childId?.let { prefs.activeChildId = it }
        applyBonus(m.children)
    }

    /** Bonus stars granted on the server → merge into the local ledger
     *  (no previous value = baseline only, nothing granted). New grants are queued in bonusToShow. */
    private suspend fun applyBonus(children: List<Child>) {
        // A child never seen before compares against -1, so even a bonus of 0 passes and records
        // its baseline.
        val toShow = children.filter { it.bonusStars > (_local.value.bonusSeen[it.id.toString()] ?: -1) }
        if (toShow.isEmpty()) return
        editLocal { s ->
            var stars = s.stars; var seen = s.bonusSeen; var show = s.bonusToShow; var dirty = s.starsDirty
            for (c in toShow) {
                val prev = seen[c.id.toString()]
                // Example: prev null gives d=0, only the baseline is stored; prev 5 and now 8
                // gives d=3.
                val d = if (prev == null) 0 else c.bonusStars - prev
                seen = seen + (c.id.toString() to c.bonusStars)
                if (d > 0) {
                    // Local stars are first raised to at least the server total minus the new
                    // bonus, then d is added. Example: local 10, server 20, d=3 gives
                    // max(10,17)+3=20, so a bonus already counted in the server total is not
                    // counted twice.
                    stars = stars + (c.id.toString() to ((stars[c.id.toString()] ?: 0).coerceAtLeast(c.starsTotal - d) + d))
                    // Pending announcements add up until bonusShown removes the child's entry.
                    show = show + (c.id.toString() to ((show[c.id.toString()] ?: 0) + d))
                    dirty = true
                }
            }
            // The ledger is written back in one copy inside editLocal, so concurrent edits cannot
            // interleave with it.
            s.copy(stars = stars, bonusSeen = seen, bonusToShow = show, starsDirty = dirty)
        }
    }

    /** Bonus popup shown → clear the pending announcement. */
    suspend fun bonusShown(childId: Long): Boolean = editLocal { it.copy(bonusToShow = it.bonusToShow - childId.toString()) }

    /**
     * Errors from api.me propagate to the caller; on success the offline download is started in
     * the background.
     */
    suspend fun refreshMe(): MeResponse { val m = api.me(); setMe(m); startOffline(); return m }

    suspend fun updateChildLocal(c: Child) {
        // Does nothing when no family is loaded.
        val m = _me.value ?: return
        setMe(m.copy(children = m.children.map { if (it.id == c.id) c else it }))
    }

    fun child(id: Long): Child? = _me.value?.children?.firstOrNull { it.id == id }

    suspend fun deleteAccount(password: String) {
        // The server call comes first; if it throws, no local data is cleared.
        api.deleteFamily(password); prefs.clearSession()
        // All three flows are reset to empty defaults before the files are removed.
        _me.value = null; _catalog.value = Catalog(); _local.value = LocalState()
        deleteAccountData()
    }

    suspend fun signOut() {
        // If logout throws, the session stays. Local learning state in _local is not reset here,
        // unlike deleteAccount.
        api.logout(); prefs.clearSession()
        _me.value = null; _catalog.value = Catalog()
        withContext(Dispatchers.IO) {
            clearSignedOutData()
        }
    }

    // ═══════════════ catalog ═══════════════

    suspend fun syncCatalog(full: Boolean = false): Catalog = ioLock.withLock {
        // delta via since; a parent asks for the stages of its children
        val since = if (full || _catalog.value.contents.isEmpty()) null else prefs.catalogSince
        // Only a parent sends its children's stage ids, without duplicates; other roles send null.
        val stages = if (prefs.role == "parent") _me.value?.children?.map { it.stage.id }?.distinct() else null
        // since is null when a full sync is forced or nothing is cached, which asks for the whole
        // catalog.
        val fresh = api.catalog(since, stages)
        // In a delta, changed contents replace cached ones by id, ids missing from allContentIds
        // are dropped, and the result is sorted by sort, then id. Example: cached {1,2,3}, delta
        // {2'}, alive {1,2} gives [1,2'].
        val merged = if (fresh.full) fresh else {
            val map = _catalog.value.contents.associateBy { it.id }.toMutableMap()
            fresh.contents.forEach { map[it.id] = it }
            val alive = fresh.allContentIds.toSet()
            fresh.copy(contents = map.values.filter { it.id in alive }.sortedWith(compareBy({ it.sort }, { it.id })))
        }
        _catalog.value = merged
        writeFile("catalog.json", merged)
        // The cursor is stored only after the merged catalog is published and written.
        prefs.catalogSince = fresh.nextSince
        runCatching { En.sync() }                  // English packs; a failure is ignored
        // Runs after every sync so new media starts downloading.
        startOffline()
        merged
    }


    /**
     * Linear searches over the current catalog; null when the id is absent.
     */
    fun content(id: Long): Content? = _catalog.value.contents.firstOrNull { it.id == id }
    fun quiz(id: Long): Quiz? = _catalog.value.quizzes.firstOrNull { it.id == id }

    /** Allowed contents: child's stage, not in hidden sections or blocked topics, YouTube only if allowed. */
    private fun allowedContents(child: Child): List<Content> {
        // A content must match all four rules to be allowed; YouTube videos depend on the child's
        // allowYoutube setting.
        val hidden = child.hiddenSections.toSet(); val blocked = child.blockedTopics.toSet()
        return _catalog.value.contents.filter { c ->
            child.stage.id in c.stages &&
            c.sectionId !in hidden &&
            c.topics.none { it in blocked } &&
            (child.settings.allowYoutube || c.type != "video_youtube")
        }
    }

    private fun allowedQuizzes(child: Child): List<Quiz> {
        val now = LocalDateTime.now()
        return _catalog.value.quizzes.filter { q ->
            child.stage.id in q.stages &&
            (q.startsAt == null || parseDt(q.startsAt)?.isAfter(now) != true)
        }
    }

    fun contentsFor(child: Child, sectionId: Int? = null): List<Content> {
        // closedItems recomputes levelStates, so each call filters the catalog more than once.
        val (hidden, _) = closedItems(child)
        return allowedContents(child).filter {
            (sectionId == null || it.sectionId == sectionId) && it.id !in hidden
        }
    }
    fun quizzesFor(child: Child): List<Quiz> {
        val (_, hiddenQ) = closedItems(child); return allowedQuizzes(child).filter { it.id !in hiddenQ }
    }

    /**
     * Done if completed on this device or reported done by the server.
     */
    fun isDone(child: Child, contentId: Long): Boolean =
        _local.value.progress["${child.id}:$contentId"]?.completed == true ||
        contentId in child.doneContents
    fun isQuizDone(child: Child, quizId: Long): Boolean =
        "${child.id}:$quizId" in _local.value.quizzesDone || quizId in child.doneQuizzes

    // ═══════════════ levels ═══════════════

    data class LevelState(
        val level: Level,
        val contentIds: List<Long>, val quizIds: List<Long>,
        val done: Int, val need: Int, val open: Boolean,
    ) {
        /**
         * A level with no allowed items has total 0 and need 0, so it counts as passed.
         */
        val total get() = contentIds.size + quizIds.size
        val passed get() = done >= need
    }

    /** Levels of the child's stage: allowed items, progress, and whether each is open. */
    fun levelStates(child: Child): List<LevelState> {
        // Levels are ordered by number, then id; gating below depends on this order.
        val levels = _catalog.value.levels.filter { it.stageId == child.stage.id }.sortedWith(compareBy({ it.no }, { it.id }))
        if (levels.isEmpty()) return emptyList()
        val okC = allowedContents(child).map { it.id }.toSet()
        val okQ = allowedQuizzes(child).map { it.id }.toSet()
        // The first level is open; after the first level that is not passed, every later level is
        // closed.
        var unlocked = true
        val out = mutableListOf<LevelState>()
        for (lv in levels) {
            val cids = lv.contentIds.filter { it in okC }
            val qids = lv.quizIds.filter { it in okQ }
            val total = cids.size + qids.size
            val done = cids.count { isDone(child, it) } + qids.count { isQuizDone(child, it) }
            // Ceiling of the percentage, clamped to 1..total. Example: 50% of 5 items gives
            // (250+99)/100=3; 0% of 5 gives 0, clamped to 1.
            val need = if (total == 0) 0 else ((lv.unlockPercent * total + 99) / 100).coerceIn(1, total)
            // unlockAllLevels opens every level but does not change the passed chain.
            val st = LevelState(lv, cids, qids, done, need, unlocked || child.settings.unlockAllLevels)
            if (!st.passed) unlocked = false
            out.add(st)
        }
        return out
    }

    /** Items that belong only to locked levels; hidden from navigation. */
    private fun closedItems(child: Child): Pair<Set<Long>, Set<Long>> {
        val levels = levelStates(child)
        // With no closed level, nothing is hidden.
        if (levels.none { !it.open }) return emptySet<Long>() to emptySet()
        val openC = levels.filter { it.open }.flatMap { it.contentIds }.toSet()
        // An item that also sits in an open level stays visible.
        val closedC = levels.filter { !it.open }.flatMap { it.contentIds }.toSet() - openC
        val openQ = levels.filter { it.open }.flatMap { it.quizIds }.toSet()
        val closedQ = levels.filter { !it.open }.flatMap { it.quizIds }.toSet() - openQ
        return closedC to closedQ
    }

    // ═══════════════ speech clips ═══════════════

    private var speechMap: Map<String, Media> = emptyMap()
    /**
     * Identity check on the catalog object: every sync publishes a new object, which triggers a
     * rebuild of speechMap.
     */
    private var speechOf: Catalog? = null

    /**
     * Trims and collapses runs of whitespace, so "a  b\n" and "a b" match. With duplicate texts,
     * the last clip in the catalog wins.
     */
    private fun normText(t: String) = Regex("\\s+").replace(t.trim(), " ")

    /** Recorded clip for a text, matched after whitespace normalization. */
    fun speech(text: String): Media? {
        val cat = _catalog.value
        if (speechOf !== cat) {
            speechMap = cat.speech.associate { normText(it.text) to it.audio }
            speechOf = cat
        }
        return speechMap[normText(text)]
    }

    // ═══════════════ Dandoon messages ═══════════════

    /** Message for a context (or key): exact stage first, then stage-less, then any. */
    fun dandoon(context: String, stageId: Int?): DandoonMsg? {
        val pool = _catalog.value.dandoonMessages.filter { it.context == context || it.key == context }
        // Example: for stage 2, a message with stage 2 wins over one with no stage, which wins
        // over one for another stage.
        return pool.firstOrNull { it.stageId == stageId } ?: pool.firstOrNull { it.stageId == null } ?: pool.firstOrNull()
    }

    // ═══════════════ MEDIA / OFFLINE FILES ═══════════════

    internal fun mediaDir(): File = File(appContext.filesDir, "media").also { it.mkdirs() }

    /**
     * The extension is the text after the last dot of the last path segment, without any query,
     * capped at 5 characters, or "bin" when that segment has no dot. Example: "clip.mp3?v=2" gives
     * "mp3".
     */
    private fun ext(m: Media): String =
        m.url.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "bin").take(5)

    /**
     * The checksum prefix is in the name, so a new checksum gives a new file and download deletes
     * the old one. An empty checksum gives "<id>_.<ext>".
     */
    fun mediaFile(m: Media): File =
        File(mediaDir(), "${m.id}_${m.checksum.take(10)}.${ext(m)}")

    /** Local file URI if downloaded, else the remote URL. */
    fun mediaSource(m: Media?): String? {
        if (m == null || m.url.isBlank()) return null
        val f = mediaFile(m)
        // A zero-length file counts as not downloaded, so playback streams instead.
        return if (f.exists() && f.length() > 0) f.toURI().toString() else mediaUrl(m)
    }

    /** /uploads/... path of m.url on the configured server; falls back to m.url. */
    fun mediaUrl(m: Media): String {
        val u = m.url
        // Example: server "host/api/" and url "cdn/a/uploads/x.png" give "host/uploads/x.png".
        // "/api/" at index 0 is ignored.
        val upPos = u.indexOf("/uploads/")
        val apiPos = prefs.serverUrl.indexOf("/api/")
        if (upPos >= 0 && apiPos > 0) return prefs.serverUrl.substring(0, apiPos) + u.substring(upPos)
        return u
    }

    fun isDownloaded(m: Media?): Boolean {
        // A null media means there is nothing to fetch, so it counts as done.
        m ?: return true
        val f = mediaFile(m); return f.exists() && f.length() > 0
    }

    /**
     * Bumped after each new file is stored, so observers can reload media views; not bumped when
     * the file was already there.
     */
    internal val _mediaTick = MutableStateFlow(0)
    val mediaTick: StateFlow<Int> = _mediaTick.asStateFlow()

    suspend fun download(m: Media): Boolean = withContext(Dispatchers.IO) {
        try {
            val target = mediaFile(m)
            // Fast path: an existing non-empty file is trusted without re-hashing.
            if (target.exists() && target.length() > 0) return@withContext true
            val req = okhttp3.Request.Builder().url(mediaUrl(m)).build()
            api.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext false
                val body = resp.body ?: return@withContext false
                // The ".part" file sits next to the target, so the rename stays within one
                // directory.
                val tmp = File(target.parentFile, target.name + ".part")
                tmp.outputStream().use { out ->
                    body.byteStream().copyTo(out, 8 * 1024)
                }
                // The checksum is compared with lowercase hex from sha256. An empty checksum skips
                // verification.
                if (m.checksum.isNotEmpty() && sha256(tmp) != m.checksum) { tmp.delete(); return@withContext false }
                if (!tmp.renameTo(target)) { tmp.delete(); return@withContext false }
                // بعد اعتماد النسخة الجديدة تُحذف نسخ الإصدار القديم لهذه الوسيطة
                mediaDir().listFiles { f ->
                    f.name.startsWith("${m.id}_") && f.name != target.name && !f.name.endsWith(".part")
                }?.forEach { it.delete() }
            }
            _mediaTick.value = _mediaTick.value + 1
            true
        } catch (_: Exception) { false }
    }

    /**
     * Streams the file in 64 KiB chunks, so large videos are never fully in memory.
     */
    internal fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = ins.read(buf); if (n <= 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits; Locale.US keeps the digits ASCII.
        return md.digest().joinToString("") { "%02x".format(Locale.US, it) }
    }

    /** Media of a content to keep offline; without includeHeavy the video file is skipped. */
    fun offlineMedia(c: Content, includeHeavy: Boolean): List<Media> {
        val out = mutableListOf<Media>()
        c.thumbnail?.let { out.add(it) }
        // Only c.media is checked for video; other entries are always listed. Duplicates are
        // possible, and wanted removes them.
        c.media?.let { if (includeHeavy || it.kind != "video") out.add(it) }
        c.story?.pages?.forEach { p ->
            p.image?.let { out.add(it) }
            p.sentences.forEach { s -> s.audio?.let { out.add(it) } }
        }
        c.game?.pkg?.let { out.add(it) }
        c.game?.media?.values?.forEach { out.add(it) }
        return out
    }

    // ═══════════════ child voices ═══════════════

    internal val voiceLock = Mutex()

    fun startChildVoices() {
        // Only parent devices fetch children's voices.
        if (prefs.role != "parent") return
        appScope.launch {
            voiceLock.withLock {
                // Name clips and speech clips of every child, missing ones only, downloaded one
                // after another under voiceLock.
                _me.value?.children.orEmpty()
                    .flatMap { listOfNotNull(it.nameAudio) + it.speech.map { s -> s.audio } }
                    .filter { it.url.isNotBlank() && !isDownloaded(it) }
                    .distinctBy { it.id }
                    .forEach { download(it) }
            }
            // Runs after the lock is released.
            pollChildVoices()
        }
    }

    // ═══════════════ offline ═══════════════

    data class OfflineState(
        val running: Boolean = false, val done: Int = 0, val total: Int = 0,
        val failed: Int = 0, val videosWaiting: Int = 0, val checked: Boolean = false,
    )

    /**
     * Progress for the UI; every update replaces the whole state.
     */
    private val _offline = MutableStateFlow(OfflineState())
    val offline: StateFlow<OfflineState> = _offline.asStateFlow()

    /** Starts the offline download in the background. */
    fun startOffline() { appScope.launch { startOfflineDownload() } }

    /** All media to keep offline: children, speech, Dandoon, sections, stickers, themes,
     *  contents, English packs and quizzes. Videos only with includeVideo. */
    private fun wanted(includeVideo: Boolean): List<Media> {
        val cat = _catalog.value
        val list = mutableListOf<Media>()
        (_me.value?.children ?: emptyList()).forEach { c ->
            c.photo?.let { list.add(it) }; c.nameAudio?.let { list.add(it) }
            c.speech.forEach { list.add(it.audio) }
        }
        cat.speech.forEach { list.add(it.audio) }
        cat.dandoonMessages.mapNotNull { it.audio }.forEach { list.add(it) }
        cat.sections.mapNotNull { it.icon }.forEach { list.add(it) }
        cat.stickers.mapNotNull { it.image }.forEach { list.add(it) }
        cat.themes.mapNotNull { it.cover }.forEach { list.add(it) }
        cat.contents.forEach { list.addAll(offlineMedia(it, includeVideo)) }
        list.addAll(En.offlineMedia())
        // quiz questions: prompt and option media
        cat.quizzes.forEach { q -> q.questions.forEach { qq -> qq.promptAudio?.let { list.add(it) }; qq.promptImage?.let { list.add(it) }; qq.options.forEach { a -> a.image?.let { list.add(it) }; a.audio?.let { list.add(it) } } } }
        // Blank URLs are dropped and duplicates by id keep the first occurrence.
        return list.filter { it.url.isNotBlank() }.distinctBy { it.id }
    }

    /** Download missing files (AR + EN), updating progress live, then unpack game packages.
     *  A call while a run is active makes that run repeat instead of starting a second one. */
    suspend fun downloadOffline(onProgress: (Int, Int) -> Unit = { _, _ -> }) {
        // A second caller does not wait; it sets the flag, and the active loop runs one more pass.
        if (!offlineLock.tryLock()) { offlineAgain = true; return }
        try {
            var prevFailed = emptySet<Long>()
            do {
                offlineAgain = false
                // On metered networks videos are skipped and only counted in videosWaiting.
                val videos = isUnmetered()                  // unmetered → pull videos too
                val waiting = if (videos) 0 else wanted(true).count { it.kind == "video" && !isDownloaded(it) }
                // sortedBy on a boolean puts false first, so small files come before videos.
                val todo = wanted(videos).filter { !isDownloaded(it) }.sortedBy { it.kind == "video" }
                // nothing new since the last run and everything left failed before → stop
                if (todo.isNotEmpty() && prevFailed.isNotEmpty() && todo.all { it.id in prevFailed }) break
                if (todo.isEmpty()) {
                    _offline.value = OfflineState(checked = true, videosWaiting = waiting)
                } else {
                    // Offline: everything left is reported failed and the loop ends.
                    if (!isOnline()) { _offline.value = OfflineState(total = todo.size, failed = todo.size, videosWaiting = waiting, checked = true); break }
                    _offline.value = OfflineState(running = true, total = todo.size, videosWaiting = waiting)
                    var done = 0; var failed = 0; val newFailed = mutableSetOf<Long>()
                    for (m in todo) {
                        // one retry before counting the file as failed
                        if (!download(m) && !download(m)) { failed++; newFailed.add(m.id) }
                        // A short pause between files spreads out network use and progress
                        // updates.
                        delay(150)
                        done++; _offline.value = OfflineState(running = true, done = done, total = todo.size, failed = failed, videosWaiting = waiting)
                        onProgress(done, todo.size)
                    }
                    prevFailed = newFailed
                    _offline.value = OfflineState(done = todo.size, total = todo.size, failed = failed, videosWaiting = waiting, checked = true)
                }
                // one after another, never two packages at once
                _catalog.value.contents.filter { it.game?.pkg != null }.forEach { unzipGame(it) }
            } while (offlineAgain)
        } finally { offlineLock.unlock() }
    }
    /**
     * Read and written by different coroutines, possibly on different threads.
     */
    @Volatile private var offlineAgain = false
    private val offlineLock = Mutex()

    /** Extract package into filesDir/games/<contentId>/ → returns the entry file. */
    suspend fun unzipGame(c: Content): File? = withContext(Dispatchers.IO) { unpackGame(c) }

    /** Entry file of a game package from payload.entry; index.html when missing or blank. */
    internal fun gameEntry(c: Content): String =
        runCatching { c.payload.jsonObject["entry"]?.jsonPrimitive?.content }
            .getOrNull()?.takeIf { it.isNotBlank() } ?: "index.html"

    fun isOnline(): Boolean {
        // Each null (no service, no active network, no capabilities) means false.
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Checks the INTERNET capability only, not that the network was validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun isUnmetered(): Boolean {
        val cm = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    // ═══════════════ NOTIFICATIONS ═══════════════

    private val _notices = MutableStateFlow(NoticesResponse())
    val notices: StateFlow<NoticesResponse> = _notices.asStateFlow()
    suspend fun refreshNotices() {
        // Only parents have notices; a failed fetch keeps the old list.
        if (prefs.role != "parent") return
        runCatching { _notices.value = api.notices() }
    }
    suspend fun markNoticesRead() {
        // Skips the server call when nothing is unread.
        if (_notices.value.unread == 0) return
        runCatching {
            api.noticesRead()
            // The local list is marked read only after the server call succeeds.
            _notices.value = _notices.value.copy(unread = 0, notifications = _notices.value.notifications.map { it.copy(read = true) })
        }
    }

    // ═══════════════ local learning state ═══════════════

    /** Edits local state under the io lock and persists it to local.json. */
    private suspend fun editLocal(block: (LocalState) -> LocalState): Boolean = ioLock.withLock {
        // The flow is updated before the write, so memory changes even when persisting fails; the
        // write result is returned.
        val next = block(_local.value); _local.value = next; writeFile("local.json", next)
    }

    suspend fun markOpened(childId: Long, contentId: Long): Boolean = editLocal { s ->
        val k = "$childId:$contentId"
        // The first open creates the entry with the current time.
        val p = s.progress[k] ?: LocalProgress(childId, contentId, nowIso())
        s.copy(progress = s.progress + (k to p.copy(timesOpened = p.timesOpened + 1, dirty = true)))
    }

    suspend fun markProgress(childId: Long, contentId: Long, pct: Int, position: Int? = null): Boolean = editLocal { s ->
        val k = "$childId:$contentId"
        val p = s.progress[k] ?: LocalProgress(childId, contentId, nowIso())
        // progressPct never goes down; lastPosition is replaced, even by null.
        s.copy(progress = s.progress + (k to p.copy(progressPct = maxOf(p.progressPct, pct),
            lastPosition = position, dirty = true)))
    }

    suspend fun markCompleted(childId: Long, contentId: Long, stars: Int = 3): List<Sticker> {
        // Filled inside the lambda, then returned once editLocal has finished.
        var newStickers = emptyList<Sticker>()
        editLocal { s ->
            val k = "$childId:$contentId"
            val p = s.progress[k] ?: LocalProgress(childId, contentId, nowIso())
            var n = s.copy(progress = s.progress + (k to p.copy(
                progressPct = 100, stars = maxOf(p.stars, stars), completed = true,
                completedAt = p.completedAt ?: nowIso(), dirty = true)))
            // Stickers are checked against the new state, so this completion already counts.
            newStickers = earnedStickers(n, childId)
            for (st in newStickers) n = n.copy(stickers = n.stickers +
                LocalSticker(childId, st.id, nowIso(), "content:$contentId"))
            n
        }
        return newStickers
    }

    suspend fun recordAttempt(a: AttemptUp, rewardStickerId: Int?): List<Sticker> {
        var newStickers = emptyList<Sticker>()
        editLocal { s ->
            var n = s.copy(attempts = s.attempts + a, quizzesDone = s.quizzesDone + "${a.childId}:${a.quizId}")
            val earned = earnedStickers(n, a.childId).map { it.id }.toMutableSet()
            rewardStickerId?.let { sid ->
                if (n.stickers.none { it.childId == a.childId && it.stickerId == sid } && a.score * 2 >= a.total)
                    earned.add(sid)
            }
            // Ids missing from the catalog are dropped here.
            newStickers = _catalog.value.stickers.filter { it.id in earned }
            for (st in newStickers) n = n.copy(stickers = n.stickers +
                LocalSticker(a.childId, st.id, nowIso(), "quiz:${a.quizId}"))
            n
        }
        return newStickers
    }

    /** Sticker rules on the device: complete_content (content_type/count), complete_quiz (count). */
    private fun earnedStickers(s: LocalState, childId: Long): List<Sticker> {
        val owned = s.stickers.filter { it.childId == childId }.map { it.stickerId }.toSet()
        val done = s.progress.values.filter { it.childId == childId && it.completed }
        val quizzes = s.quizzesDone.count { it.startsWith("$childId:") }
        return _catalog.value.stickers.filter { st ->
            if (st.id in owned) return@filter false
            val rule = runCatching { st.rule.jsonObject }.getOrNull()
            // A missing or non-integer count means 1.
            val cnt = rule?.get("count")?.jsonPrimitive?.intOrNull ?: 1
            when (st.ruleType) {
                "complete_content" -> {
                    val type = rule?.get("content_type")?.jsonPrimitive?.content
                    // Without content_type, every completion counts; content no longer in the
                    // catalog does not match a given type.
                    done.count { type == null || content(it.contentId)?.type == type } >= cnt
                }
                "complete_quiz" -> quizzes >= cnt
                else -> false
            }
        }
    }

    /**
     * The larger of local and server totals, so neither side lowers the shown count.
     */
    fun starsOf(childId: Long): Int =
        maxOf(_local.value.stars[childId.toString()] ?: 0, child(childId)?.starsTotal ?: 0)

    /** Best-of stars per key (0..3) plus 2 stars for each skill seen for the first time; returns stars gained. */
    suspend fun awardStars(childId: Long, key: String, stars: Int, skillIds: List<Int> = emptyList()): Int {
        var gained = 0
        editLocal { s ->
            val k = "$childId:$key"
            val old = s.best[k] ?: 0
            // Only the improvement over the best for this key counts. Example: best 1, new 3 gives
            // 2; best 3, new 2 gives 0.
            val fresh = (stars.coerceIn(0, 3) - old).coerceAtLeast(0)
            val seen = s.skillsSeen[childId.toString()] ?: emptyList()
            // New skills count only on a nonzero result; each gives 2 stars.
            val newSkills = if (stars > 0) skillIds.filter { it !in seen }.distinct() else emptyList()
            gained = fresh + newSkills.size * 2
            // The new total builds on starsOf, the larger of local and server. Example: local 10,
            // server 12, gained 4 stores 16. Under the lock, _local.value equals s.
            if (gained != 0) s.copy(
                best = s.best + (k to maxOf(old, stars.coerceIn(0, 3))),
                skillsSeen = s.skillsSeen + (childId.toString() to seen + newSkills),
                stars = s.stars + (childId.toString() to starsOf(childId) + gained),
                starsDirty = true)
            else s
        }
        return gained
    }

    /** Grants stars only the first time a key is seen; returns stars gained. */
    suspend fun grantOnce(childId: Long, key: String, stars: Int): Int {
        var gained = 0
        editLocal { s ->
            val k = "$childId:once:$key"
            // The "once" key is stored in best with 1 as a marker; a later call with the same key
            // gains nothing.
            if (!s.best.containsKey(k) && stars > 0) {
                gained = stars
                s.copy(
                    best = s.best + (k to 1),
                    stars = s.stars + (childId.toString() to starsOf(childId) + stars),
                    starsDirty = true)
            } else s
        }
        return gained
    }

    fun isCompleted(childId: Long, contentId: Long): Boolean =
        _local.value.progress["$childId:$contentId"]?.completed == true

    fun stickersOf(childId: Long): List<LocalSticker> =
        _local.value.stickers.filter { it.childId == childId }

    // ═══════════════ usage ═══════════════

    suspend fun addUsage(childId: Long, section: String, seconds: Int, newSession: Boolean): Boolean = editLocal { s ->
        val date = LocalDate.now().toString()
        // One entry per child, local date and section, e.g. "5|<today>|stories".
        val k = "$childId|$date|$section"
        val u = s.usage[k] ?: LocalUsage(childId, date, section)
        s.copy(usage = s.usage + (k to u.copy(seconds = u.seconds + seconds,
            sessions = u.sessions + if (newSession) 1 else 0, dirty = true)))
    }

    /** Today's usage: the larger of the local seconds and the server's count in the child summary. */
    fun usedTodaySec(childId: Long): Int {
        val date = LocalDate.now().toString()
        val local = _local.value.usage.values.filter { it.childId == childId && it.date == date }.sumOf { it.seconds }
        // The larger value, so an upload that already reached the server is not counted twice.
        return maxOf(local, child(childId)?.usedTodaySec ?: 0)
    }

    // ═══════════════ UPLOAD ═══════════════

    /** true = nothing to send or everything reached the server,
     *  false = network/server failure; the queue is kept for a later retry. */
    suspend fun uploadPending(): Boolean {
        // English uploads run first and always, even when the main upload will fail; both must
        // succeed for true.
        val enOk = En.uploadPending()
        return uploadMain() && enOk
    }

    private suspend fun uploadMain(): Boolean {
        // Snapshot of the state sent; after success, later edits are compared against it so
        // nothing newer is lost.
        val s = _local.value
        val progress = s.progress.values.filter { it.dirty }.map {
            ProgressUp(it.childId, it.contentId, if (it.completed) "completed" else "started",
                it.progressPct, it.stars, it.timesOpened, it.lastPosition, it.firstAt, it.completedAt)
        }
        val attempts = s.attempts          // full set
        val usage = s.usage.values.filter { it.dirty }.map { UsageUp(it.childId, it.date, it.section, it.seconds, it.sessions) }
        val stickers = s.stickers.filter { !it.uploaded }.map { StickerUp(it.childId, it.stickerId, it.earnedAt, it.sourceRef) }
        // Stars are sent only when dirty; keys that are not numbers are skipped.
        val stars = if (s.starsDirty) s.stars.mapNotNull { (cid, v) -> cid.toLongOrNull()?.let { StarsUp(it, v) } } else emptyList()
        val crashes = CrashLog.pending()
        val body = UploadBody(progress, attempts, usage, stickers, stars, crashes)
        // Nothing to send returns true without a network call.
        if (body.progress.isEmpty() && body.attempts.isEmpty() && body.usage.isEmpty() &&
            body.stickers.isEmpty() && body.stars.isEmpty() && body.crashes.isEmpty()) return true

        return try {
            // Any exception from upload leaves the local queue unchanged and returns false.
            api.upload(body)
            if (body.crashes.isNotEmpty()) CrashLog.clear()
            val sentAttempts = body.attempts.map { it.clientUuid }.toSet()
            // Usage from earlier days is dropped after a successful upload.
            val today = LocalDate.now().toString()
            editLocal { cur ->
                cur.copy(
                    progress = cur.progress.mapValues { (k, v) -> if (s.progress[k] == v) v.copy(dirty = false) else v },  // only what was sent
                    attempts = cur.attempts.filterNot { it.clientUuid in sentAttempts },  // sent ones go, newer ones stay
                    usage = cur.usage.filterValues { it.date == today }       // only today's usage is kept
                        .mapValues { (k, v) -> if (s.usage[k] == v) v.copy(dirty = false) else v },  // only what was sent
                    stickers = cur.stickers.map { if (it in s.stickers) it.copy(uploaded = true) else it },
                    // stays dirty if stars changed while uploading
                    starsDirty = if (body.stars.isNotEmpty() && cur.stars == s.stars) false else cur.starsDirty)
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    // ═══════════════ utility ═══════════════

    fun newAttemptUuid(): String = UUID.randomUUID().toString()

    /**
     * ISO_LOCAL_DATE_TIME may add fractions of a second; take(19) keeps "yyyy-MM-ddTHH:mm:ss".
     */
    fun nowIso(): String =
        LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).take(19)

    /**
     * Accepts a space or 'T' between date and time and ignores fractions; null or unparsable input
     * gives null.
     */
    fun parseDt(s: String?): LocalDateTime? =
        runCatching { LocalDateTime.parse(s!!.replace(' ', 'T').take(19)) }.getOrNull()
}
