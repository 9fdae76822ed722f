/*
 * Shows the detail page of one shop product and lets the user buy, redeem or update it. onCreate
 * reads the product id and transition parameters from the arguments and fetches the item from the
 * activity-scoped ShopViewModel; onCreateView needs that item. onCreateView builds the view hidden
 * and, for list or map origins, grows a viewport from the tapped spot to full screen before fading
 * in the info. The buy button's action follows the item's IAP state, and a purchase runs through
 * the IAP manager, a server claim and a local unlock. Taps share one click gate, and coroutines
 * run in a scope that onDestroy cancels.
 */
package com.renratia.lifeshop.shop

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.ViewCompat
import androidx.core.view.children
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeClipBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.Fade
import androidx.transition.Transition
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renratia.lifeshop.BackButtonListener
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopActivity
import com.renratia.lifeshop.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.AnalyticsPurchaseErrors
import com.renratia.lifeshop.events.DetailViewWillAnimateDownEvent
import com.renratia.lifeshop.events.DetailViewWillAnimateUpEvent
import com.renratia.lifeshop.events.DidLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.LaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.OnContentHasBeenUnlocked
import com.renratia.lifeshop.events.OnRedeemResult
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.ScreenType
import com.renratia.lifeshop.extensions.analyticsPlaysetInfo
import com.renratia.lifeshop.extensions.currentScreenType
import com.renratia.lifeshop.extensions.getColor
import com.renratia.lifeshop.extensions.isPartiallyOrFullyVisible
import com.renratia.lifeshop.extensions.viewportDimensions
import com.renratia.lifeshop.iap.PurchaseFailed
import com.renratia.lifeshop.iap.PurchasePending
import com.renratia.lifeshop.iap.PurchaseResponseCodes
import com.renratia.lifeshop.iap.PurchaseSuccess
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.ILifeService
import com.renratia.lifeshop.model.LifeServerResult
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopItemModel
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MediaType
import com.renratia.lifeshop.model.PackType
import com.renratia.lifeshop.model.ProductReceipt
import com.renratia.lifeshop.model.RegisterProductRequest
import com.renratia.lifeshop.model.RegisterProductResponse
import com.renratia.lifeshop.model.RemoteConfigurationManager
import com.renratia.lifeshop.model.ScenesResponse
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.standalonePackageNameForChildProductId
import com.renratia.lifeshop.model.standaloneUpdateInfoForPackageName
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifePurchaseResultDialog
import com.renratia.lifeshop.shop.dialogs.LifeRedeemResultDialog
import com.renratia.lifeshop.shop.dialogs.LifeUpdateStandaloneDialog
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldToPurchaseDialog
import com.renratia.lifeshop.shop.dialogs.OnLifeRedeemDialogListener
import com.renratia.lifeshop.shop.views.BuyButton
import com.renratia.lifeshop.shop.views.InfoLabelView
import com.renratia.lifeshop.shop.views.ScaleableImageButton
import com.renratia.lifeshop.shop.views.ShopDetailsMediaRecyclerView
import com.renratia.lifeshop.ui.shop.ShopDetailsMediaAdapter
import com.renratia.lifeshop.utils.DetailToDetailParams
import com.renratia.lifeshop.utils.ListToDetailParams
import com.renratia.lifeshop.utils.MapToDetailParam
import com.renratia.lifeshop.utils.NoParams
import com.renratia.lifeshop.utils.TransitionParams
import com.renratia.lifeshop.utils.TransitionType
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import com.renratia.lifeshop.utils.shopDetailImageRequestOptions
import com.renratia.lifeshop.wishlist.FavoriteButton

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Serves as the activity's back-button listener: onCreate installs it when the host is a
 * ShopActivity, and destroyFragment clears it before the exit animation starts.
 */
class ShopItemDetailsFragment : BaseFragment(), BackButtonListener {
  companion object {
    val TAG: String = ShopItemDetailsFragment::class.java.simpleName
    val FRAGMENT_TAG: String = "shopdetails"
    /**
     * ARG_TRANSITION_TYPE holds the transition type as a string. handleArguments matches that
     * string to choose the JSON adapter for the ARG_TRANSITIONS payload.
     */
    val ARG_PRODUCT_ID = "arg_product_id"
    val ARG_TRANSITIONS = "arg_transitions"
    val ARG_TRANSITION_TYPE = "arg_transition_type"

    @JvmStatic
    fun newInstance(productId: String, transition: TransitionParams = NoParams()) =
        ShopItemDetailsFragment().apply {
          arguments = Bundle().apply {
            putString(ARG_PRODUCT_ID, productId)

            if (transition is ListToDetailParams) {
              putString(ARG_TRANSITIONS, jsonparser.adapter(ListToDetailParams::class.java).toJson(transition))
            } else if (transition is DetailToDetailParams) {
              putString(ARG_TRANSITIONS, jsonparser.adapter(DetailToDetailParams::class.java).toJson(transition))
            } else if (transition is MapToDetailParam) {
              putString(ARG_TRANSITIONS, jsonparser.adapter(MapToDetailParam::class.java).toJson(transition))
            } else if (transition is NoParams) {
              logDebug(TAG, "Fragment started without transitions")
            }

            // Written for every params value, NoParams included. handleArguments falls back to
            // NoParams for any type string other than FROM_STOREITEM, FROM_DETAIL or FROM_MAP.
            putString(ARG_TRANSITION_TYPE, transition.type.toString())
          }
        }
  }

