/*
 * Drives the connect and disconnect animations of a main screen whose views are reached through
 * Kotlin synthetic lookups on containerView. startConnecting runs a long decelerating animator,
 * and its sampled values feed updateConnectingText. That method sets the progress and a staged
 * status string until finishConnecting blocks further updates. animateConnect and
 * animateDisconnect run a one-second linear animator in opposite directions, and every frame goes
 * through applyProgress. Only the connecting animator is stored in currentAnimator, so
 * cancelAnimator and reset cannot stop the connect or disconnect animators.
 */
package app.info

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.supervip.vpn.storm.R
import com.free.vpn.shoora.VpnApplication
import lib.vpn.core.common.click.DelayUtils
import core.vpn.kit.library.support.Logger
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.activity_main.view.*

class ConnectAnimation(override val containerView: View): LayoutContainer, Logger {
    // finishConnecting sets this after showing 100, so later ticks from the still-running
    // connecting animator cannot overwrite the success text; startConnecting clears it.
    private var stopped = false

    fun updateConnectingText(progress: Int) {
        if (stopped) return
        // Branches are tested top-down: progress 50 fails the checks for above 90, 70 and 60, then
        // matches above 45 and gives link_text3; any value up to 25 gives link_text1.
        val text =when {
            progress == 100-> R.string.link_success
            progress > 90-> R.string.link_text6
            progress > 70-> R.string.link_text5
            progress > 60-> R.string.link_text4
            progress > 45-> R.string.link_text3
            progress > 25-> R.string.link_text2
            else-> R.string.link_text1
        }
        containerView.connectStateView.setConnectingProgress(progress)
        containerView.textConnecting.text = VpnApplication.instance.getString(text)
    }

    // Moves origin toward holder's position and scales it from 1 toward endScale as fraction goes
    // from 0 to 1.
    class ButtonMorph(private val origin: View, private val holder: View, val endScale: Float) {
        private var offsetX = 0;	private var offsetY = 0
        fun morph(fraction: Float) {
            // The offsets are computed lazily on the first morph, once both views have layout
            // positions. They are recomputed whenever either stored offset is zero.
            if (offsetX==0 || offsetY==0) {
                offsetX = (holder.x-origin.x).toInt()
                offsetY = (holder.y-origin.y).toInt()
            }
            origin.translationX = offsetX*fraction
            origin.translationY = offsetY*fraction
            // With the pivot at the top-left, scaling keeps origin's top-left corner on the
            // translated point, so that corner lands on holder's top-left.
            origin.pivotX = 0f
            origin.pivotY = 0f
            // The scale is linear in fraction: with endScale 0.333 and fraction 0.5, it is 1 -
            // 0.667 * 0.5 = 0.6665.
            val finalScale = 1-(1-endScale)*fraction
            origin.scaleX = finalScale
            origin.scaleY = finalScale
        }
    }

    private val duration = 1000L
    private var currentAnimator: Animator? = null
    private val morphs = ArrayList<ButtonMorph>()

    init {
        val buttonMorph = ButtonMorph(containerView.connectStateView, containerView.holderCircle, 0.333f)
        morphs.add(buttonMorph)
    }

    // Stops the rotation and pulse on connectStateView and cancels the stored connecting animator.
    fun reset() {
        containerView.connectStateView.stopRotating()
        containerView.connectStateView.cancelPulse()
        cancelAnimator()
    }

    fun finishConnecting() {
        updateConnectingText(100)
        stopped = true
    }

    fun startConnecting() {
        stopped = false
        // The duration is in seconds, twice connectTimeout with a floor of 20: a timeout of 15
        // gives 30 s, and a timeout of 5 gives 20 s.
        val time = Math.max(20, Timing.instance.connectTimeout()*2)
        // The animator tops out at 98, so the value 100 and the success text come only from
        // finishConnecting.
        ValueAnimator.ofInt(0,98).apply {
            duration = time*1000L
            interpolator = DecelerateInterpolator(2f)
            var i = 0
            addUpdateListener {
                // i counts update frames, and the text is refreshed only on frames 0, 25, 50 and
                // so on, not on every frame.
                if (i%25==0) {
                    updateConnectingText(it.animatedValue as Int)
                }
                i++
            }
            start()
        }.also {
            currentAnimator = it
        }
    }

