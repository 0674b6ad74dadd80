/*
 * Plays one catalog content for a child and records progress and completion. ContentScreen chooses
 * a player with playerOf, finds where to resume, marks the content opened, swaps
 * ChildSession.currentSection while shown, and hands quiz contents to QuizScreen. The story, video
 * and audio players report a percent and a position through progress(), and each player's finish
 * callback runs complete(), which saves completion, awards stars and then shows Celebrate on top
 * of the player. Celebrate's button pops the back stack. The video and audio players are released
 * when their composable leaves composition.
 */
package iq.ailati.app.ui.kid

import android.media.MediaPlayer
import android.net.Uri
import android.webkit.WebView
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import iq.ailati.app.child.Calm
import iq.ailati.app.child.ChildSession
import iq.ailati.app.child.Personal
import iq.ailati.app.child.Phrases
import iq.ailati.app.child.Say
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.Child
import iq.ailati.app.data.Content
import iq.ailati.app.data.Repo
import iq.ailati.app.data.Sticker
import iq.ailati.app.data.StoryPage
import iq.ailati.app.ui.common.Dandoon
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.Mood
import iq.ailati.app.ui.common.Stars
import iq.ailati.app.ui.common.fitHeight
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.readable
import iq.ailati.app.ui.kid.games.GameScreen
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Players the screen knows; a type outside these is played by what its data holds.
private val Players = setOf("story", "video", "audio", "video_youtube", "coloring", "game", "quiz")

/** Player of a content: its type's renderer, else its type, else what its data holds. */
private fun playerOf(c: Content): String =
    Repo.catalog.value.contentTypes.firstOrNull { it.code == c.type }?.renderer?.takeIf { it in Players }
        ?: c.type.takeIf { it in Players }
        ?: when {
            // The data fallback tries story, then game, then YouTube ids, so a content holding
            // both a story and a game plays as a story.
            c.story != null -> "story"
            c.game != null -> "game"
            // Either YouTube id is enough; otherwise the media kind decides, and an empty kind or
            // one the player when in ContentScreen does not list reaches NotPlayable.
            c.youtubeVideoId != null || c.youtubePlaylistId != null -> "video_youtube"
            else -> c.media?.kind.orEmpty()
        }

// Spoken hint at the start of a colouring page or a game, by template.
private val Hints = mapOf(
    "coloring" to Phrases.COLORING, "memory" to Phrases.MEMORY, "puzzle" to Phrases.PUZZLE,
    "matching" to Phrases.MATCHING, "counting" to Phrases.COUNT, "bubbles" to Phrases.BUBBLES,
    "sound_match" to Phrases.SOUND_MATCH,
)

/** Stars, new stickers, stars gained and invite bonus of a finished content. */
private data class Finish(val stars: Int, val stickers: List<Sticker>, val gained: Int, val bonus: Int)

