/*
 * Runs one quiz for a child: it loads the quiz, keeps only playable questions, shows them one at a
 * time with a spoken prompt and a grid of options, and logs each tap as an answer with its
 * response time. The screen state (index, picked, startedAt, answers) is shared with the local
 * choose function, which locks input, plays feedback, waits, and then moves to the next question.
 * After the last question, finish saves the attempt in the screen's coroutine scope and hands
 * stars, stickers and gained stars back through a callback that sets result, and the Celebrate
 * overlay appears.
 */
package iq.ailati.app.ui.kid

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import iq.ailati.app.child.Sfx
import iq.ailati.app.child.Speaker
import iq.ailati.app.data.AnswerUp
import iq.ailati.app.data.AttemptUp
import iq.ailati.app.data.Child
import iq.ailati.app.data.QOption
import iq.ailati.app.data.Question
import iq.ailati.app.data.Quiz
import iq.ailati.app.data.Repo
import iq.ailati.app.data.Sticker
import iq.ailati.app.ui.common.Gap
import iq.ailati.app.ui.common.MediaImage
import iq.ailati.app.ui.common.kidClick
import iq.ailati.app.ui.common.LocalScreen
import iq.ailati.app.ui.common.readable
import iq.ailati.app.ui.theme.LocalKidColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Question types the player supports; questions of any other type are filtered out.
private val SupportedTypes = setOf("image_choice", "text_choice", "audio_choice", "true_false", "count")

