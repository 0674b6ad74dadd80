/*
 * A Compose section that records a short microphone clip into one cache file, plays it back,
 * uploads it as base64, or removes the copy stored on the server. The recorder and player live in
 * remembered state. A non-null recorder means recording is under way: it decides which buttons
 * show and drives a timed auto-stop. hasTake marks a usable local file, and busy locks the buttons
 * while a network call runs. recorded is read from the server-side fields of the Child passed in.
 * Both media objects are released when the section leaves composition.
 */
package iq.ailati.app.ui.common

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import iq.ailati.app.data.ApiException
import iq.ailati.app.data.Child
import iq.ailati.app.data.Repo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lets the parent record the child's name in their own voice, listen to it,
 * upload it, or delete a previously saved recording.
 */
@Composable
fun NameVoiceSection(child: Child, onMessage: (String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every take reuses this one path, and startRec deletes it first so hasTake can only reflect
    // the newest take.
    val file = remember { File(ctx.cacheDir, "name_rec.m4a") }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    var hasTake by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // This is recomputed from child on each recomposition, so it only changes when the caller
    // passes a Child with different nameAudioBy or nameAudio values.
    val recorded = child.nameAudioBy == "parent" && child.nameAudio != null

    // Stops the current recording; a take only counts if the file has real content.
    fun stopRec() {
        // stop() throws when nothing usable was captured, for example when stopped right after
        // start. The partial file is then deleted so the size check below fails, and release runs
        // either way.
        recorder?.let { r ->
            runCatching { r.stop() }.onFailure { file.delete() }
            r.release()
        }
        recorder = null
        // A file of 800 bytes or less, such as a 500-byte one, leaves hasTake false, so neither
        // the listen button nor the save button appears.
        hasTake = file.exists() && file.length() > 800
    }

    // Playback is released before recording starts. The setters follow the order MediaRecorder
    // requires: audio source, then output format, then encoder and its settings, then prepare.
    fun startRec() {
        player?.release()
        player = null
        file.delete()
        @Suppress("DEPRECATION")
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else MediaRecorder()
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioSamplingRate(44_100)
        r.setAudioEncodingBitRate(96_000)
        r.setOutputFile(file.absolutePath)
        // recorder is assigned only after start succeeds. A failed prepare or start therefore
        // leaves state null, keeps the record button visible, and frees the native recorder.
        runCatching { r.prepare(); r.start(); recorder = r }.onFailure {
            r.release()
            onMessage("تعذّر تشغيل الميكروفون.")
        }
    }

    // Any earlier player is released first. Errors from setDataSource, prepare or start are
    // swallowed, and the player stays stored until the next play or dispose releases it.
    fun play(path: String) {
        player?.release()
        player = MediaPlayer().also { mp ->
            runCatching { mp.setDataSource(path); mp.prepare(); mp.start() }
        }
    }

    // Recording starts from the callback only when the permission was granted; a refusal only
    // shows a message.
    val askMic = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) startRec()
        else onMessage("اسمح للتطبيق باستعمال الميكروفون لتسجيل الاسم.")
    }

    // Auto-stop after 4s.
    LaunchedEffect(recorder) {
        // The effect is keyed on recorder, so it restarts on each new recording and is cancelled
        // when a manual stop sets recorder to null. The re-check after the delay avoids a second
        // stopRec.
        if (recorder != null) {
            delay(4_000)
            if (recorder != null) stopRec()
        }
    }
    // The Unit key means onDispose runs only when the section leaves composition. Both objects are
    // released there without calling stop.
    DisposableEffect(Unit) {
        onDispose {
            recorder?.release()
            player?.release()
        }
    }

    Column {
        Text(
            if (recorded) "${child.nickname} يسمع اسمه بصوتك ✓"
            else "سجّل «يا ${child.nickname}» بصوتك، فيناديه التطبيق بصوت أمه أو أبيه.",
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            modifier = Modifier.padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // While recording, the record button is replaced by a stop button, which is not locked
            // by busy.
            if (recorder == null) {
                Button(
                    onClick = {
                        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED
                        ) startRec()
                        else askMic.launch(Manifest.permission.RECORD_AUDIO)
                    },
                    enabled = !busy
                ) {
                    Icon(Icons.Default.Mic, contentDescription = null)
                    Text(if (hasTake || recorded) " أعد التسجيل" else " سجّل")
                }
            } else {
                Button(
                    onClick = { stopRec() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE5483C))
                ) { Text("إنهاء") }
            }
            // A pending local take takes priority over the server copy for listening. If
            // Repo.mediaSource returns null, the button does nothing.
            if (hasTake && recorder == null) {
                OutlinedButton(onClick = { play(file.absolutePath) }) { Text("استمع") }
            } else if (recorded && recorder == null) {
                OutlinedButton(onClick = {
                    Repo.mediaSource(child.nameAudio)?.let { play(it) }
                }) { Text("استمع") }
            }
        }
        if (recorder != null) {
            Text(
                "تكلّم الآن: «يا ${child.nickname}»",
                modifier = Modifier.padding(top = 4.dp),
                color = Color(0xFFE5483C),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (hasTake && recorder == null) {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            // The file is read and encoded on the IO dispatcher. The local take is
                            // cleared and its file deleted only after the upload succeeds, so a
                            // failed upload keeps the take for another try.
                            try {
                                val b64 = withContext(Dispatchers.IO) {
                                    Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
                                }
                                Repo.updateChildLocal(Repo.api.nameRecording(child.id, b64).child)
                                hasTake = false
                                file.delete()
                                Repo.startOffline()
                                onMessage("حُفظ صوت الاسم ✓")
                            } catch (e: ApiException) { onMessage(e.message) }
                            // This runs after success or after an ApiException. Any other
                            // exception escapes before busy is reset.
                            busy = false
                        }
                    },
                    enabled = !busy
                ) { Text(if (busy) "جارٍ الحفظ…" else "احفظ التسجيل") }
            }
            // Delete appears only when a server copy exists and no unsaved local take is waiting.
            if (recorded && !hasTake && recorder == null) {
                TextButton(
                    onClick = {
                        busy = true
                        scope.launch {
                            try {
                                // Sending null as the recording asks the server to drop it. The
                                // returned child then replaces the local one.
                                Repo.updateChildLocal(Repo.api.nameRecording(child.id, null).child)
                                onMessage("حُذف التسجيل.")
                            } catch (e: ApiException) { onMessage(e.message) }
                            busy = false
                        }
                    },
                    enabled = !busy
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null, modifier = Modifier.size(18.dp))
                    Text(" احذف")
                }
            }
        }
    }
}
