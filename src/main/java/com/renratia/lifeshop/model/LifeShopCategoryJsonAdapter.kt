/*
 * Reads and writes LifeShopCategory as a JSON object with a string name and a string array items,
 * both required and non-null. Reading gathers the two keys in any order, skips unknown ones, and
 * builds the category after the object closes. Writing always emits name, then items.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class LifeShopCategoryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LifeShopCategory>() {
  /**
   * Index 0 is name and index 1 is items, matching the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("name", "items")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "name")

  /**
   * Built from a parameterized List<String> type, so the items array is decoded with String as its
   * element type.
   */
  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), emptySet(),
      "items")

  override fun fromJson(reader: JsonReader): LifeShopCategory {
    var name: String? = null
    var items: List<String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> name = stringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'name' was null at ${reader.path}")
        1 -> items = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
            "Non-null value 'items' was null at ${reader.path}")
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Either key being absent throws JsonDataException, so {"name":"x"} fails on items.
    return LifeShopCategory(
        name = name ?: throw JsonDataException("Required property 'name' missing at ${reader.path}"),
        items = items ?: throw JsonDataException("Required property 'items' missing at ${reader.path}")
    )
  }

  override fun toJson(writer: JsonWriter, value: LifeShopCategory?) {
    // Null is refused rather than written; wrapping the adapter with nullSafe() allows it.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("items")
    listOfStringAdapter.toJson(writer, value.items)
    writer.endObject()
  }

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("LifeShopCategory").append(')') }
}
