/*
 * Keeps an anonymous Supabase login on the device and sends authorized PostgREST table and RPC
 * calls with it. Public calls run on the IO dispatcher and go through authorizedRequest, which
 * gets a token from ensureSessionLocked under authMutex: a cached unexpired token first, then a
 * refresh-token grant, then a new anonymous signup. persistAuthResponse writes each usable auth
 * response to one SharedPreferences file, which holds the shared session state. init must be
 * called first, because URLs, keys and preferences are all read through the stored application
 * context.
 */
package alvizo.pewang.company.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import alvizo.pewang.company.R

/**
 * Anonymous Supabase session for the store backend. REST and RPC calls are sent with the session's
 * access token.
 */
object Supabase {

    private const val PREFS = "alvizo_supabase_session"
    /**
     * KEY_ACCESS and KEY_REFRESH also serve as the JSON field names that persistAuthResponse reads
     * from auth responses.
     */
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EXPIRES_AT = "expires_at_ms"
    private const val KEY_USER_ID = "user_id"

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Serializes reads and writes of the stored session, so concurrent callers do not each refresh
     * or sign up. kotlinx Mutex is not reentrant, so code inside withLock must call only the
     * *Locked helpers and never ensureSignedIn or authorizedRequest.
     */
    private val authMutex = Mutex()
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private lateinit var appContext: Context

    /**
     * Holds the last auth failure text, either an HTTP code or an exception message. A stored
     * session clears it, and ensureSessionLocked appends it to its error message.
     */
    @Volatile
    private var lastAuthError: String? = null

    fun init(context: Context) {
        // Keeps the application context, so the singleton holds no activity.
        appContext = context.applicationContext
    }

    /**
     * Drops any trailing slash, so that "/rest/v1/" joins without a double slash.
     */
    private fun baseUrl(): String = appContext.getString(R.string.supabase_url).trimEnd('/')

    private fun anonKey(): String = appContext.getString(R.string.supabase_anon_key).trim()

    val isConfigured: Boolean
        get() = true

    private fun requireInit() {
        if (!::appContext.isInitialized) error("Supabase.init() was not called")
    }

    private fun prefs(): SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Ensures a signed-in anonymous user. Returns the stored user id.
     */
    suspend fun ensureSignedIn(): Result<String> = withContext(Dispatchers.IO) {
        // Configuration errors, auth failures and a missing user id come back as a failed Result
        // instead of being thrown.
        runCatching {
            requireConfigured()
            authMutex.withLock {
                ensureSessionLocked()
                // The id is read from preferences, so a cached token returns the id stored by an
                // earlier login.
                val uid = prefs().getString(KEY_USER_ID, null)?.trim()
                if (uid.isNullOrEmpty()) error("Signed in but no user id")
                uid
            }
        }
    }

