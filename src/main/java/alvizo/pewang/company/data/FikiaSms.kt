/*
 * Sends one SMS by POSTing JSON with the recipient and text to a gateway URL, with the key in an
 * x-api-key header. init must run first to load the URL and key. Before that, or if either is
 * blank, send fails without a network call. Errors come back as a failed Result rather than being
 * thrown.
 */
package alvizo.pewang.company.data

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import alvizo.pewang.company.R

/**
 * The app's SMS gateway client: sends one text to one number with this install's gateway key.
 * The gateway URL and key come from the app's settings (res/values/config.xml).
 */
object FikiaSms {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile, so values written by init are seen by send on IO threads.
     */
    @Volatile
    private var gatewayUrl = ""

    @Volatile
    private var apiKey = ""

    fun init(context: Context) {
        val app = context.applicationContext
        gatewayUrl = app.getString(R.string.sms_gateway_url).trim()
        apiKey = app.getString(R.string.sms_gateway_key).trim()
    }

    fun isConfigured(): Boolean = gatewayUrl.isNotBlank() && apiKey.isNotBlank()

    suspend fun send(phone: String, body: String): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            if (!isConfigured()) error("SMS is not configured on this install.")
            val payload = JSONObject().put("to", phone.trim()).put("message", body).toString()
            val request = Request.Builder()
                .url(gatewayUrl)
                .addHeader("x-api-key", apiKey)
                .post(payload.toRequestBody(jsonMedia))
                .build()
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A failed response's JSON "error" field becomes the message. If the body
                    // isn't JSON or that field is blank, a 503 gives "SMS failed (HTTP 503)".
                    val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                    error(message?.takeIf { it.isNotBlank() } ?: "SMS failed (HTTP ${response.code})")
                }
            }
        }
    }
}
