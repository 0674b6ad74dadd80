/*
 * Wraps the app's server API as suspend functions that share one OkHttp client. Every call goes
 * through raw(), which joins prefs.serverUrl with a relative path and adds the bearer token from
 * prefs when one is set. raw() runs on the IO dispatcher and turns network failures, non-JSON
 * protection pages and HTTP errors into ApiException with a code and a readable message. The
 * helpers get, send and sendObj encode the body with appJson and decode the reply into the
 * requested type. Each endpoint method only picks the HTTP method, the path and the JSON fields.
 */
package iq.ailati.app.data

import android.os.Build
import iq.ailati.app.BuildConfig
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// واجهة الخادم. `raw()` يكتشف صفحة الحظر ويرد برسالة مفهومة بدل خطأ تحليل غريب.
class Api(private val prefs: Prefs) {

    // عنوان الخادم يُقرأ من التفضيلات عند كل طلب، والتوكن يُضاف في `raw()`.
    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(UserAgentInterceptor())
        .build()
    /**
     * Content type for every request that has a body; GET requests never use it.
     */
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** ينفّذ الطلب، ويُرجع النصّ الخام؛ يرمي ApiException بكود ورسالة مفهومة. */
    private suspend fun raw(method: String, path: String, body: String? = null): String = withContext(Dispatchers.IO) {
        // The path is appended directly with no separator, and all paths here lack a leading
        // slash, so serverUrl must end with "/".
        val b = Request.Builder()
            .url("${prefs.serverUrl}$path")
            .header("Accept", "application/json")
            .header("X-App-Version", BuildConfig.VERSION_NAME)
        // Read from prefs on each call, so a token change applies to the next request; with no
        // token the header is omitted.
        prefs.token?.let { b.header("Authorization", "Bearer $it") }
        // GET has no body. Every other method gets a JSON body, and "{}" is used when none is
        // given, so logout and ack POST "{}". OkHttp rejects a body on GET and requires one on
        // POST and PUT.
        val rb = if (method == "GET") null else (body ?: "{}").toRequestBody(jsonType)
        b.method(method, rb)
        // Only IOException is mapped here, to code 0 with key "offline", so callers can tell a
        // connection failure from any HTTP status.
        val resp = try { http.newCall(b.build()).execute() }
        catch (e: IOException) { throw ApiException(0, "offline", "تعذّر الوصول للخادم. تأكد من الإنترنت وعنوان الخادم.") }

        // use closes the response on every path, including the throws below.
        resp.use {
            // A missing body becomes an empty string, so the checks below never see null.
            val text = it.body?.string().orEmpty()
            // حماية الخادم (Imunify360/bot-protection) ترد صفحة غير JSON — اكتشفها.
            val isBlock = text.contains("Imunify360", ignoreCase = true) ||
                          text.contains("bot-protection", ignoreCase = true) ||
                          (it.isSuccessful && !text.trimStart().startsWith("{"))
            // Checked before the status. A page containing either marker reports "blocked" even on
            // an error status, and any successful reply not starting with "{" after leading
            // whitespace also counts: a 200 with "" or "[]" is reported as blocked.
            if (isBlock) throw ApiException(it.code, "blocked",
                "حماية الخادم منعت الاتصال من هذه الشبكة مؤقتاً. بدّل الشبكة (واي فاي أو بيانات الهاتف) ثم حاول من جديد.")
            // Error bodies are parsed leniently. A non-JSON or non-object body gives null, so a
            // 500 with plain text yields error "http_500" and the generic message with the code.
            if (!it.isSuccessful) {
                val obj = runCatching { appJson.parseToJsonElement(text).jsonObject }.getOrNull()
                throw ApiException(
                    it.code,
                    obj?.get("error")?.jsonPrimitive?.contentOrNull ?: "http_${it.code}",
                    obj?.get("message")?.jsonPrimitive?.contentOrNull ?: "خطأ من الخادم (${it.code})",
                )
            }
            // Returned undecoded; the typed helpers or the caller decide how to parse it.
            text
        }
    }

