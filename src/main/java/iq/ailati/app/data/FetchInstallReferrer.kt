package iq.ailati.app.data

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * يجلب قيمة Install Referrer. يُرجع "" إن غابت أو فشل الجلب —
 * لا يُثبِّت شيئاً، والمهلة من جانب المستدعي.
 */
suspend fun Repo.fetchInstallReferrer(): String =
    suspendCancellableCoroutine { cont ->
        val client = InstallReferrerClient.newBuilder(appContext).build()
        // The caller's timeout cancels this wait; the connection is closed then too.
        cont.invokeOnCancellation { runCatching { client.endConnection() } }
        // If startConnection itself throws, the caller gets "" instead.
        runCatching {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(code: Int) {
                    val value = if (code == InstallReferrerClient.InstallReferrerResponse.OK)
                        // A failing read yields "" instead of an exception.
                        runCatching { client.installReferrer.installReferrer }.getOrNull().orEmpty()
                    else ""
                    // The connection is closed here for every result code.
                    runCatching { client.endConnection() }
                    // Resumes are guarded by isActive so only the first outcome is delivered,
                    // since a second resume would throw.
                    if (cont.isActive) cont.resume(value)
                }

                override fun onInstallReferrerServiceDisconnected() {
                    if (cont.isActive) cont.resume("")
                }
            })
        }.onFailure { if (cont.isActive) cont.resume("") }
    }