  /**
   * Width in pixels of each screenshot cell. It stays -1 until onCreateView computes it from the
   * screen type and passes it to ShopDetailsMediaAdapter.
   */
  private var screenshotWidth = -1
  private val screenshotMargin: Int by lazy {
    val marginPixels = resources.getDimension(R.dimen.detail_header_padding)
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginPixels, resources.displayMetrics).toInt()
  }

  /**
   * Resolved once, on first use. PHONE and TABLET pick different layout math throughout this
   * class, and UNKNOWN falls into the non-phone branches or into no-op branches.
   */
  private val screenType: ScreenType by lazy { this.currentScreenType() }

  /**
   * Null until handleArguments reads it, and null again after onDestroy. Code that may run late
   * posts productId ?: "" in its events, while registerPurchaseOnServer requires the id to be
   * non-null.
   */
  private var productId: String? = null
  /**
   * Set once in onCreate from the view model. The redeem and purchase handlers update the buttons
   * in place and never reassign it, so its state keeps the value seen when the page opened.
   */
  internal lateinit var shopItem: LifeShopItemModel
  /**
   * Decides both the enter transition in onCreateView and the exit animation in destroyFragment.
   */
  private lateinit var transitionParams: TransitionParams
  internal lateinit var viewModel: ShopViewModel
  /**
   * Every coroutine of this page is launched here. The scope is added as a lifecycle observer in
   * onCreate and cancelled in onDestroy, so a purchase or redeem coroutine still running then does
   * not resume past its next suspension point.
   */
  internal val scope = LifecycleScope()

  /**
   * Read by both transition-complete handlers. When false, the features title is left out of the
   * fade-in, and on the list path the features list is left out as well.
   */
  private var shouldShowFeatures = true

  /**
   * Shared click gate: a handler acts only if getAndSet(false) finds the gate open, so of several
   * quick taps only the first one acts. The buy-button handlers reopen it 40 ms later through
   * enableButtonClicksInANotTooDistantFuture; the close button leaves it closed.
   */
  internal var canReceiveClicks = AtomicBoolean(true)
  /**
   * Keeps store purchases from overlapping. launchPurchaseFlow sets it, and clears it as soon as
   * requestPurchase returns, before the server claim starts.
   */
  private var isPurchasing = AtomicBoolean(false)

  /**
   * Preconditions: the fragment must be attached to an activity, or an Exception is thrown. The
   * arguments must also carry a product id, or productId!! throws.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    lifecycle.addObserver(this.scope)

    // Must run before the view model lookup below, which needs productId.
    handleArguments()

    activity?.let {
      // Scoped to the activity, so every fragment of that activity that asks for ShopViewModel
      // gets this same instance.
      viewModel = ViewModelProviders.of(it).get(ShopViewModel::class.java)
      if (it is ShopActivity) {
        it.setBackButtonListener(this)
      }

      // Everything the view shows comes from this one lookup.
      shopItem = viewModel.getProductDetail(productId!!)
      logDebug(TAG, "onCreate() -> Will show details for $shopItem")
      // Posts a detail impression event each time the fragment is created, including on
      // recreation.
      reportItemDetailsLoaded()
    } ?: throw Exception("Activity is null")
  }

  /**
   * Restores productId and transitionParams from the bundle. For FROM_STOREITEM, FROM_DETAIL and
   * FROM_MAP, the ARG_TRANSITIONS payload must be present and must decode to a non-null value, or
   * one of the !! operators throws. Any other type string yields NoParams.
   */
  fun handleArguments() {
    arguments?.let {
      productId = it.getString(ARG_PRODUCT_ID)
      val transitionTypeString = it.getString(ARG_TRANSITION_TYPE, NoParams().type.toString())
      val transitionParams = if (transitionTypeString == TransitionType.FROM_STOREITEM.toString()) {
        jsonparser.adapter(ListToDetailParams::class.java).fromJson(it.getString(ARG_TRANSITIONS)!!)
      } else if (transitionTypeString == TransitionType.FROM_DETAIL.toString()) {
        jsonparser.adapter(DetailToDetailParams::class.java).fromJson(it.getString(ARG_TRANSITIONS)!!)
      } else if (transitionTypeString == TransitionType.FROM_MAP.toString()) {
        jsonparser.adapter(MapToDetailParam::class.java).fromJson(it.getString(ARG_TRANSITIONS)!!)
      } else {
        NoParams()
      }

      this.transitionParams = transitionParams!!
    }

    // A missing id is logged, and the page then closes through destroyFragment, which posts the
    // animate-down event with an empty id.
    if (productId == null) {
      logWarning(TAG, "No shopItem id supplied to Detail view")
      destroyFragment()
    }
  }

  override fun onResume() {
    super.onResume()

    // The bus is registered only between onResume and onPause. Both sticky subscribers remove
    // their event from the bus first, so a sticky purchase request or redeem result is handled
    // once, even though each new registration redelivers any sticky events still held.
    storeBus.register(this)

    // handleArguments closes the page again if the bundle has no id either.
    if (productId.isNullOrBlank()) {
      handleArguments()
    }
  }

  override fun onPause() {
    super.onPause()

    storeBus.unregister(this)
  }

  override fun onDestroy() {
    super.onDestroy()

    productId = null

    // Cancelling here stops pending click re-enables, redeem handling and purchase coroutines, so
    // they do not resume to touch requireView() or requireActivity() after the page is gone.
    if (scope.coroutineContext.isActive) {
      scope.coroutineContext.cancel()
    }
  }

  /**
   * Builds the page from shopItem, so onCreate must already have set it. Work that needs measured
   * sizes, such as the screenshot top margin and scroll handling, is deferred to layout or
   * pre-draw callbacks.
   */
  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val v = inflater.inflate(R.layout.shopitemdetails_fragment, container, false) as ViewGroup
    // Starts hidden so views can be repositioned before the first frame.
    // prepareMapToDetailTransition and prepareListToDetailTransition reveal it.
    v.visibility = View.INVISIBLE

    val title = v.findViewById<TextView>(R.id.detail_header_title)
    title.text = shopItem.metadata.name

    val info = v.findViewById<InfoLabelView>(R.id.detail_header_info)
    info.setInfo(shopItem.infoModel, shopItem.metadata.type)

    val featuresList = v.findViewById<TextView>(R.id.detail_header_features_list)
    featuresList.text = shopItem.metadata.description

    val close = v.findViewById<ImageButton>(R.id.close_button)
    // Close shares the click gate, so a double tap starts the exit animation only once.
    close.setOnClickListener {
      if (canReceiveClicks.getAndSet(false)) {
        destroyFragment()
      }
    }

    // Wires the buy button and the sticky buy button for the current state before the transition
    // code chooses which labels are visible.
    initializePriceLabels(v)
    initializeFavoriteButton(v)

    val screenDimensions = viewportDimensions()
    // The screenshot width fills the space beside the content. Phone: screen width minus twice the
    // side padding, e.g. 1080 - 2 × 24 = 1032 px. Tablet: screen width minus the left column and
    // twice the header padding. UNKNOWN screens get 0.
    this.screenshotWidth = when (screenType) {
      ScreenType.PHONE -> {
        val sidePadding = resources.getDimensionPixelSize(R.dimen.detail_screenshots_side_padding) * 2
        screenDimensions.x - sidePadding
      }
      ScreenType.TABLET -> {
        val leftColumn = resources.getDimension(R.dimen.detail_left_column_width) + (resources.getDimension(R.dimen.detail_header_padding) * 2)
        screenDimensions.x - leftColumn.toInt()
      }
      ScreenType.UNKNOWN -> {
        0
      }
    }

    // On tablets, the left column is pinned to the screen height and the header icon is chosen
    // from the state. States not listed, such as locked, hide the icon.
    if (screenType == ScreenType.TABLET) {
      val shopItemDetailContainer = v.findViewById<View>(R.id.detail_left_scroll)
      shopItemDetailContainer.layoutParams.height = screenDimensions.y

      val icon: ImageView = v.findViewById(R.id.detail_header_icon)
      when (shopItem.state) {
        IAPState.redeemable -> {
          icon.setImageResource(R.drawable.plus_small_icon)
          icon.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shop_item_icon_redeem_background)
        }
        IAPState.needsupdate -> {
          icon.setImageResource(R.drawable.update_small_icon)
          icon.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shop_item_icon_redeem_background)
        }
        IAPState.incompatible -> {
          icon.setImageResource(R.drawable.update_small_icon)
          icon.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shop_item_icon_redeem_background)
        }
        IAPState.unlocked -> {
          icon.setImageResource(R.drawable.owned_icon)
          icon.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shop_item_icon_checkbox_background)
        }
        IAPState.free -> {
          icon.setImageResource(R.drawable.gift_icon)
          icon.background = ContextCompat.getDrawable(requireActivity(), R.drawable.shop_item_icon_checkbox_background)
        }
        else -> {
          icon.visibility = View.GONE
        }
      }
    }

    val list = v.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list)
    // Only screenshot media go into the list. Their images load later through loadMediaViews, once
    // an enter transition has finished.
    val screenshots = shopItem.medias.filter { it.type == MediaType.screenshot }
    list.setAdapter(ShopDetailsMediaAdapter(screenshots, screenshotWidth))

    // Sets the first label visibility. The transition-complete handlers build on what this leaves,
    // so a baseline label set to GONE here stays hidden.
    evaluatePricelabelVisibility(v)


    // Only list and map origins get an enter transition. Each prepare method makes the root
    // visible and sets the start geometry.
    if (transitionParams is ListToDetailParams) {
      prepareListToDetailTransition(v)
    } else if (transitionParams is MapToDetailParam) {
      prepareMapToDetailTransition(v)
    }

    // The sticky buy button acts like the header buy button
    v.findViewById<BuyButton>(R.id.detail_sticky_header_buy_button)?.setOnClickListener {
      v.findViewById<BuyButton>(R.id.detail_header_buy_button)?.performClick()
    }

    // Runs once, just before the sticky button is first drawn, so the scroll listener is attached
    // after the first layout.
    OneShotPreDrawListener.add(v.findViewById<BuyButton>(R.id.detail_sticky_header_buy_button),
        Runnable {
          attachScrollListener(v)
        })

    return v
  }

  /**
   * Always consumes the back press. It runs the same close path as the close button, but without
   * the click gate.
   */
  override fun onBackButtonPressed(): Boolean {
    destroyFragment()
    return true
  }

  /**
   * Pushes the screenshot list below the info block. On phones the top margin is the info
   * container's measured height plus a bottom margin, e.g. 600 + 16 = 616 px, so it is valid only
   * after that container has been measured; callers run this from layout callbacks or once
   * isLaidOut is true. Other screens use the fixed side padding.
   */
  private fun updateMediaListDecorator() {
    val topMargin: Int = when (screenType) {
      ScreenType.PHONE -> {
        (requireView().findViewById<View>(R.id.detail_info_container).measuredHeight +
            resources.getDimensionPixelOffset(R.dimen.detail_screenshots_margin_bottom))
      }
      else -> {
        resources.getDimensionPixelOffset(R.dimen.detail_screenshots_side_padding)
      }
    }

    requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).updateTopMargin(topMargin)
    // Rebinding and relayout make the list apply the new margin to the items already shown.
    requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).adapter?.notifyDataSetChanged()
    requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).invalidate()
    requireView().findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list).requestLayout()
  }

  /**
   * Phones only: scrolling the screenshot list slides the info container up with it and toggles
   * the sticky buy button.
   */
  private fun attachScrollListener(v: ViewGroup) {
    if (screenType == ScreenType.PHONE) {
      v.findViewById<RecyclerView>(R.id.detail_media_list)?.let {
        it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
          // Sum of all vertical scroll deltas since the listener was attached. It assumes the list
          // is at its top at that moment.
          var currentScroll = 0
          var isScrolledOut = false
          override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
          }

          override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            currentScroll += dy

            val infoContainerHeight = requireView().findViewById<View>(R.id.detail_info_container).measuredHeight
            // Worked case with a 600 px info container: after dy values of 250 and 200 the total
            // is 450 and translationY is -450. One more step of 300 gives 750, which is above 600,
            // so translationY is clamped at -600 once, and isScrolledOut stops further writes
            // until the total falls back to 600 or less.
            if (currentScroll > infoContainerHeight) {

              if (!isScrolledOut) {
                isScrolledOut = true

                requireView().findViewById<View>(R.id.detail_info_container).translationY = (0 - infoContainerHeight).toFloat()

                requireView().findViewById<View>(R.id.detail_info_container).requestLayout()
              }

            } else if (currentScroll <= infoContainerHeight) {
              if (isScrolledOut) {
                isScrolledOut = false
              }

              // While the total is within the container height, the container moves up by exactly
              // the scrolled distance.
              requireView().findViewById<View>(R.id.detail_info_container).translationY = (0 - currentScroll).toFloat()

              requireView().findViewById<View>(R.id.detail_info_container).requestLayout()
            }

            // Evaluated again on every scroll step.
            updateStickyBuyButtonVisibility(v, recyclerView)
          }
        })
      }
    }
  }

  /**
   * Shows the sticky buy button on phones once the header buy button leaves the visible part of
   * the list, and hides it when the header button returns. Only locked, needsupdate and
   * incompatible items use it. Checking the current visibility before each change makes the scale
   * animation play only on a switch, not on every scroll step.
   */
  private fun updateStickyBuyButtonVisibility(v: View, recyclerView: RecyclerView) {
    val animationScaleUp = AnimationUtils.loadAnimation(context, R.anim.scale_up)
    val animationScaleDown = AnimationUtils.loadAnimation(context, R.anim.scale_down)

    if (screenType == ScreenType.PHONE) {
      if (shopItem.state == IAPState.locked ||
          shopItem.state == IAPState.needsupdate ||
          shopItem.state == IAPState.incompatible) {

        v.findViewById<BuyButton>(R.id.detail_header_buy_button)?.let {
          if (it.isPartiallyOrFullyVisible(recyclerView)) {
            v.findViewById<View>(R.id.detail_sticky_header_buy_button_container)?.let {
              if (it.visibility == View.VISIBLE) {
                it.visibility = View.GONE
                it.startAnimation(animationScaleDown)
              }
            }
          } else {
            v.findViewById<View>(R.id.detail_sticky_header_buy_button_container)?.let {
              if (it.visibility == View.GONE) {
                it.visibility = View.VISIBLE
                it.startAnimation(animationScaleUp)
              }
            }
          }
        }
      }
    }
  }

  /**
   * Starts the exit: tells listeners that the page will animate down and detaches the back-button
   * listener. For list and map origins, it then pops the back stack when the exit animation ends.
   */
  private fun destroyFragment() {
    // productId may already be null here, for example after onDestroy, so an empty id is posted
    // instead.
    storeBus.post(DetailViewWillAnimateDownEvent(productId ?: ""))
    if (activity is ShopActivity) {
      (activity as ShopActivity).setBackButtonListener(null)
    }
    if (transitionParams is ListToDetailParams) {
      animateToList {
        fragmentManager?.popBackStack()
      }
    } else if (transitionParams is MapToDetailParam) {
      animateToMap {
        fragmentManager?.popBackStack()
      }
    }
  }

  /**
   * Click analytics: source names the button action, such as "buy" or "redeem", and is sent
   * together with the pack id.
   */
  internal fun trackButtonClick(source: String) =
      storeBus.post(AnalyticsEvent(
          AnalyticsEvent.STORE_DETAIL_CLICK,
          mapOf("icon type" to source, "icon name" to shopItem.packId))
      )

  /**
   * Shown only if remote config enables favourites and the item is neither free nor unlocked.
   */
  private fun initializeFavoriteButton(v: ViewGroup) {
    val favoriteButton = v.findViewById<FavoriteButton>(R.id.detail_header_favorite_button)

    if (RemoteConfigurationManager.isUsingFavorites && shopItem.state != IAPState.free && shopItem.state != IAPState.unlocked) {
      favoriteButton.visibility = View.VISIBLE
      favoriteButton.setMode(shopItem.isFavorited)

      // Local copy of the flag. Each tap flips it, updates the button and sends the new value to
      // the view model; shopItem.isFavorited itself is not changed here.
      var isFavorited = shopItem.isFavorited
      favoriteButton.setOnClickListener {
        isFavorited = !isFavorited
        favoriteButton.setMode(isFavorited)
        viewModel.changePackFavoriteStatus(shopItem.packId, isFavorited, "detail")
      }

    } else {
      favoriteButton.visibility = View.GONE
    }
  }

  /**
   * Sets the price labels and the buy-button action from the IAP state. Every action goes through
   * the click gate and reopens it 40 ms later. States with no branch, such as unlocked, get no
   * click listener, but both buttons still receive the price and mode below.
   */
  private fun initializePriceLabels(v: ViewGroup) {
    val buyButton = v.findViewById<BuyButton>(R.id.detail_header_buy_button)
    val stickyBuyButton = v.findViewById<BuyButton>(R.id.detail_sticky_header_buy_button)

    when (shopItem.state) {
      IAPState.locked -> {
        val priceLabelOriginal = v.findViewById<TextView>(R.id.detail_header_price_label_original)
        priceLabelOriginal.text = shopItem.formattedPrice
        priceLabelOriginal.invalidate()
        priceLabelOriginal.requestLayout()

        // Worked case: a formattedPrice of "$2.99" and a baselinePrice of "$4.99" put a grey
        // struck-through "$4.99" in the baseline label. Equal strings leave that label untouched.
        if (shopItem.baselinePrice.isNotBlank()) {
          if (shopItem.formattedPrice != shopItem.baselinePrice) {
            logDebug(TAG, "Setting baseline priceMicros: ${shopItem.baselinePrice}!")
            val spannableString = SpannableString(shopItem.baselinePrice)
            spannableString.setSpan(StrikethroughSpan(), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannableString.setSpan(ForegroundColorSpan(getColor(R.color.shop_item_pricelabel_color_inactive, requireContext().resources)), 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            val priceLabelBaseline = v.findViewById<TextView>(R.id.detail_header_price_label_baseline)
            priceLabelBaseline.text = spannableString
            priceLabelBaseline.invalidate()
            priceLabelBaseline.requestLayout()
          }
        }

        buyButton.setOnClickListener {
          if (canReceiveClicks.getAndSet(false)) {
            trackButtonClick("buy")
            launchPurchaseFlow()
            enableButtonClicksInANotTooDistantFuture()
          }
        }
      }
      IAPState.redeemable -> {
        v.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
        buyButton.setOnClickListener {
          if (canReceiveClicks.getAndSet(false)) {
            trackButtonClick("redeem")
            // Redeeming runs in the standalone app whose package name is derived from this product
            // id.
            launchRedeemFlow(standalonePackageNameForChildProductId(shopItem.productId))
            enableButtonClicksInANotTooDistantFuture()
          }
        }
      }
      IAPState.free -> {
        v.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
        buyButton.setOnClickListener {
          if (canReceiveClicks.getAndSet(false)) {
            trackButtonClick("free")
            launchPurchaseFlow()
            enableButtonClicksInANotTooDistantFuture()
          }
        }
      }
      IAPState.incompatible -> {
        v.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
        buyButton.setOnClickListener {
          if (canReceiveClicks.getAndSet(false)) {
            trackButtonClick("updateAppVersion")
            // For incompatible items, the dialog only explains that the app must be updated;
            // nothing is bought.
            LifeUpdateWorldToPurchaseDialog(activity = requireActivity()).show()
            enableButtonClicksInANotTooDistantFuture()
          }
        }
      }
      IAPState.needsupdate -> {
        v.findViewById<View>(R.id.detail_header_price_label_original).visibility = View.GONE
        buyButton.setOnClickListener {
          if (canReceiveClicks.getAndSet(false)) {
            trackButtonClick("update")
            val updateInfo = standaloneUpdateInfoForPackageName(
                standalonePackageNameForChildProductId(shopItem.productId)
            )
            // If there is no update info for the standalone package, the tap is logged and nothing
            // is shown.
            if (updateInfo == null) {
              logDebug(TAG, "Failed to get UpdateStandaloneInfo for product: ${shopItem.productId}, standalone: ${standalonePackageNameForChildProductId(shopItem.productId)}")
            } else {
              logDebug(TAG, "Will pop updateinfo: $updateInfo")
              LifeUpdateStandaloneDialog(activity = requireActivity(), standaloneInfo = updateInfo).show()
            }

            enableButtonClicksInANotTooDistantFuture()
          }
        }
      }
      else -> {}
    }

    buyButton.price = shopItem.formattedPrice
    buyButton.setMode(shopItem.state)

    stickyBuyButton.price = shopItem.formattedPrice
    stickyBuyButton.setMode(shopItem.state)
  }

  /**
   * Reopens the click gate after 40 ms, inside the page scope. If the scope is cancelled first,
   * the gate stays closed.
   */
  private fun enableButtonClicksInANotTooDistantFuture() {
    scope.async {
      delay(40)
      canReceiveClicks.set(true)
    }
  }

  /**
   * Looks in the installed standalone package for an activity whose class name ends with
   * "StandaloneRedeemActivity", and starts it for a result with ShopActivity.REDEEM_RESULT_CODE.
   * If no activity matches, nothing is started.
   */
  private fun launchRedeemFlow(bundleid: String) {
    logDebug(TAG, "launchRedeemFlow($bundleid)")

    if (activity == null) {
      logDebug(TAG, "launchRedeemFlow($bundleid) -> Activity is null, let's not do this.")
      return
    }

    storeBus.post(AnalyticsEvent(
        AnalyticsEvent.STORE_OUTBOUND_LINK,
        mapOf("icon name" to "update", "playset name" to shopItem.packId))
    )
    val redeemActivityInfo =
        activity?.packageManager
            ?.getPackageInfo(bundleid, PackageManager.GET_ACTIVITIES)
            ?.activities
            ?.find {
              it.name.endsWith("StandaloneRedeemActivity")
            }

    if (redeemActivityInfo != null) {
      logDebug(TAG, "launchStandaloneApp() -> Found activity, will launch start intent.")
      val component = ComponentName(redeemActivityInfo.applicationInfo.packageName, redeemActivityInfo.name)
      val startIntent = Intent(Intent.ACTION_MAIN)
      startIntent.addCategory(Intent.CATEGORY_LAUNCHER)
      startIntent.component = component

      // Also registers on the default EventBus. The check comes first because registering the same
      // subscriber twice throws.
      if (!EventBus.getDefault().isRegistered(this)) {
        EventBus.getDefault().register(this)
      }

      activity?.startActivityForResult(startIntent, ShopActivity.REDEEM_RESULT_CODE)
    }
  }

  /**
   * Lets other code start this page's purchase flow by posting a sticky LaunchPurchaseFlowEvent.
   * The event is removed first, so a later registration does not start a second purchase.
   */
  @Subscribe(sticky = true)
  fun launchPurchaseFlow(event: LaunchPurchaseFlowEvent) {
    storeBus.removeStickyEvent(event)
    launchPurchaseFlow()
  }

  /**
   * Handles the standalone redeem result. Code 200 refreshes the unlocked scenes, unlocks the
   * redeemed child packs locally, marks both buy buttons unlocked and shows the redeem result
   * dialog. Any other code shows the purchase error dialog.
   */
  @Subscribe(sticky = true)
  fun onRedeemResult(event: OnRedeemResult) {
    storeBus.removeStickyEvent(event)

    logDebug(TAG, "Received onRedeemResult: $event")

    if (event.code == 200) {
      val standalonePackageName = standalonePackageNameForChildProductId(shopItem.productId)

      scope.launch {
        val app = requireActivity().application
        val shopManager = ShopManager.getInstance(app)
        shopManager.refreshUnlockedScenes()

        val localDataManager = LocalDataManager.getInstance(app)
        localDataManager.unlockRedeemedChildpacksLocally(standalonePackageName)


        var someNeedUpdate = false
        val redeemables = localDataManager.redeemableApps()

        if (redeemables.isNotEmpty()) {
          // Tells the dialog whether any redeemable app is still waiting for a redeem or an
          // update. An empty map leaves it false.
          someNeedUpdate = redeemables.entries.any { (_, state) -> state == IAPState.redeemable || state == IAPState.needsupdate }
        }

        requireView().findViewById<BuyButton>(R.id.detail_header_buy_button).setMode(IAPState.unlocked)
        requireView().findViewById<BuyButton>(R.id.detail_sticky_header_buy_button).setMode(IAPState.unlocked)

        // Update info must exist for this standalone package, or !! throws inside the coroutine.
        val updateInfo = standaloneUpdateInfoForPackageName(standalonePackageName)!!
        LifeRedeemResultDialog(this@ShopItemDetailsFragment.requireActivity(),
            updateInfo,
            someNeedUpdate).apply {
          setListener(object : OnLifeRedeemDialogListener {
            override fun onDismiss() {
              dismiss()
            }
          })
          show()
        }
      }
    } else {
      LifeDialogManager.getInstance().showDialog(
          requireActivity(),
          DialogType.PURCHASE_ERROR,
          AnimationType.SLIDE_UP,
          false
      )
    }
  }

  /**
   * Reports a purchase error with the product id, the sku and the mapped error code.
   */
  private fun trackPurchaseError(productId: String, sku: String, errorCode: AnalyticsPurchaseErrors) {
    storeBus.post(AnalyticsEvent(
        AnalyticsEvent.STORE_PURCHASE_ERROR,
        mapOf("product id" to productId, "sku" to sku, "error code" to errorCode.toString())
    ))
  }

  internal fun launchPurchaseFlow() {
    logDebug(TAG, "launchPurchaseFlow() -> Product id: $productId. Is purchasing: ${isPurchasing.get()}")

    // The loading message appears at once, before the in-progress check below.
    val iapResultDialog = LifePurchaseResultDialog(requireActivity())
    iapResultDialog.presentLoadMessage()

    storeBus.post(AnalyticsEvent(
        AnalyticsEvent.STORE_OUTBOUND_LINK,
        mapOf("icon name" to "buy", "playset name" to shopItem.packId))
    )

    storeBus.post(WillLaunchPurchaseFlowEvent())

    // Only one purchase request runs at a time. The loading dialog, the outbound-link event and
    // WillLaunchPurchaseFlowEvent are all issued before this check, so a second call during a
    // purchase still does those, but it gets no request and no DidLaunchPurchaseFlowEvent of its
    // own, and its loading dialog is closed again: the running purchase's dialog tells the result.
    if (isPurchasing.getAndSet(true)) {
      iapResultDialog.dismiss()
      return
    }

    val iapManager = getIAPManager(requireActivity().application)
    scope.launch {
      logDebug(TAG, "launchPurchaseFlow() -> requestPurchase($productId, activity)")
      // The store sells the pack's sku, the one its product info and restored purchases name.
      val result = iapManager.requestPurchase(shopItem.sku, requireActivity())

      // Cleared before the server claim, so a new purchase request can start while
      // registerPurchaseOnServer is still running.
      isPurchasing.set(false)

      when (result) {
        is PurchaseSuccess -> {
          registerPurchaseOnServer(result, iapResultDialog)
        }
        is PurchaseFailed -> {
          logDebug(TAG, "launchPurchaseFlow() -> We have PurchaseFailed from IAP manager: $result")

          // Maps store response codes to analytics error codes. For example, NOT_IMPLEMENTED and
          // INVALID_PURCHASE both become ProductUnavailable, and any code not listed becomes
          // Unknown.
          val errorCode: AnalyticsPurchaseErrors = when (result.errorCode) {
            PurchaseResponseCodes.ALREADY_OWNED -> AnalyticsPurchaseErrors.AlreadyPurchased
            PurchaseResponseCodes.TIMED_OUT -> AnalyticsPurchaseErrors.Unknown
            PurchaseResponseCodes.FAILED -> AnalyticsPurchaseErrors.Unknown
            PurchaseResponseCodes.INVALID_PURCHASE -> AnalyticsPurchaseErrors.ProductUnavailable
            PurchaseResponseCodes.INVALID_SIGNATURE -> AnalyticsPurchaseErrors.SignatureInvalid
            PurchaseResponseCodes.NOT_IMPLEMENTED -> AnalyticsPurchaseErrors.ProductUnavailable
            PurchaseResponseCodes.NOT_READY -> AnalyticsPurchaseErrors.PurchasingUnavailable
            PurchaseResponseCodes.CANCEL -> AnalyticsPurchaseErrors.UserCancelled
            else -> AnalyticsPurchaseErrors.Unknown
          }

          trackPurchaseError(shopItem.productId, shopItem.sku, errorCode)

          // A user cancel is still tracked as UserCancelled, but it only hides the dialog and
          // shows no error message.
          if (result.errorCode == PurchaseResponseCodes.CANCEL) {
            iapResultDialog.hide()
          } else {
            iapResultDialog.presentErrorMessage()
          }
        }

        is PurchasePending -> {
          // A pending purchase is not claimed on the server here. It is tracked, and the dialog
          // names the item.
          storeBus.post(AnalyticsEvent(
              AnalyticsEvent.STORE_CONTENT_PENDING,
              mapOf(
                  "playset name" to shopItem.productId,
                  "context" to "purchase",
                  "playset info" to analyticsPlaysetInfo(shopItem.packId, viewModel.getShopContent().packs))
          ))

          iapResultDialog.presentPurchasePendingMessage(shopItem.metadata.name)
        }
      }

      // Posted after every handled result: success, failure and pending alike.
      storeBus.post(DidLaunchPurchaseFlowEvent())
    }
  }

  /**
   * Claims a finished store purchase on the server, then unlocks it locally, using the service for
   * the current shop environment. SUCCESS and ALREADY_OWNED both send a claim with this page's
   * product id and the receipt's product id, store name, order id and payload. Any other code
   * becomes a Failure without a request. On success, the purchase is fulfilled with true and the
   * unlocked scenes and content are appended locally and announced. On failure, it is fulfilled
   * with false and an error is shown.
   */
  private suspend fun registerPurchaseOnServer(success: PurchaseSuccess,
                                               iapResultDialog: LifePurchaseResultDialog) {
    val result: LifeServerResult<*>
    val app = requireActivity().application
    val lifeService: ILifeService = LifeServiceFactory.getLifeService(app,
        LocalDataManager.getInstance(app).currentShopEnv()
    )

    when (success.response) {
      PurchaseResponseCodes.ALREADY_OWNED,
      PurchaseResponseCodes.SUCCESS -> {
        result = lifeService.claimProduct(RegisterProductRequest(
            productId!!,
            success.receipt.productId,
            ProductReceipt(
                success.storeName,
                success.receipt.orderId,
                success.receipt.payload
            )
        ))
      }
      else -> {
        result = Failure(Exception("Bad Purchase response code: ${success.response}"))
      }
    }

    when (result) {
      is Success -> {
        // A Success from claimProduct must carry a RegisterProductResponse, or this cast throws.
        val claimResponse = result.data as RegisterProductResponse

        // A pack id mismatch or an empty unlock is only logged; the rest of the success path still
        // runs.
        if (shopItem.packId != claimResponse.packId) {
          logWarning(TAG, "launchPurchaseFlow() -> Local and server pack id does not match")
        } else if (claimResponse.scenes.isEmpty() && claimResponse.content.isEmpty()) {
          logWarning(TAG, "Nothing was unlocked? Response: $claimResponse")
        }

        // A purchased pack is removed from favourites, and its favourite button is hidden. The
        // local pack id is used: a mismatching server id is in no loaded pack.
        if (RemoteConfigurationManager.isUsingFavorites) {
          viewModel.changePackFavoriteStatus(shopItem.packId, false, "purchase")
          requireView().findViewById<FavoriteButton?>(R.id.detail_header_favorite_button)?.let {
            if (it.visibility == View.VISIBLE) {
              it.visibility = View.GONE
            }
          }
        }

        // Fulfilled only after the server has accepted the claim; the failure branch passes false
        // instead.
        getIAPManager(app).fulfillPurchase(success.receipt, true)
        val scenesList = claimResponse.scenes
        val contentList = claimResponse.content
        LocalDataManager.getInstance(app).appendUnlockedScenes(
            ScenesResponse(
                scenesList,
                contentList
            )
        )

        // Asks ShopManager for the shop content again after the local unlock.
        ShopManager.getInstance(app).getShopContent(true, false, null)
        storeBus.post(AnalyticsEvent(
            AnalyticsEvent.STORE_CONTENT_UNLOCK,
            mapOf(
                "playset name" to claimResponse.packId,
                "context" to "purchase",
                "playset info" to analyticsPlaysetInfo(shopItem.packId, viewModel.getShopContent().packs)
            )
        ))

        // Posted as sticky, so a subscriber that registers later still gets the unlocked scenes
        // and content.
        storeBus.postSticky(OnContentHasBeenUnlocked(scenesList, contentList))
        iapResultDialog.presentSuccessMessage(shopItem.metadata.type)
      }
      is Failure -> {
        logDebug(TAG, "launchPurchaseFlow() -> Failed to register on the server. Message: ${result.exception.message}, Exception: ${result.exception}")

        getIAPManager(requireActivity().application).fulfillPurchase(success.receipt, false)
        trackPurchaseError(shopItem.productId, shopItem.sku, AnalyticsPurchaseErrors.NotServerValidated)
        iapResultDialog.presentErrorMessage()
      }
    }
  }

  /**
   * The map exit reuses the list exit animation.
   */
  private fun animateToMap(then: () -> Unit) {
    animateToList(then)
  }

  /**
   * Scales down and fades out this fragment's view, then runs [then].
   * To be used when going back to the List from a shown detail view
   */
  private fun animateToList(then: () -> Unit) {
    // Shrinks the view to 40% around its centre while fading it out. `then` runs when the scale
    // part ends, and fillAfter keeps the view shrunk until `then` pops the fragment. If there is
    // no view, nothing starts and `then` never runs.
    val set = AnimationSet(true)

    val scaleAnimation = ScaleAnimation(1.0f,
        0.4f,
        1.0f,
        0.4f,
        Animation.RELATIVE_TO_SELF, 0.5f,
        Animation.RELATIVE_TO_SELF,
        0.5f)
    scaleAnimation.fillAfter = true
    scaleAnimation.interpolator = OvershootInterpolator()
    scaleAnimation.setAnimationListener(object : Animation.AnimationListener {
      override fun onAnimationStart(animation: Animation?) {}
      override fun onAnimationRepeat(animation: Animation?) {}
      override fun onAnimationEnd(animation: Animation?) {
        then()
      }
    })

    set.addAnimation(scaleAnimation)
    set.addAnimation(AlphaAnimation(1.0f, 0.0f))
    // Set on the AnimationSet, so the 220 ms duration applies to both the scale and the fade.
    set.duration = 220

    view?.startAnimation(set)
  }

  /**
   * Finishes the map entrance. It loads the header image and the screenshots, then fades in the
   * close button, the header image and the info children over 300 ms. On phones, it updates the
   * screenshot margin after the info container's next layout. The price labels then follow the
   * same rules as on the list path.
   */
  private fun onMapToDetailTransitionComplete(v: ViewGroup) {
    logDebug(TAG, "onMapToDetailTransitionComplete() -> original = ${visibilityToString(v.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, baseline: ${visibilityToString(v.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}")
    if (screenType == ScreenType.PHONE) {
      v.findViewById<ViewGroup>(R.id.detail_info_container)?.addOnLayoutChangeListener(
          object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
              // The listener removes itself at once, so the margin update runs for the first
              // layout only.
              v?.removeOnLayoutChangeListener(this)

              updateMediaListDecorator()
            }
          })
    }

    val url = if (shopItem.thumbnails.isNotEmpty())
      shopItem.thumbnails.first().url
    else
      ""

    Glide.with(this)
        .load(url)
        .into(v.findViewById(R.id.detail_header_image))

    loadMediaViews(v)

    val transitions = TransitionSet()
    transitions.addTransition(Fade())
        .setOrdering(TransitionSet.ORDERING_TOGETHER)
        .setInterpolator(LinearInterpolator())
        .setDuration(300)
    TransitionManager.beginDelayedTransition(v, transitions)
    val close = requireView().findViewById<ScaleableImageButton>(R.id.close_button)
    close.visibility = View.VISIBLE

    if (!shouldShowFeatures) {
      if (screenType == ScreenType.TABLET) {
        val imageFrame = requireView().findViewById<FrameLayout>(R.id.detail_header_image_container)
        imageFrame.visibility = View.VISIBLE
      }

      requireView().findViewById<ImageView>(R.id.detail_header_image).visibility = View.VISIBLE
      requireView().findViewById<LinearLayout>(R.id.detail_header_phone_left)?.let {
        for (child in it.children) {
          child.visibility = View.VISIBLE
          child.requestLayout()
        }
      }
      transitions.excludeChildren(R.id.detail_header_features_title, true)
    } else {
      requireView().findViewById<ImageView>(R.id.detail_header_image)?.let {
        it.visibility = View.VISIBLE
        it.invalidate()
      }

      val container = v.findViewById<ViewGroup>(R.id.detail_info_container)
      for (c in container.children.filter { it !is ShopDetailsMediaRecyclerView }) {
        c.visibility = View.VISIBLE
        c.invalidate()
        c.requestLayout()
      }
    }

    v.findViewById<View>(R.id.detail_header_price_label_original).let {
      it.visibility = if (shopItem.state == IAPState.locked) View.VISIBLE else View.GONE
      it.invalidate()
      it.requestLayout()
    }

    // Only a baseline label that evaluatePricelabelVisibility left visible is shown; one set to
    // GONE stays hidden.
    v.findViewById<View>(R.id.detail_header_price_label_baseline).let {
      if (it.visibility != View.GONE) {
        it.visibility = View.VISIBLE
      }
      it.invalidate()
      it.requestLayout()
    }

    // With the remote flag set, prices show only on the buy button unless there is a discount.
    // Example: baseline and formatted both "$2.99" hide both labels, while "$4.99" against "$2.99"
    // hides the original and keeps the struck-through baseline.
    if (RemoteConfigurationManager.pdpPriceOnBuyButton) {
      if (shopItem.baselinePrice == shopItem.formattedPrice) {
        // Hide both, we only want to show price on buy button

        v.findViewById<TextView>(R.id.detail_header_price_label_original).visibility = View.GONE
        v.findViewById<TextView>(R.id.detail_header_price_label_baseline).visibility = View.GONE
      } else {
        // Hide original only, keep baseline
        v.findViewById<TextView>(R.id.detail_header_price_label_original).visibility = View.GONE
      }
    }

    requireView().findViewById<ScaleableImageButton>(R.id.close_button).requestLayout()
  }

  /**
   * The original price label shows only for locked items. The baseline label shows whenever it is
   * non-empty and differs from the formatted price, in any state. Example: a locked item with
   * "$2.99" against "$4.99" shows both labels.
   */
  private fun evaluatePricelabelVisibility(v: ViewGroup) {
    logDebug(TAG, "evaluatePricelabelVisibility() -> ${shopItem.state}, formatted: ${shopItem.formattedPrice}, baseline: ${shopItem.baselinePrice}")
    v.findViewById<TextView>(R.id.detail_header_price_label_original).visibility =
        if (shopItem.state == IAPState.locked) View.VISIBLE else View.GONE


    v.findViewById<TextView>(R.id.detail_header_price_label_baseline).visibility =
        if (shopItem.baselinePrice.isNotEmpty() && shopItem.baselinePrice != shopItem.formattedPrice) View.VISIBLE else View.GONE
  }

  /**
   * Starts loading the screenshot images. Only the transition-complete handlers call it, so
   * loading starts after the entrance. The adapter must be the ShopDetailsMediaAdapter set in
   * onCreateView, or the cast throws.
   */
  private fun loadMediaViews(v: ViewGroup) {
    (v.findViewById<ShopDetailsMediaRecyclerView>(R.id.detail_media_list)?.getAdapter() as ShopDetailsMediaAdapter).loadImages()
  }

  /**
   * Finishes the list entrance like the map one, with these differences: the screenshot list is
   * excluded from the 300 ms fade, the features title and list are excluded when
   * shouldShowFeatures is false, and the header image was already loaded before the transition.
   */
  private fun onListToDetailTransitionComplete(v: ViewGroup) {
    loadMediaViews(v)

    if (screenType == ScreenType.PHONE) {
      v.findViewById<ViewGroup>(R.id.detail_info_container)?.addOnLayoutChangeListener(
          object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
              v?.removeOnLayoutChangeListener(this)

              updateMediaListDecorator()
            }
          })
    }

    val transitions = TransitionSet()
    transitions.addTransition(Fade())
        .setOrdering(TransitionSet.ORDERING_TOGETHER)
        .setInterpolator(LinearInterpolator())
        .setDuration(300)
        .addListener(object : Transition.TransitionListener {
          override fun onTransitionStart(transition: Transition) {}
          override fun onTransitionResume(transition: Transition) { }
          override fun onTransitionEnd(transition: Transition) {
            logDebug(TAG, "onListToDetailTransitionComplete() -> Transition over: original = ${visibilityToString(v.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, baseline: ${visibilityToString(v.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}")
          }
          override fun onTransitionCancel(transition: Transition) { }
          override fun onTransitionPause(transition: Transition) { }
        })
    // Screenshots are excluded so they are not faded in with the info content.
    transitions.excludeChildren(R.id.detail_media_list, true)

    if (!shouldShowFeatures) {
      transitions.excludeChildren(R.id.detail_header_features_title, true)
      transitions.excludeChildren(R.id.detail_header_features_list, true)
    }

    TransitionManager.beginDelayedTransition(v, transitions)

    val close = requireView().findViewById<ScaleableImageButton>(R.id.close_button)
    close.visibility = View.VISIBLE

    val container = v.findViewById<ViewGroup>(R.id.detail_info_container)
    for (c in container.children.filter { it !is ShopDetailsMediaRecyclerView }) {
      c.visibility = View.VISIBLE
      c.invalidate()
      c.requestLayout()
    }

    v.findViewById<View>(R.id.detail_header_price_label_original).let {
      it.visibility = if (shopItem.state == IAPState.locked) View.VISIBLE else View.GONE
      it.invalidate()
      it.requestLayout()
    }

    // Unlike the map path, only a visible baseline label is invalidated and laid out again.
    v.findViewById<View>(R.id.detail_header_price_label_baseline).let {
      if (it.visibility != View.GONE) {
        it.visibility = View.VISIBLE
        it.invalidate()
        it.requestLayout()
      }
    }

    if (RemoteConfigurationManager.pdpPriceOnBuyButton) {
      if (shopItem.baselinePrice == shopItem.formattedPrice) {
        // Hide both, we only want to show price on buy button

        v.findViewById<TextView>(R.id.detail_header_price_label_original).visibility = View.GONE
        v.findViewById<TextView>(R.id.detail_header_price_label_baseline).visibility = View.GONE
      } else {
        // Hide original only, keep baseline
        v.findViewById<TextView>(R.id.detail_header_price_label_original).visibility = View.GONE
      }
    }

    requireView().findViewById<ScaleableImageButton>(R.id.close_button).requestLayout()
  }

  /**
   * Sets up the start of the map entrance. The content container fills the screen, and the
   * viewport is a square of map_to_detail_start_width centred on the tapped point. The header
   * image and the info children are hidden, and the info padding is zero. Example: an origin of
   * (500, 800) and a 120 px start width give margins of 440 and 740. The transition itself starts
   * from a one-time pre-draw listener.
   */
  private fun prepareMapToDetailTransition(v: ViewGroup) {
    logDebug(TAG, "prepareMapToDetailTransition() -> original = ${visibilityToString(v.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, baseline: ${visibilityToString(v.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}")

    // Returns early for any params other than map params; onCreateView calls this only for map
    // params.
    if (transitionParams !is MapToDetailParam) {
      logWarning(TAG, "Invalid TransitionParams. Can't perform prepareListToDetailTransition with ${transitionParams::class.java.simpleName} params")
      return
    }

    val mapToDetailParams = transitionParams as MapToDetailParam

    val viewport = v.findViewById<ViewGroup>(R.id.detail_viewport)
    val productImage = v.findViewById<ImageView>(R.id.detail_header_image)
    val infoContainer = v.findViewById<ViewGroup>(R.id.detail_info_container)

    v.visibility = View.VISIBLE
    viewport.visibility = View.VISIBLE

    val container = when (screenType) {
      ScreenType.TABLET -> {
        v.findViewById<ViewGroup>(R.id.detail_static_width_container)
      }
      else -> {
        v.findViewById<ViewGroup>(R.id.detail_container)
      }
    }

    val screenDimens = viewportDimensions()
    val startWidth = resources.getDimensionPixelSize(R.dimen.map_to_detail_start_width)

    productImage.visibility = View.INVISIBLE

    container.layoutParams.width = screenDimens.x
    container.layoutParams.height = screenDimens.y
    viewport.layoutParams.width = startWidth
    viewport.layoutParams.height = startWidth

    logDebug(TAG, "prepareMapToDetailTransition() -> startWidth: $startWidth")

    (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin =
        mapToDetailParams.originParam.x -
        (startWidth / 2)

    (viewport.layoutParams as FrameLayout.LayoutParams).topMargin =
        mapToDetailParams.originParam.y -
        (startWidth / 2)

    infoContainer.setPadding(0, 0, 0, 0)

    val detailInfoContainer = v.findViewById<ViewGroup>(R.id.detail_info_container)
    for (c in detailInfoContainer.children.filter { it !is ShopDetailsMediaRecyclerView }) {
      c.visibility = View.INVISIBLE
      c.requestLayout()
    }

    val viewtreeObserver = viewport.viewTreeObserver

    // Starts the transition once, right before the viewport is first drawn
    viewtreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
      override fun onPreDraw(): Boolean {
        // The captured observer can stop being alive once the view is attached, and removing a
        // listener from a dead observer throws, so the viewport's current observer is used
        // instead.
        if (viewtreeObserver.isAlive) {
          viewtreeObserver.removeOnPreDrawListener(this)
        } else {
          viewport.viewTreeObserver.removeOnPreDrawListener(this)
        }
        runMapToDetailTransition(v)
        // Returning true lets this first frame draw with the start geometry.
        return true
      }
    })
  }

  /**
   * Animates from the start geometry to the final layout. beginDelayedTransition records the
   * current bounds, and the layout changes made after it are animated by ChangeBounds,
   * ChangeClipBounds and ChangeImageTransform. Those changes are: the image goes to header size,
   * the viewport returns to full size with zero margins, the info padding is restored and, on
   * tablets, the left column width is set. The end of the transition triggers
   * onMapToDetailTransitionComplete.
   */
  internal fun runMapToDetailTransition(container: ViewGroup) {
    logDebug(TAG, "runMapToDetailTransition() -> original = ${visibilityToString(container.findViewById<View>(R.id.detail_header_price_label_original).visibility)}, baseline: ${visibilityToString(container.findViewById<View>(R.id.detail_header_price_label_baseline).visibility)}")
    val viewport = container.findViewById<ViewGroup>(R.id.detail_viewport)
    val productImage = container.findViewById<ImageView>(R.id.detail_header_image)
    val infoContainer = container.findViewById<ViewGroup>(R.id.detail_info_container)
    var imageContainer: ViewGroup? = null
    if (screenType == ScreenType.TABLET) {
      imageContainer = container.findViewById<ViewGroup>(R.id.detail_header_image_container)
    }

    // The screenshot margin needs the info container's measured height. If the container is laid
    // out with no pending layout, the margin is updated now; otherwise it is updated on the next
    // layout change.
    if (ViewCompat.isLaidOut(infoContainer) && !infoContainer.isLayoutRequested) {
      updateMediaListDecorator()
    } else {
      infoContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int) {
          v?.removeOnLayoutChangeListener(this)

          updateMediaListDecorator()
        }
      })
    }

    container.visibility = View.VISIBLE

    viewport.visibility = View.VISIBLE
    imageContainer?.visibility = View.VISIBLE

    val transition = TransitionSet()
    transition.addTransition(ChangeBounds())
      .addTransition(ChangeClipBounds())
      .addTransition(ChangeImageTransform().addTarget(productImage))

    transition.setOrdering(TransitionSet.ORDERING_TOGETHER)
    transition.addListener(object : Transition.TransitionListener {
      override fun onTransitionStart(transition: Transition) { }
      override fun onTransitionResume(transition: Transition) { }
      override fun onTransitionEnd(transition: Transition) {
        onMapToDetailTransitionComplete(container)
      }
      override fun onTransitionCancel(transition: Transition) { }
      override fun onTransitionPause(transition: Transition) { }
    })
    transition.setInterpolator(AccelerateDecelerateInterpolator())
    // Uses the same duration resource as the list entrance.
    transition.setDuration(resources.getInteger(R.integer.list_to_detail_duration).toLong())

    // Listeners are told before the animation begins.
    storeBus.post(DetailViewWillAnimateUpEvent(productId ?: ""))

    // Must come before the layout changes below, or they would apply without animation.
    TransitionManager.beginDelayedTransition(container, transition)

    val imageSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_size)
    productImage.layoutParams.width = imageSize
    productImage.layoutParams.height = imageSize
    productImage.translationX = 0f
    productImage.translationY = 0f
    productImage.requestLayout()

    (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = 0
    (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = 0

    viewport.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    viewport.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

    val padding = resources.getDimensionPixelSize(R.dimen.detail_header_padding)
    infoContainer.setPadding(padding, padding, padding, padding)

    if (screenType == ScreenType.TABLET) {
      val detailLeftScroll = container.findViewById<ViewGroup>(R.id.detail_left_scroll)
      detailLeftScroll.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
    }

    imageContainer?.let {
      it.invalidate()
    }
    viewport.invalidate()
    productImage.invalidate()
    container.invalidate()

    imageContainer?.let {
      it.requestLayout()
    }
    viewport.requestLayout()
    productImage.requestLayout()
    container.requestLayout()

    if (screenType == ScreenType.TABLET) {
      val detailLeftScroll = container.findViewById<ViewGroup>(R.id.detail_left_scroll)
      detailLeftScroll.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)
    }
  }

  /**
   * Places the viewport over the list cell's image using imageParams, which must be non-null,
   * widened by a media frame. Phone example: an image at (40, 300) sized 200 × 200 with an 8 px
   * frame gives margins of 32 and 292 and a 216 × 216 viewport. On tablets the frame is added
   * once, giving 208 × 208. The header image is sized to w + 2 × frame on either screen. The
   * transition starts only after Glide has loaded the thumbnail or failed to.
   */
  private fun prepareListToDetailTransition(container: ViewGroup) {
    if (transitionParams !is ListToDetailParams) {
      logWarning(TAG, "Invalid TransitionParams. Can't perform prepareListToDetailTransition with " +
          "${transitionParams::class.java.simpleName} params")
      return
    }

    val listToDetailParams = transitionParams as ListToDetailParams
    container.visibility = View.VISIBLE
    val viewport = container.findViewById<ViewGroup>(R.id.detail_viewport)
    val productImage = container.findViewById<ImageView>(R.id.detail_header_image)
    val infoContainer = container.findViewById<ViewGroup>(R.id.detail_info_container)
    val innerContainer = when (screenType) {
      ScreenType.TABLET -> {
        container.findViewById<ViewGroup>(R.id.detail_static_width_container)
      }
      else -> {
        container.findViewById<ViewGroup>(R.id.detail_container)
      }
    }

    val screenDimens = viewportDimensions()
    val mediaFrame = resources.getDimensionPixelSize(R.dimen.detail_header_image_frame)

    innerContainer.layoutParams.width = screenDimens.x
    innerContainer.layoutParams.height = screenDimens.y

    when (screenType) {
      ScreenType.PHONE -> {
        (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = listToDetailParams.imageParams!!.x - mediaFrame
        (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = listToDetailParams.imageParams!!.y - mediaFrame
        viewport.layoutParams.width = listToDetailParams.imageParams!!.w + (mediaFrame * 2)
        viewport.layoutParams.height = listToDetailParams.imageParams!!.h + (mediaFrame * 2)
      }
      ScreenType.TABLET -> {
        (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = listToDetailParams.imageParams!!.x - mediaFrame
        (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = listToDetailParams.imageParams!!.y - mediaFrame
        viewport.layoutParams.width = listToDetailParams.imageParams!!.w + (mediaFrame)
        viewport.layoutParams.height = listToDetailParams.imageParams!!.h + (mediaFrame)
      }
      else -> {}
    }

    infoContainer.setPadding(0, 0, 0, 0)

    productImage.layoutParams.width = listToDetailParams.imageParams!!.w + (mediaFrame * 2)
    productImage.layoutParams.height = listToDetailParams.imageParams!!.h + (mediaFrame * 2)

    productImage.requestLayout()
    productImage.invalidate()

    // The info children start hidden; onListToDetailTransitionComplete fades them in.
    for (c in infoContainer.children.filter { it !is ShopDetailsMediaRecyclerView }) {
      c.visibility = View.INVISIBLE
    }

    val loadTarget: String = if (shopItem.thumbnails.isNotEmpty())
      shopItem.thumbnails.first().url
    else
      ""

    Glide.with(this)
        .load(loadTarget)
        .apply(shopDetailImageRequestOptions())
        .addListener(object : RequestListener<Drawable> {
          // A failed load also starts the transition. Returning false lets Glide go on to handle
          // the target as it normally would.
          override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            runListToDetailTransition(container)
            return false
          }

          override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            runListToDetailTransition(container)
            return false
          }
        })
        .into(container.findViewById(R.id.detail_header_image))
  }

  /**
   * Performs the same expansion as runMapToDetailTransition, with the same layout-dependent margin
   * update. On tablets it also reveals the header icon for unlocked, needsupdate and redeemable
   * items. The end of the transition triggers onListToDetailTransitionComplete.
   */
  internal fun runListToDetailTransition(v: ViewGroup) {
    var viewport: ViewGroup = v.findViewById(R.id.detail_viewport)
    var productImage = v.findViewById<ImageView>(R.id.detail_header_image)
    var infoContainer = v.findViewById<ViewGroup>(R.id.detail_info_container)

    if (ViewCompat.isLaidOut(infoContainer) && !infoContainer.isLayoutRequested) {
      updateMediaListDecorator()
    } else {
      infoContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?,
                                    left: Int,
                                    top: Int,
                                    right: Int,
                                    bottom: Int,
                                    oldLeft: Int,
                                    oldTop: Int,
                                    oldRight: Int,
                                    oldBottom: Int) {
          v?.removeOnLayoutChangeListener(this)

          updateMediaListDecorator()
        }
      })
    }

    viewport.visibility = View.VISIBLE

    val transitions = TransitionSet()
    transitions
        .addTransition(ChangeBounds())
        .addTransition(ChangeClipBounds())
        .addTransition(ChangeImageTransform().addTarget(
            requireView().findViewById<ImageView>(R.id.detail_header_image)
        ))
    transitions.setOrdering(TransitionSet.ORDERING_TOGETHER)
    transitions.addListener(object : Transition.TransitionListener {
      override fun onTransitionEnd(transition: Transition) {
        Log.i(TAG, "onTransitionEnd() - ${System.currentTimeMillis()}")
        onListToDetailTransitionComplete(v)
      }

      override fun onTransitionResume(transition: Transition) {
        Log.i(TAG, "onTransitionResume()")
      }

      override fun onTransitionPause(transition: Transition) {
        Log.i(TAG, "onTransitionPause()")
      }

      override fun onTransitionCancel(transition: Transition) {
        Log.i(TAG, "onTransitionCancel()")
      }

      override fun onTransitionStart(transition: Transition) {
        Log.i(TAG, "onTransitionStart() - ${System.currentTimeMillis()}")
      }

    })
    transitions.setInterpolator(AccelerateDecelerateInterpolator())
    transitions.setDuration(resources.getInteger(R.integer.list_to_detail_duration).toLong())

    storeBus.post(DetailViewWillAnimateUpEvent(productId ?: ""))

    // Started before the layout changes so that they animate.
    TransitionManager.beginDelayedTransition(v, transitions)

    val imageSize = resources.getDimensionPixelSize(R.dimen.detail_header_image_size)
    productImage.layoutParams.width = imageSize
    productImage.layoutParams.height = imageSize
    productImage.translationX = 0f
    productImage.translationY = 0f
    productImage.requestLayout()

    (viewport.layoutParams as FrameLayout.LayoutParams).leftMargin = 0
    (viewport.layoutParams as FrameLayout.LayoutParams).topMargin = 0

    viewport.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
    viewport.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

    val padding = resources.getDimensionPixelSize(R.dimen.detail_header_padding)
    infoContainer.setPadding(padding, padding, padding, padding)

    if (screenType == ScreenType.TABLET) {
      val detailLeftScroll = v.findViewById<ViewGroup>(R.id.detail_left_scroll)
      detailLeftScroll.layoutParams.width = resources.getDimensionPixelSize(R.dimen.detail_left_column_width)

      if (shopItem.state == IAPState.unlocked || shopItem.state == IAPState.needsupdate || shopItem.state == IAPState.redeemable) {
        val icon: ImageView = v.findViewById(R.id.detail_header_icon)
        icon.visibility = View.VISIBLE
        icon.invalidate()
        icon.requestLayout()
      }
    }

    viewport.requestLayout()
    productImage.requestLayout()
    viewport.invalidate()
    productImage.invalidate()
  }

  /**
   * Reports which kind of detail page opened. multipack, playset, pack, home_designer and
   * outfit_maker get fixed labels, with pack reported as "district"; other types use their enum
   * name.
   */
  private fun reportItemDetailsLoaded() {
    val detailPageType = when (shopItem.metadata.type) {
      PackType.multipack -> "megapack"
      PackType.playset -> "playset"
      PackType.pack -> "district"
      PackType.home_designer -> "home_designer"
      PackType.outfit_maker -> "outfit_maker"
      else -> shopItem.metadata.type.toString()
    }
    storeBus.post(AnalyticsEvent(
        AnalyticsEvent.STORE_DETAIL_IMPRESSION,
        mapOf("page type" to detailPageType)
    ))
  }

  /**
   * Readable visibility names for the debug logs.
   */
  private fun visibilityToString(visibility: Int): String {
    return when (visibility) {
      View.GONE -> "Gone"
      View.INVISIBLE -> "Invisible"
      View.VISIBLE -> "Visible"
      else -> "Unknown"
    }
  }

  override fun logtag(): String = "ShopItemDetailsFragment"
}
