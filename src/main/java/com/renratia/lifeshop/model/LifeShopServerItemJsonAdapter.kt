/*
 * Converts shop items between JSON and LifeShopServerItem objects using Moshi's streaming reader
 * and writer. fromJson matches each key against a fixed name table and reads its value with the
 * adapter for that value's type. It then builds the item from the twelve required values and
 * overlays any optional values it read. toJson writes all seventeen properties back in the same
 * order. Each per-type adapter is created once with the instance and shared by every property of
 * that type.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class LifeShopServerItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<LifeShopServerItem>() {
  /**
   * The position of each name here is the index that selectName returns, and the when branches in
   * fromJson depend on it. A new key must be appended and given a matching branch.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("packId", "productId",
      "sku", "baselineSku", "type", "state", "metadata", "childPacks", "medias", "thumbnails",
      "requiredVersion", "priority", "formattedPrice", "baselinePrice", "infoModel",
      "isNewPack", "isFavorited")

  /**
   * The same adapter reads and writes all six String properties, not just packId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "packId")

  private val iAPTypeAdapter: JsonAdapter<IAPType> = moshi.adapter(IAPType::class.java,
      emptySet(), "type")

  private val iAPStateAdapter: JsonAdapter<IAPState> = moshi.adapter(IAPState::class.java,
      emptySet(), "state")

  private val shopItemMetadataAdapter: JsonAdapter<ShopItemMetadata> =
      moshi.adapter(ShopItemMetadata::class.java, emptySet(), "metadata")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "childPacks")

  /**
   * The same adapter is shared by medias and thumbnails.
   */
  private val listOfMediaAdapter: JsonAdapter<List<Media>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Media::class.java),
      emptySet(), "medias")

  /**
   * Built from the primitive int type, and shared by requiredVersion and priority.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "requiredVersion")

  private val infoLabelViewModelAdapter: JsonAdapter<InfoLabelViewModel> =
      moshi.adapter(InfoLabelViewModel::class.java, emptySet(), "infoModel")

  /**
   * Built from the primitive boolean type, and shared by isNewPack and isFavorited.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaPrimitiveType,
      emptySet(), "isNewPack")

  /**
   * Reads one JSON object in a single pass, then checks that the required values are present. Keys
   * may appear in any order. If a key appears twice, the later value overwrites the earlier one.
   */
  override fun fromJson(reader: JsonReader): LifeShopServerItem {
    // Each local stays null until its key is read, so null after the loop means the key was
    // absent.
    var packId: String? = null
    var productId: String? = null
    var sku: String? = null
    var baselineSku: String? = null
    var type: IAPType? = null
    var state: IAPState? = null
    var metadata: ShopItemMetadata? = null
    var childPacks: List<String>? = null
    var medias: List<Media>? = null
    var thumbnails: List<Media>? = null
    var requiredVersion: Int? = null
    var priority: Int? = null
    var formattedPrice: String? = null
    var baselinePrice: String? = null
    var infoModel: InfoLabelViewModel? = null
    var isNewPack: Boolean? = null
    var isFavorited: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns the key's index in options, or -1 for a name that is not in the table.
      when (reader.selectName(options)) {
        -1 -> {
          // An unmatched key needs both calls: skipName consumes the name and skipValue consumes
          // its whole value, including any nested object or array. Otherwise the next hasNext or
          // selectName would land on the value.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          // An explicit JSON null throws here at once, with the path of the offending value. This
          // differs from an absent key, which is only checked after the loop.
          packId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'packId' was null at ${reader.path}")
        }
        1 -> {
          productId = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'productId' was null at ${reader.path}")
        }
        2 -> {
          sku = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'sku' was null at ${reader.path}")
        }
        3 -> {
          baselineSku = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'baselineSku' was null at ${reader.path}")
        }
        4 -> {
          type = iAPTypeAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'type' was null at ${reader.path}")
        }
        5 -> {
          state = iAPStateAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'state' was null at ${reader.path}")
        }
        6 -> {
          metadata = shopItemMetadataAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'metadata' was null at ${reader.path}")
        }
        7 -> {
          childPacks = listOfStringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'childPacks' was null at ${reader.path}")
        }
        8 -> {
          medias = listOfMediaAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'medias' was null at ${reader.path}")
        }
        9 -> {
          thumbnails = listOfMediaAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'thumbnails' was null at ${reader.path}")
        }
        10 -> {
          requiredVersion = intAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'requiredVersion' was null at ${reader.path}")
        }
        11 -> {
          priority = intAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'priority' was null at ${reader.path}")
        }
        12 -> {
          // Optional properties also reject an explicit null. For example, "formattedPrice": null
          // throws, whereas omitting the key keeps the constructor default.
          formattedPrice = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'formattedPrice' was null at ${reader.path}")
        }
        13 -> {
          baselinePrice = stringAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'baselinePrice' was null at ${reader.path}")
        }
        14 -> {
          infoModel = infoLabelViewModelAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'infoModel' was null at ${reader.path}")
        }
        15 -> {
          isNewPack = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'isNewPack' was null at ${reader.path}")
        }
        16 -> {
          isFavorited = booleanAdapter.fromJson(reader) ?: throw JsonDataException(
              "Non-null value 'isFavorited' was null at ${reader.path}")
        }
      }
    }
    // The object must be closed before building. As a result, a missing-property error reports the
    // path of the enclosing object rather than a field.
    reader.endObject()
    // Required values are checked in argument order, and the first absent one throws. For example,
    // an object lacking both sku and priority reports sku.
    val result = LifeShopServerItem(
        packId = packId ?: throw JsonDataException("Required property 'packId' missing at ${reader.path}"),
        productId = productId ?: throw JsonDataException("Required property 'productId' missing at ${reader.path}"),
        sku = sku ?: throw JsonDataException("Required property 'sku' missing at ${reader.path}"),
        baselineSku = baselineSku ?: throw JsonDataException("Required property 'baselineSku' missing at ${reader.path}"),
        type = type ?: throw JsonDataException("Required property 'type' missing at ${reader.path}"),
        state = state ?: throw JsonDataException("Required property 'state' missing at ${reader.path}"),
        metadata = metadata ?: throw JsonDataException("Required property 'metadata' missing at ${reader.path}"),
        childPacks = childPacks ?: throw JsonDataException("Required property 'childPacks' missing at ${reader.path}"),
        medias = medias ?: throw JsonDataException("Required property 'medias' missing at ${reader.path}"),
        thumbnails = thumbnails ?: throw JsonDataException("Required property 'thumbnails' missing at ${reader.path}"),
        requiredVersion = requiredVersion ?: throw JsonDataException("Required property 'requiredVersion' missing at ${reader.path}"),
        priority = priority ?: throw JsonDataException("Required property 'priority' missing at ${reader.path}")
    )
    // Optional properties fall back to the defaults of the constructed item
    return result.copy(
        formattedPrice = formattedPrice ?: result.formattedPrice,
        baselinePrice = baselinePrice ?: result.baselinePrice,
        infoModel = infoModel ?: result.infoModel,
        isNewPack = isNewPack ?: result.isNewPack,
        isFavorited = isFavorited ?: result.isFavorited
    )
  }

  /**
   * Writes every property, including the optional ones, so a round trip through fromJson sees all
   * seventeen keys. A null item is rejected unless the adapter is wrapped with nullSafe.
   */
  override fun toJson(writer: JsonWriter, value: LifeShopServerItem?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the same order as the options table, and every key is written each time.
    writer.beginObject()
    writer.name("packId")
    stringAdapter.toJson(writer, value.packId)
    writer.name("productId")
    stringAdapter.toJson(writer, value.productId)
    writer.name("sku")
    stringAdapter.toJson(writer, value.sku)
    writer.name("baselineSku")
    stringAdapter.toJson(writer, value.baselineSku)
    writer.name("type")
    iAPTypeAdapter.toJson(writer, value.type)
    writer.name("state")
    iAPStateAdapter.toJson(writer, value.state)
    writer.name("metadata")
    shopItemMetadataAdapter.toJson(writer, value.metadata)
    writer.name("childPacks")
    listOfStringAdapter.toJson(writer, value.childPacks)
    writer.name("medias")
    listOfMediaAdapter.toJson(writer, value.medias)
    writer.name("thumbnails")
    listOfMediaAdapter.toJson(writer, value.thumbnails)
    writer.name("requiredVersion")
    intAdapter.toJson(writer, value.requiredVersion)
    writer.name("priority")
    intAdapter.toJson(writer, value.priority)
    writer.name("formattedPrice")
    stringAdapter.toJson(writer, value.formattedPrice)
    writer.name("baselinePrice")
    stringAdapter.toJson(writer, value.baselinePrice)
    writer.name("infoModel")
    infoLabelViewModelAdapter.toJson(writer, value.infoModel)
    writer.name("isNewPack")
    booleanAdapter.toJson(writer, value.isNewPack)
    writer.name("isFavorited")
    booleanAdapter.toJson(writer, value.isFavorited)
    writer.endObject()
  }

  /**
   * The capacity of 47 only pre-sizes the builder. The result is
   * GeneratedJsonAdapter(LifeShopServerItem).
   */
  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("LifeShopServerItem").append(')') }
}
