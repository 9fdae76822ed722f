/*
 * Reads and writes TokenResponse as a JSON object with one key. Any other keys are skipped, and a
 * missing or null token raises JsonDataException.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class TokenResponseJsonAdapter(moshi: Moshi) : JsonAdapter<TokenResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "token")

    override fun fromJson(reader: JsonReader): TokenResponse {
        var token: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Index 0 is the only match; a repeated token key keeps its last value.
                0 -> token = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'token' was null at ${reader.path}")
                -1 -> {
                    // Skipping both name and value leaves the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Checked after endObject, so an object like {"other":1} is fully consumed before 'token'
        // is reported missing.
        return TokenResponse(token = token ?: throw JsonDataException(
                "Required property 'token' missing at ${reader.path}"))
    }

    override fun toJson(writer: JsonWriter, value: TokenResponse?) {
        // Refuses null, so only a nullSafe() wrapper can produce a JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(TokenResponse)"
    }
}
