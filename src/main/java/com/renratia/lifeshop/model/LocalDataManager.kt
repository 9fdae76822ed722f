/*
 * Keeps the shop's client-side state in the app's preferences store: the cached pack catalogue
 * with its save time, the session token, the selected environment, unlocked and debug scenes,
 * favorites, hidden packs, seen pack ids and free-pack unlock records. Most methods load a value
 * (JSON through jsonparser, or a string set), change a copy and write it back. The catalogue from
 * getLocalPacksData is the hub: the unlock, favorite, unseen and free-content methods read it, and
 * the unlock and favorite ones save it back through setLocalPacksData, which stamps it with the
 * current time. The token is exchanged with other installed apps signed with the same certificate
 * through their content providers. updateShopEnv wipes the environment-specific keys and the
 * in-memory token, and getInstance hands out one instance per process.
 */
package com.renratia.lifeshop.model

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.provider.Settings
import com.renratia.lifeshop.R
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.getSafeCursorString
import com.renratia.lifeshop.unity.getLifePrefs
import com.renratia.lifeshop.unity.obscureDeviceId
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logError
import com.renratia.lifeshop.utils.logWarning
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Every accessor goes to getLifePrefs(app) on each call; only the token and the environment are
 * also held in fields, so changes to those keys made outside this class are not seen until the
 * fields are cleared.
 */
class LocalDataManager(private val app: Application) {
    /**
     * Memory copy of the token; a null or blank value makes the token getter look it up again, and
     * updateShopEnv and resetLocalData set it back to null.
     */
    private var memToken: String? = null

    /**
     * Filled by the first currentShopEnv call and replaced by updateShopEnv.
     */
    private var currentEnv: ShopMode? = null

    /**
     * Compares the cached catalogue, read with its age check, against
     * RemoteConfigurationManager.freePacks to decide whether the free packs get unlocked; with no
     * catalogue stored it returns without touching anything.
     */
    fun evaluateAndValidateUnlockedFreePacks(){
        logDebug(TAG, "evaluateAndValidateUnlockedFreePacks()")
        val localPacksData = getLocalPacksData() ?: run {
            logWarning(TAG, "No packs found to update")
            return
        }

        var hasPacksToUnlock = false
        var hasUnlockedWelcomePack = false
        var hasUnlockedBunBakeryPack = false

        // Nested scan: each free pack is checked against every catalogue pack. A free pack id
        // absent from the catalogue sets no flag, and the welcome flag ends as whatever the last
        // matching welcome entry says.
        RemoteConfigurationManager.freePacks.forEach { freePack ->
            localPacksData.packs.forEach { pack ->
                if (pack.packId == freePack.packId) {
                    if (pack.state == IAPState.unlocked) {
                        //Check if the welcome pack is unlocked
                        if(pack.packId == "pack.freewelcome"){
                            hasUnlockedWelcomePack = true
                            logDebug(TAG, "Changing hasUnlockedWelcomePack to $hasUnlockedWelcomePack")
                        }
                    } else {
                        if(pack.packId == "pack.freewelcome"){
                            hasUnlockedWelcomePack = false
                            logDebug(TAG, "Changing hasUnlockedWelcomePack to $hasUnlockedWelcomePack")
                        } else {
                            hasPacksToUnlock = true
                            logDebug(TAG, "Changing hasFreeWelcomePackChildrenToUnlock to $hasPacksToUnlock")
                        }
                    }
                }else if(pack.packId == "pack.morningbunbakery"){
                    hasUnlockedBunBakeryPack = pack.state == IAPState.unlocked
                    logDebug(TAG, "Changing hasUnlockedBunBakeryPack to $hasUnlockedBunBakeryPack")
                }
            }
        }

        // Store flags in variables
        val hasFreeWelcomePackChildrenToUnlock = hasPacksToUnlock
        val hasUnlockedFreeWelcomePack = hasUnlockedWelcomePack

        // Four cases: welcome unlocked plus a locked child unlocks all free packs and rebuilds the
        // record; locked children without the welcome pack, or nothing left to unlock, change
        // nothing; nothing to unlock and welcome not unlocked calls unlockFreeWelcomePack.
        // Example: welcome unlocked and one other free pack in state free gives true and true, the
        // first case. An empty freePacks list lands in the last case.
        if (hasFreeWelcomePackChildrenToUnlock && hasUnlockedFreeWelcomePack) {
            logDebug(TAG, "hasPacksToUnlock && hasUnlockedWelcomePack")
            //Unlock all free packs since the welcome pack is unlocked
            unlockAllFreePacks()
            saveFreeWelcomePackAndChildrenAsUnlockedLocally()
        } else if (hasFreeWelcomePackChildrenToUnlock && !hasUnlockedFreeWelcomePack) {
            logDebug(TAG, "hasPacksToUnlock && !hasUnlockedWelcomePack")
            //Do nothing since the welcome pack is not unlocked and it must be unlocked first
        } else if (!hasFreeWelcomePackChildrenToUnlock && hasUnlockedFreeWelcomePack) {
            logDebug(TAG, "!hasPacksToUnlock && hasUnlockedWelcomePack")
            //Do nothing since all packs are unlocked
        } else if (!hasFreeWelcomePackChildrenToUnlock && !hasUnlockedFreeWelcomePack) {
            logDebug(TAG, "!hasPacksToUnlock && !hasUnlockedWelcomePack")
            //Unlock the welcome pack locally
            unlockFreeWelcomePack()
        }

        // The stored bakery flag is only raised here, never lowered, so a later catalogue showing
        // the bakery locked leaves it true.
        if(hasUnlockedBunBakeryPack){
            hasUnlockedMorningBunBakery = hasUnlockedBunBakeryPack
        }
    }