    // مساعدات: تُرسل الطلب وتحلّل الرد إلى النوع المطلوب.
    private suspend inline fun <reified T> get(path: String): T =
        appJson.decodeFromString<T>(raw("GET", path))
    /**
     * Takes a ready JsonElement, which is how most endpoints build their bodies with
     * buildJsonObject.
     */
    private suspend inline fun <reified T> send(method: String, path: String, data: JsonElement): T =
        appJson.decodeFromString<T>(raw(method, path, appJson.encodeToString(JsonElement.serializer(), data)))
    /**
     * Used for typed body classes; B's serializer is looked up through appJson's serializers
     * module rather than a JsonElement.
     */
    private suspend inline fun <reified T, reified B> sendObj(method: String, path: String, body: B): T =
        appJson.decodeFromString<T>(raw(method, path, appJson.encodeToString(appJson.serializersModule.serializer<B>(), body)))

    // ---- Anonymous
    suspend fun config() = get<ConfigResponse>("config")
    /** يسجّل حساباً جديداً ويُرجع MeResponse مثل الدخول. يَقبل رمز دعوة عبر inviteCode. */
    suspend fun register(phone: String, email: String, password: String, heardFrom: String? = null, inviteCode: String? = null, src: String? = null) =
        send<MeResponse>("POST", "auth/register", buildJsonObject {
            // Each device field is copied into the body, so the server gets device identity along
            // with the new account.
            deviceFields().forEach { (k, v) -> put(k, v) }
            // src and heard_from are sent whenever non-null, even if blank.
            if (src != null) put("src", src)
            put("phone", phone); put("email", email); put("password", password)
            // The invite code is dropped when null, empty or whitespace.
            if (!inviteCode.isNullOrBlank()) put("invite_code", inviteCode)
            if (heardFrom != null) put("heard_from", heardFrom)
            // Always sent as true; the caller has no parameter for it.
            put("accept_privacy", true)
        })
    suspend fun deleteFamily(password: String) = send<OkResponse>("POST", "family/delete",
        buildJsonObject { put("password", password) })
    /** يبدأ استعادة كلمة السر. */
    suspend fun forgot(email: String) = send<ForgotResponse>("POST", "auth/forgot",
        buildJsonObject { put("email", email) })
    /** يتحقق من الرمز ويضبط كلمة جديدة. */
    suspend fun resetPassword(email: String, code: String, password: String) = send<OkResponse>("POST", "auth/reset",
        buildJsonObject { put("email", email); put("code", code); put("password", password) })
    suspend fun login(login: String, password: String) = send<MeResponse>("POST", "auth/login", buildJsonObject {
        // Login sends the same device fields as registration.
        deviceFields().forEach { (k, v) -> put(k, v) }
        put("login", login); put("password", password)
    })
    /**
     * Pairing sends only the code plus the device fields and, like login, returns a MeResponse.
     */
    suspend fun pair(code: String) = send<MeResponse>("POST", "auth/pair", buildJsonObject {
        deviceFields().forEach { (k, v) -> put(k, v) }
        put("code", code)
    })

