/*
 * Reads and writes InfoLabelViewModel as a JSON object with nine integer keys, all handled by one
 * shared Int adapter. Reading collects each key into a nullable local and builds the model only
 * once the object ends, so keys may arrive in any order. Writing always emits all nine keys in a
 * fixed order. Each key that is present must hold a non-null number, and only districts, locations
 * and characters must be present.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class InfoLabelViewModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<InfoLabelViewModel>() {
  /**
   * Key order here fixes the indices that selectName returns in fromJson, so inserting or
   * reordering a name shifts every branch below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("districts", "locations",
      "characters", "templates", "furniture", "surfaceDesigns", "garments", "patterns",
      "stickers")

  /**
   * One adapter serves all nine fields, since every field is an Int.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "districts")

  override fun fromJson(reader: JsonReader): InfoLabelViewModel {
    // Null marks a key not yet seen. A repeated key simply overwrites the earlier value.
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
      when (reader.selectName(options)) {
        0 -> districts = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'districts' was null at ${reader.path}")
        1 -> locations = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'locations' was null at ${reader.path}")
        2 -> characters = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'characters' was null at ${reader.path}")
        3 -> templates = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'templates' was null at ${reader.path}")
        4 -> furniture = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'furniture' was null at ${reader.path}")
        5 -> surfaceDesigns = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'surfaceDesigns' was null at ${reader.path}")
        6 -> garments = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'garments' was null at ${reader.path}")
        7 -> patterns = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'patterns' was null at ${reader.path}")
        8 -> stickers = intAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'stickers' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName returns -1 without consuming an unmatched name, so both the name and its
          // value must be skipped to reach the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing required keys throw here, after the whole object has been read. Missing optional
    // keys become 0, so {"districts":1,"locations":2,"characters":3} gives all six later counts as
    // 0.
    return InfoLabelViewModel(
        districts = districts ?: throw JsonDataException("Required property 'districts' missing at ${reader.path}"),
        locations = locations ?: throw JsonDataException("Required property 'locations' missing at ${reader.path}"),
        characters = characters ?: throw JsonDataException("Required property 'characters' missing at ${reader.path}"),
        templates = templates ?: 0,
        furniture = furniture ?: 0,
        surfaceDesigns = surfaceDesigns ?: 0,
        garments = garments ?: 0,
        patterns = patterns ?: 0,
        stickers = stickers ?: 0
    )
  }

  override fun toJson(writer: JsonWriter, value: InfoLabelViewModel?) {
    // A null value is refused rather than written as JSON null; wrapping the adapter with
    // nullSafe() allows it.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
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
   * The capacity argument only presizes the builder, and the resulting text is fixed.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("InfoLabelViewModel").append(')') }
}
