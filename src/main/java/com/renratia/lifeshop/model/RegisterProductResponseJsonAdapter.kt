/*
 * Converts RegisterProductResponse to and from a JSON object with keys packId, scenes and content.
 * Every field is required and non-null. fromJson throws JsonDataException on an explicit null as
 * soon as it is read, and on a missing key after the object closes, while toJson writes the three
 * keys in a fixed order.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class RegisterProductResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterProductResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("packId", "scenes", "content")

    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "packId")

    /**
     * One adapter built for List<String> through Types.newParameterizedType serves both scenes and
     * content.
     */
    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
                    emptySet(), "scenes")

    override fun fromJson(reader: JsonReader): RegisterProductResponse {
        var packId: String? = null
        var scenes: List<String>? = null
        var content: List<String>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Index 0 is packId, 1 is scenes and 2 is content, matching the order passed to
                // Options.of.
                0 -> packId = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'packId' was null at ${reader.path}")
                1 -> scenes = listOfStringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'scenes' was null at ${reader.path}")
                2 -> content = listOfStringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'content' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are checked only here, after endObject; for example,
        // {"packId":"a","scenes":[]} gets through the loop and then fails on content.
        return RegisterProductResponse(
                packId = packId ?: throw JsonDataException("Required property 'packId' missing at ${reader.path}"),
                scenes = scenes ?: throw JsonDataException("Required property 'scenes' missing at ${reader.path}"),
                content = content ?: throw JsonDataException("Required property 'content' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: RegisterProductResponse?) {
        if (value == null) {
            // Null values are refused here; callers that need them wrap the adapter with
            // nullSafe(), as the message says.
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("packId")
        stringAdapter.toJson(writer, value.packId)
        writer.name("scenes")
        listOfStringAdapter.toJson(writer, value.scenes)
        writer.name("content")
        listOfStringAdapter.toJson(writer, value.content)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("RegisterProductResponse").append(')')
    }
}
