/*
 * Hosts the in-app shop screen: it reads its launch extras, shows a loading fragment, runs the
 * shop load in a lifecycle-bound coroutine scope and then swaps in the shop fragment. While
 * resumed it is registered on storeBus, so the @Subscribe handlers below react to purchase, sound,
 * connectivity, analytics and close events only between onResume and onPause. Error dialogs,
 * version checks and image preloading are helpers driven by that load. Closing always goes through
 * onShopShouldClose, which reports once, fades a curtain view over the shop and finishes the
 * activity; onDestroy calls it too if no close event was handled earlier.
 */
package com.renratia.lifeshop

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.PersistableBundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.renratia.lifeshop.concurrency.LifecycleScope
import com.renratia.lifeshop.events.AnalyticsEvent
import com.renratia.lifeshop.events.LaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.LifeCycleEvent
import com.renratia.lifeshop.events.LifeCycleState
import com.renratia.lifeshop.events.NetworkState
import com.renratia.lifeshop.events.OnConnectionDidChangeEvent
import com.renratia.lifeshop.events.OnRedeemResult
import com.renratia.lifeshop.events.OnShopClosedEvent
import com.renratia.lifeshop.events.ShopDataHasUpdatedEvent
import com.renratia.lifeshop.events.ShopShouldCloseEvent
import com.renratia.lifeshop.events.ShouldPlayButtonSoundEvent
import com.renratia.lifeshop.events.ToggleLoadDialogEvent
import com.renratia.lifeshop.events.WillLaunchPurchaseFlowEvent
import com.renratia.lifeshop.events.storeBus
import com.renratia.lifeshop.extensions.toast
import com.renratia.lifeshop.iap.SamsungIAPHelper
import com.renratia.lifeshop.iap.SamsungIAPManager
import com.renratia.lifeshop.iap.SamsungShopModeHelper
import com.renratia.lifeshop.iap.getIAPManager
import com.renratia.lifeshop.model.Failure
import com.renratia.lifeshop.model.IAPState
import com.renratia.lifeshop.model.LifeServiceFactory
import com.renratia.lifeshop.model.LifeShopServerItem
import com.renratia.lifeshop.model.LocalDataManager
import com.renratia.lifeshop.model.MapItemModel
import com.renratia.lifeshop.model.Success
import com.renratia.lifeshop.model.preference.PlayerPreference
import com.renratia.lifeshop.network.ConnectionResult
import com.renratia.lifeshop.network.NetworkManager
import com.renratia.lifeshop.shop.LifeDialogListener
import com.renratia.lifeshop.shop.LifeDialogManager
import com.renratia.lifeshop.shop.LoadFragment
import com.renratia.lifeshop.shop.ShopFragment
import com.renratia.lifeshop.shop.ShopManager
import com.renratia.lifeshop.shop.ShopViewModel
import com.renratia.lifeshop.shop.dialogs.AnimationType
import com.renratia.lifeshop.shop.dialogs.DialogType
import com.renratia.lifeshop.shop.dialogs.LifeUpdateWorldDialog
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.plugin.AnalyticsManager
import com.renratia.tracking.SessionTrackedActivity
import com.renratia.utils.ResourceUtil

import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.Subscribe

class ShopActivity: AppCompatActivity(), SessionTrackedActivity {
    /**
     * Set by onPause and read by onResume to tell a return from background apart from the first
     * resume.
     */
    private var fromBackground: Boolean = false
    /**
     * Becomes true on any ShopDataHasUpdatedEvent and is OR-ed into the hasUpdates flag of the
     * posted OnShopClosedEvent.
     */
    private var shopHasUnlockedSomething = false
    private var onSaveInstanceStatePerformed = false

    private lateinit var mode: ShopMode
    private var productId: String? = null
    private var openDetailsPage = false

    internal lateinit var analyticsContext: String
    internal lateinit var viewModel: ShopViewModel
    /**
     * Resolved on first use, so it is available from onCreate onward because it only needs the
     * application object.
     */
    private val localDataManager: LocalDataManager by lazy {  LocalDataManager.getInstance(application) }
    private val scope = LifecycleScope()
    /**
     * Lazily built and may stay null when MediaPlayer creation throws, so every use goes through a
     * safe call.
     */
    private val musicPlayer by lazy { attemptToCreateBackgroundMusicPlayer() }
    private val buttonSoundPlayer by lazy { attemptToCreateButtonSoundPlayer() }

