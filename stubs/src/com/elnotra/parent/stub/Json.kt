// Stand-in plumbing for the parent API server: request/response types and JSON helpers shared by the stub files.
package com.elnotra.parent.stub

import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/** Thrown by a handler to answer [status] with {"error": code}. */
class ApiError(val status: Int, val code: String) : RuntimeException(code)

class Resp(val status: Int, val body: ByteArray, val type: String = "application/json; charset=utf-8")

class Req(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val body: JSONObject,
    val groups: List<String>,
    private val account: Account?,
) {
    val me: Account get() = account ?: throw ApiError(401, "UNAUTHORIZED")
    val hh: Household get() = me.hh
    fun str(key: String): String = if (body.isNull(key)) "" else body.optString(key, "").trim()
    fun q(key: String): String = query[key].orEmpty().trim()
}

/** Builds a JSONObject, wrapping Kotlin lists and maps and turning null into JSON null. */
fun jo(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, wrap(v)) } }

fun wrap(v: Any?): Any = when (v) {
    null -> JSONObject.NULL
    is JSONObject, is JSONArray -> v
    is Collection<*> -> JSONArray().apply { v.forEach { put(wrap(it)) } }
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), wrap(x)) } }
    else -> v
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it, "").trim() }.filter { it.isNotEmpty() }
fun JSONObject.copy(): JSONObject = JSONObject(toString())

fun stemHash(stem: String): String =
    MessageDigest.getInstance("SHA-1").digest(stem.trim().toByteArray()).take(8).joinToString("") { "%02x".format(it) }

fun round2(d: Double): Double = Math.round(d * 100) / 100.0

/** ISO-8601 with seconds always present, e.g. 2025-01-02T08:10:00+08:00. */
fun java.time.OffsetDateTime.iso(): String = format(java.time.format.DateTimeFormatter.ISO_OFFSET_DATE_TIME)
