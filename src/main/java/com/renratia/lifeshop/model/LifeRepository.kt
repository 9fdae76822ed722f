/*
 * Each ILifeService call builds a request to the life server api, awaits the deferred reply and
 * wraps it in Success. All of this runs inside safeApiCall, so any thrown exception becomes a
 * Failure carrying that call's message. createAccount and versionCheck send no token.
 */
package com.renratia.lifeshop.model

import java.io.IOException
import java.util.Locale

/**
 * ILifeService over the life server's REST api. Calls that need one send the stored token as a
 * bearer token; every failure comes back as a Failure.
 */
class LifeRepository(
    private val api: ILifeServerApi,
    private val localDataManager: LocalDataManager,
    private val platform: String
) : ILifeService {
    /**
     * The header is rebuilt on every read, so a token stored after this repository was made is
     * used by the next call.
     */
    private val auth: String
        get() = "Bearer ${localDataManager.getTokenFromLocalOrOtherApps()}"

    override suspend fun getStoreContent(version: Int, includeUnpublished: Boolean) = safeApiCall({
        // The device locale's language is sent with the request, so changing the system language
        // changes what content is asked for.
        Success(api.getStoreContent(auth, platform, version, Locale.getDefault().language, false, includeUnpublished).await())
    }, "Failed to get store content")

    override suspend fun registerStandalone(productId: String) = safeApiCall({
        Success(api.registerStandalone(auth, RegisterStandaloneRequest(productId)).await())
    }, "Failed to register standalone $productId")

    override suspend fun claimProduct(request: RegisterProductRequest) = safeApiCall({
        Success(api.claimProduct(auth, request).await())
    }, "Failed to claim ${request.sku}")

    override suspend fun getUnlockedScenes() = safeApiCall({
        Success(api.getUnlockedScenes(auth).await())
    }, "Failed to get unlocked scenes")

    override suspend fun createAccount(name: String, email: String, password: String, deviceId: String) = safeApiCall({
        Success(api.createToken(ProfileRequest(name, email, password, deviceId)).await())
    }, "Failed to create account")

    override suspend fun versionCheck(version: String) = safeApiCall({
        Success(api.versionCheck(VersionRequest(platform, version)).await())
    }, "Failed to check version $version")
}

/**
 * Any Exception from call becomes a Failure wrapping an IOException with errorMessage.
 */
suspend fun <T> safeApiCall(
  call: suspend () -> LifeServerResult<T>, errorMessage: String
): LifeServerResult<T> {
    // Any Exception thrown while building or awaiting the request ends up here.
    return try {
      call()
    } catch (e: Exception) {
        // The original exception is kept as the cause, so the detail survives the wrapping.
        Failure(IOException(errorMessage, e))
    }
}
