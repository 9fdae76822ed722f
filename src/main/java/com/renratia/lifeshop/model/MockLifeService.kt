/*
 * Implements ILifeService with fixed local answers. Store content is read from the bundled
 * MockProducts.json asset and parsed through the shared jsonparser. The other calls return
 * hard-coded Success values, and account creation gives a fresh random token on each call. Only
 * getStoreContent uses the context, so a null context makes only that call fail.
 */
package com.renratia.lifeshop.model

import android.content.Context
import com.renratia.lifeshop.utils.jsonparser
import com.renratia.lifeshop.utils.logDebug
import com.renratia.lifeshop.utils.logWarning
import java.io.InputStream
import java.util.UUID

class MockLifeService(val context: Context?) : ILifeService {
    companion object {
        val TAG = MockLifeService::class.java.simpleName
    }

    override suspend fun versionCheck(version: String): LifeServerResult<VersionResponse> {
        // The answer is fixed whatever version is passed in, with all three flags false.
        return Success(VersionResponse("amazon", "1.1.1", false, false, false))
    }

    override suspend fun registerStandalone(productId: String): Success<String> {
        return Success("ok");
    }

    override suspend fun getStoreContent(version: Int, includeUnpublished: Boolean): LifeServerResult<LifeShopServerContent> {
        // A null context yields a null stream here, which leads to the Failure below.
        val inputStream: InputStream? = context?.assets?.open("MockProducts.json")

        if (inputStream == null) {
            logWarning(TAG, "InputStream was null!?")
            return Failure(Exception("Failed to read MockProducts"))
        }

        // use closes the reader, and with it the stream, after the whole asset is read into one
        // string.
        val jsonString: String = inputStream.bufferedReader().use { it.readText() }

        val adapter = jsonparser.adapter(LifeShopServerContent::class.java)

        // A null parse result falls back to content built from three empty lists instead of a
        // Failure.
        return Success(
            adapter.fromJson(jsonString) ?: LifeShopServerContent(
                emptyList(),
                emptyList(),
                emptyList()
            )
        )
    }

    override suspend fun getUnlockedScenes(): LifeServerResult<ScenesResponse> {
        // Every call returns the same two placeholder scene ids and two content ids.
        return Success(
            ScenesResponse(
                listOf("bogus.scene.1", "bogus.scene.2"),
                listOf("bogus.content.1", "bogus.content.2")
            )
        )
    }

    override suspend fun claimProduct(request: RegisterProductRequest): LifeServerResult<RegisterProductResponse> {
        logDebug(TAG, "Claiming product: $request")
        // The request is only logged, and the claim always reports pack.mock with the two fixed
        // scene ids.
        return Success(
            RegisterProductResponse(
                "pack.mock",
                listOf("bogus.scene.1", "bogus.scene.2"),
                emptyList()
            )
        )
    }

    override suspend fun createAccount(
        name: String,
        email: String,
        password: String,
        deviceId: String
    ): LifeServerResult<TokenResponse> {
        // The password is written as *** so it does not appear in the log.
        logDebug(TAG, "Creating account: $name, $email, ***, $deviceId")
        return Success(TokenResponse(UUID.randomUUID().toString()))
    }

}
