/*
 * A heart toggle built on a scaleable image button. It scales on touch, reads its starting state
 * from the LikeButton isLiked attribute, and swaps between the on and off heart drawables through
 * setMode. init calls initialize, which ends with setMode, so the heart background is set during
 * construction.
 */
package com.renratia.lifeshop.wishlist

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.renratia.lifeshop.R
import com.renratia.lifeshop.shop.transitions.ScaleOnTouchListener
import com.renratia.lifeshop.shop.views.ScaleableImageButton

class FavoriteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ScaleableImageButton(context, attrs, defStyleAttr) {

    companion object {
        val TAG: String = FavoriteButton::class.java.simpleName
    }

    // Unknown until the first setMode, which therefore always sets the heart.
    private var isLiked: Boolean? = null

    init {
        initialize(context, attrs, defStyleAttr)
    }

    /**
     * liked stays false when attrs is null, so a button created in code starts unliked.
     */
    override fun initialize(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        super.initialize(context, attrs, defStyleAttr, defStyleRes)
        // A view keeps only one touch listener, so a later setOnTouchListener call replaces this
        // scaling behaviour.
        setOnTouchListener(ScaleOnTouchListener())

        var liked = false
        context.obtainStyledAttributes(attrs, R.styleable.LikeButton).let {
            attrs?.let {
                val a: TypedArray =
                    context.theme.obtainStyledAttributes(attrs, R.styleable.LikeButton, defStyleAttr, 0)
                liked = a.getBoolean(R.styleable.LikeButton_isLiked, false)
                a.recycle()
            }
            it.recycle()
        }

        setMode(liked)
    }

    /**
     * The background changes only on a real state change (the first call always is one), but
     * invalidate and relayout run on every call.
     */
    fun setMode(newIsLikedState: Boolean) {
        if (isLiked != newIsLikedState) {
            isLiked = newIsLikedState

            if (newIsLikedState) {
                background = ContextCompat.getDrawable(context, R.drawable.ic_heart_icon_on)
            } else {
                background = ContextCompat.getDrawable(context, R.drawable.ic_heart_icon_off)
            }
        }

        update()
    }

    /**
     * Redraws the view and asks for a new layout pass, so a changed background is drawn and
     * measured.
     */
    private fun update() {
        invalidate()
        requestLayout()
    }
}
