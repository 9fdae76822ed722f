/*
 * Suspending service layer over the life server calls; each outcome comes back wrapped in
 * LifeServerResult. Unlike ILifeServerApi, no method here takes an Authorization token, a platform
 * or a language code.
 */
package com.renratia.lifeshop.model

interface ILifeService {
    suspend fun getStoreContent(
            version: Int,
            includeUnpublished: Boolean
    ): LifeServerResult<LifeShopServerContent>

    suspend fun registerStandalone(productId: String): LifeServerResult<String>
    suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse>
    suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse>

    suspend fun createAccount(
            name: String,
            email: String,
            password: String,
            deviceId: String
    ): LifeServerResult<TokenResponse>

    suspend fun versionCheck(version: String): LifeServerResult<VersionResponse>
}
