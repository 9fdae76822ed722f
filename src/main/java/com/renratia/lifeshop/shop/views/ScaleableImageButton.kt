package com.renratia.lifeshop.shop.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener

/**
 * Image button that scales down while pressed. Subclasses extend initialize(), which the
 * constructor calls.
 */
open class ScaleableImageButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageButton(context, attrs, defStyleAttr) {

    init {
        initialize(context, attrs, defStyleAttr)
    }

    open fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int = 0) {
        setOnTouchListener(ScaleOnTouchListener())
    }
}