@Composable
fun ContentScreen(child: Child, nav: NavController, id: Long) {
    // An id missing from the catalog leaves nothing to play; the pop runs inside LaunchedEffect,
    // so navigation happens after composition, not during it.
    val c = Repo.content(id)
    if (c == null) {
        LaunchedEffect(Unit) { nav.popBackStack() }
        return
    }
    // Remembered per id, so a catalog change while the screen is open does not switch the player.
    val player = remember(id) { playerOf(c) }
    val scope = rememberCoroutineScope()
    // Stays null until complete() finishes its suspend calls; a non-null value draws Celebrate
    // over the player.
    var result by remember { mutableStateOf<Finish?>(null) }
    // Set before any suspend call in complete(), so a second finish during those awaits is
    // ignored.
    var finished by remember { mutableStateOf(false) }
    // A finished content starts over; an unfinished one resumes at its last page or second.
    val from = remember(id) {
        // Keyed childId:contentId, e.g. child 7 and content 42 read "7:42"; a record with
        // completed false and lastPosition 3 resumes a story at page index 3 or a video at second
        // 3, while a completed or absent record gives 0.
        Repo.local.value.progress["${child.id}:$id"]?.takeIf { !it.completed }?.lastPosition ?: 0
    }

    // Opened once per visit; usage time counts under the content's section while it plays.
    LaunchedEffect(id) {
        // The hint is looked up by player first, then by the game's template, e.g. a game with
        // template "memory" gets Phrases.MEMORY; with no match nothing is spoken.
        Repo.markOpened(child.id, id)
        (Hints[player] ?: c.game?.template?.let { Hints[it] })?.let { Speaker.speak(it) }
    }
    DisposableEffect(id) {
        // The previous section is kept so onDispose can put it back when the visit ends.
        val before = ChildSession.currentSection
        // Falls back to the player name when the content's sectionId matches no catalog section.
        ChildSession.currentSection = Repo.catalog.value.sections.firstOrNull { it.id == c.sectionId }?.code ?: player
        // Leaving also calls Speaker.stop, so a reading started on this screen is cut when the
        // screen goes.
        onDispose { ChildSession.currentSection = before; Speaker.stop() }
    }

    fun progress(pct: Int, position: Int) {
        // Launched on the screen's coroutine scope, which Compose cancels when the screen leaves
        // composition, so a write still suspended at that moment is cancelled with it.
        scope.launch { Repo.markProgress(child.id, id, pct, position) }
    }
    // Completion counts once per visit: best-of stars for the content, stickers, and the pending
    // invite bonus announced with the celebration.
    fun complete(stars: Int) {
        if (finished) return
        finished = true
        scope.launch {
            val stickers = Repo.markCompleted(child.id, id, stars)
            // Keyed "c:" plus the content id, e.g. "c:42"; the returned count is shown in
            // Celebrate only when it is positive.
            val gained = Repo.awardStars(child.id, "c:$id", stars, c.skills)
            // The pending bonus is read by the child's id as a string; an absent entry counts as
            // 0.
            val bonus = Repo.local.value.bonusToShow[child.id.toString()] ?: 0
            // markBonusShown runs only for a positive bonus, after the value has been read for
            // this celebration.
            if (bonus > 0) markBonusShown(child)
            Sfx.play(Sfx.S.TADA)
            // Set last, so Celebrate appears with every value already in place.
            result = Finish(stars, stickers, gained, bonus)
        }
    }

    // The effects above have already run, so a quiz content is still marked opened and still sets
    // the current section.
    if (player == "quiz") {
        // A quiz content plays its quiz; the quiz marks the content completed.
        val q = Repo.catalog.value.quizzes.firstOrNull { it.contentId == id }
        // Without a quiz for this content id, control falls through to the when below, where
        // "quiz" has no branch and NotPlayable shows.
        if (q != null) return QuizScreen(child, nav, q.id, id)
    }

    // Celebrate is drawn after the Column in this Box, so it sits on top of the player.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize()) {
            KidTopBar(c.title, nav)
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Story, video, audio, YouTube and colouring finish with 3 stars; a game passes
                // its own count to complete().
                when (player) {
                    "story" -> StoryPlayer(c, from, ::progress) { complete(3) }
                    "video" -> VideoPlayer(c, from, ::progress) { complete(3) }
                    "audio" -> AudioPlayer(c, from, ::progress) { complete(3) }
                    "video_youtube" -> YouTubePlayer(c) { complete(3) }
                    "coloring" -> ColoringBoard(c) { complete(3) }
                    "game" -> GameScreen(child, c) { complete(it) }
                    else -> NotPlayable("هذا المحتوى يحتاج تحديث التطبيق.")
                }
            }
        }
        // Celebrate's continue button leaves the content by popping the back stack.
        result?.let { r -> Celebrate(r.stars, r.stickers, r.gained, r.bonus) { nav.popBackStack() } }
    }
}

/**
 * Shared empty state; players return its Unit result so that nothing after the call is composed.
 */
@Composable
private fun NotPlayable(text: String) {
    Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Dandoon(Mood.THINKING, Modifier.size(fitHeight(140.dp, 0.3f)))
        Text(text, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
    }
}

/** Reads a page: its sentences with their own clips, else its text. */
private fun readPage(p: StoryPage) {
    // Sentences are read in seq order, each Say carrying its text and its own audio clip when it
    // has one.
    if (p.sentences.isNotEmpty()) Speaker.speakParts(p.sentences.sortedBy { it.seq }.map { Say(it.text, it.audio) })
    else Speaker.speak(p.text)
}

