package com.renratia.life.world

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Test-only: a sibling app's LifeContentProvider. It answers /token, /redeem and /register from its
 * fields, one value in one row, and records every path asked, cursor given and update received.
 */
class SiblingProvider : ContentProvider() {
    var token: String? = ""
    var redeemStatus = "simple"
    var registerAnswer = 1
    val asked = mutableListOf<String>()
    val received = mutableMapOf<String, ContentValues>()
    val cursors = mutableListOf<Cursor>()

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        asked += uri.path!!
        val value: Any? = when (uri.path) { "/token" -> token; "/redeem" -> redeemStatus; else -> registerAnswer }
        return MatrixCursor(arrayOf("value")).apply { addRow(arrayOf(value)) }.also { cursors += it }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        received[uri.path!!] = values!!
        return 1
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    companion object {
        /**
         * Installs the app [packageName] for the run, as the device would have it: its provider at
         * [authority] and its StandaloneRedeemActivity, signed with this app's certificate unless
         * another [certificate] is given.
         */
        fun install(packageName: String, authority: String = "$packageName.LifeContentProvider", certificate: String = CERTIFICATE): SiblingProvider {
            val app = ApplicationInfo().also { it.packageName = packageName }
            val provider = ProviderInfo().also {
                it.authority = authority; it.packageName = packageName; it.name = "$packageName.LifeContentProvider"; it.applicationInfo = app
            }
            val activity = ActivityInfo().also {
                it.packageName = packageName; it.name = "$packageName.StandaloneRedeemActivity"; it.applicationInfo = app
            }
            val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            packages.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().packageName).signatures = arrayOf(Signature(CERTIFICATE))
            packages.installPackage(PackageInfo().also {
                it.packageName = packageName; it.applicationInfo = app; it.providers = arrayOf(provider); it.activities = arrayOf(activity)
                it.signatures = arrayOf(Signature(certificate))
            })
            return Robolectric.buildContentProvider(SiblingProvider::class.java).create(provider).get()
        }
    }
}

/** The certificate (as hex) that this app and its sibling apps are signed with. */
const val CERTIFICATE = "5ca1ab1e"

/** The ANDROID_ID the tests give the device. */
const val ANDROID_ID = "9774d56d682e549c"

/** SHA1 of [s], two hex digits a byte. */
fun sha1Hex(s: String) = java.security.MessageDigest.getInstance("SHA1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
