/*
 * Converts ScenesResponse to and from a JSON object with two string-array fields. Reading walks
 * the object once and matches each key against a prebuilt options table. Each matched value is
 * decoded through one shared list adapter, and any other key is skipped. Writing emits both fields
 * in a fixed order.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class ScenesResponseJsonAdapter(
        moshi: Moshi
) : JsonAdapter<ScenesResponse>() {

    /**
     * Index order matters: selectName returns 0 for scenes and 1 for content, matching the
     * branches below.
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("scenes", "content")

    private val listOfStringAdapter: JsonAdapter<List<String>> =
            moshi.adapter(
                Types.newParameterizedType(
                    List::class.java,
                    String::class.java
                ), emptySet(), "scenes")

    override fun fromJson(reader: JsonReader): ScenesResponse {
        var scenes: List<String>? = null
        var content: List<String>? = null

        reader.beginObject()

        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, while an explicit JSON null throws
            // instead of being stored.
            when (reader.selectName(options)) {
                0 -> {
                    scenes = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'scenes' was null at ${reader.path}")
                }
                1 -> {
                    content = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException("Non-null value 'content' was null at ${reader.path}")
                }
                -1 -> {
                    // Unknown keys are discarded along with their values so the loop can continue.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()

        // A missing key only fails after the whole object is read; for example, {"scenes":[]}
        // throws for content.
        return ScenesResponse(
            scenes ?: throw JsonDataException("Required property 'scenes' missing at ${reader.path}"),
            content ?: throw JsonDataException("Required property 'content' missing at ${reader.path}")
        )
    }

    override fun toJson(writer: JsonWriter, value: ScenesResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()

        writer.name("scenes")
        listOfStringAdapter.toJson(writer, value.scenes)

        writer.name("content")
        listOfStringAdapter.toJson(writer, value.content)

        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ScenesResponse)"
    }
}
