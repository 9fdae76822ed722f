/*
 * Wishlist view helpers. scrollToChild smoothly scrolls a ScrollView up to a child and calls back
 * once the scroll passes the child's top. animateWishlist grows or shrinks a view's height over
 * 400 ms, fading alpha with the height, and when collapsing to zero it also shrinks the bottom
 * margin. Both report progress through callbacks.
 */
package com.renratia.lifeshop.wishlist

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ScrollView
import com.renratia.lifeshop.utils.logWarning
import kotlin.math.roundToInt

/**
 * Scrolls only when isFavorite is true and the child's top lies above the current scroll position;
 * otherwise onScrolled runs at once. For example, scrollY 800 and view.top 300 scroll the view to
 * 250.
 */
fun ScrollView.scrollToChild(view: View, isFavorite: Boolean, onScrolled: (() -> Unit)? = null) {
    if (isFavorite && this.scrollY > view.top) {
        // Notify once the scroll has passed the child's top.
        this.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                if (this@scrollToChild.scrollY < view.top) {
                    // The listener removes itself before the callback, so onScrolled runs once
                    // even though more scroll events follow.
                    this@scrollToChild.viewTreeObserver.removeOnScrollChangedListener(this)
                    onScrolled?.invoke()
                }
            }
        })
        // The target is 50 px above the child, so ending at 250 with top 300 satisfies the
        // listener's scrollY < top check.
        this.smoothScrollTo(0, view.top - 50)
    } else {
        // Unliked or already visible: no need to scroll.
        logWarning(
            "ScrollView.scrollToChild",
            "if it gets unliked or if it's visible already. No need to scroll."
        )
        onScrolled?.invoke()
    }
}

/**
 * Animates from the current height to newHeight; a newHeight of 0 collapses the view.
 */
fun View.animateWishlist(newHeight: Int, onStart: () -> Unit, onFinished: () -> Unit) {
    val heightAnimator = ValueAnimator.ofInt(this.height, newHeight).setDuration(400)
    // When collapsing, alpha is measured against the starting height. For example, collapsing
    // from 200: a value of 100 gives alpha 0.5.
    val fullHeight = if (newHeight == 0) this.height else newHeight
    // The cast requires the layout params to be MarginLayoutParams; any other type throws
    // ClassCastException here.
    val initialMargin = (this.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin

    heightAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
        override fun onAnimationUpdate(animation: ValueAnimator) {
            val value = animation.animatedValue as Int
            layoutParams.height = value
            alpha = value.toFloat() / fullHeight // 0.0f for invisible and 1.0f for fully visible
            // While collapsing, the bottom margin scales with alpha. For example, a margin of 16
            // at alpha 0.5 becomes 8.
            if (newHeight == 0) {
                (this@animateWishlist.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = (initialMargin * alpha).roundToInt()
            }
            // Changes to the height and margin take effect only after a layout request.
            requestLayout()
        }
    })

    heightAnimator.addListener(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {
            onStart.invoke()
        }

        override fun onAnimationEnd(animation: Animator?) {
            onFinished.invoke()
        }

        override fun onAnimationCancel(animation: Animator?) {}
        override fun onAnimationRepeat(animation: Animator?) {}
    })

    // The set applies the accelerate-decelerate interpolator to the single height animator.
    val animatorSet = AnimatorSet()
    animatorSet.interpolator = AccelerateDecelerateInterpolator()
    animatorSet.play(heightAnimator)
    animatorSet.start()
}
