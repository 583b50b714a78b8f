/*
 * Stateless helpers that build ids, timestamps, receipt numbers and SHA-256 hex strings from the
 * clock, random values or the given input.
 */
package alvizo.pewang.company.data

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

object Ids {

    fun makeId(prefix: String): String {
        val t = System.currentTimeMillis().toString(36)
        val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
        // Six random lowercase letters or digits tell apart ids made in the same millisecond.
        val rnd = (1..6).map { chars.random(Random.Default) }.joinToString("")
        return "${prefix}_${t}_$rnd"
    }

    fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    fun receiptNumber(): String {
        val stamp = SimpleDateFormat("yyMMddHHmmss", Locale.US).format(Date())
        // The upper bound is exclusive, so the suffix is two digits from 10 to 98.
        val seq = Random.nextInt(10, 99)
        return "SUM$stamp$seq"
    }

    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
