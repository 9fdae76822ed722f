/*
 * Shop experiment settings, where the buy button color is a hex string with a default.
 */
package com.renratia.lifeshop.model

import java.io.Serializable

data class ShopABTestConfiguration(val buyButtonColor: String = "#0BA85B") : Serializable
