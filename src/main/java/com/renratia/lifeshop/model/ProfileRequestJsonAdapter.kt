/*
 * Reads and writes ProfileRequest as a flat JSON object of four string fields: name, email,
 * password and deviceId. All four share one string adapter taken from the Moshi instance passed
 * in. Reading loops over the object's names, fills a local for each matched field and skips
 * unknown names. Only after endObject does it build the request, so every field must have appeared
 * with a non-null value. Writing emits the fields in the same fixed order as the options table.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ProfileRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProfileRequest>() {
    /**
     * Positions 0 to 3 in this list are the selectName results matched in fromJson, so reordering
     * it without changing the branches would swap fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "email", "password",
        "deviceId")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "name")

    override fun fromJson(reader: JsonReader): ProfileRequest {
        var name: String? = null
        var email: String? = null
        var password: String? = null
        var deviceId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A present key holding JSON null fails here and reports the reader's current
                // path.
                0 -> name = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'name' was null at ${reader.getPath()}")
                1 -> email = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'email' was null at ${reader.getPath()}")
                2 -> password = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'password' was null at ${reader.getPath()}")
                3 -> deviceId = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'deviceId' was null at ${reader.getPath()}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A field still null here means its key was never seen; if a key repeats, the last value
        // read wins.
        return ProfileRequest(
            name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.getPath()}"),
            email = email ?: throw JsonDataException("Required property 'email' missing at ${reader.getPath()}"),
            password = password ?: throw JsonDataException("Required property 'password' missing at ${reader.getPath()}"),
            deviceId = deviceId ?: throw JsonDataException("Required property 'deviceId' missing at ${reader.getPath()}")
        )
    }

    override fun toJson(writer: JsonWriter, value: ProfileRequest?) {
        // Callers with nullable values must wrap this adapter with nullSafe instead of passing
        // null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("password")
        stringAdapter.toJson(writer, value.password)
        writer.name("deviceId")
        stringAdapter.toJson(writer, value.deviceId)
        writer.endObject()
    }

    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("ProfileRequest").append(')')
    }
}
