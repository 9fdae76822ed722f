/*
 * Feeds a RecyclerView an effectively endless carousel of map pages by reporting Int.MAX_VALUE
 * items and taking each position modulo the list size. Each bind rebuilds the page's FrameLayout:
 * a centre-cropped background plus one square image per location, placed after layout from its
 * fractional x and y. Glide loads every image, and a per-bind counter posts OnMapFullyLoaded once
 * per adapter when all of one page's images have settled. A tap on a location posts
 * MapItemClickedEvent with the view's centre in window coordinates.
 */
package com.renratia.lifeshop.shop

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.view.doOnLayout
import androidx.lifecycle.LifecycleObserver
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.OnMapFullyLoaded
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.model.MapItemModel

/**
 * The endless map carousel: one full-width page per map, repeating, with its background and a
 * tappable image per location. A location's x and y place its centre as fractions of the page.
 * Tapping one posts MapItemClickedEvent with the centre in window coordinates; the first page whose
 * images have all loaded (or failed) posts OnMapFullyLoaded, once.
 */
class ShopMapViewAdapter(
    private var items: List<MapItemModel>,
    private val preferredHeight: Int,
    screenType: ScreenType
) : RecyclerView.Adapter<ShopMapViewAdapter.ViewHolder>(), LifecycleObserver {

    /**
     * Location images are a third of the page height on phones and a quarter otherwise, using
     * integer division; for example a height of 600 gives 200 or 150.
     */
    private val locationSize = preferredHeight / if (screenType == ScreenType.PHONE) 3 else 4
    /**
     * This flag is never reset, not even by setItems, so OnMapFullyLoaded is posted at most once
     * for this adapter.
     */
    private var hasReportedFullyLoaded = false

    /**
     * The first map, in the middle of the endless range so the carousel can scroll both ways.
     */
    val startPosition: Int
        get() = if (items.isEmpty()) 0 else MIDDLE - MIDDLE % items.size

    /**
     * Only the list is swapped and no notify call is made here, so pages that are already bound
     * keep the old maps until they are rebound.
     */
    fun setItems(items: List<MapItemModel>) {
        this.items = items
    }

    /**
     * An empty list reports no items, which also stops onBindViewHolder from taking position % 0.
     */
    override fun getItemCount(): Int = if (items.isEmpty()) 0 else Int.MAX_VALUE

    override fun getItemId(position: Int): Long = position.toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, preferredHeight)
        })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // For example, with 3 maps, position 1073741825 binds map 1073741825 % 3 = 2.
        val item = items[position % items.size]
        val page = holder.itemView as FrameLayout
        // A recycled holder still holds the previous page's views, so they are removed before the
        // page is rebuilt.
        page.removeAllViews()

        // One image for the background plus one per location; for example, 3 locations mean the
        // page waits for 4 loads.
        var pendingImages = 1 + item.locations.size
        // Failed loads count as done too, so one broken url cannot hold back the event.
        val onImageDone = {
            pendingImages--
            if (pendingImages == 0 && !hasReportedFullyLoaded) {
                hasReportedFullyLoaded = true
                storeBus.post(OnMapFullyLoaded())
            }
        }

        val background = ImageView(page.context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        page.addView(background, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        loadImage(item.backgroundUrl, background, onImageDone)

        item.locations.forEach { location ->
            val locationView = ImageView(page.context)
            page.addView(locationView, FrameLayout.LayoutParams(locationSize, locationSize))
            // Placement needs the page's measured size, so it waits for layout. The translation
            // moves the image's top-left corner so that its centre lands on the fraction; for
            // example, x 0.5 on a 1000px page with 200px images gives 400.
            page.doOnLayout {
                locationView.translationX = location.x * it.width - locationSize / 2f
                locationView.translationY = location.y * it.height - locationSize / 2f
            }
            locationView.setOnClickListener { view ->
                val origin = IntArray(2).also { view.getLocationInWindow(it) }
                // getLocationInWindow gives the view's top-left corner, so half the width and half
                // the height are added to reach the centre.
                storeBus.post(MapItemClickedEvent(location.packId, location.packType, origin[0] + view.width / 2f, origin[1] + view.height / 2f))
            }
            loadImage(location.imageUrl, locationView, onImageDone)
        }
    }

    private fun loadImage(url: String, into: ImageView, onDone: () -> Unit) {
        // Glide.with(into) ties the request to the lifecycle of that view's host.
        Glide.with(into)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    onDone()
                    // Returning false lets Glide go on to update the ImageView as usual; the
                    // listener only counts.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    onDone()
                    return false
                }
            })
            .into(into)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        /**
         * MIDDLE is 1073741823. startPosition rounds it down to a multiple of the item count; for
         * example, with 4 items 1073741823 % 4 = 3, which gives 1073741820 and maps to item 0.
         */
        private const val MIDDLE = Int.MAX_VALUE / 2
    }
}
