/*
 * Shows the shop screen: a horizontally snapping map of pack icons above a vertical stack of
 * category rows. Each row is a RecyclerView filled from ShopViewModel content, with standalone and
 * unknown packs removed. onActivityCreated calls loadData, which fetches the content on the
 * lifecycle scope and runs presentData once to build the map and the rows. Later ShopShouldUpdate
 * and ShopDataHasUpdatedEvent bus events run updateUi, which refills the existing rows by index.
 * Clicks on map icons or row items post an analytics event and open ShopItemDetailsFragment on
 * top; isInDetail blocks a second open until the detail reports it is animating down.
 */
package com.renratia.lifeshop.shop

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent
import com.renratia.lifeshop.events.MapItemClickedEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnMapFullyLoaded
import com.renratia.lifeshop.events.ProductClickedEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldUpdate
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.currentScreenType
import com.renratia.lifeshop.extensions.preferredMapHeight
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LifeShopServerContent
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.RemoteConfigurationManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.shop.dialogs.LifeFreePackRedeemDialog
import com.renratia.lifeshop.shop.dialogs.OnLifeFreePackRedeemDialogListener
import com.renratia.lifeshop.shop.map.CenterLayoutManager
import com.renratia.lifeshop.shop.map.ShopMapView
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.utils.ListToDetailParams
import com.renratia.lifeshop.utils.MapToDetailParam
import com.renratia.lifeshop.utils.NoParams
import com.renratia.lifeshop.utils.TransitionParams
import com.renratia.lifeshop.utils.ViewTransitionParam
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import com.renratia.lifeshop.wishlist.animateWishlist

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe

class ShopFragment : BaseFragment() {

    companion object {
        const val FRAGMENT_TAG = "shopfragment"
        private val TAG = ShopFragment::class.java.simpleName
        /**
         * Fallback for the start product. onResume treats it as a pack id when resolving the
         * detail to open.
         */
        private const val DEFAULT_START_MAP = "Bop City"

        /**
         * The mode is stored by enum name so onCreate can rebuild it with ShopMode.valueOf. A null
         * startProduct is stored as a null string, and Bundle.getString with a default then
         * returns DEFAULT_START_MAP.
         */
        fun newInstance(mode: ShopMode, startProduct: String? = null, openDetailsPage: Boolean = false) = ShopFragment().apply {
            this.arguments = Bundle().apply {
                this.putString("shopmode", mode.toString())
                this.putString("shopproductid", startProduct)
                this.putBoolean("opendetails", openDetailsPage)
            }
        }
    }

    // region properties

    private val scope = LifecycleScope()

    private val viewDimension: Point by lazy { viewportDimensions() }
    /**
     * The first click that opens a detail flips this with getAndSet(true); later clicks see true
     * and return early. Only DetailViewWillAnimateDownEvent sets it back to false.
     */
    private val isInDetail: AtomicBoolean = AtomicBoolean(false)
    private lateinit var screenType: ScreenType

    private lateinit var root: ViewGroup
    /**
     * Set whenever the shop view has been shrunk by animateDown, and cleared when animateUp's
     * scale animation ends. onDetailWillAnimateDown uses it so the view is only restored after it
     * was actually shrunk.
     */
    private var shouldAnimateUp = false

    private var shouldCheckForUpdates: Boolean = false
    /**
     * Keyed by row number, which is the category index plus one, so the first category is row 1.
     * checkWishlistRowState reads row 1 as the wishlist row, and a repeated row number replaces
     * the earlier adapter.
     */
    private val rvAdapterMap: HashMap<Int, ShopItemViewAdapter> = HashMap()
    /**
     * Orders items by their state values through compareValues, so an item with a null state sorts
     * first. sortedWith is stable, so items with equal states keep their incoming order.
     */
    private val itemComparator = Comparator<LifeShopServerItem> { first, second -> compareValues(first.state, second.state) }
    private lateinit var mode: ShopMode
    private lateinit var viewModel: ShopViewModel
    /**
     * Read only in onResume, and only when shouldOpenDetailsPage is true. Both are assigned in the
     * same arguments block, so this is initialised whenever it is read.
     */
    private lateinit var startProduct: String
    private var shouldOpenDetailsPage: Boolean = false
    // endregion properties