    /**
     * Order: set the free packs to unlocked in the catalogue, rebuild the unlocked-free-pack
     * record from the remote list, then add pack.freewelcome to the locally hidden ids.
     */
    fun unlockFreeWelcomePack() {
        logDebug(TAG, "unlockFreeWelcomePack()")
        unlockAllFreePacks()
        saveFreeWelcomePackAndChildrenAsUnlockedLocally()
        hideFreeWelcomePack()
    }

    /**
     * Read-modify-write of the JSON list under KEY_UNLOCKED_FREE_PACKS; nothing checks for an
     * existing entry, so calling it twice for one pack stores it twice. commit() writes
     * synchronously before returning.
     */
    fun saveFreeWelcomePackChildAsUnlockedLocally(freePack: FreePack) {
        logDebug(TAG, "saveFreePackAsUnlockedLocally()")
        val packs = getUnlockedFreeWelcomePackAndChildren()
        packs.add(freePack)
        getLifePrefs(app).edit().putString(
            KEY_UNLOCKED_FREE_PACKS,
            jsonparser.adapter(FreePackList::class.java).toJson(packs)
        ).commit()
    }

    /**
     * The key is removed first so the loop rebuilds the list from
     * RemoteConfigurationManager.freePacks alone instead of adding to old entries; each pack costs
     * one read and one synchronous commit.
     */
    fun saveFreeWelcomePackAndChildrenAsUnlockedLocally() {
        logDebug(TAG, "saveAllFreePacksAsUnlockedLocally()")
        getLifePrefs(app).edit().remove(KEY_UNLOCKED_FREE_PACKS).commit()
        RemoteConfigurationManager.freePacks.forEach {
            saveFreeWelcomePackChildAsUnlockedLocally(it)
        }
    }

    /**
     * An empty stored string or a null parse result both yield a new empty FreePackList.
     */
    fun getUnlockedFreeWelcomePackAndChildren(): FreePackList {
        logDebug(TAG, "getUnlockedFreePacks()")
        val packs: String = getLifePrefs(app).getString(
            KEY_UNLOCKED_FREE_PACKS,
            ""
        ) ?: ""

        if (packs.isEmpty()) {
            return FreePackList()
        }

        return jsonparser.adapter(FreePackList::class.java).fromJson(packs) ?: FreePackList()
    }

    /**
     * Written with apply(), so the disk write happens in the background while later reads in this
     * process see the new value at once.
     */
    var hasUnlockedMorningBunBakery: Boolean
        get() {
            return getLifePrefs(app).getBoolean(KEY_UNLOCKED_BUNBAKERY, false)
        }
        set(hasUnlockedBunBakery) {
            getLifePrefs(app).edit().putBoolean(KEY_UNLOCKED_BUNBAKERY, hasUnlockedBunBakery).apply()
        }

    // Returns the FreePack item so that its scenes can be used to create a new ScenesResponse object
    fun getMorningBunBakeryFreePackItem() = FreePack("pack.morningbunbakery", listOf("BunBakery"), listOf())

    var includeUnpublished: Boolean
        get() {
            return getLifePrefs(app).getBoolean(KEY_INCLUDE_UNPUBLISHED, false)
        }
        set(value) {
            getLifePrefs(app).edit().putBoolean(KEY_INCLUDE_UNPUBLISHED, value).apply()
        }

    /**
     * Defaults to 1 when nothing has been stored.
     */
    var requiredVersion: Int
        get() {
            return getLifePrefs(app).getInt(KEY_SHOP_VERSION, 1)
        }
        set(value) {
            getLifePrefs(app).edit().putInt(KEY_SHOP_VERSION, value).apply()
        }

    /**
     * A null or blank cached value triggers getTokenFromLocalOrOtherApps, which returns an empty
     * string when it finds nothing; that empty value is cached only until the next read, which
     * looks again.
     */
    var token: String
        get() {
            if (memToken == null || memToken?.isBlank() == true) {
                memToken = getTokenFromLocalOrOtherApps()
                logDebug(TAG, "Cached token was null, will store new token")
            }
            return memToken!!
        }
        set(value) {
            memToken = value
            logDebug(TAG, "setToken()")
            getLifePrefs(app).edit().putString(
                KEY_TOKEN,
                value
            ).commit()
        }

