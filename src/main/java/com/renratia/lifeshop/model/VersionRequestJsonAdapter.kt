/*
 * Converts VersionRequest to and from a JSON object that holds the string fields platform and
 * version. Reading walks the object key by key, matches each name to its index in options and
 * passes each value to one shared String adapter; unknown keys are skipped. Both fields must be
 * present and non-null, otherwise a JsonDataException names the field and the reader path. Writing
 * emits both fields in a fixed order and rejects a null value.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * JSON adapter for [VersionRequest].
 */
@Suppress("ClassName", "DEPRECATION")
class VersionRequestJsonAdapter(moshi: Moshi) : JsonAdapter<VersionRequest>() {
    /**
     * The position of each name here is the case label that selectName returns in fromJson, so
     * reordering these names would swap the fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("platform", "version")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "platform"
    )

    override fun fromJson(reader: JsonReader): VersionRequest {
        var platform: String? = null
        var version: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    platform = stringAdapter.fromJson(reader)
                    if (platform == null) {
                        throw JsonDataException(
                            "Non-null value 'platform' was null at ${reader.path}"
                        )
                    }
                }
                1 -> {
                    version = stringAdapter.fromJson(reader)
                    if (version == null) {
                        throw JsonDataException(
                            "Non-null value 'version' was null at ${reader.path}"
                        )
                    }
                }
                -1 -> {
                    // selectName returned -1 for an unrecognised key, so both its name and its
                    // value are consumed to keep the reader lined up on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This check runs after endObject, so an object missing a key, such as
        // {"platform":"android"}, fails here rather than inside the loop.
        if (platform == null) {
            throw JsonDataException(
                "Required property 'platform' missing at ${reader.path}"
            )
        }
        if (version == null) {
            throw JsonDataException(
                "Required property 'version' missing at ${reader.path}"
            )
        }
        return VersionRequest(platform, version)
    }

    override fun toJson(writer: JsonWriter, value: VersionRequest?) {
        if (value == null) {
            throw NullPointerException(
                "value was null! Wrap in .nullSafe() to write nullable values."
            )
        }
        writer.beginObject()
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(VersionRequest)"
}
