/*
 * Shows connection status in three states (0 disconnected, 1 connecting, 2 connected) by switching
 * which child views of the inflated layout are visible. Connecting spins an image and shows a
 * percentage. Connected pulses a background image and nudges the signal level every half second or
 * so. animateDisconnect fades the connected images, then resets to state 0 and runs the caller's
 * block. The pulse listener and the disconnect fade share pulseAnimator, signalLevel and bgAlpha.
 */
package com.free.vpn.shoora.main.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.free.vpn.shoora.R

class ConnectStateView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, attrs, defStyle) {

	/**
	 * Signal level shown while pulsing, kept in 1..5.
	 */
	private var signalLevel = 5
	/**
	 * Alpha applied to the background image on each pulse frame, so the disconnect fade can dim
	 * it.
	 */
	private var bgAlpha = 1f

	init {
		inflate(context, com.supervip.vpn.storm.R.layout.layout_connect_state, this)
		clipChildren = false
		setConnectState(0)
	}

	fun startRotating() {
		setConnectState(1)
		// Clears any earlier rotation first, so repeated calls restart the spin rather than stack
		// animations.
		stopRotating()
		// Ten turns every 8000 ms, which is 450 degrees per second, repeated without end.
		val rotate = RotateAnimation(0f, 360f * 10, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
		rotate.interpolator = LinearInterpolator()
		rotate.duration = 8000
		rotate.repeatCount = Animation.INFINITE
		rotate.repeatMode = Animation.RESTART
		findViewById<ImageView>(R.id.imageConnecting).startAnimation(rotate)
	}

	private var pulseAnimator: Animator? = null

	fun startPulse() {
		setConnectState(2)
		// Cancelling first keeps at most one pulse animator alive.
		cancelPulse()
		val scaleAnimator = ValueAnimator.ofFloat(1f, 1.2f, 1.0f, 1.3f, 1f)
		scaleAnimator.duration = 2000
		scaleAnimator.interpolator = LinearInterpolator()
		scaleAnimator.repeatCount = ValueAnimator.INFINITE
		scaleAnimator.repeatMode = ValueAnimator.RESTART
		scaleAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
			var lastUpdate = 0L
			override fun onAnimationUpdate(animation: ValueAnimator) {
				val value = animation.animatedValue as Float
				findViewById<ImageView>(R.id.imageConnectBg).apply {
					scaleX = value
					scaleY = value
					alpha = bgAlpha
				}
				val current = System.currentTimeMillis()
				// Throttles signal changes to one every 500 ms or more, whatever the frame rate.
				if ((current - lastUpdate) > 500) {
					lastUpdate = current
					updateSignalLevel(current)
				}
			}
		})
		scaleAnimator.start()
		pulseAnimator = scaleAnimator
	}

	fun cancelPulse() {
		pulseAnimator?.cancel()
		pulseAnimator = null
	}

	fun setConnectingProgress(progress: Int) {
		findViewById<TextView>(R.id.textProgress).text = "${progress}%"
	}

	fun stopRotating() {
		findViewById<ImageView>(R.id.imageConnecting).clearAnimation()
	}

	fun animateDisconnect(block: () -> Unit) {
		findViewById<TextView>(R.id.textConnectState).visibility = View.GONE
		findViewById<SignalAnimView>(R.id.signalView).startDisconnectAnimation({
			if (it > 0.3f) {
				// Fading starts at progress 0.3: at 0.5, alpha is 1 - 0.2 * 1.55 = 0.69.
				val alpha = 1 - (it - 0.3f) * 1.55f
				findViewById<ImageView>(R.id.imageConnected).alpha = alpha
				bgAlpha = alpha
			}
		}, {
			// Resets to state 0 and full alpha before calling block, so the caller sees the
			// disconnected view.
			cancelPulse()
			setConnectState(0)
			findViewById<ImageView>(R.id.imageConnected).alpha = 1f
			bgAlpha = 1f
			block()
		})
	}

	private fun updateSignalLevel(current: Long) {
		// The parity of the current millisecond picks up or down. At level 5, an even time gives
		// 6, which is clamped back to 5.
		val delta = if (current % 2 == 1L) -1 else 1
		signalLevel += delta
		signalLevel = Math.max(1, Math.min(signalLevel, 5))
		findViewById<SignalAnimView>(R.id.signalView).setSignalLevel(signalLevel)
	}

	companion object {

	}

	/**
	 * A value other than 0, 1 or 2 hides every child except signalView.
	 */
	fun setConnectState(state: Int) {
		val connected = state == 2
		val connecting = state == 1
		val disconnected = state == 0
		findViewById<TextView>(R.id.textProgress).visibility = visibilityOf(connecting)
		findViewById<SignalAnimView>(R.id.signalView).visibility = visibilityOf(!connecting)
		findViewById<ImageView>(R.id.imageConnectBg).visibility = visibilityOf(connected)
		findViewById<ImageView>(R.id.imageConnecting).visibility = visibilityOf(connecting)
		findViewById<ImageView>(R.id.imageConnected).visibility = visibilityOf(connected)
		findViewById<TextView>(R.id.textConnectState).visibility = visibilityOf(disconnected)
		if (connected) {
			findViewById<SignalAnimView>(R.id.signalView).setSignalLevel(5)
		} else {
			findViewById<SignalAnimView>(R.id.signalView).setSignalLevel(-1)
		}
	}

	fun visibilityOf(toVisible: Boolean): Int {
		// Uses GONE, so hidden children take no layout space.
		return if (toVisible) View.VISIBLE else View.GONE
	}
}