    /**
     * Returns the cached value when set, otherwise parses the stored name with ShopMode.valueOf.
     * An empty or unknown name throws, and the catch persists and caches PRODUCTION. Example:
     * first launch, no KEY_ENV, so "" fails valueOf and PRODUCTION is written.
     */
    fun currentShopEnv(): ShopMode {
        currentEnv?.let {
            return it
        }
        val env = try {
            val env = ShopMode.valueOf(
                getLifePrefs(app)
                    .getString(KEY_ENV, "") ?: ""
            )
            currentEnv = env
            env
        } catch (ex: Exception) {
            //Default to production
            getLifePrefs(app).edit().putString(
                KEY_ENV,
                ShopMode.PRODUCTION.toString()
            ).commit()
            currentEnv = ShopMode.PRODUCTION
            ShopMode.PRODUCTION
        }
        return env
    }

    /**
     * Switching to the current environment is a no-op. Otherwise the token, catalogue, SKUs, seen
     * ids, unseen flag and unlocked scenes and content are cleared in one commit; favorites,
     * hidden packs, debug unlocks, free-pack records and the bakery flag are kept.
     */
    fun updateShopEnv(env: ShopMode) {
        if (currentShopEnv() == env) {
            return
        }
        currentEnv = env
        // Clearing the memory copy makes the next token read look the token up again instead of
        // returning the old environment's token.
        memToken = null
        getLifePrefs(app).edit().apply {
            putString(KEY_TOKEN, "")
            // An empty string is what getLocalPacksData treats as no catalogue.
            putString(KEY_PACKS, "")
            putStringSet(KEY_SKUS, setOf())
            putStringSet(KEY_SEEN, setOf())
            putBoolean(KEY_HASUNSEEN, false)
            putStringSet(KEY_SCENES, setOf())
            putStringSet(KEY_CONTENT, setOf())
            putString(KEY_ENV, env.toString())
        }.commit()
    }

    /**
     * Merges with the stored sets, so duplicates collapse and order is not kept. Example: stored
     * scenes {A} plus incoming [A, B] stores {A, B}.
     */
    fun appendUnlockedScenes(scenes: ScenesResponse) {
        logDebug(TAG, "appendUnlockedScenes($scenes)")
        getLifePrefs(app.applicationContext).edit().apply {
            // Read before any put on this editor, so it sees the values as they were before this
            // call.
            val current = getUnlockedScenes()

            putStringSet(
                KEY_SCENES,
                (current.scenes.plus(scenes.scenes)).toSet()
            )
            putStringSet(
                KEY_CONTENT,
                (current.content.plus(scenes.content)).toSet()
            )
            commit()
        }
    }

    /**
     * Replaces both sets outright, unlike appendUnlockedScenes, which merges.
     */
    fun setUnlockedScenes(scenes: ScenesResponse) {
        logDebug(TAG, "setUnlockedScenes($scenes)")
        getLifePrefs(app.applicationContext).edit().apply {
            putStringSet(
                KEY_SCENES,
                scenes.scenes.toSet()
            )
            putStringSet(
                KEY_CONTENT,
                scenes.content.toSet()
            )
            commit()
        }
    }

    /**
     * Turning the sets into lists gives no particular order; a missing key gives empty lists.
     */
    fun getUnlockedScenes(): ScenesResponse {
        val prefs = getLifePrefs(app.applicationContext)
        val scenes = prefs.getStringSet(KEY_SCENES, setOf())?.toList() ?: listOf()
        val content = prefs.getStringSet(KEY_CONTENT, setOf())?.toList() ?: listOf()
        logDebug(TAG, "getUnlockedScenes() -> scenes: ${scenes}, content: ${content}")
        return ScenesResponse(scenes, content)
    }

    //Unlock fix for Morning Bun Bakery pre 1.37
    fun patchMBBUnlockBugFixForRelease1dot37(){
        // Appends the bakery pack's scenes and content when the stored bakery flag is true but its
        // first scene, BunBakery, is not among the unlocked scenes; a second run finds the scene
        // and does nothing.
        val prefs = getLifePrefs(app.applicationContext)
        val scenes = prefs.getStringSet(KEY_SCENES, setOf())?.toMutableList()
        if(hasUnlockedMorningBunBakery &&
            (scenes == null || !scenes.contains(getMorningBunBakeryFreePackItem().scenes.first()))
        ){
            appendUnlockedScenes(ScenesResponse(getMorningBunBakeryFreePackItem().scenes, getMorningBunBakeryFreePackItem().content))
        }
    }

    /**
     * Debug unlocks live under their own keys, apart from the real unlocked scenes. The set from
     * getStringSet is copied into a new mutable set before it is changed, since the Android
     * preferences API forbids modifying the returned set.
     */
    fun addDebugUnlocks(data: ScenesResponse) {
        val prefs = getLifePrefs(app.applicationContext)

        // A null or empty list leaves its stored set untouched.
        if(!data.scenes.isNullOrEmpty()) {
            val scenes =
                (prefs.getStringSet(KEY_DEBUG_SCENE, null) ?: mutableSetOf<String>()).toMutableSet()
            scenes.addAll(data.scenes)
            prefs.edit().putStringSet(KEY_DEBUG_SCENE, scenes).apply()
        }

        if(!data.content.isNullOrEmpty()) {
            val content =
                (prefs.getStringSet(KEY_DEBUG_CONTENT, null) ?: mutableSetOf<String>()).toMutableSet()
            content.addAll(data.content)
            prefs.edit().putStringSet(KEY_DEBUG_CONTENT, content).apply()
        }
    }