@Composable
private fun StoryPlayer(c: Content, from: Int, onProgress: (Int, Int) -> Unit, onDone: () -> Unit) {
    // Sorted by page number once per content id; the list index, not the page number, is what
    // progress stores as the position.
    val pages = remember(c.id) { c.story?.pages.orEmpty().sortedBy { it.no } }
    if (pages.isEmpty()) return NotPlayable("لا توجد صفحات بعد.")
    // A saved position past the end is clamped, e.g. from 9 with 4 pages opens index 3.
    var page by remember { mutableIntStateOf(from.coerceIn(0, pages.lastIndex)) }
    val p = pages[page]
    val colors = LocalKidColors.current
    val wide = LocalScreen.current.landscape
    // A tapped sentence plays alone, cutting the page reading.
    val clip = rememberOneShot()
    // Runs on each page change; the percent counts the shown page as read, e.g. index 1 of 4 gives
    // (1+1)*100/4 = 50 and the last page gives 100. Turning the page within the 300 ms delay
    // cancels this run, so the old page is not read aloud.
    LaunchedEffect(page) {
        onProgress((page + 1) * 100 / pages.size, page)
        delay(300)
        readPage(p)
    }

    // Stops the page reading and any sentence clip before switching, so no audio runs over the new
    // page.
    fun turn(to: Int) { Speaker.stop(); clip.stop(); Sfx.play(Sfx.S.PAGE); page = to }

    val text: @Composable () -> Unit = {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(12.dp)) {
            if (p.sentences.isEmpty()) Text(p.text.orEmpty(), style = MaterialTheme.typography.headlineSmall)
            else p.sentences.sortedBy { it.seq }.forEach { s ->
                Text(
                    s.text, style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).kidClick {
                        // A tapped sentence stops the reading and plays its own clip, or speaks
                        // its text when it has no clip.
                        Speaker.stop()
                        s.audio?.let { clip.play(it) } ?: Speaker.speak(s.text)
                    }.padding(4.dp),
                )
            }
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Landscape splits image and text into equal halves side by side; portrait stacks them
        // with weights 1 and 0.6, giving the image about 62% of the height.
        if (wide) Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            MediaImage(p.image, Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(24.dp)), ContentScale.Fit)
            Box(Modifier.weight(1f)) { text() }
        } else Column(Modifier.weight(1f)) {
            MediaImage(p.image, Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)), ContentScale.Fit)
            Box(Modifier.weight(0.6f)) { text() }
        }
        Row(
            Modifier.readable(640.dp).padding(vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No back button on the first page.
            if (page > 0) RoundButton(Icons.AutoMirrored.Filled.ArrowBack, "الصفحة السابقة", size = 56.dp) { turn(page - 1) }
            RoundButton(Icons.AutoMirrored.Filled.VolumeUp, "اقرأ لي", colors.primary, 56.dp) { clip.stop(); readPage(p) }
            Text("${page + 1} / ${pages.size}", style = MaterialTheme.typography.titleMedium)
            // The last page swaps the next button for a check that stops speech and calls onDone.
            if (page < pages.lastIndex) RoundButton(Icons.AutoMirrored.Filled.ArrowForward, "الصفحة التالية", size = 64.dp) { turn(page + 1) }
            else RoundButton(Icons.Rounded.Check, "انتهيت", okGreen, 64.dp, Sfx.S.POP) { Speaker.stop(); onDone() }
        }
    }
}

/** A file or server video in a VideoView; [from] and progress positions are in seconds. */
@Composable
private fun VideoPlayer(c: Content, from: Int, onProgress: (Int, Int) -> Unit, onDone: () -> Unit) {
    // A null source from Repo.mediaSource shows NotPlayable instead of an empty view.
    val src = Repo.mediaSource(c.media) ?: return NotPlayable("الفيديو غير متوفر.")
    // The listeners are set once in factory; reading done through this delegate calls whichever
    // onDone was passed last.
    val done by rememberUpdatedState(onDone)
    var view by remember { mutableStateOf<VideoView?>(null) }
    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                // Setup failures are caught, leaving a black view that never starts; the view is
                // still stored for the progress loop.
                runCatching {
                    setMediaController(MediaController(ctx).also { it.setAnchorView(this) })
                    setOnPreparedListener { mp ->
                        mp.setVolume(Calm.volume(), Calm.volume())
                        // from is in seconds and seekTo takes milliseconds, e.g. 90 becomes 90000.
                        if (from > 0) seekTo(from * 1000)
                        start()
                    }
                    setOnCompletionListener { done() }
                    // Handled: no system "can't play" dialog over the kid world.
                    setOnErrorListener { _, _, _ -> true }
                    // The URI is set after every listener, so the prepared and completion handlers
                    // are in place when loading starts.
                    setVideoURI(Uri.parse(src))
                }
                view = this
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
        onRelease = { runCatching { it.stopPlayback() } },
    )
    // Every 5 s, and only while playing with a known duration, reports percent and seconds, e.g.
    // 30000 of 120000 ms gives 25% at second 30; the loop ends when the composable leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(5000)
            view?.let { v ->
                runCatching { if (v.isPlaying && v.duration > 0) onProgress(v.currentPosition * 100 / v.duration, v.currentPosition / 1000) }
            }
        }
    }
}

