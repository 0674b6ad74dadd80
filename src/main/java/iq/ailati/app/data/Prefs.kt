package iq.ailati.app.data

import android.content.Context
import android.content.SharedPreferences
import iq.ailati.app.BuildConfig
import java.util.UUID

/** تفضيلات الجهاز المحفوظة في SharedPreferences. */
class Prefs(context: Context) {
    private val sp = context.getSharedPreferences("ailati", Context.MODE_PRIVATE)

    /**
     * The setter always stores the normalized form, so the getter does not normalize again; it
     * only supplies the default when nothing is stored.
     */
    var serverUrl: String
        get() = sp.getString("server", null) ?: BuildConfig.DEFAULT_SERVER
        set(v) { sp.edit().putString("server", normalizeServer(v)).apply() }

    var token: String?
        get() = sp.getString("token", null)
        set(v) { sp.edit().putString("token", v).apply() }

    var role: String?
        get() = sp.getString("role", null)
        set(v) { sp.edit().putString("role", v).apply() }

    /** معرّف ثابت لهذا الجهاز، يُنشأ ويُحفظ عند أول طلب. */
    val deviceUuid: String
        get() = sp.getString("device_uuid", null) ?: UUID.randomUUID().toString().also {
            // Generated once; later reads return the stored value.
            sp.edit().putString("device_uuid", it).apply()
        }

    /** الطفل المختار الآن. 0 = لم يُختر بعد. */
    var activeChildId: Long
        get() = sp.getLong("active_child", 0L)
        set(v) { sp.edit().putLong("active_child", v).apply() }
    @JvmName("putActiveChildId") fun setActiveChildId(id: Long) { activeChildId = id }

    /** هل الجهاز في "وضع الطفل". يُمسح في clearSession. */
    var childModeActive: Boolean
        get() = sp.getBoolean("child_mode", false)
        set(v) { sp.edit().putBoolean("child_mode", v).commit() }  // commit: يُحفظ فوراً بشكل متزامن

    /** معرّفات الأطفال المُشاركين؛ تُحفظ كنصوص ويُتجاهل ما لا يُقرأ منها كرقم. */
    var sharedChildIds: Set<Long>
        get() = sp.getStringSet("shared_children", emptySet())!!.mapNotNull { it.toLongOrNull() }.toSet()
        set(v) { sp.edit().putStringSet("shared_children", v.map { it.toString() }.toSet()).apply() }

    /** آخر وقت تحديث للكتالوج. */
    var catalogSince: String?
        get() = sp.getString("catalog_since", null)
        set(v) { sp.edit().putString("catalog_since", v).apply() }

    /** الفترة بين الفحوصات بالثواني (محصورة بين 10 و300). */
    var pollSeconds: Int
        get() = sp.getInt("poll_seconds", 30)
        set(v) { sp.edit().putInt("poll_seconds", v.coerceIn(10, 300)).apply() }

    /** كم مستوى شاهد هذا الطفل. */
    fun levelsSeen(childId: Long): Int = sp.getInt("levels_seen_$childId", 0)
    fun setLevelsSeen(childId: Long, n: Int) { sp.edit().putInt("levels_seen_$childId", n).apply() }

    /** مرجع التثبيت. */
    var installRef: String?
        get() = sp.getString("install_ref", null)
        set(v) { sp.edit().putString("install_ref", v).apply() }

    /** محاولات كود خاطئ فاشلة (عبر إعادة تشغيل التطبيق) + وقت انتهاء قفل المحاولات. */
    var pinFails: Int
        get() = sp.getInt("pin_fails", 0)
        set(v) { sp.edit().putInt("pin_fails", v).apply() }
    var pinWaitUntil: Long
        get() = sp.getLong("pin_wait_until", 0L)
        set(v) { sp.edit().putLong("pin_wait_until", v).apply() }

    /** هل عُرض الترحيب لهذا الطفل. */
    fun welcomed(childId: Long): Boolean = sp.getBoolean("welcomed_$childId", false)
    fun setWelcomed(childId: Long) { sp.edit().putBoolean("welcomed_$childId", true).apply() }

    /** مفتاح آخر إهداء شوهد لهذا الطفل. */
    fun giftSeen(childId: Long): String = sp.getString("gift_seen_$childId", "") ?: ""
    fun setGiftSeen(childId: Long, key: String) { sp.edit().putString("gift_seen_$childId", key).apply() }

    /**
     * Only session keys are removed; the device id, server address, PIN failure counter and
     * lockout time, and per-child seen/welcomed flags survive a logout.
     */
    fun clearSession() {
        // commit() لا apply(): يُنفَّذ المسح فوراً بشكل متزامن.
        sp.edit().remove("token").remove("role").remove("active_child").remove("child_mode").remove("shared_children").remove("catalog_since").commit()
    }

    companion object {
        /** يضمن شكل عنوان الخادم: بروتوكول + مسار api إن غاب. */
        fun normalizeServer(v: String): String {
            var s = v.trim()
            // Blank or whitespace-only input falls back to the built-in default address.
            if (s.isEmpty()) return BuildConfig.DEFAULT_SERVER
            // Input with no scheme gets plain http, not https.
            if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
            if (!s.contains("/api/")) s = s.trimEnd('/') + "/api/index.php/"
            if (!s.endsWith("/")) s += "/"
            return s
        }
    }
}
