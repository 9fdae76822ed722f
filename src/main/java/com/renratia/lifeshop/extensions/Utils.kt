/*
 * Helpers for the shop screens that turn pack and map data from the server into display models,
 * price text, analytics strings and platform choices. Most helpers take the full pack list and
 * find packs by linear search on packId. Missing ids are handled differently: the info-label
 * counts and analytics skip them, map items fall back to defaults, and map locations throw. Two
 * helpers read a single value from a Cursor and close it. One helper suspends until Glide has
 * finished preloading an image.
 */
package com.renratia.lifeshop.extensions

import android.content.Context
import android.content.res.Resources
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.R
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.InfoLabelViewModel
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.MapLocationModel
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.ServerMapItem

import kotlinx.coroutines.delay

fun getCurrentTocaPlatform(context: Context) : Platform
{
    // The resource is looked up by name at runtime. If it is absent, getIdentifier gives 0,
    // getString throws, and the catch returns MOCK.
    return try {
        val stringResourceName = "platform"
        val platformName = context.getResources()
            .getString(context.getResources().getIdentifier(stringResourceName, "string", context.getPackageName()))
        // Any unrecognised value also falls back to MOCK.
        when(platformName) {
            "SamsungStore" -> Platform.SAMSUNG
            "Kindle" -> Platform.AMAZON
            "GooglePlay" -> Platform.GOOGLE

            else -> Platform.MOCK
        }
    } catch (error : Exception) {
        Platform.MOCK
    }
}

fun getCurrentPlatform(context: Context): Platform {
    return getCurrentTocaPlatform(context)
}


/**
 * Sums the content counts of a pack, its direct children and, through recursion, every deeper
 * level. A null pack gives an all-zero model, so nested ids that are not found add nothing.
 */
fun infoLabelViewModel(pack : LifeShopServerItem?, all: List<LifeShopServerItem>) : InfoLabelViewModel {
    if (pack == null) {
        return InfoLabelViewModel(0,0, 0, 0, 0, 0, 0, 0, 0)
    }

    var viewModel = InfoLabelViewModel(pack.metadata.districts, pack.metadata.locations, pack.metadata.characters,
        pack.metadata.templates, pack.metadata.furniture, pack.metadata.surfaceDesigns, pack.metadata.garments,
        pack.metadata.patterns, pack.metadata.stickers)

    // Children come out in the order of all, not the order of childPacks, and ids that are not
    // found are dropped.
    val childPacks : List<LifeShopServerItem> = all.filter {
        pack.childPacks.contains(it.packId)
    }

    childPacks.forEach { childPack ->
        val childIsPack = (childPack.metadata.type == PackType.pack)

        // A child of type pack adds one extra district. For example, a child pack with districts =
        // 2 contributes 3.
        viewModel = viewModel.plus(
            InfoLabelViewModel(
            districts=childPack.metadata.districts + (if (childIsPack) 1 else 0), locations=childPack.metadata.locations,
            characters=childPack.metadata.characters, templates=childPack.metadata.templates, furniture=childPack.metadata.furniture,
            surfaceDesigns=childPack.metadata.surfaceDesigns, garments=childPack.metadata.garments,
            patterns=childPack.metadata.patterns, stickers=childPack.metadata.stickers,
        ))

        childPack.childPacks.forEach { nestedChildPackId ->
            val nestedChildPack = all.find { it.packId == nestedChildPackId }
            // The recursive call starts from the nested pack's own metadata, so each grandchild is
            // counted along with all of its descendants.
            viewModel = viewModel.plus(infoLabelViewModel(nestedChildPack, all))
        }
    }

    return viewModel
}

/**
 * Shows the current price followed by a struck-through, smaller baseline in the inactive color.
 * For original "$2.99" and baseline "$4.99", the text is "$2.99 $4.99" and the spans cover indices
 * 6 to 11.
 */