@Composable
fun QuizScreen(child: Child, nav: NavController, id: Long, contentId: Long?) {
    val quiz = Repo.quiz(id)
    // A missing quiz pops back from inside an effect, so navigation does not happen during
    // composition, and the effect runs only once.
    if (quiz == null) {
        LaunchedEffect(Unit) { nav.popBackStack() }
        return
    }
    val colors = LocalKidColors.current
    // A question is kept only if its type is supported, it has at least two options and at least
    // one option is correct. Keying on id makes the shuffle happen once per quiz rather than on
    // each recomposition.
    val questions = remember(id) {
        quiz.questions
            .filter { it.type in SupportedTypes && it.options.size >= 2 && it.options.any { o -> o.correct } }
            .let { if (quiz.shuffle) it.shuffled() else it }
    }
    var index by remember { mutableIntStateOf(0) }
    // A null picked means the current question still takes an answer. Once set, it locks the
    // options and reveals which answer is correct.
    var picked by remember { mutableStateOf<Long?>(null) }
    // The start time is reset for each question by the effect below, so it measures time per
    // question.
    var startedAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val answers = remember { mutableStateListOf<AnswerUp>() }
    // Holds stars, awarded stickers and gained stars. It stays null until finish reports back.
    var result by remember { mutableStateOf<Triple<Int, List<Sticker>, Int>?>(null) }
    val scope = rememberCoroutineScope()
    val info = LocalScreen.current
    // Captured once, when the screen first composes, and used as the attempt's start timestamp.
    val startedWall = remember { Repo.nowIso() }

    if (questions.isEmpty()) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
            KidTopBar(quiz.title, nav)
            Text("لا توجد أسئلة بعد.", Modifier.padding(24.dp), style = MaterialTheme.typography.titleLarge)
        }
        return
    }
    // The index only advances while it is below lastIndex, so this lookup stays in range.
    val q = questions[index]

    // Keyed on the question id, so a new question restarts the timer and cancels any pending
    // prompt from the previous one. The 400 ms wait comes before the prompt is read aloud.
    LaunchedEffect(q.id) {
        startedAt = System.currentTimeMillis()
        delay(400)
        Speaker.speak(q.promptText, q.promptAudio)
    }

    // Records the answer, then moves on to the next question or finishes the quiz.
    fun choose(o: QOption) {
        // Ignores a second tap while an answer is already being handled.
        if (picked != null) return
        picked = o.id
        answers += AnswerUp(q.id, o.id, o.correct, System.currentTimeMillis() - startedAt)
        if (o.correct) {
            Sfx.play(Sfx.S.SUCCESS)
        }
        // Wrong answers with an explanation: read it and give a little extra time before
        // the next question. Correct answers keep the short pace.
        val explain = if (!o.correct && q.explanation?.isNotBlank() == true) q.explanation else null
        scope.launch {
            if (explain != null) {
                delay(700)
                Speaker.speak(explain)
            }
            // The pause before moving on is 1100 ms for a correct answer. A wrong answer with an
            // explanation waits 700 ms plus 4200 ms, so 4900 ms in total, and a wrong answer
            // without one waits 1900 ms.
            delay(if (o.correct) 1100L else if (explain != null) 4200L else 1900L)
            // On the last question the index stays put and the quiz finishes instead; picked stays
            // set there, so no second answer comes in while the attempt is saved.
            if (index < questions.lastIndex) { picked = null; index++ } else finish(
                scope, answers, child, quiz, questions, startedWall, contentId
            ) { result = it }
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(Modifier.fillMaxSize()) {
        KidTopBar(quiz.title, nav)
        LinearProgressIndicator(
            progress = { (index + 1f) / questions.size },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(10.dp).clip(RoundedCornerShape(5.dp)),
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
                .readable(if (info.landscape) 1000.dp else 760.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Context image at the top, then a row with the Listen button and the prompt.
            q.promptImage?.let {
                MediaImage(it, Modifier.fillMaxWidth(if (info.landscape) 0.4f else 0.7f).aspectRatio(1.3f).clip(RoundedCornerShape(24.dp)), ContentScale.Fit)
            }
            Row(
                Modifier.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The listen button appears only when there is prompt audio or non-blank prompt
                // text to speak.
                if (q.promptAudio != null || !q.promptText.isNullOrBlank()) {
                    RoundButton(Icons.AutoMirrored.Filled.VolumeUp, "استمع للسؤال", size = 56.dp) {
                        Speaker.speak(q.promptText, q.promptAudio)
                    }
                    Spacer(Modifier.width(10.dp))
                }
                q.promptText?.let { Text(it, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center) }
            }

            // Options in a grid: 2 columns in portrait, up to 4 in landscape; short rows
            // are filled up with spacers.
            val shuffled = remember(q.id) { if (q.type == "true_false" || q.type == "count") q.options else q.options.shuffled() }
            // In landscape the column count equals the option count, clamped to 2..4: 3 options
            // give 3 columns and 6 give 4. Portrait always uses 2. True/false and count options
            // keep their given order; other types are shuffled once per question.
            val cols = if (info.landscape) shuffled.size.coerceIn(2, 4) else 2
            // Five options in 4 columns give rows of 4 and 1. The short row is padded with 3
            // weighted spacers further down, so the cells keep equal widths.
            for (row in shuffled.chunked(cols)) {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    for (o in row) {
                        // The states are 0 before any pick, 1 for the correct option (shown once
                        // anything is picked), 2 for the wrong option that was tapped, and 3 for
                        // the other wrong options.
                        val state = when {
                            picked == null -> 0
                            o.correct -> 1
                            o.id == picked -> 2
                            else -> 3
                        }
                        // Only the correct option gets the green border. States 2 and 3 are shown
                        // dimmed through the lower surface alpha instead.
                        val border = when (state) {
                            1 -> okGreen
                            else -> Color.Transparent
                        }
                        Box(
                            Modifier.weight(1f).heightIn(min = 110.dp).clip(RoundedCornerShape(26.dp))
                                .background(if (state == 2 || state == 3) colors.surface.copy(alpha = 0.45f) else colors.surface)
                                .border(5.dp, border, RoundedCornerShape(26.dp))
                                .kidClick(enabled = picked == null) { choose(o) }
                                .padding(10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                o.image?.let { MediaImage(it, Modifier.fillMaxWidth().aspectRatio(1.2f).clip(RoundedCornerShape(18.dp)), ContentScale.Fit) }
                                // Listen button + text directly below it.
                                if (o.audio != null || !o.text.isNullOrBlank()) {
                                    // This per-option listen button reads the option's text or
                                    // audio and has its own click handler.
                                    Box(
                                        Modifier.padding(4.dp).size(48.dp).clip(CircleShape).background(colors.primary)
                                            .kidClick { Speaker.speak(o.text, o.audio) },
                                        contentAlignment = Alignment.Center,
                                    ) { Icon(Icons.AutoMirrored.Filled.VolumeUp, "استمع", tint = Color.White) }
                                }
                                if (!o.text.isNullOrBlank()) Text(o.text!!, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
                            }
                        }
                    }
                    repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }

            // After a wrong answer, surface the explanation (it is also spoken in choose).
            if (picked != null) {
                // The last answer belongs to the current question, because choose appends it when
                // picked is set. The explanation is shown only when that answer was wrong and the
                // explanation is not blank.
                answers.lastOrNull()?.let { last ->
                    if (!last.correct && !q.explanation.isNullOrBlank()) {
                        Gap()
                        Text(q.explanation, style = MaterialTheme.typography.titleMedium, color = colors.primary, textAlign = TextAlign.Center)
                    }
                }
            }
        }
    }
    // Celebrate is drawn inside the outer Box, on top of the quiz. Closing it leaves the screen.
    result?.let { (stars, stickers, gained) ->
        Celebrate(stars, stickers, gained) { nav.popBackStack() }
    }
    }   // end Box
}

/**
 * Scores the attempt and saves it through Repo with the reward sticker id, adds completion
 * stickers when a contentId is given, and awards stars tagged with the distinct skill ids of the
 * questions. It then plays the success sound and passes (stars, unique stickers, gained) to
 * setResult. All of this runs in a coroutine launched on the given scope.
 */
private fun finish(
    scope: CoroutineScope,
    answers: List<AnswerUp>,
    child: Child,
    quiz: Quiz,
    questions: List<Question>,
    startedAt: String,
    contentId: Long?,
    setResult: (Triple<Int, List<Sticker>, Int>) -> Unit,
) {
    scope.launch {
        val score = answers.count { it.correct }
        // toList copies the answers into a plain list for the saved attempt, taken from the shared
        // state list at this moment.
        val attempt = AttemptUp(child.id, quiz.id, Repo.newAttemptUuid(), score, questions.size, answers.toList(), startedAt, Repo.nowIso())
        var stickers = Repo.recordAttempt(attempt, quiz.rewardStickerId)
        val stars = when {
            // Integer arithmetic sets the thresholds at 80% for 3 stars and 50% for 2 stars. For
            // example, 4 of 5 gives 40 >= 40, so 3 stars; 3 of 5 gives 30 < 40 but 6 >= 5, so 2
            // stars; 2 of 5 gives 1 star.
            score * 10 >= questions.size * 8 -> 3
            score * 2 >= questions.size -> 2
            else -> 1
        }
        // Stickers from completing the content item are added to those from the attempt.
        contentId?.let { stickers += Repo.markCompleted(child.id, it, stars) }
        // Award stars under a per-content (or per-quiz) key, with the distinct skills of the questions.
        val skills = questions.mapNotNull { it.skillId }.distinct()
        // The key is "c:<contentId>" when the quiz was opened from a content item, and
        // "q:<quizId>" otherwise.
        val sourceKey = contentId?.let { "c:$it" } ?: "q:${quiz.id}"
        val gained = Repo.awardStars(child.id, sourceKey, stars, skills)
        Sfx.play(Sfx.S.SUCCESS)
        // Duplicates are removed by id, since the attempt and the completion can award the same
        // sticker.
        setResult(Triple(stars, stickers.distinctBy { it.id }, gained))
    }
}
