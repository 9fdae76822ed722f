/*
 * Converts ProductReceipt to and from a JSON object with the keys Store, TransactionID and
 * Payload. Reading walks the object once. It matches each name against a prebuilt options table,
 * keeps each value in a local, and builds the receipt only after the object closes. Writing emits
 * the three keys in a fixed order. Both string fields share one delegate adapter, while Payload
 * uses its own; both come from the Moshi instance given to the constructor.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ProductReceiptJsonAdapter(
    moshi: Moshi
) : JsonAdapter<ProductReceipt>() {
    /**
     * The index of each name here is what selectName returns in fromJson: Store is 0,
     * TransactionID 1, Payload 2.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("Store", "TransactionID",
        "Payload")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "Store")

    private val payloadAdapter: JsonAdapter<Payload> = moshi.adapter(Payload::class.java,
        emptySet(), "Payload")

    override fun fromJson(reader: JsonReader): ProductReceipt {
        var Store: String? = null
        var TransactionID: String? = null
        var Payload: Payload? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key present with an explicit JSON null fails at once, while a key that never
                // appears fails only after the loop.
                0 -> Store = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'Store' was null at ${reader.getPath()}")
                1 -> TransactionID = stringAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'TransactionID' was null at ${reader.getPath()}")
                2 -> Payload = payloadAdapter.fromJson(reader) ?: throw
                        JsonDataException("Non-null value 'Payload' was null at ${reader.getPath()}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any field still null here means its key never appeared; a repeated key just keeps the
        // last value read.
        return ProductReceipt(
            Store = Store ?: throw JsonDataException(
                "Required property 'Store' missing at ${reader.getPath()}"),
            TransactionID = TransactionID ?: throw JsonDataException(
                "Required property 'TransactionID' missing at ${reader.getPath()}"),
            Payload = Payload ?: throw JsonDataException(
                "Required property 'Payload' missing at ${reader.getPath()}")
        )
    }

    override fun toJson(writer: JsonWriter, value: ProductReceipt?) {
        // Null is rejected rather than written as JSON null.
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("Store")
        stringAdapter.toJson(writer, value.Store)
        writer.name("TransactionID")
        stringAdapter.toJson(writer, value.TransactionID)
        writer.name("Payload")
        payloadAdapter.toJson(writer, value.Payload)
        writer.endObject()
    }

    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("ProductReceipt").append(')')
    }
}