    /**
     * Guards onShopShouldClose with getAndSet so the close analytics event, the sticky close event
     * and the fade-out happen at most once, even when both a bus event and onDestroy trigger it.
     */
    private val hasNotifiedUnityOfShopClose = AtomicBoolean(false)
    /**
     * Set by WillLaunchPurchaseFlowEvent so that the resume after a purchase flow skips the shop
     * refresh; onResume clears it.
     */
    private var isPurchasing = false
    private var backButtonListener: BackButtonListener? = null
    /**
     * Creation time in milliseconds, used to compute the session duration reported when the shop
     * closes.
     */
    private val started = System.currentTimeMillis()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Immersive flags and the hidden action bar are applied before super.onCreate and again on
        // resume and focus changes, because the system clears them when bars are revealed.
        goImmersive()
        actionBar?.hide()
        // The coroutine scope observes this lifecycle, so the work started by startLoading and the
        // onResume refresh is tied to the activity.
        lifecycle.addObserver(scope)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.shop_activity)

        viewModel = ViewModelProviders.of(this)[ShopViewModel::class.java]
        localDataManager.resetUnseenShopContent()
        // With extras present, the environment string must name a ShopMode constant, because
        // valueOf throws for any other value; a missing key falls back to STAGE. Without extras at
        // all, the shop runs in MOCK mode with an empty analytics context.
        intent?.extras?.run {
            mode = ShopMode.valueOf(intent.extras?.getString(ARG_ENVIRONMENT, "STAGE") ?: "STAGE")
            productId = intent.extras?.getString(ARG_MAPID)
            analyticsContext = intent.extras?.getString(ARG_ANALYTICS_CONTEXT) ?: ""
            openDetailsPage = intent.extras?.getBoolean(ARG_OPEN_DETAILS) ?: false

        } ?: run {
            mode = ShopMode.MOCK
            analyticsContext = ""
        }

        // Only a fresh start posts ON_CREATE and adds the loading fragment; on recreation the
        // fragment manager restores the fragments, and the new instance sets up its own music and
        // fade-in, and loads again if the old one was still loading.
        if(savedInstanceState == null) {
            storeBus.post(LifeCycleEvent(LifeCycleState.ON_CREATE))
            // commitNow makes the loading fragment exist synchronously, before the load coroutine
            // begins.
            supportFragmentManager.beginTransaction()
                .add(R.id.container, LoadFragment.newInstance(), "LoadFragmentTag")
                .commitNow()
            initMusic()
            fadeInShop()
            startLoading()

        } else {
            initMusic()
            fadeInShop()
            if (supportFragmentManager.findFragmentByTag("LoadFragmentTag") != null) {
                startLoading()
            }
        }

        //Show an extra button to toggle success/failure mode for samsung IAP in non production mode
        val currentShopMode = LocalDataManager.getInstance(application).currentShopEnv()
        if(currentShopMode != ShopMode.PRODUCTION){
            if(getIAPManager(application) is SamsungIAPManager){

                val samsungIapToggle = findViewById<ToggleButton>(R.id.toggle_samsung_iap)
                samsungIapToggle.visibility = View.VISIBLE
                // Checked switches the IAP helper to the always-succeeding test mode, unchecked to
                // the always-failing one; onDestroy resets it to the succeeding test mode.
                samsungIapToggle.setOnCheckedChangeListener { buttonView, isChecked ->
                    if(isChecked){
                        SamsungShopModeHelper.setOperationMode(application, HelperDefine.OperationMode.OPERATION_MODE_TEST)
                        toast("ALWAYS_SUCCESS")
                    } else {
                        SamsungShopModeHelper.setOperationMode(application, HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE)
                        toast("ALWAYS_FAILED")
                    }
                }
            }
        }


    }

    override fun onResume() {
        super.onResume()
        // Resumes background music only when the player preference allows it and the player exists
        // and is not already playing.
        if (PlayerPreference.get.getMusicEnabled(this) && musicPlayer?.isPlaying != true) {
            musicPlayer?.start()
        }

        // Registration is checked first because registering the same subscriber twice makes
        // EventBus throw; onPause unregisters symmetrically.
        if(!storeBus.isRegistered(this)) {
            storeBus.register(this)
        }

        storeBus.post(LifeCycleEvent(LifeCycleState.ON_RESUME))

        // Example: leaving the app and coming back sets fromBackground in onPause, so the shop
        // asks ShopManager whether to update; coming back from a purchase flow has isPurchasing
        // set and skips the refresh.
        if (isPurchasing || !fromBackground) {
            //only refresh the shop when returning from background without a purchase
        } else {
            fromBackground = false
            scope.async { ShopManager.getInstance(application).shouldShopUpdate() }
        }

        // Both flags are cleared on every resume so that each pause/resume cycle is judged on its
        // own.
        fromBackground = false
        isPurchasing = false
        goImmersive()

    }

    override fun onDestroy() {
        // Ensures that a shop destroyed without a close event still reports its close, with
        // hasUpdates false apart from any unlocks seen. A shop recreated for a configuration
        // change stays open, so it reports nothing.
        if(!hasNotifiedUnityOfShopClose.get() && !isChangingConfigurations){
            onShopShouldClose(ShopShouldCloseEvent(false))
        }

        //Reset the Samsung IAP SDK to test mode
        val currentShopMode = LocalDataManager.getInstance(application).currentShopEnv()
        if(currentShopMode != ShopMode.PRODUCTION){
            if(getIAPManager(application) is SamsungIAPManager){
                IapHelper.getInstance(application).setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST)
            }
        }
        // Dialogs, media players and the ON_DESTROY event are torn down before super.onDestroy;
        // the players are released and not reused afterwards.
        LifeDialogManager.getInstance().clearDialog()
        musicPlayer?.release()
        buttonSoundPlayer?.release()
        storeBus.post(LifeCycleEvent(LifeCycleState.ON_DESTROY))
        super.onDestroy()
    }

    override fun onPause() {
        storeBus.post(LifeCycleEvent(LifeCycleState.ON_PAUSE))
        // Marks the next onResume as a return from background.
        fromBackground = true

        if(musicPlayer?.isPlaying == true){
            musicPlayer?.pause()
        }

        super.onPause()

        // Unregistering after super.onPause means no bus events reach this activity while it is
        // paused; sticky events posted meanwhile are kept by the bus.
        if(storeBus.isRegistered(this)) {
            storeBus.unregister(this)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        onSaveInstanceStatePerformed = false
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        onSaveInstanceStatePerformed = false
    }

    /**
     * A null listener removes back-key interception in onKeyUp.
     */
    fun setBackButtonListener(listener: BackButtonListener?) {
        backButtonListener = listener
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        goImmersive()
    }

    /**
     * The listener starts playback only if music is enabled; looping keeps the track repeating for
     * the whole session.
     */
    private fun initMusic() {
        musicPlayer?.setOnPreparedListener {
            if (PlayerPreference.get.getMusicEnabled(this)) {
                musicPlayer?.start()
            }
        }
        musicPlayer?.isLooping = true
    }

    private fun startLoading() {
        logDebug(TAG, "startLoading() -> Will add loadfragment")
        // A fresh BooleanRef is handed to loadShop for each load started here.
        scope.launch { loadShop(this@ShopActivity, Ref.BooleanRef()) }
    }

    internal fun showStoreUnavailableDialog() {
        // Each error dialog first hides the loading indicator through the bus so the two never
        // show together.
        storeBus.post(ToggleLoadDialogEvent(false))
        LifeDialogManager.getInstance().showDialog(this, DialogType.STORE_UNAVAILABLE, AnimationType.FADE, true,  StoreUnavailableDialogListener())
    }

    internal fun showUpdateAppDialog() {
        storeBus.post(ToggleLoadDialogEvent(false))
        LifeUpdateWorldDialog(this).show()
    }

    internal fun showGenericErrorDialog() {
        storeBus.post(ToggleLoadDialogEvent(false))
        // When the dialog closes, the connection is checked again; if there is still no internet
        // or the server is down, the shop closes, otherwise it stays open.
        LifeDialogManager.getInstance().showDialog(this, DialogType.UNKNOWN_ERROR, AnimationType.SLIDE_UP, true, object: LifeDialogListener{
            override fun onLifeDialogClosed() {
                val connectionResult = NetworkManager.getInstance().isConnected(this@ShopActivity)
                if(connectionResult == ConnectionResult.NoInternet || connectionResult == ConnectionResult.ServerDown){
                    logDebug(TAG, "onConnectionDidChange() -> Connection dialog closed while still disconnected, will finish app")
                    onShopShouldClose(ShopShouldCloseEvent(false))
                }
            }
        })
    }

    internal fun showNetworkErrorDialog() {
        storeBus.post(ToggleLoadDialogEvent(false))
        LifeDialogManager.getInstance().showDialog(this, DialogType.OFFLINE, AnimationType.FADE, true,  NetworkErrorDialogListener())
    }

    /**
     * True when at least one item is worth showing: it has a non-blank price, or its state is
     * needsupdate, unlocked or redeemable. Example: two items with blank prices in a locked state
     * return false; adding one unlocked item returns true. An empty list returns false.
     */
    internal fun hasItemsToDisplay(productData: List<LifeShopServerItem>): Boolean {
        if(productData.isEmpty()){
            return false
        }

        productData.forEach {
            if(!(it.formattedPrice.isBlank()
                && (   it.state != IAPState.needsupdate)
               && (    it.state != IAPState.unlocked)
               && (    it.state != IAPState.redeemable))) {
                return true //at least one item has a price or needs update, is unlocked or redeemable
            }
        }

        return false
    }

    /**
     * Strips any suffix after the last dash from the installed version name, then asks the shop
     * service whether that version is locked out. Example: "2.3.1-beta" has its dash at index 5,
     * so "2.3.1" is sent; a name without a dash, or with a dash at index 0, is sent whole.
     */
    internal suspend fun checkVersion(): VersionResponse {
        val versionName = try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            val fullVersionName: String = packageInfo.versionName
            val dashIndex = fullVersionName.indexOf("-")
            if(dashIndex > 0){
                fullVersionName.substringBeforeLast("-")
            } else {
                fullVersionName
            }
        } catch (e: Exception) {
            // Any failure to read the package info ends the check here with UNKNOWN_ERROR, without
            // a network call.
            return VersionResponse.UNKNOWN_ERROR
        }

        return try {
            val service = LifeServiceFactory.getLifeService(application, localDataManager.currentShopEnv())
            val versionResult = service.versionCheck(versionName)
            // A successful reply with lockStore set means WRONG_VERSION; a failed call maps to
            // NETWORK_ERROR only for a socket timeout and to UNKNOWN_ERROR otherwise, as does any
            // exception thrown by the call itself.
            when (versionResult) {
                is Success -> {
                    if (versionResult.data.lockStore)
                        VersionResponse.WRONG_VERSION
                    else
                        VersionResponse.CORRECT_VERSION
                }
                is Failure -> {
                    if (versionResult.exception is SocketTimeoutException)
                        VersionResponse.NETWORK_ERROR
                    else
                        VersionResponse.UNKNOWN_ERROR
                }
            }

        } catch (e: Exception) {
            VersionResponse.UNKNOWN_ERROR
        }
    }

    private fun fadeInShop() {
        // The curtain view covers the shop; animating it from alpha 1 to 0 reveals the shop, after
        // a 300 ms delay and over 700 ms.
        val fadeInAnimation = AlphaAnimation(1f, 0f)
        fadeInAnimation.duration = 700
        fadeInAnimation.fillAfter = true
        fadeInAnimation.startOffset = 300

        fadeInAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(p0: Animation?) {}
            override fun onAnimationStart(p0: Animation?) {}
            // After the fade the curtain is set to GONE so it stops covering and intercepting
            // touches on the shop underneath.
            override fun onAnimationEnd(p0: Animation?) {
                findViewById<View>(R.id.shop_curtain).also {
                    it.visibility = View.GONE
                }.invalidate()
            }
        })

        findViewById<View>(R.id.shop_curtain).startAnimation(fadeInAnimation)
    }

    private fun fadeOutShop(onComplete: () -> Unit) {
        // The reverse of fadeInShop: the curtain is made visible and animated from alpha 0 to 1
        // over 700 ms, and onComplete runs from the animation listener once it is fully covered.
        val fadeOutAnimation = AlphaAnimation(0f, 1f)
        fadeOutAnimation.duration = 700
        fadeOutAnimation.fillAfter = true

        findViewById<View>(R.id.shop_curtain).also {
            it.visibility = View.VISIBLE
        }.apply {
            this.invalidate()
            this.requestLayout()
        }
        fadeOutAnimation.setAnimationListener(FadeOutAnimationListener(onComplete))
        findViewById<View>(R.id.shop_curtain).startAnimation(fadeOutAnimation)
    }

    internal suspend fun preloadMapImages(maps: List<MapItemModel>) {
        // Only the first four maps are preloaded. Example: six maps with two locations each yield
        // four background URLs followed by eight location URLs, twelve loads in total, all awaited
        // before returning.
        maps
            .slice(0 until minOf(maps.size, 4))
            .let { first ->
                val mapImages = first.map {
                    it.backgroundUrl
                }
                val locationImages = first.flatMap { it.locations.map { location -> location.imageUrl } }
                mapImages + locationImages
            }.let {
                // The async loads are created in the activity's lifecycle scope and then awaited
                // together; awaitAll rethrows the first failure among them.
                val futures = withContext(scope.coroutineContext) { preloadMapImagesAsync(this@ShopActivity, it) }
                futures.awaitAll()
            }
    }

    internal fun startShop() {
        // Replaces the loading fragment with the shop fragment; commitAllowingStateLoss lets this
        // run from the load coroutine even after instance state has been saved.
        ShopFragment.newInstance(mode, productId, openDetailsPage).run {
            retainInstance = true
            enterTransition = null
            exitTransition = null
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, this, "shopfragment")
                .commitAllowingStateLoss()
        }
    }

    /**
     * Returns null instead of throwing when the raw resource cannot be played, leaving the shop
     * silent.
     */
    private fun attemptToCreateBackgroundMusicPlayer(): MediaPlayer? {
        var player: MediaPlayer? = null
        try{
            player = MediaPlayer.create(this, R.raw.backgroundmusic)
        } catch (e: Exception) {
            //Fall back to no music
        }

        return player
    }

    private fun attemptToCreateButtonSoundPlayer(): MediaPlayer? {
        var buttonSound: MediaPlayer? = null
        try{
            buttonSound = MediaPlayer.create(this, R.raw.buttonsound)
        } catch (e: Exception) {
            //Fall back to no button sound
        }

        return buttonSound
    }

    @Subscribe
    fun onShopShouldClose(event: ShopShouldCloseEvent){
        // getAndSet makes the first caller win; every later call returns here without posting
        // anything.
        if(hasNotifiedUnityOfShopClose.getAndSet(true) ) {
            return //Close event already posted
        }

        // Duration is whole seconds since creation. Example: created at 10000 ms and closed at
        // 75500 ms gives 65500 / 1000 = 65, sent as "65".
        val closeEvent = AnalyticsEvent(
            AnalyticsEvent.STORE_CLOSE,
            mapOf("duration" to ((System.currentTimeMillis()- started)/1000).toInt().toString())
        )

        storeBus.post(closeEvent)
        // Posted sticky so a subscriber registering after this activity is gone still receives
        // whether anything changed.
        storeBus.postSticky(OnShopClosedEvent(event.hasUpdates || shopHasUnlockedSomething))
        fadeOutShop {
            // finish is skipped when the activity is already finishing, as when this runs from
            // onDestroy.
            if (!isFinishing) {
                finish()
            }
        }
    }

    @Subscribe
    fun onShopHasUpdated(event: ShopDataHasUpdatedEvent){
        shopHasUnlockedSomething = true //reported as an update in the close event
    }

    @Subscribe
    fun onWillLaunchPurchaseFlow(event: WillLaunchPurchaseFlowEvent){
        isPurchasing = true
    }

    @Subscribe
    fun shouldPlayButtonSound(event: ShouldPlayButtonSoundEvent){
        // No sound plays when the player could not be created.
        buttonSoundPlayer?.start()
    }

    @Subscribe
    fun onConnectionDidChange(event: OnConnectionDidChangeEvent){
        logDebug(TAG, "onConnectionDidChange() -> " + event)
        when(event.state){
            // Losing the connection shows the offline dialog; closing it while still disconnected
            // or with the server down closes the shop. Regaining the connection only logs.
            NetworkState.NETWORK_GONE -> {
                logDebug(TAG, "onConnectionDidChange() -> We have lost connection")
                LifeDialogManager.getInstance().showDialog(this, DialogType.OFFLINE, AnimationType.SLIDE_UP, true, object: LifeDialogListener{
                    override fun onLifeDialogClosed() {

                        val connectionResult = NetworkManager.getInstance().isConnected(this@ShopActivity)
                        if(connectionResult == ConnectionResult.NoInternet || connectionResult == ConnectionResult.ServerDown){
                            logDebug(TAG, "onConnectionDidChange() -> Connection dialog closed while still disconnected, will finish app")
                            onShopShouldClose(ShopShouldCloseEvent(false))
                        }
                    }
                })
            }

            NetworkState.NETWORK_OK -> {
                logDebug(TAG, "onConnectionDidChange() -> What to do with this connection?")
            }
        }
    }

    @Subscribe
    fun onAnalyticsEvent(event: AnalyticsEvent){
        // In a test build, marked by the "istestapp" string resource being "Yes", events are
        // toasted and logged with their JSON form but never forwarded to AnalyticsManager.
        if("Yes" == ResourceUtil.getResourceString(this, "istestapp")){
            toast("AnalyticsEvent: " + event.eventName)
            val propsString = event.props.toString()
            val serializer = jsonparser.adapter(Map::class.java)
            val propsJsonString = serializer.toJson(event.props)
            logDebug(TAG, "Analytics event: " + event.eventName + ", props: " + propsString + ", would have converted to json as: " + propsJsonString)
        } else {
            // Events without properties, null or empty, are tracked by name only; otherwise the
            // properties map is serialized to a JSON string and sent with the name.
            if(event.props == null || event.props.isNullOrEmpty()){
                AnalyticsManager.trackEvent(event.eventName)
            } else {
                val serializer = jsonparser.adapter(Map::class.java)
                val propsJsonString = serializer.toJson(event.props)
                AnalyticsManager.trackEventWithProperties(event.eventName, propsJsonString)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            // The redeem result is posted sticky with the result code and the "status" extra, or
            // "unknown" when the data or extra is missing, so subscribers that register later
            // still receive it.
            REDEEM_RESULT_CODE -> {
                logDebug(TAG, "Received redeem result: " + data)
                val redeemResult = data?.getStringExtra("status") ?: "unknown"
                storeBus.postSticky(OnRedeemResult(resultCode, redeemResult))
            }
            SamsungIAPHelper.SAMSUNG_KIDS_PIN_REQUEST_CODE -> {
                // Only a RESULT_OK answer to the Samsung Kids PIN request posts a sticky
                // LaunchPurchaseFlowEvent; any other result code is ignored.
                if(resultCode == Activity.RESULT_OK){
                    storeBus.postSticky(LaunchPurchaseFlowEvent())
                }
            }
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is consumed only when a listener is set and returns true; otherwise default
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && backButtonListener?.onBackButtonPressed() == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the running-low and running-critical levels clear Glide's in-memory image cache;
        // the other levels just call through.
        if(level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL){
            logDebug(TAG, "onTrimMemory($level) -> Really getting low on memory, will clear stuff")
            Glide.get(this).clearMemory()
        }
    }

    override fun onBackPressed() {
        // A visible dialog takes the back press and is hidden; the activity handles back only when
        // no dialog is showing.
        if (LifeDialogManager.getInstance().isShowing) {
            LifeDialogManager.getInstance().hideDialog()
        } else if (supportFragmentManager.backStackEntryCount == 0) {
            // Back or the exit button on the shop itself closes it like every other close: close
            // analytics, the shop-closed event, fade-out and finish.
            onShopShouldClose(ShopShouldCloseEvent(false))
        } else {
            super.onBackPressed()
        }
    }

    private fun goImmersive() {
        // Sticky immersive mode hides the status and navigation bars while laying content out
        // full-screen behind them.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * Nothing can be shown, so closing the dialog closes the shop.
     */
    inner class StoreUnavailableDialogListener : LifeDialogListener {
        override fun onLifeDialogClosed() {
            onShopShouldClose(ShopShouldCloseEvent(false))
        }
    }

    /**
     * The shop could not load without a connection, so closing the dialog closes the shop.
     */
    inner class NetworkErrorDialogListener : LifeDialogListener {
        override fun onLifeDialogClosed() {
            onShopShouldClose(ShopShouldCloseEvent(false))
        }
    }

    class FadeOutAnimationListener(private val onComplete: () -> Unit) : Animation.AnimationListener {
        override fun onAnimationRepeat(p0: Animation?) {}
        override fun onAnimationStart(p0: Animation?) {}
        override fun onAnimationEnd(p0: Animation?) {
            onComplete()
        }
    }

    companion object {
        const val REQUEST_CODE = 755
        internal val TAG = ShopActivity::class.java.simpleName
        const val ARG_ENVIRONMENT = "shopmode"
        const val ARG_MAPID = "shop_map_id"
        const val ARG_ANALYTICS_CONTEXT = "analytics_context"
        const val ARG_OPEN_DETAILS = "open_details"
        /**
         * Request code matched in onActivityResult to route redeem results.
         */
        const val REDEEM_RESULT_CODE = 100
    }

}