/** Audio content with MediaPlayer: cover, play/pause and a progress bar. */
@Composable
private fun AudioPlayer(c: Content, from: Int, onProgress: (Int, Int) -> Unit, onDone: () -> Unit) {
    val src = Repo.mediaSource(c.media) ?: return NotPlayable("الصوت غير متوفر.")
    val done by rememberUpdatedState(onDone)
    var mp by remember { mutableStateOf<MediaPlayer?>(null) }
    var playing by remember { mutableStateOf(false) }
    var pos by remember { mutableFloatStateOf(0f) }
    // Keyed on src, so a new source disposes the old player before the next one is built.
    DisposableEffect(src) {
        // A player whose setup throws is released at once.
        var made: MediaPlayer? = null
        val p = runCatching {
            MediaPlayer().also { made = it }.apply {
                setDataSource(src)
                setVolume(Calm.volume(), Calm.volume())
                // Seeks to the saved second before starting, then marks playing so the button
                // shows pause.
                setOnPreparedListener { if (from > 0) it.seekTo(from * 1000); it.start(); playing = true }
                // Completion fills the bar and calls the latest onDone.
                setOnCompletionListener { playing = false; pos = 1f; done() }
                prepareAsync()
            }
        }.onFailure { runCatching { made?.release() } }.getOrNull()
        // Null when setup failed; the button and the progress loop then do nothing.
        mp = p
        // Release and clear happen together, so the loop and button stop reaching a released
        // player.
        onDispose { runCatching { p?.release() }; mp = null }
    }
    LaunchedEffect(Unit) {
        // Counts only ticks while playing, so progress is saved every 5 playing seconds while the
        // bar moves every second; e.g. pos 0.37 saves 37.
        var tick = 0
        while (true) {
            delay(1000)
            mp?.let { p ->
                runCatching {
                    if (p.isPlaying && p.duration > 0) {
                        pos = p.currentPosition.toFloat() / p.duration
                        if (++tick % 5 == 0) onProgress((pos * 100).toInt(), p.currentPosition / 1000)
                    }
                }
            }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(24.dp).readable(640.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        MediaImage(c.thumbnail, Modifier.size(fitHeight(260.dp, 0.4f)).clip(RoundedCornerShape(32.dp)))
        Gap(20.dp)
        LinearProgressIndicator(progress = { pos }, modifier = Modifier.fillMaxWidth().height(12.dp).clip(CircleShape))
        Gap(20.dp)
        RoundButton(if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (playing) "إيقاف" else "تشغيل", size = 80.dp) {
            // The icon state is read back from the player rather than flipped, so it matches even
            // when start or pause throws.
            mp?.let { p -> runCatching { if (p.isPlaying) p.pause() else p.start() }; playing = runCatching { p.isPlaying }.getOrDefault(false) }
        }
    }
}

/** YouTube through the IFrame player in a WebView; its end reaches the app through [YtBridge]. */
@Composable
private fun YouTubePlayer(c: Content, onDone: () -> Unit) {
    // Without a connection no WebView is built; the offline phrase is spoken once and NotPlayable
    // is shown.
    if (!Repo.isOnline()) {
        LaunchedEffect(Unit) { Speaker.speak(Phrases.OFFLINE) }
        return NotPlayable("هذا يحتاج إلى الإنترنت. هيّا نقرأ قصة أو نلوّن!")
    }
    val scope = rememberCoroutineScope()
    val done by rememberUpdatedState(onDone)
    // A playlist ends after its last video.
    val target = c.youtubeVideoId?.let { "videoId:'$it'," }.orEmpty() +
        (c.youtubePlaylistId?.let { "playerVars:{listType:'playlist',list:'$it',playsinline:1,rel:0,autoplay:1}," } ?: "playerVars:{playsinline:1,rel:0,autoplay:1},")
    // The page's onStateChange acts only on state 0, the IFrame API's ended state, and calls
    // Yt.ended() when there is no playlist or the index is at its last entry.
    val html = """<!doctype html><html><body style="margin:0;background:#000"><div id="p"></div>
<script src="https://www.youtube.com/iframe_api"></script><script>
function onYouTubeIframeAPIReady(){new YT.Player('p',{width:'100%',height:'100%',$target
events:{onStateChange:function(e){if(e.data!==0)return;var l=e.target.getPlaylist();
if(!l||e.target.getPlaylistIndex()>=l.length-1)Yt.ended();}}});}
</script></body></html>"""
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript is needed for the IFrame API script, and autoplay:1 relies on
                // playback being allowed without a user gesture.
                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = false
                // Called on a WebView thread: completion runs back on the screen's scope.
                addJavascriptInterface(YtBridge { scope.launch { done() } }, "Yt")
                // The HTML is loaded with an https base URL, so the page gets that origin instead
                // of a data URL's.
                loadDataWithBaseURL("https://www.youtube-nocookie.com/", html, "text/html", "utf-8", null)
            }
        },
        modifier = Modifier.fillMaxSize().background(Color.Black),
        onRelease = { it.destroy() },
    )
}