    // ---- Auth
    suspend fun logout() { runCatching { raw("POST", "auth/logout") } }
    suspend fun me() = get<MeResponse>("me")
    /** رمز الدعوة المُرشَّح من الخادم، أو null عند الفشل. */
    suspend fun inviteGuess(): String? = runCatching {
        // Returns null on any failure: a thrown ApiException, a non-object reply, or a missing or
        // non-string-content "code" key.
        raw("GET", "invite/guess").let { appJson.parseToJsonElement(it).jsonObject["code"]?.jsonPrimitive?.contentOrNull }
    }.getOrNull()
    /** يجلب الإشعارات. */
    suspend fun notices() = get<NoticesResponse>("notifications")
    /** يسجّل رمز FCM لدى الخادم. */
    suspend fun registerFcm(token: String) = send<OkResponse>("POST", "device/fcm",
        buildJsonObject { put("fcm_token", token) })
    /** يُعلّم الإشعارات كمقروءة. */
    suspend fun noticesRead() = send<OkResponse>("POST", "notifications/read", buildJsonObject {})
    /** يضبط رمز PIN للعائلة. */
    suspend fun setPin(pin: String) = send<MeResponse>("POST", "family/pin", buildJsonObject { put("pin", pin) })
    /** يضيف والداً للعائلة، ويُرجع العائلة المحدثة. */
    suspend fun addParent(displayName: String, relation: String, phone: String, email: String, password: String) =
        send<MeResponse>("POST", "family/parents", buildJsonObject {
            put("display_name", displayName); put("relation", relation)
            put("phone", phone); put("email", email); put("password", password)
        })
    suspend fun devices() = get<DevicesResponse>("family/devices")
    /**
     * The empty object becomes "{}" as the POST body.
     */
    suspend fun revokeDevice(id: Long) = send<OkResponse>("POST", "family/devices/$id/revoke", buildJsonObject {})

    /**
     * The fields map to server keys in addChildren: name to nickname, year to birth_year, avatar
     * to avatar_key.
     */
    class NewChild(val name: String, val fullName: String, val gender: String, val year: Int, val avatar: String)
    suspend fun addChildren(list: List<NewChild>) = send<MeResponse>("POST", "children", buildJsonObject {
        put("children", JsonArray(list.map { c -> buildJsonObject {
            put("nickname", c.name); put("full_name", c.fullName)
            put("gender", c.gender); put("birth_year", c.year); put("avatar_key", c.avatar)
        } }))
    })

    suspend fun uploadPhoto(id: Long, base64: String) = send<ChildResponse>("POST", "children/$id/photo",
        buildJsonObject { put("photo_base64", base64) })
    /**
     * A DELETE that still sends a "{}" JSON body.
     */
    suspend fun deletePhoto(id: Long) = send<ChildResponse>("DELETE", "children/$id/photo", buildJsonObject {})
    suspend fun nameAudio(id: Long) = send<ChildResponse>("POST", "children/$id/name-audio", buildJsonObject {})
    /** يرفع تسجيل لفظ الاسم (base64) أو يمسحه بـ clear=true. */
    suspend fun nameRecording(id: Long, base64: String?) =
        send<ChildResponse>("POST", "children/$id/name-recording", buildJsonObject {
            // A null base64 sends {"clear": true} and no audio; otherwise only the audio field is
            // sent.
            if (base64 == null) put("clear", true) else put("audio", base64)
        })
    suspend fun childSpeech(id: Long) = send<ChildSpeechResponse>("POST", "children/$id/speech", buildJsonObject {})
    suspend fun updateChild(id: Long, data: JsonObject) = send<ChildResponse>("PUT", "children/$id", data)
    suspend fun deleteChild(id: Long) = send<MeResponse>("DELETE", "children/$id", buildJsonObject {})
    suspend fun updateSettings(id: Long, data: JsonObject) = send<ChildResponse>("PUT", "children/$id/settings", data)
    suspend fun updateSchedules(id: Long, list: List<Schedule>) = send<ChildResponse>("PUT", "children/$id/schedules", buildJsonObject {
        put("schedules", JsonArray(list.map { s -> buildJsonObject {
            // A null label is sent as an empty string, so the key is always present.
            put("kind", s.kind); put("label", s.label ?: ""); put("days_mask", s.daysMask)
            put("start", s.start); put("end", s.end); put("active", s.active)
        } }))
    })
    suspend fun hiddenSections(id: Long, ids: List<Int>) = send<ChildResponse>("PUT", "children/$id/hidden-sections", buildJsonObject {
        // The ids go out as a JSON number array, e.g. [3, 7] becomes {"section_ids":[3,7]}.
        put("section_ids", JsonArray(ids.map { JsonPrimitive(it) }))
    })
    /**
     * Same shape as hiddenSections under the key topic_ids.
     */
    suspend fun blockedTopics(id: Long, ids: List<Int>) = send<ChildResponse>("PUT", "children/$id/blocked-topics", buildJsonObject {
        put("topic_ids", JsonArray(ids.map { JsonPrimitive(it) }))
    })
    suspend fun command(id: Long, type: String) = send<ChildResponse>("POST", "children/$id/command", buildJsonObject { put("type", type) })
    suspend fun pairingCode(id: Long) = send<PairingCode>("POST", "children/$id/pairing-code", buildJsonObject {})
    /**
     * days goes into the query string unencoded; the default is 7.
     */
    suspend fun report(id: Long, days: Int = 7) = get<ReportResponse>("children/$id/report?days=$days")

