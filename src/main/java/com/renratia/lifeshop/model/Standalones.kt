package com.renratia.lifeshop.model

import com.renratia.lifeshop.R

/**
 * Standalone apps are the packs of type standalone in the shop content: such a pack's productId
 * is the app's package name and its childPacks are the packs the app unlocks. ShopManager keeps
 * shopPacks at the packs it last loaded.
 */
internal var shopPacks: List<LifeShopServerItem> = emptyList()

private fun standalones() = shopPacks.filter { it.metadata.type == PackType.standalone }

fun standaloneBundleIds(): List<String> = standalones().map { it.productId }

fun packIdsForStandalone(packageName: String): List<String> =
    standalones().filter { it.productId == packageName }.flatMap { it.childPacks }

/**
 * Returns "" when no standalone app unlocks the pack with this productId.
 */
fun standalonePackageNameForChildProductId(productId: String): String {
    val packId = shopPacks.firstOrNull { it.productId == productId }?.packId
    return standalones().firstOrNull { it.childPacks.contains(packId) }?.productId ?: ""
}

fun standaloneUpdateInfoForPackageName(packageName: String): UpdateStandaloneInfo? =
    standalones().firstOrNull { it.productId == packageName }?.let {
        UpdateStandaloneInfo(packageName, it.metadata.name, android.R.drawable.sym_def_app_icon, R.drawable.update_small_icon)
    }
