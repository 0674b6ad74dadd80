/*
 * Turns each pushed message into a notice on Push.CHANNEL that opens MainActivity, and registers a
 * new push token with the server while signed in. Title and body come from the notification part
 * first, then the data map.
 */
package iq.ailati.app.push

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import iq.ailati.app.MainActivity
import iq.ailati.app.R
import iq.ailati.app.data.Repo
import kotlinx.coroutines.launch

/** Receives pushed notices and new tokens. */
class PushService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // Only a signed-in device registers; a failure waits for the next Push.refresh.
        if (Repo.prefs.token != null) Repo.appScope.launch { runCatching { Repo.api.registerFcm(token) } }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // A message with no title in either place shows nothing.
        val title = msg.notification?.title ?: msg.data["title"] ?: return
        val body = msg.notification?.body ?: msg.data["body"].orEmpty()
        // Request code 0 and the same intent every time, so each notice opens MainActivity the
        // same way; CLEAR_TOP clears anything above an existing MainActivity.
        val open = PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_IMMUTABLE)
        // The notice is posted under the hash of messageId; a null id hashes to 0, so such notices
        // replace each other.
        val n = NotificationCompat.Builder(this, Push.CHANNEL)
            .setSmallIcon(R.drawable.ic_notify).setColor(getColor(R.color.notify))
            .setContentTitle(title).setContentText(body).setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(open).setAutoCancel(true).build()
        // Without the notification permission the notice is dropped quietly.
        runCatching { NotificationManagerCompat.from(this).notify(msg.messageId.hashCode(), n) }
    }
}