    /**
     * Mirror of addDebugUnlocks: ids that are not stored are ignored, and an absent key ends up
     * stored as an empty set when the incoming list is non-empty.
     */
    fun removeDebugUnlocks(data: ScenesResponse) {
        val prefs = getLifePrefs(app.applicationContext)

        if(!data.scenes.isNullOrEmpty()) {
            val scenes =
                (prefs.getStringSet(KEY_DEBUG_SCENE, null) ?: mutableSetOf<String>()).toMutableSet()
            data.scenes.forEach { item ->
                scenes.remove(item)
            }
            prefs.edit().putStringSet(KEY_DEBUG_SCENE, scenes).apply()
        }

        if(!data.content.isNullOrEmpty()) {
            val content =
                (prefs.getStringSet(KEY_DEBUG_CONTENT, null) ?: mutableSetOf<String>()).toMutableSet()
            data.content.forEach { item ->
                content.remove(item)
            }
            prefs.edit().putStringSet(KEY_DEBUG_CONTENT, content).apply()
        }
    }

    /**
     * This class never merges these into getUnlockedScenes; the two are read separately.
     */
    fun getDebugUnlocks(): ScenesResponse {
        val prefs = getLifePrefs(app.applicationContext)
        val scenes = prefs.getStringSet(KEY_DEBUG_SCENE, setOf())?.toList() ?: listOf()
        val content = prefs.getStringSet(KEY_DEBUG_CONTENT, setOf())?.toList() ?: listOf()
        return ScenesResponse(scenes, content)
    }

    /**
     * Reads the LocalPacksData wrapper (time string plus catalogue) from KEY_PACKS and returns
     * only the catalogue. With ignoreExpiry false the time is parsed with dateformat, and a string
     * that does not parse throws ParseException to the caller.
     */
    fun getLocalPacksData(ignoreExpiry: Boolean = false): LifeShopServerContent? {
        val sharedPreferences = getLifePrefs(app)
        val source = sharedPreferences.getString(
            KEY_PACKS,
            ""
        ) ?: ""
        if (source.isEmpty()) {
            return null
        }

        val obj = jsonparser.adapter(LocalPacksData::class.java).fromJson(source) ?: return null
        if (!ignoreExpiry) {
            val date = dateformat.parse(obj.date)
            // When the stored time plus 20000 ms is later than now, the key is set to null and
            // null is returned; otherwise the catalogue is returned.
            if (date.time.plus(20000) > Date().time) {
                sharedPreferences.edit().putString(KEY_PACKS, null).apply()
                return null
            }
        }
        return obj.data
    }

    /**
     * Wraps the catalogue with the current time from dateformat, so every save, including unlock
     * and favorite updates, resets the time that getLocalPacksData checks.
     */
    fun setLocalPacksData(data: LifeShopServerContent) {
        val dateString = dateformat.format(Date())
        val localPacksData = LocalPacksData(dateString, data)
        val formattedData = jsonparser.adapter(LocalPacksData::class.java).toJson(localPacksData)
        getLifePrefs(app).edit().putString(
            KEY_PACKS,
            formattedData
        ).commit()
    }

    /**
     * Pack ids come from packIdsForStandalone(packageName); matching packs are set to unlocked in
     * the loaded object and the whole catalogue is saved back.
     */
    fun unlockRedeemedChildpacksLocally(packageName: String) {
        val data = getLocalPacksData()
        val packIds = packIdsForStandalone(packageName)
        if(data == null){
            logWarning(TAG, "No packs found to update")
            return
        }

        // Changes the pack objects inside data in place; the save below is what persists them.
        data.packs.filter { packIds.contains(it.packId) }.forEach {
            it.state = IAPState.unlocked
        }

        setLocalPacksData(data)
    }

    /**
     * An id not in the catalogue changes no state, but the catalogue is still rewritten with a
     * fresh time.
     */
    fun unlockFreePack(packId: String){
        val data = getLocalPacksData()
        if(data == null){
            logWarning(TAG, "No packs found to update")
            return
        }

        val pack = data.packs.find { it.packId == packId }
        pack?.state = IAPState.unlocked

        setLocalPacksData(data)
    }

    /**
     * Free pack ids missing from the catalogue are skipped; the catalogue is saved once after all
     * states are set.
     */
    fun unlockAllFreePacks(){
        logWarning(TAG, "unlockAllFreePacks()")
        val data = getLocalPacksData()
        if(data == null){
            logWarning(TAG, "No packs found to update")
            return
        }

        RemoteConfigurationManager.freePacks.forEach { freePack ->
            val pack = data.packs.find { it.packId == freePack.packId }
            pack?.state = IAPState.unlocked
        }

        setLocalPacksData(data)
    }

