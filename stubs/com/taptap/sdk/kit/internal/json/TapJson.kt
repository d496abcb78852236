// Stand-in for the maker's core kit JSON helper (not rebuilt): kotlinx.serialization with lenient reading.
package com.taptap.sdk.kit.internal.json

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TapJson {
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** Null when the text does not decode to T. */
    inline fun <reified T> decodeFromString(string: String): T? =
        runCatching { json.decodeFromString<T>(string) }.getOrNull()

    inline fun <reified T> encodeToString(value: T): String = json.encodeToString(value)
}
