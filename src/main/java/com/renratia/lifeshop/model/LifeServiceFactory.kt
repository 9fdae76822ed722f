/*
 * Builds the ILifeService for a ShopMode. MOCK gets MockLifeService; any other mode gets a new
 * Retrofit client with Moshi conversion and coroutine call adapters, wrapped in a LifeRepository.
 */
package com.renratia.lifeshop.model

import android.app.Application
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.renratia.lifeshop.ShopMode
import com.renratia.lifeshop.extensions.getCurrentPlatform
import com.renratia.lifeshop.unity.getLifeBaseUrl
import com.renratia.lifeshop.utils.jsonparser
import java.util.Locale
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object LifeServiceFactory {
    /**
     * MOCK reads the bundled MockProducts.json; every other mode talks to the server named by
     * the lifeserver_url string resource.
     */
    fun getLifeService(app: Application, mode: ShopMode): ILifeService {
        if (mode == ShopMode.MOCK) {
            return MockLifeService(app)
        }
        // Trimming and then appending one slash gives the trailing slash Retrofit requires; for
        // example "host/api//" becomes "host/api/".
        val api = Retrofit.Builder()
            .baseUrl(getLifeBaseUrl(app).trimEnd('/') + "/")
            .addConverterFactory(MoshiConverterFactory.create(jsonparser))
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
            .create(ILifeServerApi::class.java)
        // Locale.ROOT keeps the lowercased platform name the same whatever the device locale is.
        return LifeRepository(api, LocalDataManager.getInstance(app), getCurrentPlatform(app).toString().toLowerCase(Locale.ROOT))
    }
}