    /**
     * Only adds the id to the local hidden list; the catalogue entry is not touched.
     */
    fun hideFreeWelcomePack(){
        appendLocallyHiddenPack("pack.freewelcome")
    }
    /**
     * The JSON is read through a raw List adapter and cast unchecked; the entries are the strings
     * appendLocallyHiddenPack wrote.
     */
    fun getLocalHiddenPacks(): List<String> {
        val sharedPreferences = getLifePrefs(app)
        val source = sharedPreferences.getString(
            KEY_LOCALLY_HIDDEN_PACKS,
            ""
        ) ?: ""
        if (source.isEmpty()) {
            return listOf()
        }

        val hiddenPackIds = jsonparser.adapter(List::class.java).fromJson(source) ?: return listOf()
        return hiddenPackIds as List<String>
    }

    //TODO: Add expiry to locally stored hidden packs
    fun appendLocallyHiddenPack(packId: String){
        // An id that is already hidden is skipped, so nothing is written.
        val hiddenPacks = getLocalHiddenPacks().toMutableList()
        if(!hiddenPacks.contains(packId)){
            hiddenPacks.add(packId)
            val formattedData = jsonparser.adapter(List::class.java).toJson(hiddenPacks)
            getLifePrefs(app).edit().putString(
                KEY_LOCALLY_HIDDEN_PACKS,
                formattedData
            ).commit()
        }
    }

    /**
     * Same scheme as the hidden-pack list: a JSON array under KEY_FAVORITE_PACK_IDS, and an empty
     * list when absent or parsed to null.
     */
    fun getLocalFavoritesPackIds(): List<String> {
        val sharedPreferences = getLifePrefs(app)
        val source = sharedPreferences.getString(
            KEY_FAVORITE_PACK_IDS,
            ""
        ) ?: ""
        if (source.isEmpty()) {
            return listOf()
        }

        val favoritePackIds = jsonparser.adapter(List::class.java).fromJson(source) ?: return listOf()
        return favoritePackIds as List<String>
    }

    fun addPackIdToFavorites(packId: String){
        val favorites = getLocalFavoritesPackIds().toMutableList()
        if(!favorites.contains(packId)){
            favorites.add(packId)
            val formattedData = jsonparser.adapter(List::class.java).toJson(favorites)
            getLifePrefs(app).edit().putString(
                KEY_FAVORITE_PACK_IDS,
                formattedData
            ).commit()
        }
    }

    /**
     * remove drops the first occurrence only; addPackIdToFavorites never stores duplicates, so
     * that is the only one.
     */
    fun removePackIdFromFavorites(packId: String){
        val favorites = getLocalFavoritesPackIds().toMutableList()
        if(favorites.contains(packId)){
            favorites.remove(packId)
            val formattedData = jsonparser.adapter(List::class.java).toJson(favorites)
            getLifePrefs(app).edit().putString(
                KEY_FAVORITE_PACK_IDS,
                formattedData
            ).commit()
        }
    }

    /**
     * Keeps three stores in step: the isFavorited flag in the cached catalogue, the favorite id
     * list and the favorite category. With no catalogue returned it throws NullPointerException
     * before changing any of them.
     */
    fun persistPackFavoriteStatusChange(packId: String, newStatus:Boolean){
        val data = getLocalPacksData() ?: run { throw NullPointerException() }
        // The list is copied but the pack objects are shared, so setting isFavorited also changes
        // data.packs; the new LifeShopServerContent keeps map and categories from data.
        val packs = data.packs.toMutableList()

        val pack = packs.find { it.packId == packId }
        pack?.isFavorited = newStatus

        // Saving stamps the catalogue with the current time.
        setLocalPacksData(LifeShopServerContent(data.map, packs, data.categories))

        if(newStatus){
            addPackIdToFavorites(packId)
            addToFavoriteCategory(packId)
        }else{
            removePackIdFromFavorites(packId)
            removeFromFavoriteCategory(packId)
        }
    }

    /**
     * The default category takes its name from the wishlist string resource and has no items. Once
     * saved, the name is read back from the JSON, so the stored name is returned even if the
     * resource string differs later.
     */
    fun getFavoriteCategory(): LifeShopCategory {
        val categoryName = app.resources.getString(R.string.wishlist_carousel_title)
        val defaultCategory = LifeShopCategory(categoryName, listOf())

        val categoryPrefs = getLifePrefs(app).getString(
            KEY_FAVORITE_CATEGORY,
            ""
        ) ?: ""
        if (categoryPrefs.isEmpty()) {
            return defaultCategory
        }

        val favoriteCategory = jsonparser.adapter(LifeShopCategory::class.java).fromJson(categoryPrefs) ?: return defaultCategory
        logWarning(TAG, "${favoriteCategory.name} size: ${favoriteCategory.items.size}")
        return favoriteCategory
    }

    /**
     * Appends the id when absent and writes the category back under the name it already had.
     */
    fun addToFavoriteCategory(packId: String){
        val favoriteCategory = getFavoriteCategory()
        val packList = favoriteCategory.items.toMutableList()
        if(!packList.contains(packId)){
            packList.add(packId)
            val updatedCategory = LifeShopCategory(favoriteCategory.name, packList)
            val formattedData = jsonparser.adapter(LifeShopCategory::class.java).toJson(updatedCategory)
            getLifePrefs(app).edit().putString(
                KEY_FAVORITE_CATEGORY,
                formattedData
            ).commit()
        }
    }

