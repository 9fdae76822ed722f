/*
 * Carries a redeem outcome as an integer code paired with a result string.
 */
package com.renratia.lifeshop.events

data class OnRedeemResult(val code:Int, val result:String)