    // region Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are read only on a fresh creation. After a state restore shouldOpenDetailsPage
        // stays false, so the start product's detail is not opened again.
        if (savedInstanceState == null) {
            arguments?.let {
                // "STAGE" is used when no mode was passed. valueOf throws IllegalArgumentException
                // for a name that is not a ShopMode constant.
                mode = ShopMode.valueOf(it.getString("shopmode", "STAGE"))
                startProduct = it.getString("shopproductid", DEFAULT_START_MAP)
                shouldOpenDetailsPage = it.getBoolean("opendetails", false)

            }
        }
        // retrieve viewmodel scoped to activity
        viewModel = this.activity?.let {
            ViewModelProviders.of(it).get(ShopViewModel::class.java)
        } ?: throw Exception("Activity is null")

        // loadData, updateUi and initMap all launch their work on this scope, which receives this
        // fragment's lifecycle callbacks from here on.
        lifecycle.addObserver(scope)
        screenType = this.currentScreenType()

        // checkWishlistRowState runs before the adapters are updated, so it sees row 1's count
        // from before this change. For example, an empty wishlist row plus a newly favorited item
        // expands the row.
        viewModel.favoriteLiveData.observe(this, Observer<LifeShopServerItem> { item ->
            checkWishlistRowState(item.isFavorited)
            rvAdapterMap.values.forEach { adapter ->
                adapter.updateFavoriteState(item)
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.shop_fragment, container, false) as ViewGroup
        // Starts invisible. onActivityCreated sets alpha back to 1 after loadData has started.
        root.alpha = 0.0f

        // The exit button goes through the activity's back handling rather than closing the
        // fragment itself.
        root.findViewById<ScaleableImageButton>(R.id.exit_button).setOnClickListener(View.OnClickListener {
            (it.context as? Activity)?.onBackPressed()
        })

        return root
    }

    /**
     * Called on pre-draw both from onActivityCreated and from onMapFullyLoaded. Once the scroll
     * view is fully opaque, later calls change nothing.
     */
    fun showScroll(){
        if(requireView().findViewById<ScrollView>(R.id.shop_scroll).alpha < 1.0f){
            requireView().findViewById<ScrollView>(R.id.shop_scroll).apply {
                this.alpha =1.0f
                this.invalidate()
                this.requestLayout()
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Starts the asynchronous load before the root is made visible. Rows and map appear when
        // the coroutine reaches presentData.
        loadData()
        root.apply {
            alpha = 1.0f
            invalidate()
            requestLayout()

            // doOnPreDraw runs the callback once, just before the next frame is drawn.
            doOnPreDraw { showScroll() }
        }
    }

    override fun onResume() {
        super.onResume()
        // Guarded because EventBus throws when the same subscriber registers twice. Subscriptions
        // are active only between onResume and onPause.
        if (!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }
        // Opens the requested product once. The pack id is resolved to a product id, and the click
        // is replayed through onMapItemClicked at window point 0,0. The flag is then cleared so a
        // later resume does not reopen it.
        if (shouldOpenDetailsPage) {
            // A pack the shop does not hold (hidden or unknown) opens no detail.
            viewModel.getProductIdForPackId(startProduct).takeIf { it.isNotBlank() }?.let { viewModel.getProductDetail(it) }?.let {
                onMapItemClicked(MapItemClickedEvent(it.packId, it.metadata.type, 0.0f, 0.0f))
            }
            shouldOpenDetailsPage = false
        }

    }

    override fun onPause() {
        super.onPause()
        if (storeBus.isRegistered(this)) {
            storeBus.unregister(this)
        }
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    // endregion Lifecycle

    // region Host

    private fun loadData() {
        // Categories are not filtered here; their ids that point at removed packs are dropped
        // later by mapNotNull in presentData.
        scope.launch {
            val content: LifeShopServerContent = viewModel.getShopContent()
                    .let { it.copy(packs = it.packs.filter { item -> item.metadata.type != PackType.standalone && item.metadata.type != PackType.unknown }) }
            presentData(content)
        }
    }

    private fun presentData(storeContent: LifeShopServerContent) {
        logDebug(TAG, "presentData()")
        // The map is set up even when there are no packs; only the category rows are skipped by
        // the early return.
        initMap()

        if (storeContent.packs.isEmpty()) {
            return
        }

        // Row numbers start at 1. Example: category items [a, b, c] with pack b filtered out gives
        // [a, c]. If a has a child pack whose state is redeemable, a is dropped too and the row
        // holds only c.
        storeContent.categories.forEachIndexed { index, category ->
            val products = category.items.mapNotNull { id -> storeContent.packs.firstOrNull { it.packId == id } }
                    .filter { category.items.contains(it.packId) && !hasPackRedeemableChildren(it.packId, storeContent.packs) }

            // Each row is appended to shop_container, so row order on screen follows category
            // order.
            createRecyclerViewForCategory(category.name, products, index + 1)
        }

        requireView().findViewById<LinearLayout>(R.id.shop_container).apply {
            invalidate()
            requestLayout()
        }

        val thumbSize: Int = resources.getDimensionPixelSize(R.dimen.shop_item_image_width)

        // preload multipack thumbnails
        storeContent.packs
                .filter { item -> item.metadata.type == PackType.multipack && item.thumbnails.any { it.type == MediaType.thumbnail } }
                .forEach { item -> Glide.with(this).load(item.thumbnails.first { it.type == MediaType.thumbnail }.url)
                        .preload(thumbSize, thumbSize) }
    }

    private fun updateUi() {
        scope.launch {
            // We refresh map icon states
            viewModel.updateIapStates()

            // The map adapter from initMap is reused here; only its items are replaced.
            val mapItems = viewModel.getMapModel()

            requireView().findViewById<ShopMapView>(R.id.shop_map).apply {
                (adapter as ShopMapViewAdapter).setItems(mapItems)
                adapter?.notifyDataSetChanged()
                adapter?.notifyItemRangeChanged(0, Int.MAX_VALUE)
                invalidate()
            }

            // The same packs as the first load: standalone and unknown packs stay hidden.
            val serverContent: LifeShopServerContent = viewModel.getShopContent()
                    .let { it.copy(packs = it.packs.filter { item -> item.metadata.type != PackType.standalone && item.metadata.type != PackType.unknown }) }

            val mainLayout = root.findViewById<ViewGroup>(R.id.shop_container)
            // One entry per child of shop_container, since presentData adds one category layout
            // per category.
            val rows = mainLayout.children.map { it.findViewById<View>(R.id.shop_category_list) }.toList()

            // Rows are matched to categories by position, so differing counts abort the refresh.
            // For example, when presentData returned early with no packs, there are 0 rows and
            // later content with 3 categories is not shown.
            if (rows.size != serverContent.categories.size) {
                logDebug(TAG, "Mismatch of sizes between expected categories and existing rows. Rows: ${rows.size}, categories: ${serverContent.categories.size}. Will abort refresh...")
                logDebug(TAG, "Child count: ${root.findViewById<ViewGroup>(R.id.shop_container).childCount}, First child childcount: ${(root.findViewById<ViewGroup>(R.id.shop_container).getChildAt(0) as? ViewGroup)?.childCount}")
                return@launch
            }

            // The list is sorted before the child filter. Unlike presentData, ties here keep the
            // order of the pack list rather than the category's item order.
            serverContent.categories.forEachIndexed { index, category ->
                var products: List<LifeShopServerItem> = serverContent.packs.filter { category.items.contains(it.packId) }
                        .sortedWith(itemComparator)
                // Filter out all packs that have updates that could be downloaded.
                products = products.filter { !hasPackRedeemableChildren(it.packId, serverContent.packs) }
                ((rows[index] as ShopRecyclerView).adapter as ShopItemViewAdapter).apply {
                    // The adapter gets a fresh ArrayList, so later changes to products do not
                    // reach it.
                    items = ArrayList(products)

                    notifyDataSetChanged()
                    notifyItemRangeChanged(0, products.size)
                }

                // hide collection-row if NO data
                (rows[index].parent as ViewGroup).visibility = if (products.isEmpty()) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Returns true only when the pack exists, has child packs, and at least one child found in the
     * list is needsupdate or redeemable. A missing pack, no children, or children absent from the
     * list give false. Example: children [c1, c2] where c1 is missing and c2 is redeemable gives
     * true.
     */
    private fun hasPackRedeemableChildren(packId: String, packs: List<LifeShopServerItem>): Boolean {
        val pack = packs.firstOrNull { it.packId == packId }
        return when {
            pack == null -> false
            pack.childPacks.isEmpty() -> false
            else -> {
                var redeemable = false
                for (child in pack.childPacks) {
                    val childItem = packs.firstOrNull { it.packId == child }
                    if (childItem?.state == IAPState.needsupdate || childItem?.state == IAPState.redeemable) {
                        redeemable = true
                        break
                    }
                }
                redeemable
            }
        }
    }

    /**
     * True only when every listed pack has a redeemable child; an empty list gives true, as
     * Kotlin's all does.
     */
    private fun hasAllPacksInCategoryRedeemableChildren(packIds: List<String>, packs: List<LifeShopServerItem>): Boolean {
        return packIds.all { hasPackRedeemableChildren(it, packs) }
    }

    private fun initMap() {
        logDebug(TAG, "initMap()")
        // The returned Deferred is not kept; the block runs for its effect on the map view.
        scope.async {
            val mapItems = viewModel.getMapModel()
            var preferredHeight = this@ShopFragment.preferredMapHeight()
            var offset = 0
            //center and crop images on phones
            if (screenType == ScreenType.PHONE) {
                offset = (preferredHeight * 0.1).toInt()
                preferredHeight += offset
            }

            requireView().findViewById<ShopMapView>(R.id.shop_map).apply {
                layoutManager = CenterLayoutManager(requireActivity(), RecyclerView.HORIZONTAL, false)

                val params = layoutParams as FrameLayout.LayoutParams
                logDebug(TAG, "Determining map layout with: preferredHeight: $preferredHeight, offset: $offset, preferredMapHeight: ${this@ShopFragment.preferredMapHeight()}")
                params.height = preferredHeight
                params.topMargin = 0 - offset

                // The cache holds as many views as there are map items, so scrolling the map
                // reuses cached item views instead of rebinding them.
                setItemViewCacheSize(mapItems.size)
                invalidate()
                requestLayout()

                val adapter = ShopMapViewAdapter(mapItems, preferredHeight, screenType)
                // Must happen before the adapter is attached, because RecyclerView refuses to
                // change stable ids once observers are registered.
                adapter.setHasStableIds(true)
                // The adapter receives this fragment's lifecycle callbacks.
                this@ShopFragment.lifecycle.addObserver(adapter)
                this.adapter = adapter
                scrollToPosition(adapter.startPosition)


                // The snap helper is attached after the adapter and the starting scroll position
                // are set.
                val snapHelper = MapSnapHelper()
                snapHelper.attachToRecyclerView(this)
            }
        }
    }

    /**
     * Reveals the map and the scroll view once the map reports it has loaded. It then offers the
     * free pack dialog if that pack has not been unlocked yet.
     */
    @Subscribe
    fun onMapFullyLoaded(event: OnMapFullyLoaded) {
        requireView().findViewById<ShopMapView>(R.id.shop_map).apply {
            doOnPreDraw { showScroll() }

            visibility = View.VISIBLE
        }
        val data = LocalDataManager.getInstance(requireActivity().application)
        if (!data.hasUnlockedMorningBunBakery) {
            showFreePackDialog()
        }
    }

    private fun createRecyclerViewForCategory(name: String, products: List<LifeShopServerItem>, row: Int) {
        // The inflater is given shop_container so the layout gets the right layout params. With
        // attachToRoot false, the view is added only at the end of this method.
        val inflater: LayoutInflater? = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val category: ViewGroup = inflater?.inflate(R.layout.shop_category, requireView().findViewById<LinearLayout>(R.id.shop_container), false) as LinearLayout

        if (name.isNotEmpty()){
            category.findViewById<TextView>(R.id.shop_category_label).apply {
                // toUpperCase without arguments uses the default locale.
                text = name.toUpperCase()
            }
        } else {
            category.findViewById<TextView>(R.id.shop_category_label).apply {
                visibility = View.GONE
            }

        }
        category.findViewById<RecyclerView>(R.id.shop_category_list).apply {
            val recyclerView = this
            // A blank category name gets the tag "multipack" instead.
            this.tag = recyclerTagForCategory(name)
            (this.layoutManager as LinearLayoutManager).apply {
                // Sets the recycler view to start at the end of the list
                this.stackFromEnd = true
                // Only row 1 is reversed, and only when favorites are enabled by remote
                // configuration.
                this.reverseLayout = RemoteConfigurationManager.isUsingFavorites && row == 1
            }
            adapter = ShopItemViewAdapter(
                    ArrayList(products.sortedWith(itemComparator)),
                    row,
                    { this@ShopFragment.onStoreItemClicked(it) },
                    { item, isFavorited -> viewModel.changePackFavoriteStatus(item, isFavorited, "row$row") })
                    .apply {
                        // On the favorites row, any insertion scrolls the list to the last adapter
                        // position.
                        if (RemoteConfigurationManager.isUsingFavorites && row == 1) {
                            val itemAdapter = this
                            registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                                    recyclerView.scrollToPosition(itemAdapter.itemCount - 1)
                                }
                            })
                        }
                    }
            ((this.adapter) as ShopItemViewAdapter).let {
                // Registered so that favorite changes and checkWishlistRowState can reach this
                // row's adapter.
                rvAdapterMap[row] = it
            }
            // A category with no products is hidden as a whole, label included.
            category.run { visibility = if (products.isNotEmpty()) View.VISIBLE else View.GONE }
            this.scrollToPosition(0)
        }
        requireView().findViewById<LinearLayout>(R.id.shop_container).run {
            addView(category)
        }
    }

    /**
     * Treats the first child of shop_container as the wishlist row. A count of 0 with a new
     * favorite expands it, and a count of 1 with an unfavorite collapses it because the last item
     * is leaving. A missing row 1 gives a null count, which matches neither case.
     */
    private fun checkWishlistRowState(favourite: Boolean) {
        val wishList = requireView().findViewById<LinearLayout>(R.id.shop_container).getChildAt(0)
        val itemCount = rvAdapterMap[1]?.itemCount
        if (itemCount == 0 && favourite) {
            expandWishlist(wishList)
            return
        } else if (itemCount == 1 && !favourite) {
            collapseWishlist(wishList)
            return
        }
    }

    private fun collapseWishlist(view: View) {
        view.animateWishlist(
                0,
                {},
                {
                    view.visibility = View.GONE
                }
        )
    }

    private fun expandWishlist(view: View) {
        // The expanded height is the sum of the item height, the category label text size and the
        // bottom margin, all in pixels.
        val targetSize = resources.getDimensionPixelSize(R.dimen.shop_item_height) +
                resources.getDimensionPixelSize(R.dimen.shop_category_textsize) +
                resources.getDimensionPixelSize(R.dimen.shop_category_margin_bottom)
        logWarning(TAG, "expand to size $targetSize")
        view.animateWishlist(
                targetSize,
                {
                    view.visibility = View.VISIBLE
                },
                {}
        )
    }

    private fun recyclerTagForCategory(category: String): String {
        return if (category.isBlank()) "multipack" else category
    }

    // endregion Host

    private fun animateFromStoreMap(packId: String, windowX: Float, windowY: Float) {
        // The map path passes only the window touch point, with zero width and height, as the
        // transition origin.
        val param = MapToDetailParam(ViewTransitionParam(windowX.toInt(), windowY.toInt(), 0, 0))
        val productId = viewModel.getProductIdForPackId(packId)
        // A pack with no product id opens nothing.
        if (productId.isNotBlank()) {
            startDetailsFragment(productId, param)
        }
    }

    /**
     * Shrinks the shop view to 80% around its centre with an overshoot while fading it out.
     * fillAfter keeps it shrunk and invisible after the animation ends, until animateUp runs.
     */
    private fun animateDown() {
        val duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()
        val animation: AnimationSet = AnimationSet(true).apply {
            addAnimation(ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f).apply {
                fillAfter = true
                interpolator = OvershootInterpolator()
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(p0: Animation?) {
                    }

                    override fun onAnimationEnd(p0: Animation?) {
                    }

                    override fun onAnimationStart(p0: Animation?) {
                    }
                })
            })
            fillAfter = true
            addAnimation(AlphaAnimation(1f, 0f))
            this.duration = duration
        }
        view?.startAnimation(animation)
        // Marks the view as shrunk, so the next DetailViewWillAnimateDownEvent restores it.
        shouldAnimateUp = true
    }

    /**
     * Grows the view from 90% to full size while fading it in, and clears shouldAnimateUp when the
     * scale animation ends.
     */
    private fun animateUp() {
        val duration = resources.getInteger(R.integer.list_to_detail_duration).toLong()
        val animation: AnimationSet = AnimationSet(true).apply {
            addAnimation(ScaleAnimation(0.9f, 1f, 0.9f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f).apply {
                fillAfter = true
                interpolator = OvershootInterpolator()
                setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(p0: Animation?) {

                    }

                    override fun onAnimationEnd(p0: Animation?) {
                        shouldAnimateUp = false
                    }

                    override fun onAnimationStart(p0: Animation?) {
                    }
                })
            })
            addAnimation(AlphaAnimation(0f, 1f))
            this.duration = duration
            fillAfter = true
        }
        view?.startAnimation(animation)
    }

    // region Events - EventBus subscriptions
    @Subscribe
    fun onShopShouldUpdate(event: ShopShouldUpdate) {
        updateUi()
    }

    @Subscribe
    fun onMapItemClicked(event: MapItemClickedEvent) {
        val detail = viewModel.getProductDetail(viewModel.getProductIdForPackId(event.packId))
        // This one pack is gated by the free unlock: until it is unlocked, a click shows the
        // dialog instead of the detail. Its click is tracked before the isInDetail check, so every
        // tap is counted. Other packs are tracked only once they pass the check.
        if (detail.packId == "pack.morningbunbakery") {
            trackStoreClick(detail.metadata.type, detail.formattedPrice, detail.packId, "map")

            val data = LocalDataManager.getInstance(requireActivity().application)
            if (!data.hasUnlockedMorningBunBakery) {
                showFreePackDialog()
            } else {
                if (isInDetail.getAndSet(true)) {
                    return
                }

                // Map clicks open the detail without calling animateDown; the shop view is shrunk
                // only if the detail then posts DetailViewWillAnimateUpEvent.
                animateFromStoreMap(event.packId, event.x, event.y)
            }
        } else {
            if (isInDetail.getAndSet(true)) {
                return
            }

            trackStoreClick(detail.metadata.type, detail.formattedPrice, detail.packId, "map")
            animateFromStoreMap(event.packId, event.x, event.y)
        }
    }

    @Subscribe
    fun onStoreItemClicked(event: ProductClickedEvent) {
        if (isInDetail.getAndSet(true)) {
            return
        }

        trackStoreClick(event.type, event.price, event.packId, "row${event.row}")

        // If the clicked view's first child is an ImageView, the transition starts from a square
        // rect of side shop_item_image_width. The rect is centred horizontally and aligned to the
        // bottom of that child. Example: a child at window 100,400, measured 200x180, with side
        // 120 gives x 140, y 460 and a 120x120 size.
        val param: TransitionParams = if (event.view.getChildAt(0) is ImageView) with(event.view.getChildAt(0) as ImageView) {
            val outWindowLocation: IntArray = intArrayOf(0, 0)
            this.getLocationInWindow(outWindowLocation)
            val imageWidth = this@ShopFragment.resources.getDimensionPixelSize(R.dimen.shop_item_image_width)
            ListToDetailParams(ViewTransitionParam(outWindowLocation[0] + ((measuredWidth - imageWidth) / 2), outWindowLocation[1] + (measuredHeight - imageWidth), imageWidth, imageWidth))
        } else {
            NoParams()
        }
        startDetailsFragment(event.productId, param)
        // Shrinking starts after the detail transaction is committed.
        animateDown()
    }

    @Subscribe
    fun onDetailWillAnimateUp(event: DetailViewWillAnimateUpEvent) {
        // The detail is taking over, so further clicks are blocked and the shop view is shrunk.
        isInDetail.set(true)
        shouldAnimateUp = true
        animateDown()
    }

    @Subscribe
    fun onDetailWillAnimateDown(event: DetailViewWillAnimateDownEvent) {
        // Clears the click guard and restores the shop view only if it was shrunk.
        isInDetail.set(false)
        if (shouldAnimateUp) {
            animateUp()
        }
    }

    @Subscribe
    fun onShopDataHasUpdated(event: ShopDataHasUpdatedEvent) {
        logDebug(TAG, "onShopDataHasUpdated()")
        updateUi()
    }
    // endregion

    // region Analytics
    private fun trackStoreClick(type: PackType, price: String, packId: String, source: String) {
        // The map keys are the analytics property names sent with each store click.
        storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_CLICK,
                mapOf("icon type" to type.toString(),
                        "price" to price,
                        "icon name" to packId,
                        "location click" to source)))
    }

    // endregion Analytics

    // region Navigation
    private fun startDetailsFragment(productId: String, transitionParams: TransitionParams) {
        // The detail is added on R.id.container rather than replacing the shop, and goes on the
        // back stack. Back presses therefore remove the detail and leave the shop underneath.
        val fragment = ShopItemDetailsFragment.newInstance(productId, transitionParams)
        requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment, ShopItemDetailsFragment.FRAGMENT_TAG)
                .addToBackStack(null)
                .commit()
    }
    // endregion Navigation

    private fun showFreePackDialog() {
        // The unlock path stores the free pack's scenes and sets the unlocked flag, which stops
        // later dialogs from onMapFullyLoaded and map clicks. It then posts a sticky unlock event,
        // so subscribers that register later still get it, and an analytics event.
        val dialog = LifeFreePackRedeemDialog(requireActivity())
        dialog.setListener(object : OnLifeFreePackRedeemDialogListener {
            override fun onButtonClicked() {
                val data = LocalDataManager.getInstance(activity!!.application)
                val packItem = data.getMorningBunBakeryFreePackItem()
                val resp = ScenesResponse(packItem.scenes, packItem.content)
                data.appendUnlockedScenes(resp)
                data.hasUnlockedMorningBunBakery = true
                storeBus.postSticky(OnContentHasBeenUnlocked(resp.scenes, resp.content))
                storeBus.post(AnalyticsEvent(AnalyticsEvent.STORE_CONTENT_UNLOCK, mapOf("playset name" to packItem.packId, "context" to "free")))

                // Handler() binds to the looper of the thread running the click callback. The
                // refresh is posted 2000 ms later and reaches this fragment only if it is still
                // registered on the bus.
                Handler().postDelayed(Runnable {
                    storeBus.post(ShopShouldUpdate(true))
                }, 2000)


                dialog.hide()
            }
        })
        dialog.show()
    }

    override fun logtag(): String = TAG
}
