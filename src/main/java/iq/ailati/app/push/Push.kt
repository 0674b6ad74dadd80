package iq.ailati.app.push

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import iq.ailati.app.data.Repo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Push notices: the channel they show on, and this device's token on the server. */
object Push {
    const val CHANNEL = "notices"

    fun createChannel(ctx: Context) {
        NotificationManagerCompat.from(ctx).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT).setName("الإشعارات").build())
    }

    /** Sends the device's push token with the session's token; without either, or offline, nothing happens. */
    fun refresh() {
        if (Repo.prefs.token == null) return
        Repo.appScope.launch {
            runCatching {
                val token = withContext(Dispatchers.IO) {
                    // Firebase is not started by a merged provider, so it is started here (once).
                    FirebaseApp.initializeApp(Repo.appContext)
                    Tasks.await(FirebaseMessaging.getInstance().token, 30, TimeUnit.SECONDS)
                }
                Repo.api.registerFcm(token)
            }
        }
    }
}
