/*
 * Converts RemoteConfiguration to and from a JSON object whose keys SHOP_CONFIGURATION,
 * SHOP_UI_CONFIGURATION and SHOP_AB_TEST_CONFIGURATION map to three nullable sections, each parsed
 * by its own child adapter from the Moshi instance. No key is required. fromJson starts from the
 * all-defaults constructor and overlays only the sections that appeared, and toJson always emits
 * all three names in a fixed order.
 */
package com.renratia.lifeshop.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class RemoteConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteConfiguration>() {
    private val options: JsonReader.Options = JsonReader.Options.of("SHOP_CONFIGURATION",
            "SHOP_UI_CONFIGURATION", "SHOP_AB_TEST_CONFIGURATION")

    private val nullableShopConfigurationAdapter: JsonAdapter<ShopConfiguration?> =
            moshi.adapter(ShopConfiguration::class.java, emptySet(), "shopConfiguration")

    private val nullableShopUIConfigurationAdapter: JsonAdapter<ShopUIConfiguration?> =
            moshi.adapter(ShopUIConfiguration::class.java, emptySet(), "shopUIConfiguration")

    private val nullableShopABTestConfigurationAdapter: JsonAdapter<ShopABTestConfiguration?> =
            moshi.adapter(ShopABTestConfiguration::class.java, emptySet(), "shopABTestConfiguration")

    override fun fromJson(reader: JsonReader): RemoteConfiguration {
        var shopConfiguration: ShopConfiguration? = null
        // Each Set flag records that its key was present, so an explicit JSON null stays null
        // while an absent key falls back to the constructor default.
        var shopConfigurationSet = false
        var shopUIConfiguration: ShopUIConfiguration? = null
        var shopUIConfigurationSet = false
        var shopABTestConfiguration: ShopABTestConfiguration? = null
        var shopABTestConfigurationSet = false
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    shopConfiguration = nullableShopConfigurationAdapter.fromJson(reader)
                    shopConfigurationSet = true
                }
                1 -> {
                    shopUIConfiguration = nullableShopUIConfigurationAdapter.fromJson(reader)
                    shopUIConfigurationSet = true
                }
                2 -> {
                    // A null section is accepted rather than rejected, so both {} and
                    // {"SHOP_UI_CONFIGURATION":null} parse without error.
                    shopABTestConfiguration = nullableShopABTestConfigurationAdapter.fromJson(reader)
                    shopABTestConfigurationSet = true
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Every parameter has a default, so the no-argument constructor is valid; for example,
        // input containing only SHOP_CONFIGURATION yields a copy with that section set and the
        // other two left at their defaults.
        val result = RemoteConfiguration()
        return result.copy(
                shopConfiguration = if (shopConfigurationSet) shopConfiguration else
                    result.shopConfiguration,
                shopUIConfiguration = if (shopUIConfigurationSet) shopUIConfiguration else
                    result.shopUIConfiguration,
                shopABTestConfiguration = if (shopABTestConfigurationSet) shopABTestConfiguration else
                    result.shopABTestConfiguration)
    }

    override fun toJson(writer: JsonWriter, value: RemoteConfiguration?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("SHOP_CONFIGURATION")
        nullableShopConfigurationAdapter.toJson(writer, value.shopConfiguration)
        writer.name("SHOP_UI_CONFIGURATION")
        nullableShopUIConfigurationAdapter.toJson(writer, value.shopUIConfiguration)
        writer.name("SHOP_AB_TEST_CONFIGURATION")
        nullableShopABTestConfigurationAdapter.toJson(writer, value.shopABTestConfiguration)
        writer.endObject()
    }

    override fun toString(): String = buildString(44) {
        append("GeneratedJsonAdapter(").append("RemoteConfiguration").append(')')
    }
}
