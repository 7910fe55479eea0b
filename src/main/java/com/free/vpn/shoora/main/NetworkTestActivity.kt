/*
 * Runs a fixed series of connectivity checks on screen and hands the verdict back to the activity
 * that launched it. Each TestItem pairs one row of views with a suspending check. startTest runs
 * the checks one after another in a lifecycle coroutine, gives each a 20 second limit, and updates
 * that row's spinner, icon and text color. The checks share state: serverCheck passes only if
 * connectCheck has already set checkNetworkSuccess, so the list order matters. onTestResult then
 * shows success or failure, sends the failed tags to analytics and sets up the button that returns
 * RESULT_DONE or RESULT_FIX.
 */
package com.free.vpn.shoora.main

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.free.vpn.library.base.BaseActivity
import com.free.vpn.shoora.R
import com.free.vpn.shoora.main.model.ConnectModel
import lib.vpn.core.app.home.analytics.AnalyticsEvents
import ads.config.AdManager
import lib.vpn.core.app.network.NetworkChecker
import vpn.sdk.core.ping.PingChecker
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The layout comes from another module's R class, while the view ids come from this module's R.
 */
class NetworkTestActivity : BaseActivity(com.supervip.vpn.storm.R.layout.activity_network_test) {
    companion object {
        /**
         * The caller reads this extra from the returned Intent. It holds RESULT_DONE or
         * RESULT_FIX, and the result code is always RESULT_OK.
         */
        const val EXTRA_RESULT = "EXTRA_RESULT"
        const val REQUEST_CODE = 1023
        const val RESULT_FIX = 2
        const val RESULT_DONE = 1

        /**
         * Launches for a result under REQUEST_CODE, so the caller's onActivityResult must check
         * for 1023 to find the verdict.
         */
        fun start(context: Activity) {
            context.startActivityForResult(
                Intent(context, NetworkTestActivity::class.java),
                REQUEST_CODE
            )
        }
    }

    /**
     * One row of the check screen. The tag is the name reported to analytics when the row's check
     * fails.
     */
    private class TestItem(
        val tag: String,
        val layout: View,
        val progressBar: ProgressBar,
        val image: ImageView,
        val text: TextView,
        val testBlock: suspend () -> Boolean
    ) {
        /**
         * Stays false until startTest records the outcome, so a row that never finished counts as
         * failed in onTestResult.
         */
        var success: Boolean = false
    }

    private val connectModel: ConnectModel = ConnectModel.getInstance()

    private val testList: ArrayList<TestItem> = arrayListOf()

    private var checkNetworkSuccess: Boolean = false
    private var testServerSuccess: Boolean = false

    /**
     * The order of insertion is the run order. "connect" must come before "server", because
     * serverCheck reads the flag that connectCheck sets.
     */
    override fun initData() {
        testList.add(
            TestItem(
                "connect",
                findViewById(R.id.layoutConnectAssess),
                findViewById(R.id.progressBar1),
                findViewById(R.id.imageResult1),
                findViewById(R.id.textResult1),
                ::connectCheck
            )
        )
        testList.add(
            TestItem(
                "server",
                findViewById(R.id.layoutConnectServer),
                findViewById(R.id.progressBar2),
                findViewById(R.id.imageResult2),
                findViewById(R.id.textResult2),
                ::serverCheck
            )
        )
        // The two host rows differ only in the hostname passed to checkHost.
        testList.add(
            TestItem(
                "google",
                findViewById(R.id.layoutGoogle),
                findViewById(R.id.progressBar3),
                findViewById(R.id.imageResult3),
                findViewById(R.id.textResult3)
            ) { checkHost("www.google.com") }
        )
        testList.add(
            TestItem(
                "facebook",
                findViewById(R.id.layoutFacebook),
                findViewById(R.id.progressBar4),
                findViewById(R.id.imageResult4),
                findViewById(R.id.textResult4)
            ) { checkHost("www.facebook.com") }
        )
    }

    override fun initViews() {
        setActionBar("Connection Check")

        // Starts the checks as soon as the views are ready. The base class is assumed to call
        // initData before this, because testList must already be filled.
        startTest()
    }

    override fun onResume() {
        super.onResume()
        AnalyticsEvents.trackScreen(name = "connection_check")
    }

