package iq.ailati.app.child

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.util.Base64
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.security.MessageDigest
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** Kiosk helpers: lock-task (screen pinning) + immersive mode, and optional HOME-button
 *  handling via a launcher alias. */
object Kiosk {
    /** Pin the task so Recents/gesture can't leave it. No-op if already pinned. */
    fun pin(a: Activity) { if (!isPinned(a)) runCatching { a.startLockTask() } }
    /**
     * Skipped when not pinned; any exception from stopLockTask is swallowed.
     */
    fun unpin(a: Activity) { runCatching { if (isPinned(a)) a.stopLockTask() } }

    /** True when we're the provisioned device-owner. */
    fun isDeviceOwner(ctx: Context): Boolean =
        ctx.getSystemService(DevicePolicyManager::class.java)?.isDeviceOwnerApp(ctx.packageName) == true

    /**
     * A missing ActivityManager counts as unpinned; both LOCKED and PINNED states count as pinned.
     */
    fun isPinned(a: Activity): Boolean = (a.getSystemService(ActivityManager::class.java)
        ?.lockTaskModeState ?: ActivityManager.LOCK_TASK_MODE_NONE) != ActivityManager.LOCK_TASK_MODE_NONE

    fun hideSystemBars(a: Activity) {
        val c = WindowCompat.getInsetsController(a.window, a.window.decorView)
        // Bars stay hidden; a swipe shows them briefly before they hide again.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }
    fun showSystemBars(a: Activity) {
        WindowCompat.getInsetsController(a.window, a.window.decorView)
            .show(WindowInsetsCompat.Type.systemBars())
    }

    /** The HOME launcher alias component. Enabling it makes this app a HOME candidate. */
    private fun alias(ctx: Context) =
        ComponentName(ctx.packageName, "iq.ailati.app.HomeAlias")

    fun setLauncherEnabled(ctx: Context, enabled: Boolean) {
        val want = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        // A never-changed alias reports DEFAULT, which matches neither value, so the first call
        // always writes.
        if (ctx.packageManager.getComponentEnabledSetting(alias(ctx)) == want) return  // already correct
        // DONT_KILL_APP keeps the running process alive across the state change.
        ctx.packageManager.setComponentEnabledSetting(alias(ctx), want, PackageManager.DONT_KILL_APP)
    }

    /** True when the device's current HOME is this app. */
    fun isDefaultLauncher(ctx: Context): Boolean {
        val i = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // With several HOME apps and no default, this resolves to the system chooser, so the
        // result is false.
        val r = ctx.packageManager.resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)
        return r?.activityInfo?.packageName == ctx.packageName
    }

    /** Open the system "Home app" chooser so the owner can set Ailati as HOME. */
    fun openHomeSettings(ctx: Context) {
        // startActivity throws when no activity handles ACTION_HOME_SETTINGS, which triggers the
        // fallback below.
        val opened = runCatching {
            ctx.startActivity(
                Intent(Settings.ACTION_HOME_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
        // Fallback: general settings root.
        if (opened.isFailure) runCatching {
            ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Verify an entered PIN against the stored "pbkdf2_sha256$iters$saltB64$hashB64" value. */
    fun verifyPin(pin: String, stored: String?): Boolean {
        // Without a stored hash no PIN matches.
        if (stored.isNullOrBlank()) return false
        val p = stored.split('$')
        // Any other shape fails here instead of throwing.
        if (p.size != 4 || p[0] != "pbkdf2_sha256") return false
        // Bad base64, a non-numeric or non-positive iteration count, an empty salt or an empty
        // hash throws inside and yields false.
        return runCatching {
            val salt = Base64.decode(p[2], Base64.DEFAULT)
            val expect = Base64.decode(p[3], Base64.DEFAULT)
            // Derives as many bits as the stored hash holds, e.g. a 32-byte hash gives a 256-bit
            // key.
            val spec = PBEKeySpec(pin.toCharArray(), salt, p[1].toInt(), expect.size * 8)
            val got = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            // Takes the same time wherever the bytes differ; arrays of different length compare
            // false.
            MessageDigest.isEqual(got, expect)
        }.getOrDefault(false)
    }
}
