/*
 * Converts RegisterProductRequest to and from a JSON object with keys productId, sku, receipt and
 * applicationId, and hands each value to a child adapter taken from Moshi at construction.
 * fromJson gathers values in locals while scanning keys and rejects a null or absent sku or
 * receipt. It then builds the object and overlays the optional fields, while toJson writes all
 * four keys in a fixed order.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RegisterProductRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RegisterProductRequest>() {
    /**
     * Key order fixes the indexes selectName returns: 0 productId, 1 sku, 2 receipt, 3
     * applicationId, and -1 for any other name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("productId", "sku",
            "receipt", "applicationId")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "productId")

    /**
     * Shared by sku and applicationId; the caller turns a null result from it into a
     * JsonDataException.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "sku")

    private val productReceiptAdapter: JsonAdapter<ProductReceipt> =
            moshi.adapter(ProductReceipt::class.java, emptySet(), "receipt")

    override fun fromJson(reader: JsonReader): RegisterProductRequest {
        var productId: String? = null
        // Tracks whether productId appeared at all, so an explicit JSON null replaces the
        // constructor default while an absent key keeps it.
        var productIdSet = false
        var sku: String? = null
        var receipt: ProductReceipt? = null
        var applicationId: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    productId = nullableStringAdapter.fromJson(reader)
                    productIdSet = true
                }
                // A repeated key overwrites the earlier value, so the last occurrence wins.
                1 -> sku = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'sku' was null at ${reader.path}")
                2 -> receipt = productReceiptAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'receipt' was null at ${reader.path}")
                3 -> applicationId = stringAdapter.fromJson(reader)
                        ?: throw JsonDataException("Non-null value 'applicationId' was null at ${reader.path}")
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        val result = RegisterProductRequest(
                sku = sku ?: throw JsonDataException("Required property 'sku' missing at ${reader.path}"),
                receipt = receipt ?: throw JsonDataException("Required property 'receipt' missing at ${reader.path}")
        )
        // The object is constructed first with only the required fields so the constructor
        // supplies the defaults, then the values read are copied in; for example, input without
        // applicationId keeps result.applicationId.
        return result.copy(
                productId = if (productIdSet) productId else result.productId,
                applicationId = applicationId ?: result.applicationId)
    }

    override fun toJson(writer: JsonWriter, value: RegisterProductRequest?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("productId")
        nullableStringAdapter.toJson(writer, value.productId)
        writer.name("sku")
        stringAdapter.toJson(writer, value.sku)
        writer.name("receipt")
        productReceiptAdapter.toJson(writer, value.receipt)
        writer.name("applicationId")
        stringAdapter.toJson(writer, value.applicationId)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("RegisterProductRequest").append(')')
    }
}
