package com.renratia.lifeshop.model

/**
 * Shop content as stored locally, with the date (LocalDataManager.dateformat) it was stored.
 */
data class LocalPacksData(val date: String, val data: LifeShopServerContent)