    suspend fun commands() = get<CommandsResponse>("commands")
    /**
     * Acknowledgement errors are swallowed just like logout.
     */
    suspend fun ack(id: Long) { runCatching { raw("POST", "commands/$id/ack") } }

    /** الكتالوج؛ يُمرَّر `since` و`stages` كمعاملات استعلام عند وجودهما. */
    suspend fun catalog(since: String?, stages: List<Int>? = null): Catalog {
        // Each present parameter adds one query part. For example, since "a b" with stages [1, 2]
        // gives "sync/catalog?since=a+b&stages=1,2". A null since and a null or empty stages gives
        // plain "sync/catalog".
        val q = buildList {
            if (since != null) add("since=" + java.net.URLEncoder.encode(since, "UTF-8"))
            if (!stages.isNullOrEmpty()) add("stages=" + stages.joinToString(","))
        }.joinToString("&")
        return get<Catalog>("sync/catalog" + if (q.isNotEmpty()) "?$q" else "")
    }
    /**
     * Arabic and English progress both go to sync/upload, told apart only by body type.
     */
    suspend fun upload(body: UploadBody) = sendObj<OkResponse, UploadBody>("POST", "sync/upload", body)

    // ---- الإنجليزية (كتالوج + تقدم)
    suspend fun english(v: String?): EnCatalog = get<EnCatalog>("english" + if (v != null) "?v=" + java.net.URLEncoder.encode(v, "UTF-8") else "")
    /**
     * Progress for one child, fetched by id in the path.
     */
    suspend fun englishProgress(childId: Long): EnProgressResponse = get<EnProgressResponse>("english/progress/$childId")
    suspend fun uploadEnglish(body: EnUploadBody) = sendObj<OkResponse, EnUploadBody>("POST", "sync/upload", body)

    // ---- الاقتراحات والرسائل والتصويت
    suspend fun suggestions(): SuggestionsResponse = get("suggestions")
    suspend fun suggestion(id: Long): SuggestionDetail = get("suggestions/$id")
    /**
     * stage_id is included only when non-null; the reply type comes from the declared return type.
     */
    suspend fun newSuggestion(type: String, title: String, details: String, stageId: Int?): SuggestionDetail =
        send("POST", "suggestions", buildJsonObject {
            put("type", type); put("title", title); put("details", details)
            if (stageId != null) put("stage_id", stageId)
        })
    suspend fun suggestionMessage(id: Long, message: String): SuggestionDetail =
        send("POST", "suggestions/$id/messages", buildJsonObject { put("message", message) })
    /**
     * remove is sent as a JSON boolean on the same path for both values.
     */
    suspend fun vote(id: Long, remove: Boolean): SuggestionDetail =
        send("POST", "suggestions/$id/vote", buildJsonObject { put("remove", remove) })

    /**
     * Built fresh on each call. The model falls back to "Android" when Build.MODEL is null, and
     * the OS version falls back to an empty string.
     */
    private fun deviceFields(): JsonObject = buildJsonObject {
        put("device_uuid", prefs.deviceUuid)
        put("device_label", Build.MODEL ?: "Android")
        put("app_version", BuildConfig.VERSION_NAME)
        put("os_version", Build.VERSION.RELEASE ?: "")
    }
}
