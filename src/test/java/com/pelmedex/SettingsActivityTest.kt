/*
 * Drives the settings screen under Robolectric: the toasts from submitting feedback, and the
 * activity that the privacy link starts.
 */
package com.pelmedex

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Flattens the view tree in pre-order, each view before its children, so list order follows
     * layout order.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    @Test
    fun feedbackThanksOnlyWithBothFieldsFilled() {
        val views = settings.window.decorView.all()
        // Takes the first two EditTexts in tree order as problem and then contact; exactly one
        // Button is required.
        val (problem, contact) = views.filterIsInstance<EditText>()
        val submit = views.filterIsInstance<Button>().single()
        // The steps accumulate: the clicks happen with both fields empty, then with only the
        // problem filled, then with both filled, and each keeps the text of the latest toast.
        val toasts = listOf({ }, { problem.setText("It crashes") }, { contact.setText("me@example.com") }).map {
            it()
            submit.performClick()
            ShadowToast.getTextOfLatestToast()
        }
        assertEquals(listOf("请正确完整填写反馈信息", "请正确完整填写反馈信息", "谢谢反馈"), toasts)
    }

    @Test
    fun privacyLinkOpensThePageNamedByTheProductMetaData() {
        settings.window.decorView.all().filterIsInstance<TextView>().single { it.text == "查看隐私政策" }.performClick()
        assertEquals("http://product.example/privacy/lifeshop.html", shadowOf(settings).nextStartedActivity.dataString)
    }
}
