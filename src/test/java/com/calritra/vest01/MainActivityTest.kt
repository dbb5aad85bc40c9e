/*
 * Robolectric tests for MainActivity cover its navigation drawer, its WebView, the title bar,
 * JavaScript alerts, link routing and the back key. JUnit builds a fresh test instance for each
 * test, so the fields below give every test a newly created activity. The tests find the drawer,
 * the function rows and the WebView inside the frame container, then act through view clicks, the
 * WebView's chrome and view clients, and onBackPressed. Any drawer movement only completes after
 * settle(), so the tests call it between an action and its assertions.
 */
package com.calritra.vest01

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.webkit.JsResult
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() drives the activity through creation and resume, so the later field initializers,
     * which run in declaration order, can find its views.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val drawer = activity.findViewById<DrawerLayout>(R.id.drawerlayout)
    private val items = activity.findViewById<LinearLayout>(R.id.ll_container)
    /**
     * The WebView is taken as the first child of fl_container, and the cast fails if anything else
     * sits there.
     */
    private val webView = activity.findViewById<FrameLayout>(R.id.fl_container).getChildAt(0) as WebView
    private val shadowWebView = shadowOf(webView)

    // The drawer animates in computeScroll(), which nothing draws here.
    private fun settle() = repeat(40) {
        // Each of the 40 rounds advances the drawer's scroller and then runs main-looper work due
        // within 50 ms, giving 2 seconds of simulated time.
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    private fun isOpen() = drawer.isDrawerOpen(Gravity.START)

    private fun openDrawer() {
        drawer.openDrawer(Gravity.START)
        settle()
        // Asserting here keeps later "closed" checks from passing only because the drawer never
        // opened.
        assertTrue(isOpen())
    }

    @Test
    fun startsOnTheHomePageWithTheDrawerClosed() {
        assertTrue(RuntimeEnvironment.getApplication() is App)
        assertEquals(MainActivity.DEFAULT_WEBSITE, shadowWebView.lastLoadedUrl)
        assertFalse(isOpen())
    }

    @Test
    fun drawerListsTheSixFunctionsInOrder() {
        val expected = listOf("安行代驾" to R.drawable.icon_drive, "安行跑腿" to R.drawable.icon_run_errands,
                "安行专车" to R.drawable.icon_car, "在线咨询" to R.drawable.icon_consultation,
                "申请使用" to R.drawable.icon_apply, "关于我们" to R.drawable.icon_about)
        // Rows are read in child order, and each pairs its label with the resource id its icon was
        // created from, so a wrong order or a swapped icon both fail.
        val shown = (0 until items.childCount).map { items.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.tv_function).text.toString() to
                    shadowOf(it.findViewById<ImageView>(R.id.iv_icon).drawable).createdFromResId
        }
        assertEquals(expected, shown)
    }

    @Test
    fun tappingAFunctionClosesTheDrawerAndLoadsItsPage() {
        listOf(MainActivity.DRIVE_WEBSITE, MainActivity.RUN_WEBSITE, MainActivity.CAR_WEBSITE,
                MainActivity.CONSULTATION_WEBSITE, MainActivity.APPLY_WEBSITE, MainActivity.ABOUT_WEBSITE)
                .forEachIndexed { i, url ->
                    openDrawer()
                    // Row i is matched with the i-th URL, which relies on the order checked by the
                    // previous test.
                    items.getChildAt(i).performClick()
                    settle()
                    assertFalse(isOpen())
                    assertEquals(url, shadowWebView.lastLoadedUrl)
                }
    }

    @Test
    fun menuButtonTogglesTheDrawer() {
        val menu = activity.findViewById<ImageView>(R.id.iv_left)
        menu.performClick()
        settle()
        assertTrue(isOpen())
        menu.performClick()
        settle()
        assertFalse(isOpen())
    }

    @Test
    fun titleBarShowsThePageTitleButNotTheErrorTitle() {
        val title = activity.findViewById<TextView>(R.id.tv_url)
        shadowWebView.webChromeClient.onReceivedTitle(webView, "安行首页")
        assertEquals("安行首页", title.text.toString())
        // The error-page title is ignored, so the bar keeps the last good title.
        shadowWebView.webChromeClient.onReceivedTitle(webView, "网页无法打开")
        assertEquals("安行首页", title.text.toString())
    }

    @Test
    fun alertShowsADialogThatANewAlertReplaces() {
        var answered = 0
        // The lambda counts each time the page's alert is answered.
        val result = JsResult { answered++ }
        val chrome = shadowWebView.webChromeClient
        assertTrue(chrome.onJsAlert(webView, "http://a", "first", result))
        val first = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("温馨提示", shadowOf(first).title)
        chrome.onJsAlert(webView, "http://a", "second", result)
        val second = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(first.isShowing)
        assertEquals("second", shadowOf(second).message)
        // Both alerts are already answered at this point, before OK is pressed.
        assertEquals(2, answered)
        val ok = second.getButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("确定", ok.text.toString())
        ok.performClick()
        // Idling runs any dismissal work posted after the click before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.isShowing)
    }

    @Test
    fun linksOpenTheDialerQqOrTheWebView() {
        val client = shadowWebView.webViewClient
        fun open(url: String): Intent? {
            // The client claims every URL, including plain web links, which it loads into the
            // WebView itself.
            assertTrue(client.shouldOverrideUrlLoading(webView, url))
            // nextStartedActivity consumes the recorded intent, so each call sees only what that
            // single link started.
            return shadowOf(activity).nextStartedActivity
        }
        val dial = open("tel:4000123456")!!
        assertEquals(Intent.ACTION_DIAL to "tel:4000123456", dial.action to dial.dataString)
        // The uin value, 123456789 here, is copied from the web chat link into a mqqwpa chat URI.
        val chat = open("http://wpa.qq.com/msgrd?v=3&uin=123456789&site=qq&menu=yes")!!
        assertEquals(Intent.ACTION_VIEW to "mqqwpa://im/chat?chat_type=wpa&uin=123456789",
                chat.action to chat.dataString)
        // Without a uin nothing is started.
        assertNull(open("http://wpa.qq.com/msgrd?v=3&site=qq"))
        assertEquals("mqqwpa://im/chat?uin=10001", open("mqqwpa://im/chat?uin=10001")!!.dataString)
        assertNull(open("http://wap.example/page.html"))
        assertEquals("http://wap.example/page.html", shadowWebView.lastLoadedUrl)
        // With no dialer or QQ installed, such links start nothing and do not crash.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        listOf("tel:4000123456", "http://wpa.qq.com/msgrd?v=3&uin=123456789", "mqqwpa://im/chat?uin=10001")
                .forEach { assertNull(open(it)) }
    }

    @Test
    fun backClosesTheDrawerThenGoesBackThenLeaves() {
        openDrawer()
        activity.onBackPressed()
        settle()
        assertFalse(isOpen())
        // The first back press only closes the drawer and does not step back in the WebView.
        assertEquals(0, shadowWebView.goBackInvocations)

        // Two history entries let the WebView go back, so back steps back once instead of leaving.
        shadowWebView.pushEntryToHistory("http://wap.example/a")
        shadowWebView.pushEntryToHistory("http://wap.example/b")
        activity.onBackPressed()
        assertEquals(1, shadowWebView.goBackInvocations)
        assertFalse(activity.isFinishing)

        // With history cleared the WebView cannot go back, so back finishes the activity.
        webView.clearHistory()
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
