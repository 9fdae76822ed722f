/*
 * Converts ShopItemMetadata to and from JSON objects by hand with Moshi's reader and writer.
 * Reading matches each key against a fixed option table and keeps its value in a local nullable.
 * Only after the whole object is consumed does it check that the six required fields arrived and
 * build the model; the six other integer fields keep the model's defaults when absent. Writing
 * emits all twelve keys in one fixed order. The delegate adapters are looked up once from the
 * given Moshi instance and serve both directions.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShopItemMetadataJsonAdapter(moshi: Moshi) : JsonAdapter<ShopItemMetadata>() {
    /**
     * Key order here is the contract with the when branches below: selectName returns a key's
     * position, so "name" yields 0 and "stickers" yields 11, and inserting or reordering a key
     * shifts every later branch.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name", "type",
            "description", "districts", "locations", "characters", "templates", "furniture",
            "surfaceDesigns", "garments", "patterns", "stickers")

    /**
     * One String adapter serves both name and description despite the "name" label given at
     * lookup.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "name")
    private val packTypeAdapter: JsonAdapter<PackType> = moshi.adapter(PackType::class.java,
            emptySet(), "type")
    /**
     * Shared by all nine integer fields; Int::class.java is the primitive int class.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "districts")

    override fun fromJson(reader: JsonReader): ShopItemMetadata {
        // Each field starts as null so that after the loop null means the key never appeared; an
        // explicit JSON null is rejected with JsonDataException inside the loop instead.
        var name: String? = null
        var type: PackType? = null
        var description: String? = null
        var districts: Int? = null
        var locations: Int? = null
        var characters: Int? = null
        var templates: Int? = null
        var furniture: Int? = null
        var surfaceDesigns: Int? = null
        var garments: Int? = null
        var patterns: Int? = null
        var stickers: Int? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                0 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'name' was null at ${reader.path}")
                1 -> type = packTypeAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'type' was null at ${reader.path}")
                2 -> description = stringAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'description' was null at ${reader.path}")
                3 -> districts = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'districts' was null at ${reader.path}")
                4 -> locations = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'locations' was null at ${reader.path}")
                5 -> characters = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'characters' was null at ${reader.path}")
                6 -> templates = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'templates' was null at ${reader.path}")
                7 -> furniture = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'furniture' was null at ${reader.path}")
                8 -> surfaceDesigns = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'surfaceDesigns' was null at ${reader.path}")
                9 -> garments = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'garments' was null at ${reader.path}")
                10 -> patterns = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'patterns' was null at ${reader.path}")
                11 -> stickers = intAdapter.fromJson(reader) ?: throw JsonDataException(
                        "Non-null value 'stickers' was null at ${reader.path}")
                -1 -> {
                    // Unknown keys give -1; both the name and its value must be skipped to leave
                    // the reader on the next key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Required fields are checked only here, after endObject, so input lacking districts is
        // read to the end before 'districts' is reported missing. The six optional fields are left
        // out of this call and take ShopItemMetadata's constructor defaults.
        val result = ShopItemMetadata(
                name = name ?: throw JsonDataException(
                        "Required property 'name' missing at ${reader.path}"),
                type = type ?: throw JsonDataException(
                        "Required property 'type' missing at ${reader.path}"),
                description = description ?: throw JsonDataException(
                        "Required property 'description' missing at ${reader.path}"),
                districts = districts ?: throw JsonDataException(
                        "Required property 'districts' missing at ${reader.path}"),
                locations = locations ?: throw JsonDataException(
                        "Required property 'locations' missing at ${reader.path}"),
                characters = characters ?: throw JsonDataException(
                        "Required property 'characters' missing at ${reader.path}"))

        // Each default survives unless its key was present: input whose only optional key is
        // "furniture": 3 yields furniture 3 and defaults for the other five.
        return result.copy(templates = templates ?: result.templates,
                furniture = furniture ?: result.furniture,
                surfaceDesigns = surfaceDesigns ?: result.surfaceDesigns,
                garments = garments ?: result.garments,
                patterns = patterns ?: result.patterns,
                stickers = stickers ?: result.stickers)
    }

    override fun toJson(writer: JsonWriter, value: ShopItemMetadata?) {
        // A top-level null is refused here rather than written as JSON null; a nullSafe() wrapper
        // handles that case before this method is reached.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Optional keys are written too, so reading the output back restores every value rather
        // than falling back to defaults.
        writer.beginObject()
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("type")
        packTypeAdapter.toJson(writer, value.type)
        writer.name("description")
        stringAdapter.toJson(writer, value.description)
        writer.name("districts")
        intAdapter.toJson(writer, value.districts)
        writer.name("locations")
        intAdapter.toJson(writer, value.locations)
        writer.name("characters")
        intAdapter.toJson(writer, value.characters)
        writer.name("templates")
        intAdapter.toJson(writer, value.templates)
        writer.name("furniture")
        intAdapter.toJson(writer, value.furniture)
        writer.name("surfaceDesigns")
        intAdapter.toJson(writer, value.surfaceDesigns)
        writer.name("garments")
        intAdapter.toJson(writer, value.garments)
        writer.name("patterns")
        intAdapter.toJson(writer, value.patterns)
        writer.name("stickers")
        intAdapter.toJson(writer, value.stickers)
        writer.endObject()
    }

    /**
     * Returns a fixed label that plays no part in reading or writing.
     */
    override fun toString(): String {
        return "GeneratedJsonAdapter(ShopItemMetadata)"
    }
}
