/*
 * Converts VersionResponse to and from a JSON object holding two strings and three booleans.
 * fromJson reads keys in any order, maps each one through its options index to a nullable local
 * and skips unknown keys. A null value fails at once, and after the object closes, any field still
 * unset fails as missing. One String adapter and one primitive boolean adapter serve every field
 * of their type, and toJson writes the five fields in declaration order and throws on a null
 * value.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * JSON adapter for [VersionResponse].
 */
@Suppress("ClassName", "DEPRECATION")
class VersionResponseJsonAdapter(moshi: Moshi) : JsonAdapter<VersionResponse>() {
    /**
     * The position of each name is the case label it maps to in fromJson, so index 2 means
     * updateExists.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "platform", "version", "updateExists", "lockApp", "lockStore"
    )
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "platform")
    /**
     * Passing the primitive boolean class asks Moshi for its built-in boolean adapter;
     * javaPrimitiveType is non-null for Boolean, which the !! relies on.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType!!, emptySet(), "updateExists")

    override fun fromJson(reader: JsonReader): VersionResponse {
        var platform: String? = null
        var version: String? = null
        // Nullable locals tell a key that was never seen apart from a false value, and the checks
        // after endObject depend on that.
        var updateExists: Boolean? = null
        var lockApp: Boolean? = null
        var lockStore: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites its earlier value, since each case reassigns its local.
            when (reader.selectName(options)) {
                0 -> {
                    platform = stringAdapter.fromJson(reader)
                    if (platform == null) {
                        throw JsonDataException("Non-null value 'platform' was null at ${reader.path}")
                    }
                }
                1 -> {
                    version = stringAdapter.fromJson(reader)
                    if (version == null) {
                        throw JsonDataException("Non-null value 'version' was null at ${reader.path}")
                    }
                }
                2 -> {
                    updateExists = booleanAdapter.fromJson(reader)
                    if (updateExists == null) {
                        throw JsonDataException("Non-null value 'updateExists' was null at ${reader.path}")
                    }
                }
                3 -> {
                    lockApp = booleanAdapter.fromJson(reader)
                    if (lockApp == null) {
                        throw JsonDataException("Non-null value 'lockApp' was null at ${reader.path}")
                    }
                }
                4 -> {
                    lockStore = booleanAdapter.fromJson(reader)
                    if (lockStore == null) {
                        throw JsonDataException("Non-null value 'lockStore' was null at ${reader.path}")
                    }
                }
                -1 -> {
                    // Unknown keys are consumed together with their values, so the next hasNext
                    // and selectName start at the following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        if (platform == null) {
            throw JsonDataException("Required property 'platform' missing at ${reader.path}")
        }
        if (version == null) {
            throw JsonDataException("Required property 'version' missing at ${reader.path}")
        }
        // A response such as {"platform":"ios","version":"1.0"} passes the string checks but
        // throws here for updateExists.
        if (updateExists == null) {
            throw JsonDataException("Required property 'updateExists' missing at ${reader.path}")
        }
        if (lockApp == null) {
            throw JsonDataException("Required property 'lockApp' missing at ${reader.path}")
        }
        if (lockStore == null) {
            throw JsonDataException("Required property 'lockStore' missing at ${reader.path}")
        }
        return VersionResponse(platform, version, updateExists, lockApp, lockStore)
    }

    override fun toJson(writer: JsonWriter, value: VersionResponse?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("platform")
        stringAdapter.toJson(writer, value.platform)
        writer.name("version")
        stringAdapter.toJson(writer, value.version)
        writer.name("updateExists")
        booleanAdapter.toJson(writer, value.updateExists)
        writer.name("lockApp")
        booleanAdapter.toJson(writer, value.lockApp)
        writer.name("lockStore")
        booleanAdapter.toJson(writer, value.lockStore)
        writer.endObject()
    }

    override fun toString(): String = "GeneratedJsonAdapter(VersionResponse)"
}
