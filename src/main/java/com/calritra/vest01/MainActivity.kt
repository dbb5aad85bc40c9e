/*
 * Hosts a mobile site in one WebView, with a side drawer of six entries and a title bar. onCreate
 * sets up the WebView and starts the home page, then wires the click handlers and puts the entries
 * in the drawer. Each entry closes the drawer and loads its page in the same WebView. Ordinary
 * links stay inside the WebView, while dialer and QQ chat links are handed to other apps.
 */
package com.calritra.vest01

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.calritra.vest01.view.FunctionView
import java.util.regex.Pattern

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Appended to every address except the consultation one; APPLY_WEBSITE puts its fragment
         * after these parameters so the fragment stays last.
         */
        private val DEFAULT_PARAMS = "?driver=android&channel=designatedDriverSoftware&appname=代驾软件"
        val DEFAULT_WEBSITE = "http://wap.chauffeur-app.example/index.php" + DEFAULT_PARAMS
        val DRIVE_WEBSITE = "http://wap.chauffeur-app.example/product/daijia.php" + DEFAULT_PARAMS
        val RUN_WEBSITE = "http://wap.chauffeur-app.example/product/paotui.php" + DEFAULT_PARAMS
        val CAR_WEBSITE = "http://wap.chauffeur-app.example/product/zhuanche.php" + DEFAULT_PARAMS
        val CONSULTATION_WEBSITE = "http://url.cn/5DiI9u4"
        val APPLY_WEBSITE = "http://wap.chauffeur-app.example/index.php" + DEFAULT_PARAMS + "#g_book"
        val ABOUT_WEBSITE = "http://wap.chauffeur-app.example/about.html" + DEFAULT_PARAMS
    }

    /**
     * Kept so that showDialog can dismiss the earlier dialog before showing a new one, leaving at
     * most one on screen.
     */
    private var mDialog: AlertDialog? = null

    /**
     * Each entry is lazy and is built on first use in initListener. initFunctionView then reads
     * the same instance, so the views it adds carry those click handlers.
     */
    private val drive by lazy { FunctionView(this, "安行代驾", R.drawable.icon_drive) }
    private val run by lazy { FunctionView(this, "安行跑腿", R.drawable.icon_run_errands) }
    private val car by lazy { FunctionView(this, "安行专车", R.drawable.icon_car) }
    private val consultation by lazy { FunctionView(this, "在线咨询", R.drawable.icon_consultation) }
    private val apply by lazy { FunctionView(this, "申请使用", R.drawable.icon_apply) }
    private val about by lazy { FunctionView(this, "关于我们", R.drawable.icon_about) }
    private val webView by lazy { WebView(this) }

    // Extracts the QQ number from a QQ chat link
    private val mPattern by lazy { Pattern.compile("[1-9][0-9]{4,}") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        initWebView()
        initListener()
        initFunctionView()
    }

    private fun showDialog(msg: String) {
        mDialog?.dismiss()
        val builder = AlertDialog.Builder(this)
        builder.setTitle("温馨提示")
        builder.setMessage(msg)
        builder.setCancelable(true)
        builder.setPositiveButton("确定") { dialog, _ ->
            dialog.dismiss()
        }
        mDialog = builder.create()
        mDialog?.show()
    }

    private fun initFunctionView() {
        findViewById<LinearLayout>(R.id.ll_container).addView(drive.view)
        findViewById<LinearLayout>(R.id.ll_container).addView(run.view)
        findViewById<LinearLayout>(R.id.ll_container).addView(car.view)
        findViewById<LinearLayout>(R.id.ll_container).addView(consultation.view)
        findViewById<LinearLayout>(R.id.ll_container).addView(apply.view)
        findViewById<LinearLayout>(R.id.ll_container).addView(about.view)
    }

    private fun initListener() {
        findViewById<DrawerLayout>(R.id.drawerlayout).closeDrawers()

        drive.setOnClickListener { loadUrl(DRIVE_WEBSITE) }
        run.setOnClickListener { loadUrl(RUN_WEBSITE) }
        car.setOnClickListener { loadUrl(CAR_WEBSITE) }
        consultation.setOnClickListener { loadUrl(CONSULTATION_WEBSITE) }
        apply.setOnClickListener { loadUrl(APPLY_WEBSITE) }
        about.setOnClickListener { loadUrl(ABOUT_WEBSITE) }

        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            if (findViewById<DrawerLayout>(R.id.drawerlayout).isDrawerOpen(Gravity.START)) {
                findViewById<DrawerLayout>(R.id.drawerlayout).closeDrawer(Gravity.START)
            } else {
                findViewById<DrawerLayout>(R.id.drawerlayout).openDrawer(Gravity.START)
            }
        }
    }

    private fun loadUrl(url: String) {
        findViewById<DrawerLayout>(R.id.drawerlayout).closeDrawers()
        webView.loadUrl(url)
    }

    private fun initWebView() {
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        // JavaScript must be on for page alerts to reach onJsAlert; wide viewport with overview
        // mode fits wide pages to the screen width.
        webView.settings.javaScriptEnabled = true
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.webViewClient = WebViewClient()

        webView.loadUrl(DEFAULT_WEBSITE)

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // A title equal to this one string is skipped, so tv_url keeps the previous title;
                // a null title is not equal to it and is written as it is.
                if (title != "网页无法打开") {
                    findViewById<TextView>(R.id.tv_url)
                            .apply { text = title }
                }
            }

            // Confirming the result at once lets the page script continue without waiting, and
            // returning true keeps the WebView from showing its own alert. A null message still
            // confirms but shows no dialog.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                message?.run {
                    showDialog(this)
                }
                result?.confirm()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            // Returns true in every branch, so the WebView never navigates on its own. Ordinary
            // links are loaded again through view.loadUrl, and the three special schemes are sent
            // to other apps while the page stays put.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK }
                    // If no app handles the intent, the exception is swallowed and the tap does
                    // nothing.
                    try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
                } else if (url.startsWith("http://wpa.qq.com/msgrd")) {
                    // With v=3 and then uin=123456 in the query, the single digit is skipped and
                    // 123456 becomes the chat uin. If there is no run of five or more digits, no
                    // intent is sent.
                    val matcher = mPattern.matcher(url)
                    if (matcher.find()) {
                        val targetUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + matcher.group()
                        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl))) } catch (e: ActivityNotFoundException) { }
                    }
                } else if (url.startsWith("mqqwpa://")) {
                    try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (e: ActivityNotFoundException) { }
                } else {
                    view.loadUrl(url)
                }
                return true
            }
        }

        findViewById<FrameLayout>(R.id.fl_container).addView(webView)
    }

    /**
     * Back unwinds in stages: an open drawer closes first, then the WebView steps back through its
     * history. Only when no history is left does the default handling run.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerlayout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawerlayout).closeDrawer(Gravity.START)
        } else {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                super.onBackPressed()
            }
        }
    }
}
