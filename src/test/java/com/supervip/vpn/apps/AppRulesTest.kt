/*
 * Checks two rules directly: how recommendList orders and trims recommendations, and which adapter
 * position the alphabet index bar jumps to for a touched letter.
 */
package com.supervip.vpn.apps

import android.view.MotionEvent
import android.view.View
import app.info.PackageUtils
import app.pref.AppPref
import com.free.vpn.shoora.main.adapter.AppProxyAdapter
import com.free.vpn.shoora.main.widget.AlphabetIndexBar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the app grid and the per-app proxy: the recommendation order and the index bar's jump. */
@RunWith(RobolectricTestRunner::class)
class AppRulesTest {

    @Test
    fun recommendsRecentThenBrowsersThenOthersFive() = runBlocking {
        val apps = listOf("a", "org.mozilla.firefox", "b", "com.android.chrome", "c", "d", "e")
            .map { PackageUtils.AppInfo(it, it, "", 1, null) }
        suspend fun recommended() = PackageUtils.recommendList(apps).map { it.packageName }
        // With no recent apps yet, the two browsers lead, then the rest follow in list order, cut
        // at five.
        assertEquals(listOf("com.android.chrome", "org.mozilla.firefox", "a", "b", "c"), recommended())
        listOf("d", "not.installed", "c", "d").forEach { PackageUtils.addRecentApp(it) } // d moves first again
        // Recent apps come first, newest first: the repeated d moves ahead of c, and not.installed
        // is left out because it is not in the app list.
        assertEquals(listOf("d", "c", "com.android.chrome", "org.mozilla.firefox", "a"), recommended())
        AppPref.noProxyAppSet = setOf("com.android.chrome", "a")
        // Apps in noProxyAppSet are dropped, so firefox, b and e move up.
        assertEquals(listOf("d", "c", "org.mozilla.firefox", "b", "e"), recommended())
        AppPref.noProxyAppSet = setOf("com.android.chrome", "a", "d") // a recent app out of the proxy too
        // Excluding d leaves only four candidates, so the list is shorter than five.
        assertEquals(listOf("c", "org.mozilla.firefox", "b", "e"), recommended())
    }

    @Test
    fun indexBarLetterJumpsToTheFirstAppFromIt() {
        val context = RuntimeEnvironment.getApplication()
        val adapter = AppProxyAdapter(context) // sorted: Bank, Camera, Maps, Zoom, chrome
        adapter.setData(listOf("Zoom", "chrome", "Maps", "Bank", "Camera").map { AppProxyAdapter.AppItem(it, null, true, it) })
        val bar = AlphabetIndexBar(context)
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(540, View.MeasureSpec.EXACTLY))
        // 540 / 27 = 20 px per letter: y 50 is row 2 (C), 70 is row 3 (D) and 539 is row 26 (#).
        bar.layout(0, 0, 200, 540) // 27 letter rows of 20 px
        val jumps = mutableListOf<Int>()
        // The first character of each selected tag goes to findItemByAlphabet, and the position
        // reached is recorded.
        bar.onTagSelect = { jumps.add(adapter.findItemByAlphabet(it[0])) }
        fun touch(action: Int, y: Float) = bar.getChildAt(1).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, y, 0))
        touch(MotionEvent.ACTION_DOWN, 50f) // C: Camera
        touch(MotionEvent.ACTION_MOVE, 55f) // still C: no second jump
        touch(MotionEvent.ACTION_MOVE, 70f) // D: no app, the next one (Maps)
        touch(MotionEvent.ACTION_MOVE, 539f) // #: after Z (chrome)
        touch(MotionEvent.ACTION_UP, 539f)
        touch(MotionEvent.ACTION_DOWN, 539f) // # again after lifting the finger
        // Six touches give four jumps: the move within C and the lift add none, while a fresh
        // press on # repeats its jump.
        assertEquals(listOf(1, 2, 4, 4), jumps)
        adapter.setData(adapter.items.take(4))
        assertEquals(-1, adapter.findItemByAlphabet('#')) // nothing after Z: the screen goes to the top
    }
}
