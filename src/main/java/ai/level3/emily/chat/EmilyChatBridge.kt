/*
 * Turns SDK values into JSON payloads and self-contained JS snippets for the web page, and turns
 * JSON strings from the page into EmilyChatEvent values. Outbound values pass through toJsonValue,
 * which accepts only JSON-compatible types and throws EncodingException naming the failing path.
 * The INIT payload merges attributes and options, dropping reserved attribute keys so the options
 * fields are the only source for those names. reservedAttributeKeys reports which keys were
 * dropped, and parseInbound never throws: anything it cannot read becomes null.
 */
package ai.level3.emily.chat

import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the JSON/JS strings this SDK sends into the web bundle and parses the messages
 * it sends back. The generated scripts dispatch into the Emily web bridge
 * (`window.EmilyMobile.dispatch`).
 */
object EmilyChatBridge {

    /**
     * Thrown when an attributes or metadata value cannot be represented in JSON.
     */
    class EncodingException(message: String, cause: Throwable? = null) :
        Exception(message, cause)

    /**
     * Wraps a `window.EmilyMobile.dispatch(...)` call in JS. If `window.EmilyMobile` is not
     * defined yet, the message is parked on the `window.__EmilyMobilePending` queue instead.
     * The full envelope (`{type, payload}`) is passed as a single object literal.
     */
    fun script(type: EmilyOutboundType, payload: JSONObject): String {
        /**
         * Serialized once and inlined in both branches below.
         */
        val payloadJson = payload.toString()
        return buildString {
            append("(function(){")
            append("try{")
            // Requiring dispatch to be a function sends messages to the queue while the bridge
            // object exists but is not yet usable.
            append("if(window.EmilyMobile&&typeof window.EmilyMobile.dispatch==='function'){")
            append("window.EmilyMobile.dispatch({type:'").append(type.name).append("',payload:")
            append(payloadJson).append("});")
            append("}else{")
            // The x = x || [] form creates the queue on first use, and later messages append in
            // send order.
            append("(window.__EmilyMobilePending=window.__EmilyMobilePending||[]).push({type:'")
            append(type.name).append("',payload:").append(payloadJson).append("});")
            append("}")
            // Catching here keeps a throwing dispatch inside the snippet; the error only reaches
            // the console.
            append("}catch(e){console.error('[EmilyChat-Android] dispatch failed',e);}")
            append("})();")
        }
    }

    /** INIT payload: non-reserved [attributes] become top-level keys first, then the
     * options fields (serviceSid, userToken, locale, metadata, host) are written on top. */
    @Throws(EncodingException::class)
    fun encodeInitPayload(options: EmilyChatOptions, attributes: Map<String, Any?>?): JSONObject =
        JSONObject().apply {
            // Reserved attribute keys are skipped even when the matching option is null. For
            // example, {"plan":"pro","locale":"fr"} with no options.locale yields plan but no
            // locale at all.
            attributes?.let { attrs ->
                val json = attrs.mapToJson("attributes")
                json.keys().forEach { key ->
                    if (key !in RESERVED_INIT_KEYS) {
                        put(key, json.get(key))
                    }
                }
            }
            put("serviceSid", options.serviceSid)
            // Null option fields are omitted rather than written as JSON null.
            options.userToken?.let { put("userToken", it) }
            options.locale?.let { put("locale", it) }
            options.metadata?.let { put("metadata", it.mapToJson("metadata")) }
            options.host?.let { put("host", it) }
        }

    /** Attribute update payload: each entry lands as its own top-level field. */
    @Throws(EncodingException::class)
    fun encodeAttributesPayload(attributes: Map<String, Any?>): JSONObject =
        attributes.mapToJson("attributes")

    /** Payload for OPEN: `{conversationId: <string>}`, or an empty object without a conversationId. */
    fun encodeOpenPayload(conversationId: String?): JSONObject =
        JSONObject().apply { conversationId?.let { put("conversationId", it) } }

    /** PUSH_TOKEN payload. */
    fun encodePushTokenPayload(token: String, appId: String): JSONObject =
        JSONObject().put("token", token).put("platform", "FCM").put("appId", appId)

    /** An empty object payload. */
    fun emptyPayload(): JSONObject = JSONObject()

    /**
     * field is the path prefix used in error messages, such as "attributes.profile".
     */
    @Throws(EncodingException::class)
    private fun Map<String, Any?>.mapToJson(field: String): JSONObject {
        val obj = JSONObject()
        for ((k, v) in this) {
            obj.put(k, toJsonValue(v, "$field.$k"))
        }
        return obj
    }

    @Throws(EncodingException::class)
    private fun toJsonValue(value: Any?, path: String): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean, is Int, is Long -> value
        // NaN and the infinities have no JSON form.
        is Double, is Float -> if (value.toDouble().isFinite()) value else throw EncodingException(
            "Non-finite number at $path is not JSON-serializable."
        )
        is Map<*, *> -> JSONObject().apply {
            for ((k, v) in value) {
                // JSON object keys must be strings, so a map keyed by numbers fails here.
                if (k !is String) {
                    throw EncodingException("Non-string map key at $path is not JSON-serializable.")
                }
                put(k, toJsonValue(v, "$path.$k"))
            }
        }
        is List<*> -> JSONArray().apply {
            // Each item's error path gets its index, such as "metadata.tags[2]".
            value.forEachIndexed { i, item -> put(toJsonValue(item, "$path[$i]")) }
        }
        is JSONObject, is JSONArray -> value
        else -> throw EncodingException(
            "Value of type ${value.javaClass.name} at $path is not JSON-serializable."
        )
    }

    /** Attribute keys that are dropped from the INIT payload because the options own them. */
    private val RESERVED_INIT_KEYS: Set<String> = setOf(
        "serviceSid", "userToken", "style", "metadata", "locale", "showLauncher", "fullscreen", "host"
    )

    /** The reserved keys found in [attributes], sorted. */
    fun reservedAttributeKeys(attributes: Map<String, Any?>?): List<String> =
        attributes?.keys?.filter { it in RESERVED_INIT_KEYS }?.sorted().orEmpty()

    /** Parse an inbound JS-bridge message; null for unrecognized/malformed input. */
    fun parseInbound(raw: String?): EmilyChatEvent? {
        if (raw.isNullOrBlank()) return null
        // Input that is not a JSON object yields null instead of an exception.
        val root = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return null
        }
        val type = try {
            // A missing type defaults to "", which valueOf rejects. The type must match an enum
            // constant name exactly, including case.
            EmilyInboundType.valueOf(root.optString("type", ""))
        } catch (_: IllegalArgumentException) {
            return null
        }
        // A missing or non-object payload becomes empty, so the optString lookups below return
        // their defaults.
        val payload = root.optJSONObject("payload") ?: JSONObject()
        return when (type) {
            EmilyInboundType.READY -> EmilyChatEvent.Ready
            EmilyInboundType.CLOSE_REQUEST -> EmilyChatEvent.CloseRequest
            EmilyInboundType.LOGOUT_DONE -> EmilyChatEvent.LogoutDone
            // A blank stage becomes "unknown". The message comes from the top-level message, then
            // error.message, then fixed text. For example, {"error":{"message":"timeout"}} gives
            // "timeout".
            EmilyInboundType.ERROR -> EmilyChatEvent.BridgeError(
                stage = payload.optString("stage").ifBlank { "unknown" },
                message = payload.optString("message").ifBlank {
                    payload.optJSONObject("error")?.optString("message")?.ifBlank { null }
                        ?: "Unknown error from web bridge."
                },
            )
        }
    }
}