    /**
     * Called once, after every row has run, with true only if all checks passed.
     */
    private fun onTestResult(success: Boolean) {
        findViewById<TextView>(R.id.btnResult).isVisible = true
        findViewById<TextView>(R.id.textCheck).isGone = true

        if (success) {
            findViewById<LinearLayout>(R.id.layoutSuccess).isVisible = true
            findViewById<TextView>(R.id.btnResult).text = "OK"
            // The click listener, not the end of the tests, sets the result and closes the screen.
            // If the user leaves some other way, no EXTRA_RESULT is returned.
            findViewById<TextView>(R.id.btnResult).setOnClickListener {
                val intent = Intent()
                intent.putExtra(EXTRA_RESULT, RESULT_DONE)
                setResult(RESULT_OK, intent)
                finish()
            }
        } else {
            findViewById<LinearLayout>(R.id.layoutFail).isVisible = true
            findViewById<TextView>(R.id.btnResult).text = "FIX"
            findViewById<TextView>(R.id.btnResult).setOnClickListener {
                val intent = Intent()
                intent.putExtra(EXTRA_RESULT, RESULT_FIX)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        // Joins the tags of failed rows, each followed by ";". For example, if server and google
        // fail, the text is "server;google;". If all pass, it is empty.
        val stringBuilder = StringBuilder()
        testList.forEach {
            if (!it.success) {
                stringBuilder.append(it.tag + ";")
            }
        }
        val error = stringBuilder.toString()

        AnalyticsEvents.trackEvent(
            name = "connection_check_result",
            page = "connection_check",
            "result" to if (success) "success" else "failed",
            "check_error" to error
        )
    }

    private fun startTest() {
        // lifecycleScope cancels this coroutine on destroy, so rows that have not run and the
        // final onTestResult are skipped when the screen closes early.
        lifecycleScope.launch {
            var success = true
            startTestAnim()
            testList.forEach {
                it.layout.isVisible = true
                it.progressBar.isVisible = true
                it.image.isGone = true
                it.text.setTextColor(Color.WHITE)
                // A check that takes longer than 20000 ms yields null, and the elvis turns it into
                // a failure, the same as a check that returns false.
                val r = withTimeoutOrNull(20000) {
                    it.testBlock()
                } ?: false
                it.text.setTextColor(0xFFAAAAB9.toInt())
                it.progressBar.isGone = true
                it.image.isVisible = true
                if (r) {
                    it.image.setImageResource(com.supervip.vpn.storm.R.drawable.ic_select)
                } else {
                    it.image.setImageResource(com.supervip.vpn.storm.R.drawable.icon_check_wrong)
                }
                it.success = r

                // One failure makes the overall result false, but later rows still run so that
                // each gets its own icon.
                success = success && r
            }

            onTestResult(success)

            stopTestAnim()
        }
    }

    /**
     * Runs on the IO dispatcher. Any exception counts as no network.
     */
    suspend fun connectCheck(): Boolean = withContext(Dispatchers.IO) {
        var r = false
        try {
            r = NetworkChecker.isNetworkAvailable(this@NetworkTestActivity)
        } catch (tr: Throwable) {
            log("check network error", tr)
        }

        info("check network: $r")

        // Shared with serverCheck, which runs after this and needs it to be true.
        checkNetworkSuccess = r
        r
    }

    /**
     * Fails at once when no current server is selected.
     */
    suspend fun serverCheck(): Boolean = withContext(Dispatchers.IO){
        var r = false
        log("check server")
        try {
            val server = connectModel.currentServer ?: return@withContext false

            val ping = PingChecker.ping(server)

            info("check server: $ping")
            // Passes only with a positive ping and an earlier network check that succeeded. For
            // example, ping 80 with no network gives false.
            r = ping > 0 && checkNetworkSuccess
        } catch (tr: Throwable) {
            log("server check error", tr, false)
        }

        info("test server result: $r")
        testServerSuccess = r
        r
    }

    /**
     * Suspends until a background thread finishes a plain HTTP request to the host. Any response
     * code counts as reachable, and only an exception counts as a failure.
     */
    suspend fun checkHost(host: String): Boolean = suspendCancellableCoroutine {
        info("check host: $host")

        val connection = try {
            URL("http://$host").openConnection() as HttpURLConnection
        } catch (e: Throwable) {
            log("check host openConnection fail: $host", e, testServerSuccess)
            // Resumes right away with false when the connection cannot be created, and no thread
            // is started.
            it.resume(false, IgnoreErrorHandler)
            return@suspendCancellableCoroutine
        }

        fun disconnect() {
            info("check host($host): disConnect")
            try {
                connection.disconnect()
            } catch (e: Throwable) {
                log("disconnect", e)
            }
        }

        // If the coroutine is cancelled, for example by the 20 second timeout, the connection is
        // closed, which can end the blocking read in the thread.
        it.invokeOnCancellation {
            info("$host invokeOnCancellation")
            disconnect()
        }

        // The blocking request runs off the main thread; the connection is closed before resuming.
        thread {
            val r = try {
                // Reading responseCode is what actually sends the request and blocks until the
                // reply or an error.
                info("connection : ${connection.responseCode}")
                true
            } catch (e: Throwable) {
                log("check host responseCode fail: $host", e, testServerSuccess)
                false
            } finally {
                disconnect()
            }
            // If the continuation was already cancelled, the value is dropped and the handler gets
            // the cancellation cause.
            it.resume(r, IgnoreErrorHandler)
        }
    }

    /**
     * A no-op onCancellation handler, so a late resume after a timeout does nothing.
     */
    private object IgnoreErrorHandler : (Throwable) -> Unit {
        override fun invoke(it: Throwable) {

        }
    }

    private fun startTestAnim() {
        // 3600 degrees is ten full turns around the view's center in each 6500 ms cycle, so the
        // speed stays steady while the loop repeats.
        val rotateAnimation = RotateAnimation(
            0.0f, 3600.0f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            RotateAnimation.RELATIVE_TO_SELF, 0.5f
        )
        rotateAnimation.duration = 6500 //动画时间
        rotateAnimation.repeatCount = Animation.INFINITE //设置执行次数
        rotateAnimation.repeatMode = Animation.RESTART //执行完动画之后的操作
        rotateAnimation.interpolator = LinearInterpolator()
        findViewById<ImageView>(R.id.imageCheckAnim).startAnimation(rotateAnimation)
    }

    private fun stopTestAnim() {
        findViewById<ImageView>(R.id.imageCheckAnim).clearAnimation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the spinner here too, because the coroutine that would stop it is cancelled when
        // the activity is destroyed during a run.
        stopTestAnim()
        AdManager.instance.isPlacementReady("test_finish_interstitial")
        AdManager.instance.checkPlacementId("test_finish_interstitial")
    }


}