    fun animateDisconnect(block: ()->Unit) {
        containerView.layoutSpeed.visibility = View.GONE
        containerView.viewDivider.visibility = View.GONE
        containerView.textConnectTime.visibility = View.GONE

        // Runs from 1 to 0, so applyProgress plays the connect layout backwards.
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration  = this@ConnectAnimation.duration
            interpolator = LinearInterpolator()
            addUpdateListener {
                applyProgress(it.animatedValue as Float)
            }
            addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    containerView.layoutConnectButton.visibility = View.GONE
                    containerView.textConnecting.visibility = View.VISIBLE
                    containerView.textConnecting.text = "Disconnecting..."

                    containerView.serverView.setProgress(0f)
                    containerView.appListView.translationY = 0.0f
                    containerView.appListView.visibility = View.INVISIBLE
                    containerView.appListView.isEnabled = false
                    // block runs only after the 150 ms delay and connectStateView's
                    // animateDisconnect callback.
                    DelayUtils.delay(150L) {
                        containerView.connectStateView.animateDisconnect {
                            block()
                        }
                    }

                }
            })
        }.start()
    }

    /**
     * animate from connecting view to normal bottom view
     */
    fun animateConnect(block: ()->Unit) {
        containerView.layoutConnectButton.visibility = View.INVISIBLE
        containerView.layoutSpeed.visibility = View.GONE
        containerView.viewDivider.visibility = View.GONE
        containerView.textConnectTime.visibility = View.GONE
        containerView.appListView.visibility = View.INVISIBLE
        containerView.appListView.isEnabled = false

        // No reference to this animator is kept, so cancelAnimator cannot stop it.
        ValueAnimator.ofFloat(0f,1f).apply {
            interpolator = LinearInterpolator()
            addUpdateListener {
                applyProgress(it.animatedValue as Float)
            }
            startDelay = 100L
            addListener(object: AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    containerView.appListView.visibility = View.VISIBLE
                }
                override fun onAnimationEnd(animation: Animator?) {
                    // Sets the end state explicitly, so the layout finishes at rest whatever the
                    // last interpolated frame was.
                    containerView.serverView.setProgress(1.0f)
                    containerView.appListView.translationY = 0.0f
                    containerView.appListView.isEnabled = true
                    containerView.layoutSpeed.visibility = View.VISIBLE
                    containerView.layoutConnectButton.visibility = View.VISIBLE
                    containerView.textConnectTime.visibility = View.VISIBLE
                    block()
                }
            })
            duration = this@ConnectAnimation.duration
        }.start()

    }

    private fun moveButtons(fraction: Float) {
        val remaining = 1- fraction
        // The shift is the larger of the stop button's width and half the connect button layout's
        // width.
        val shiftX = Math.max(containerView.btnStop.width, containerView.layoutConnectButton.width / 2)

        // At fraction 0, fix and test sit shiftX to the left and the stop button 1.3 × shiftX to
        // the right; at fraction 1, all three are at rest.
        containerView.layoutFix.translationX = -shiftX*remaining
        containerView.layoutTest.translationX = -shiftX*remaining
        containerView.btnStop.translationX = shiftX*remaining*1.3f
    }

    // Only the connecting animator started by startConnecting is affected.
    fun cancelAnimator() {
        currentAnimator?.cancel()
        currentAnimator = null
    }

    private fun applyProgress(fraction: Float) {
        // Out-of-range fractions return without touching any view.
        if (fraction > 1f || fraction < 0f) return
        // The anticipate-overshoot curve dips below 0 early and rises above 1 late, so the list
        // and side buttons swing past their end points. The decelerate curve keeps the morph and
        // serverView progress within 0 to 1.
        val overshootInterpolator = AnticipateOvershootInterpolator(0.8f)
        val decInterpolator = DecelerateInterpolator(2.5f)

        morphs.forEach {
            it.morph(decInterpolator.getInterpolation(fraction))
        }
        containerView.serverView.setProgress(decInterpolator.getInterpolation(fraction))
        val offsetFraction = 1 - overshootInterpolator.getInterpolation(fraction)
        // An offsetFraction of 1 pushes the list down by its full height, and 0 leaves it at rest.
        containerView.appListView.translationY = offsetFraction * containerView.appListView.height
        moveButtons(overshootInterpolator.getInterpolation(fraction))
        containerView.layoutConnectButton.visibility = View.VISIBLE
    }

    override val TAG = "connect-anim"
}
