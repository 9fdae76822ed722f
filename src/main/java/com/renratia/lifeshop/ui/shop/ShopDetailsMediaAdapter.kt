/*
 * Binds each screenshot into a centre-cropped ImageView sized from its width and height ratio and
 * filled with its background colour, and starts Glide loads only once loadImages() has set a flag.
 */
package com.renratia.lifeshop.ui.shop

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.Media

/**
 * Screenshots of the detail page, each screenshotWidth wide and heightRatio times as high. Until
 * loadImages() is called the items show only their background colour.
 */
class ShopDetailsMediaAdapter(private val screenshots: List<Media>, private val screenshotWidth: Int) :
    RecyclerView.Adapter<ShopDetailsMediaAdapter.ViewHolder>() {

    private var shouldLoadImages = false

    fun loadImages() {
        shouldLoadImages = true
        // Rebinds every item so those already on screen start loading; nothing clears the flag
        // again.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(ImageView(parent.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP })
    }

    override fun getItemCount(): Int {
        return screenshots.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val media = screenshots[position]
        val image = holder.itemView as ImageView
        // The height is the width times heightRatio, truncated: width 300 with ratio 1.5 gives 450
        // px.
        image.layoutParams = RecyclerView.LayoutParams(screenshotWidth, (screenshotWidth * media.heightRatio).toInt()).apply {
            bottomMargin = image.resources.getDimensionPixelSize(R.dimen.detail_screenshots_margin_bottom)
        }
        // Color.parseColor throws IllegalArgumentException for an unparseable colour string.
        image.setBackgroundColor(Color.parseColor(media.backgroundColor))

        if (shouldLoadImages) {
            Glide.with(image).load(media.url).into(image)
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
