package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.RemoteConfigurationManager

/**
 * The detail page's action button. Its label follows the item's state; a locked item shows the
 * price only when the remote configuration puts the price on the buy button.
 */
class BuyButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.buttonStyle) :
    AppCompatButton(context, attrs, defStyleAttr) {

    var price: String = ""

    fun setMode(state: IAPState) {
        text = when (state) {
            IAPState.locked -> if (RemoteConfigurationManager.pdpPriceOnBuyButton) price else context.getString(R.string.buy_button_buy)
            IAPState.free -> context.getString(R.string.buy_button_free)
            IAPState.unlocked -> context.getString(R.string.buy_button_owned)
            IAPState.redeemable -> context.getString(R.string.buy_button_redeem)
            IAPState.needsupdate, IAPState.incompatible -> context.getString(R.string.buy_button_update)
            else -> ""
        }
    }
}