    /**
     * PostgREST GET (authorized). [relativePath] is appended to `/rest/v1/`.
     */
    suspend fun restGet(relativePath: String): JSONArray = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/rest/v1/$relativePath"
        val text = authorizedRequest(
            method = "GET",
            url = url,
            body = null,
            extraHeaders = mapOf("Accept" to "application/json"),
        )
        // Always returns an array. A blank body gives an empty array, an array body is parsed as
        // is, and a single object such as {"id":1} is wrapped as a one-element array.
        when {
            text.isBlank() -> JSONArray()
            text.trimStart().startsWith("[") -> JSONArray(text)
            else -> JSONArray().put(JSONObject(text))
        }
    }

    /**
     * "return=representation" makes PostgREST send the created row back, and parseRepresentation
     * reduces that reply to one object.
     */
    suspend fun restInsert(table: String, row: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/rest/v1/$table"
        val text = authorizedRequest(
            method = "POST",
            url = url,
            body = row.toString(),
            extraHeaders = mapOf(
                "Accept" to "application/json",
                "Prefer" to "return=representation",
            ),
        )
        parseRepresentation(text)
    }

    suspend fun restPatch(table: String, filter: String, row: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            // filter is a raw PostgREST query string such as "id=eq.5" that selects the rows to
            // update. Only the first returned row is given back to the caller.
            val url = "${baseUrl()}/rest/v1/$table?$filter"
            val text = authorizedRequest(
                method = "PATCH",
                url = url,
                body = row.toString(),
                extraHeaders = mapOf(
                    "Accept" to "application/json",
                    "Prefer" to "return=representation",
                ),
            )
            parseRepresentation(text)
        }

    /**
     * Takes the first element of an array reply. An empty array, an empty body, or text starting
     * with neither "[" nor "{" yields an empty object instead of failing.
     */
    private fun parseRepresentation(text: String): JSONObject {
        val trimmed = text.trim()
        return when {
            trimmed.isEmpty() -> JSONObject()
            trimmed.startsWith("[") -> JSONArray(trimmed).optJSONObject(0) ?: JSONObject()
            trimmed.startsWith("{") -> JSONObject(trimmed)
            else -> JSONObject()
        }
    }

    suspend fun rpc(name: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/rest/v1/rpc/${name}"
        val text = authorizedRequest(
            method = "POST",
            url = url,
            body = body.toString(),
            extraHeaders = mapOf(
                "Accept" to "application/json",
                "Prefer" to "return=representation",
            ),
        ).trim()
        // An empty body, as from a function that returns nothing, becomes an empty object.
        if (text.isEmpty()) return@withContext JSONObject()
        // nextValue also accepts a bare JSON string, and a string holding JSON object text is
        // parsed a second time. Arrays, numbers and booleans raise an error that quotes the first
        // 120 characters.
        when (val parsed = JSONTokener(text).nextValue()) {
            is JSONObject -> parsed
            is String -> JSONObject(parsed)
            else -> error("Unexpected RPC response for $name: ${text.take(120)}")
        }
    }

    private fun requireConfigured() {
        if (!isConfigured) {
            error("Store server is not configured on this device.")
        }
    }

    /**
     * Tries the token sources in order and returns the first token found. Each failed step returns
     * null and falls through to the next. If all three fail, the thrown message includes
     * lastAuthError when it is set.
     */
    private fun ensureSessionLocked(): String {
        readCachedAccessTokenLocked()?.let { return it }
        refreshSessionLocked()?.let { return it }
        signUpAnonymousLocked()?.let { return it }
        error(
            lastAuthError?.takeIf { it.isNotBlank() }?.let { "Could not reach the store server. $it" }
                ?: "Could not reach the store server. Check Wi-Fi or mobile data and try again.",
        )
    }

    private fun readCachedAccessTokenLocked(): String? {
        val token = prefs().getString(KEY_ACCESS, null)?.trim().orEmpty()
        val expiresAt = prefs().getLong(KEY_EXPIRES_AT, 0L)
        if (token.isEmpty()) return null
        // Treats the token as expired one minute early so it cannot lapse during a request. For
        // example, expiresAt 10:00:30 checked at 09:59:45 is rejected. A missing expiry reads as
        // 0, which also forces the fallback.
        if (expiresAt > System.currentTimeMillis() + 60_000L) return token
        return null
    }

    private fun signUpAnonymousLocked(): String? {
        // Tries two signup bodies in turn. The second is sent only when the first yields no usable
        // session.
        val bodies = listOf(
            JSONObject().put("data", JSONObject()).put("gotrue_meta_security", JSONObject()).toString(),
            "{}",
        )
        for (payload in bodies) {
            rawAuthPost(url = "${baseUrl()}/auth/v1/signup", bodyJson = payload)?.let { response ->
                persistAuthResponse(response)?.let { return it }
            }
        }
        return null
    }

    private fun refreshSessionLocked(): String? {
        val refreshToken = prefs().getString(KEY_REFRESH, null)?.trim().orEmpty()
        // Without a stored refresh token, the grant is skipped and the caller moves on to signup.
        if (refreshToken.isEmpty()) return null
        val url = "${baseUrl()}/auth/v1/token?grant_type=refresh_token"
        val payload = JSONObject().put("refresh_token", refreshToken).toString()
        val response = rawAuthPost(url = url, bodyJson = payload) ?: return null
        return persistAuthResponse(response)
    }

    private fun persistAuthResponse(response: JSONObject): String? {
        val accessToken = response.optString(KEY_ACCESS, "").trim()
        val refreshToken = response.optString(KEY_REFRESH, "").trim()
        // expires_in is in seconds, with 3600 used when it is absent. For example, 3600 gives an
        // expiry of now + 3,600,000 ms.
        val expiresInSeconds = response.optLong("expires_in", 3600L)
        // Falls back to the token's "sub" claim when the response carries no user id.
        val userId = response.optJSONObject("user")?.optString("id", "")?.trim().orEmpty()
            .ifEmpty { jwtSub(accessToken).orEmpty() }
        // Needs both an access token and a user id. Otherwise nothing is stored, and the caller
        // moves to its next auth step.
        if (accessToken.isEmpty() || userId.isEmpty()) {
            lastAuthError = "Store login returned no session."
            return null
        }
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next read under the lock sees the new session.
        prefs().edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresInSeconds * 1000L)
            .putString(KEY_USER_ID, userId)
            .apply()
        lastAuthError = null
        return accessToken
    }

    private fun jwtSub(accessToken: String): String? {
        // A JWT is header.payload.signature. The payload is base64url, so it is mapped to the
        // standard alphabet and padded to a multiple of 4. For example, a length of 22 gets
        // (4-2)%4 = 2 '=' characters, and a length of 24 gets none.
        val parts = accessToken.split('.')
        if (parts.size < 2) return null
        // Any decode or JSON failure yields null instead of throwing.
        return runCatching {
            val payload = parts[1]
                .replace('-', '+')
                .replace('_', '/')
            val padded = payload + "=".repeat((4 - payload.length % 4) % 4)
            val bytes = Base64.decode(padded, Base64.DEFAULT)
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            json.optString("sub", "").trim().ifEmpty { null }
        }.getOrNull()
    }

    /**
     * Auth endpoints get the anon key as both apikey and bearer, because no user token exists yet.
     * Never throws: a non-2xx status, a network exception or a non-JSON body returns null, and the
     * first two also record lastAuthError.
     */
    private fun rawAuthPost(url: String, bodyJson: String): JSONObject? = try {
        val request = Request.Builder()
            .url(url)
            .addHeader("apikey", anonKey())
            .addHeader("Authorization", "Bearer ${anonKey()}")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Client-Info", "alvizo-android-pos")
            .post(bodyJson.toRequestBody(jsonMedia))
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                lastAuthError = "HTTP ${response.code}"
                return null
            }
            runCatching { JSONObject(text) }.getOrNull()
        }
    } catch (e: Exception) {
        lastAuthError = e.message
        null
    }

    private suspend fun authorizedRequest(
        method: String,
        url: String,
        body: String?,
        extraHeaders: Map<String, String> = emptyMap(),
        retried: Boolean = false,
    ): String {
        requireInit()
        // Holds the lock only while getting the token. The HTTP call runs after the lock is
        // released, so other requests do not wait on the network.
        val token = authMutex.withLock {
            ensureSessionLocked()
        }
        val request = Request.Builder()
            .url(url)
            .addHeader("apikey", anonKey())
            .addHeader("Authorization", "Bearer $token")
            .apply {
                extraHeaders.forEach { (name, value) -> addHeader(name, value) }
            }
            .apply {
                // A GET without a body uses get(). Other methods without a body send an empty
                // body, because OkHttp requires one for POST and PATCH.
                when {
                    body != null -> method(method, body.toRequestBody(jsonMedia))
                    method == "GET" -> get()
                    else -> method(method, ByteArray(0).toRequestBody())
                }
            }
            .build()

        val response = http.newCall(request).execute()
        // use closes the response after the body is read, and the status code can still be read
        // from the closed object.
        val text = response.use { it.body?.string().orEmpty() }
        // On 401, drop the cached token, re-authenticate and retry once.
        if (response.code == 401 && !retried) {
            // Removes the access token and its expiry but keeps the refresh token, so a refresh is
            // tried before a new anonymous signup. The recursive call's ensureSessionLocked then
            // picks up whatever was stored.
            authMutex.withLock {
                prefs().edit().remove(KEY_ACCESS).remove(KEY_EXPIRES_AT).apply()
                if (refreshSessionLocked() == null) {
                    signUpAnonymousLocked()
                }
            }
            // retried=true stops a second 401 from looping; that response falls through to the
            // error path below.
            return authorizedRequest(method, url, body, extraHeaders, retried = true)
        }
        if (!response.isSuccessful) {
            // The error text prefers the JSON "message", then "hint", then the raw body, then the
            // status code. For example, an empty 500 body gives "Request failed (500)".
            val apiError = runCatching { JSONObject(text) }.getOrNull()
            val message = apiError?.optString("message")?.takeIf { it.isNotBlank() }
                ?: apiError?.optString("hint")?.takeIf { it.isNotBlank() }
                ?: text.takeIf { it.isNotBlank() }
                ?: "Request failed (${response.code})"
            error(message)
        }
        return text
    }
}