    fun removeFromFavoriteCategory(packId: String){
        val favoriteCategory = getFavoriteCategory()
        val packList = favoriteCategory.items.toMutableList()
        if(packList.contains(packId)){
            packList.remove(packId)
            val updatedCategory = LifeShopCategory(favoriteCategory.name, packList)
            val formattedData = jsonparser.adapter(LifeShopCategory::class.java).toJson(updatedCategory)
            getLifePrefs(app).edit().putString(
                KEY_FAVORITE_CATEGORY,
                formattedData
            ).commit()
        }
    }

    /**
     * Uses one editor; each apply() submits the changes made so far, so afterwards the catalogue
     * and token keys hold empty strings. Other keys are left as they are.
     */
    fun resetLocalData() {
        memToken = null
        val prefs = getLifePrefs(app).edit()
        prefs.putString(
            KEY_PACKS,
            ""
        ).apply()
        prefs.putString(
            KEY_TOKEN,
            ""
        ).apply()
    }

    /**
     * Only grows through storeRegisteredSkus and is emptied by updateShopEnv.
     */
    fun getRegisteredSkus(): Set<String> {
        return getLifePrefs(app).getStringSet(
            KEY_SKUS,
            setOf()
        ) ?: setOf()
    }

    /**
     * Stores the union with what is saved, so SKUs are never removed here. Example: stored {a} and
     * new {a, b} gives {a, b}.
     */
    fun storeRegisteredSkus(skus: Set<String>) {
        val current = getRegisteredSkus()

        getLifePrefs(app).edit().putStringSet(
            KEY_SKUS,
            current.union(skus)
        ).commit()
    }

    /**
     * Returns the cached value under KEY_DEVICEID when present; otherwise hashes ANDROID_ID with
     * SHA-1, formats it as lowercase hex, caches it and returns it. A 20-byte digest gives a
     * 40-character string.
     */
    @SuppressLint("HardwareIds")
    fun obscureDeviceId(): String {
        val prefs = getLifePrefs(app)
        if (!prefs.getString(KEY_DEVICEID, "").isNullOrEmpty()) {
            return prefs.getString(KEY_DEVICEID, "")!!
        }
        val android_id: String = Settings.Secure.getString(
            app.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        val messageDigest = MessageDigest.getInstance("SHA1")
        messageDigest.reset()
        messageDigest.update(android_id.toByteArray(charset("UTF-8")))
        val hashBytes = messageDigest.digest()
        val sb = StringBuilder("")
        for (b in hashBytes) {
            // Adding 0x100 forces three hex digits, and dropping the first keeps two with any
            // leading zero. Example: byte 0x0A gives 10 + 256 = 266, "10a", then "0a"; byte -1
            // gives 255 + 256 = 511, "1ff", then "ff".
            sb.append(Integer.toString((b.toInt() and 0xff) + 0x100, 16).substring(1))
        }
        val result = sb.toString()

        prefs.edit().putString(KEY_DEVICEID, result).apply()

        return result
    }

    /**
     * Finds which of the standaloneBundleIds() apps are installed and asks each one's provider for
     * its redeem status. A failure while listing apps is logged and yields an empty map; a failing
     * query for one app maps that app to needsupdate.
     */
    fun redeemableApps(): Map<String, IAPState> {
        logDebug(TAG, "redeemableApps()")

        val packageNames = standaloneBundleIds()

        logDebug(TAG, "redeemableApps() -> will check for bundle ids: ${packageNames}")

        try {
            val context = app.applicationContext
            val packageManager = context.packageManager
            val packages = packageManager.getInstalledApplications(
                PackageManager.GET_META_DATA
            )
            // Keeps only the installed package names that appear in the list.
            val redeemableApps = packages.filter { packageNames.contains(it.packageName) }.map {
                it.packageName
            }
            logDebug(TAG, "redeemableApps() -> found ${redeemableApps.size} installed apps")
            return redeemableApps.associateWith { app ->
                try {
                    // The authority is the package name followed by .LifeContentProvider; the
                    // lambda parameter app shadows the class property here and holds that package
                    // name.
                    val cursor = context.contentResolver.query(
                        Uri.parse("content://$app.$CONTENT_PROVIDER_NAME/redeem"), null, null, null, null
                    )
                    // registered maps to unlocked, launch or simple to redeemable, and any other
                    // string, an empty one included, to needsupdate.
                    when (getSafeCursorString(cursor, "")) {
                        "registered" -> IAPState.unlocked
                        "launch",
                        "simple" -> IAPState.redeemable
                        else -> IAPState.needsupdate
                    }

                } catch (exception: Exception) {
                    IAPState.needsupdate
                }
            }
        } catch (exception: Exception) {
            logDebug(
                TAG,
                "Exception thrown when getting app status for $packageNames. Ex: ${exception.message}. $exception"
            )
        }

        return mapOf()
    }

    /**
     * Persists the token under "lifeserver_token", then pushes it to every installed provider
     * whose authority contains CONTENT_PROVIDER_NAME and whose package passes isSignedLikeThisApp.
     * memToken and KEY_TOKEN are not updated here.
     */
    fun setAndPropagateToken(token: String) {
        logDebug(TAG, "setToken()")
        val context = app.applicationContext
        // An empty token sends an empty device id too; a non-empty one uses the imported
        // obscureDeviceId(context) function, not this class's no-argument member.
        val deviceId =
            if (token.isNotEmpty()) obscureDeviceId(app.applicationContext) else ""
        getLifePrefs(app.applicationContext)
            .edit().putString("lifeserver_token", token).commit()

        // Packages without providers have null there and are dropped by mapNotNull.
        val packs = app.applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS).toList()
        val providers: List<Array<ProviderInfo>> = packs
            .mapNotNull {
                it.providers
            }
        providers.forEach { pack ->
            pack
                .filter { it.authority?.contains(CONTENT_PROVIDER_NAME) == true && isSignedLikeThisApp(it.packageName) }.forEach { provider ->
                    try {

                        // Token and device id go to separate /token and /device paths. A failure
                        // is logged and the loop moves to the next provider, so a failed /token
                        // update also skips /device for that provider.
                        val values = ContentValues(1)
                        values.put(KEY_TOKEN, token)

                        context.contentResolver.update(
                            Uri.parse("content://${provider.authority}/token"),
                            values, "", arrayOf()
                        )

                        val valuesDeviceId = ContentValues(1)
                        valuesDeviceId.put("device", deviceId)
                        context.contentResolver.update(
                            Uri.parse("content://${provider.authority}/device"),
                            valuesDeviceId, "", arrayOf()
                        )

                    } catch (exception: Exception) {
                        logError(TAG, "Failed to update token or deviceid for provider with authority: ${provider.authority}, name: ${provider.name}, package: ${provider.packageName}: ${exception.message}")
                    }
                }
        }
    }

