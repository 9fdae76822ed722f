/*
 * Declares the Retrofit endpoints of the life server. Each call returns a coroutine Deferred, so
 * the Retrofit instance needs a call adapter that produces Deferred, and callers await the result.
 * Authenticated calls take the Authorization header value as a parameter.
 */
package com.renratia.lifeshop.model

import kotlinx.coroutines.Deferred

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ILifeServerApi {
    /**
     * The platform argument fills the {platform} path segment; the remaining arguments are sent as
     * query parameters.
     */
    @GET("shop/{platform}")
    fun getStoreContent(
            @Header("Authorization") auth: String,
            @Path("platform") platform: String,
            @Query("version") version: Int,
            @Query("lang") langCode: String,
            @Query("returnAllPacks") returnAllPacks: Boolean,
            @Query("includeUnpublished") includeUnpublished: Boolean
    ): Deferred<LifeShopServerContent>

    @POST("products/standalone")
    fun registerStandalone(
            @Header("Authorization") token: String,
            @Body request: RegisterStandaloneRequest
    ): Deferred<String>

    @POST("products")
    fun claimProduct(
            @Header("Authorization") token: String,
            @Body product: RegisterProductRequest
    ): Deferred<RegisterProductResponse>

    @GET("scenes")
    fun getUnlockedScenes(
            @Header("Authorization") token: String
    ): Deferred<ScenesResponse>

    /**
     * createToken and versionCheck send no Authorization header.
     */
    @POST("accounts")
    fun createToken(@Body profile: ProfileRequest): Deferred<TokenResponse>

    @POST("version")
    fun versionCheck(@Body lifeShopVersion: VersionRequest): Deferred<VersionResponse>
}
