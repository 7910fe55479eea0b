/*
 * Shows a vertical strip of the letters A to Z plus "#", with a bubble to its left that displays
 * the letter under the finger and reports each newly touched letter through onTagSelect. A touch
 * on LetterBar is turned into a row index and a row-centre y, then passed to onTagTouch through
 * touchListener, which is wired up in init. onTagTouch moves the bubble to line up with that row.
 * The shared field currentTag makes sure a letter is reported only once, until the finger lifts or
 * leaves the strip.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import core.vpn.kit.library.support.Logger
import core.vpn.kit.library.support.ResourceProvider
import com.supervip.vpn.storm.R

class AlphabetIndexBar @JvmOverloads constructor(context: Context, attr: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attr, defStyleAttr), Logger, ResourceProvider {

	override val TAG: String
		get() = "AlphabetIndexBar"

	override fun basicContext(): Context = context

	private val barWidth: Int = dp(43)
	private val rightMargin: Int = dp(8)
	private val indexTextSize = sp(12)
	private val tagWidth: Int = dp(93)
	private val tagHeight: Int = dp(72)
	private val tagTextSize = 40f

	/**
	 * Called only when the touched letter differs from currentTag, so moving within one row does
	 * not call it again.
	 */
	var onTagSelect: ((name: String) -> Unit)? = null

	private val letterBar: LetterBar = LetterBar(context)
	private val tagView: TextView = TextView(context)

	init {
		tagView.textSize = tagTextSize
		tagView.typeface = Typeface.DEFAULT_BOLD
		val tagLayoutParams = LayoutParams(tagWidth, tagHeight)
		tagView.setTextColor(Color.WHITE)
		tagView.setPadding(0, 0, dp(10), 0)
		tagView.gravity = Gravity.CENTER
		tagView.visibility = View.GONE
		tagView.setBackgroundResource(R.drawable.imgs_bg_tips)
		// The bubble is added before the bar, so in this horizontal LinearLayout it sits left of
		// the bar.
		addView(tagView, tagLayoutParams)
		addView(letterBar, LayoutParams(barWidth, ViewGroup.LayoutParams.MATCH_PARENT))
		letterBar.touchListener = ::onTagTouch
		// Turning off clipping lets the translated bubble draw outside its own slot.
		clipChildren = false
		clipToPadding = false
	}

	private fun onTagTouch(event: MotionEvent, tag: String, tagTop: Float): Boolean {
		logTag("onTagTouch : $tagTop $tag")
		// A touch outside the bar's height hides the bubble, clears currentTag so the next touch
		// is reported again, and returns false.
		if (event.y < 0 || event.y > letterBar.height) {
			tagView.visibility = View.GONE
			currentTag = ""
			return false
		}
		if (event.action == MotionEvent.ACTION_UP) {
			tagView.visibility = View.GONE
			currentTag = ""
		} else {
			tagView.visibility = View.VISIBLE
			tagView.text = tag
			// Centres the bubble on the row: with tagTop 50 and tagHeight 72 px, translationY is
			// 50 - 36 = 14.
			tagView.translationY = tagTop - tagHeight / 2
			if (currentTag != tag) {
				onTagSelect?.invoke(tag)
				currentTag = tag
			}
		}
		return true
	}

	/**
	 * Holds the last reported letter; empty means none is reported yet.
	 */
	private var currentTag = ""

	inner class LetterBar(context: Context) : View(context) {

		var touchListener: ((event: MotionEvent, tag: String, tagTop: Float) -> Boolean)? = null

		private val letters: List<String> = ('A'..'Z').map {
			it.toString()
		} + "#"

		private val paint: Paint = Paint().apply {
			color = 0xffaaaab9.toInt()
			textSize = indexTextSize
			isAntiAlias = true
		}

		override fun onDraw(canvas: Canvas) {
			val barRight = width
			val dy = height.toFloat() / letters.size
			var dx = 0f
			letters.forEachIndexed { index, letter ->
				val textWidth = paint.measureText(letter)
				val textHeight = paint.textSize
				dx = barRight - textWidth - rightMargin
				// Each letter is right-aligned rightMargin in from the bar's right edge, with its
				// baseline half a text size below its row centre.
				canvas.drawText(letter, dx, dy * index + dy / 2f + textHeight / 2f, paint)
			}
		}

		override fun onTouchEvent(event: MotionEvent): Boolean {
			val total = letters.size
			val rowHeight = height.toFloat() / total
			// With height 540 and 27 letters, rowHeight is 20; y = 45 gives index 2 ("C") and
			// tagTop (2 + 0.5) * 20 = 50.
			var index = Math.floor(event.y.toDouble() / rowHeight).toInt()
			// Clamps to 0..26 so drags above or below the bar still map to "A" or "#".
			index = Math.max(0, Math.min(index, total - 1))
			val tag = letters[index]
			return touchListener?.invoke(event, tag, (index + 0.5f) * rowHeight) ?: false
		}
	}
}