/** Celebration over a finished content or quiz: stars, stars gained, new stickers, invite bonus. */
@Composable
fun Celebrate(stars: Int, stickers: List<Sticker>, gained: Int, bonus: Int = 0, onDone: () -> Unit) {
    val colors = LocalKidColors.current
    LaunchedEffect(Unit) {
        // Phrases are queued in this order and absent ones are dropped, e.g. no stickers, gained 0
        // and bonus 0 speak only BRAVO.
        Speaker.speakAll(listOfNotNull(
            Phrases.BRAVO,
            Phrases.NEW_STICKER.takeIf { stickers.isNotEmpty() },
            Phrases.NEW_STARS.takeIf { gained > 0 },
            Phrases.INVITE_STARS.takeIf { bonus > 0 },
        ))
    }
    Box(
        // Swallows taps, so the content under the celebration stays still.
        Modifier.fillMaxSize().background(Color(0x99000000)).pointerInput(Unit) { detectTapGestures {} },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.padding(24.dp).readable(520.dp).clip(RoundedCornerShape(32.dp)).background(colors.background).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The button stays in view; the rest scrolls on a short screen.
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
                Dandoon(Mood.CHEER, Modifier.size(fitHeight(130.dp, 0.22f)))
                Text(Personal.text(Phrases.BRAVO, ChildSession.child()), style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                Gap(8.dp)
                Stars(stars, 44.dp)
                // Stars gained appear only when above zero; the star rating above is always shown.
                if (gained > 0) Text("+$gained ⭐", style = MaterialTheme.typography.titleLarge, color = starGold, modifier = Modifier.padding(top = 8.dp))
                if (stickers.isNotEmpty()) {
                    Gap()
                    Text("ملصق جديد!", style = MaterialTheme.typography.titleLarge, color = colors.primary)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally)) {
                        stickers.forEach { s ->
                            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(6.dp)) {
                                MediaImage(s.image, Modifier.size(88.dp).aspectRatio(1f), ContentScale.Fit)
                                Text(s.name, style = MaterialTheme.typography.bodyLarge)
                            }
                        }
                    }
                }
                // The invite bonus line shows only for a positive bonus.
                if (bonus > 0) Text("🎁 +$bonus نجمة هدية من عائلة صديقة", style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
            }
            Gap(16.dp)
            // Speaker.stop runs before onDone, so the cheering phrases do not carry over to the
            // next screen.
            RoundButton(Icons.Rounded.Check, "متابعة", okGreen, 72.dp, Sfx.S.POP) { Speaker.stop(); onDone() }
        }
    }
}
