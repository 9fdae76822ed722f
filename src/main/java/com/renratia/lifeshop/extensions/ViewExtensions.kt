package com.renratia.lifeshop.extensions

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

enum class ScreenType {
    PHONE,
    TABLET,
    UNKNOWN
}

/**
 * Tablets are screens at least 600 dp wide on their shortest side; a detached fragment gives
 * UNKNOWN.
 */
fun Fragment.currentScreenType(): ScreenType {
    val smallestWidth = context?.resources?.configuration?.smallestScreenWidthDp ?: return ScreenType.UNKNOWN
    return if (smallestWidth >= 600) ScreenType.TABLET else ScreenType.PHONE
}

/**
 * The whole display in pixels, system bars included, since the shop runs immersive.
 */
fun Fragment.viewportDimensions(): Point =
    Point().also { requireActivity().windowManager.defaultDisplay.getRealSize(it) }

/**
 * The map carousel takes two thirds of the viewport height.
 */
fun Fragment.preferredMapHeight(): Int = viewportDimensions().y * 2 / 3

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/**
 * True when any part of this view lies inside the visible bounds of the recycler view.
 */
fun View.isPartiallyOrFullyVisible(recyclerView: RecyclerView): Boolean {
    val scrollBounds = Rect()
    recyclerView.getHitRect(scrollBounds)
    return getLocalVisibleRect(scrollBounds)
}