    /**
     * Checks local storage first under "lifeserver_token"; otherwise asks matching providers in
     * other installed apps for /token.
     */
    fun getTokenFromLocalOrOtherApps(): String {
        logDebug(TAG, "getToken()")
        val context = app.applicationContext
        if ((getLifePrefs(context).getString(
                "lifeserver_token",
                ""
            ) ?: "").isNotEmpty()) {
            return getLifePrefs(app.applicationContext)
                .getString("lifeserver_token", "") ?: ""
        }
        try {
            // map runs over the whole list before first, so every qualifying package is queried
            // even after one returns a token; within a package only the first matching provider is
            // used.
            val packs = app.applicationContext.packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS)
            return packs
                .mapNotNull {
                    it.providers
                }
                .map { origins ->
                    logDebug(TAG, "Will check providerinfos for legit contentprovider..")
                    try {
                        val origin = origins.find {
                            it?.authority?.contains(CONTENT_PROVIDER_NAME) == true && isSignedLikeThisApp(it.packageName)
                        }
                        if(origin != null) {
                            logDebug(TAG, "Fetching token from " + origin.authority)

                            val contentResolver = app.applicationContext?.contentResolver
                            val cursor = origin?.let { it1 ->
                                contentResolver?.query(
                                    Uri.parse("content://${it1.authority}/token"),
                                    null,
                                    null,
                                    null,
                                    null
                                )
                            }

                            getSafeCursorString(cursor, "")
                        } else {
                            ""
                        }
                    } catch(exception: Exception) {
                        ""
                    }
                }
                .first { string -> string.isNotEmpty() }
        } catch(exception: Exception) {
            // Also reached when no provider returns a non-empty string, because first then throws
            // NoSuchElementException.
            logDebug(TAG, "getToken() -> Failed to get propagated token.")
            return ""
        }
    }

    // Only an app signed with this app's certificate is handed the token or asked for one.
    private fun isSignedLikeThisApp(packageName: String) =
        app.packageManager.checkSignatures(app.packageName, packageName) == PackageManager.SIGNATURE_MATCH

    /**
     * Set by evaluateUnseenShopContent and cleared by resetUnseenShopContent and updateShopEnv;
     * false before either has run.
     */
    fun hasUnseenContent(): Boolean {
        val prefs = getLifePrefs(app.applicationContext)

        return prefs.getBoolean(KEY_HASUNSEEN, false)
    }

    /**
     * Returns what the last evaluateFreeShopContent stored; false before it has ever run.
     */
    fun hasFreeContent(): Boolean {
        val prefs = getLifePrefs(app.applicationContext)

        return prefs.getBoolean(KEY_HASFREE, false)
    }

    //Check if the user has unseen content in the shop. Reset by resetUnseenShopContent()
    fun evaluateUnseenShopContent() {
        // The flag becomes true when any catalogue pack id is missing from the seen set. Example:
        // packs a and b with seen {a} gives true; with no catalogue, all() over an empty list is
        // true, so the flag is false.
        val prefs = getLifePrefs(app.applicationContext)
        val seen = prefs.getStringSet(KEY_SEEN, setOf())

        val data = getLocalPacksData()?.packs ?: listOf()
        val packIds = data.map {
            it.packId
        }

        // If we have some packids which are not in the seen set, we have unseen content
        val hasUnseenContent = !packIds.all { seen?.contains(it) == true }

        prefs.edit().putBoolean(KEY_HASUNSEEN, hasUnseenContent).apply()
    }

    fun evaluateFreeShopContent() {
        val prefs = getLifePrefs(app.applicationContext)
        prefs.edit().putBoolean(KEY_HASFREE, hasUnlockedAllFreeContent()).apply()
    }

    /**
     * True when the bakery pack is not unlocked or absent, or when any pack other than
     * pack.freewelcome is still in state free. Example: bakery unlocked and no other free-state
     * pack gives false, and that is what evaluateFreeShopContent stores under KEY_HASFREE.
     */
    private fun hasUnlockedAllFreeContent(): Boolean {
        val data = getLocalPacksData()?.packs ?: listOf()
        var hasIncompleteFreePack = false
        var hasUnlockedBunBakeryPack = false
        data.forEach{
            if(it.state == IAPState.free && it.packId != "pack.freewelcome"){
                hasIncompleteFreePack = true
            }

            if(it.packId == "pack.morningbunbakery"){
                hasUnlockedBunBakeryPack = it.state == IAPState.unlocked
            }
        }

        return !hasUnlockedBunBakeryPack || hasIncompleteFreePack
    }

    /**
     * Adds every current pack id to the seen set and clears the unseen flag, so
     * evaluateUnseenShopContent gives false until the catalogue gains a new id.
     */
    fun resetUnseenShopContent() {
        val prefs = getLifePrefs(app.applicationContext)
        val data = getLocalPacksData()?.packs ?: listOf()
        val packIds = data.map {
            it.packId
        }

        // Save any unseen content so that we can match them against existing seen content
        val unseenContent = packIds.filter {
            !(prefs.getStringSet(KEY_SEEN, setOf())?.contains(it) == true)
        }.toSet()
        // The stored set ends up as the old seen set plus every current pack id.
        val updatedSeenContent = unseenContent + (prefs.getStringSet(KEY_SEEN, setOf()) ?: setOf())
        prefs.edit().putStringSet(KEY_SEEN, updatedSeenContent).apply()

        // We have no unseen content, reset flag
        prefs.edit().putBoolean(KEY_HASUNSEEN, false).apply()
    }

    /**
     * These key strings are what sits on disk, so renaming one leaves its stored value unread.
     */
    companion object {
        const val expiry = 20000
        private const val KEY_PACKS = "com.renratia.LifePacksKey"
        private const val KEY_PRODUCTS = "com.renratia.LifeProductsKey"
        private const val KEY_DEVICEID = "lifeserver_device"
        /**
         * Matched as a substring of provider authorities and used as the authority suffix in the
         * redeem URI.
         */
        private const val CONTENT_PROVIDER_NAME = "LifeContentProvider"
        private const val KEY_TOKEN = "token"
        private const val KEY_SHOP_VERSION = "com.renratia.LifeVersionKey"
        private const val KEY_INCLUDE_UNPUBLISHED = "com.renratia.LifeIncludeUnpublishedKey"
        private const val KEY_SKUS = "com.renratia.LifeSkusKey"
        private const val KEY_SEEN = "com.renratia.LifeSeenContent"
        private const val KEY_HASUNSEEN = "com.renratia.LifeHasUnseenContent"
        private const val KEY_HASFREE = "com.renratia.LifeHasFreeContent"
        private const val KEY_SCENES = "com.renratia.ScenesResponse.scenes"
        private const val KEY_CONTENT = "com.renratia.ScenesResponse.content"
        private const val KEY_DEBUG_SCENE = "com.renratia.ScenesResponse.debug.scenes"
        private const val KEY_DEBUG_CONTENT = "com.renratia.ScenesResponse.debug.content"
        private const val KEY_UNLOCKED_BUNBAKERY = "com.renratia.LifeUnlockedBunBakery"
        private const val KEY_FAVORITE_CATEGORY = "com.renratia.LifeFavoriteCategory"
        private const val KEY_FAVORITE_PACK_IDS = "com.renratia.LifeFavoritesPackId"
        private const val KEY_LOCALLY_HIDDEN_PACKS = "com.renratia.LifeULocallyHiddenPacks"
        private const val KEY_UNLOCKED_FREE_PACKS = "com.renratia.LifeUnlockedFreePacks"
        private const val KEY_ENV = "com.renratia.Env"
        private val TAG: String = LocalDataManager::class.java.simpleName
        val dateformat: SimpleDateFormat = SimpleDateFormat("yyyy-mm-dd--hh:mm:ss")

        @Volatile
        private var instance: LocalDataManager? = null

        fun getInstance(app: Application): LocalDataManager {
            return instance ?: synchronized(this) {
                instance ?: LocalDataManager(app).also {
                    instance = it
                }
            }
        }
    }
}