fun formatPriceToSpan(original : String, baseline : String, context: Context) : CharSequence {
    if (baseline.isNotBlank() && baseline != original) {
        val spannableStringBuilder = SpannableStringBuilder()

        // Appending current price
        spannableStringBuilder.append("$original ")

        // Appending and styling baseline price
        val baselineStartIndex = spannableStringBuilder.length
        spannableStringBuilder.append(baseline)

        // Apply strike through
        spannableStringBuilder.setSpan(
            StrikethroughSpan(), baselineStartIndex, spannableStringBuilder.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Apply smaller text size
        spannableStringBuilder.setSpan(
            RelativeSizeSpan(0.875f),
            baselineStartIndex,
            spannableStringBuilder.length,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val discountColor = R.color.shop_item_pricelabel_color_inactive

        val colorSpan = ForegroundColorSpan(
            getColor(discountColor, context.resources))

        spannableStringBuilder.setSpan(
            colorSpan,
            baselineStartIndex,
            spannableStringBuilder.length,
            SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)

        return SpannableString.valueOf(spannableStringBuilder)
    } else {
        // A blank baseline, or one equal to the original, shows no discount.
        return original
    }
}

fun getColor(colorResourceId: Int, resources: Resources): Int {
    // From API 23 the theme-aware overload is used with no theme. Older devices use the deprecated
    // call.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        resources.getColor(colorResourceId, null)
    } else {
        @Suppress("DEPRECATION")
        resources.getColor(colorResourceId)
    }
}

/**
 * A map item with no matching pack keeps its own display name and gets an empty id and price,
 * state none and type unknown.
 */
fun serverMapItemToMapItemModel(mapItems: List<ServerMapItem>, packs: List<LifeShopServerItem>): List<MapItemModel> {
    return mapItems.map { mapItem ->
        val matchingPack = packs.find { it.packId == mapItem.packId }
        // This can throw even when matchingPack exists, because every location must resolve to its
        // own pack.
        val locations = mapLocationModelsForMapItem(mapItem, packs)
        MapItemModel(
            packId = matchingPack?.packId ?: "",
            name = matchingPack?.metadata?.name ?: mapItem.displayName,
            state = matchingPack?.state ?: IAPState.none,
            formattedPrice = matchingPack?.formattedPrice ?: "",
            backgroundUrl = if (locations.any { it.state != IAPState.unlocked }) mapItem.background.inactive else mapItem.background.active,
            locations = locations,
            packType = matchingPack?.metadata?.type ?: PackType.unknown
        )
    }
}

/**
 * Position, image, page and price tag come from the location, while type, price and state come
 * from the pack matching the location's packId.
 */
fun mapLocationModelsForMapItem(mapItem: ServerMapItem, packs: List<LifeShopServerItem>): List<MapLocationModel> {
    return mapItem.locations.map { mapLocation ->
        val packType = PackType.unknown

        val matchedPack = packs.find { it.packId == mapLocation.packId }
        // One unresolved location aborts the whole mapping, including serverMapItemToMapItemModel.
        if (matchedPack == null) {
            throw IllegalArgumentException("Cannot map MapLocation without associated LifeShopServerItem: $mapLocation")
        }

        MapLocationModel(
            packId = mapLocation.packId,
            packType = matchedPack.metadata.type,
            imageUrl = mapLocation.imageUrl,
            x = mapLocation.x,
            y = mapLocation.y,
            formattedPrice = matchedPack.formattedPrice,
            page = mapLocation.page,
            state = matchedPack.state,
            pricetag = mapLocation.pricetag
        )
    }
}

/**
 * Reads column 0 of the first row. A non-null cursor is always closed, and the default is returned
 * when it has no rows or that value is null.
 */
fun getSafeCursorString(cursor: Cursor?, returnDefault: String): String {
    if (cursor == null) {
        return returnDefault
    }

    var returnString = returnDefault
    if (cursor.moveToFirst()) {
        returnString = cursor.getString(0) ?: returnDefault
    }

    cursor.close()

    return returnString
}

/**
 * Follows the same null, empty and close rules as getSafeCursorString.
 */
fun getSafeCursorBoolean(cursor: Cursor?, returnDefault: Boolean): Boolean {
    if (cursor == null) {
        return returnDefault
    }

    var returnBoolean = returnDefault
    if (cursor.moveToFirst()) {
        // Only an integer exactly 1 is true, so 0, 2 or -1 all give false.
        returnBoolean = cursor.getInt(0) == 1
    }

    cursor.close()

    return returnBoolean
}

/**
 * Walks depth-first and appends the ids of leaf packs, meaning packs with no children, separated
 * by commas. For pack A with children [B, C], where B has child D, the output is "D,C". Child ids
 * that are not found are skipped.
 */
fun childrenForPack(sb : StringBuilder, pack: LifeShopServerItem, packs: List<LifeShopServerItem>) {
    if (pack.childPacks.isNotEmpty()) {
        pack.childPacks.forEach { child ->
            packs.find { matchingItem -> matchingItem.packId == child }?.let { matchingChild ->
                childrenForPack(sb, matchingChild, packs)
            }
        }
    } else {
        // The comma check reads the shared builder, so it relies on the caller passing in an empty
        // one.
        if (sb.isNotEmpty()) {
            sb.append(",")
        }
        sb.append(pack.packId)
    }
}

/**
 * A pack with no children reports its own id. An unknown packId gives "".
 */
fun analyticsPlaysetInfo(packId : String, packs: List<LifeShopServerItem>) : String {
    val pack = packs.find { matchingItem -> matchingItem.packId == packId }
    if (pack != null) {
        val sb = StringBuilder()
        childrenForPack(sb, pack, packs)
        return sb.toString()
    }

    return ""
}

/**
 * Suspends until Glide reports either success or failure for the preload, so the caller waits
 * without blocking a thread.
 */
suspend fun preloadImage(url: String, context: Context) {
    var isReady = false
    try {
        Glide.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    isReady = true
                    // Returning false leaves Glide's normal handling of the result in place.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    isReady = true
                    return false
                }
            })
            .preload()
    } catch (e: Exception) {
        // If starting the request throws, no callback will come, so the flag is set here to let
        // the loop end.
        isReady = true
    }

    // Polls every 10 ms. Because delay is cancellable, cancelling the calling coroutine also ends
    // the wait.
    while (!isReady) {
        delay(10)
    }
}
