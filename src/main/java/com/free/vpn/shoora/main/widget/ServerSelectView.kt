/*
 * Horizontal bar built entirely in code: flag, name, load and an arrow. setServer fills the flag
 * and texts, and setProgress stores a clamped fraction and invalidates. onDraw paints the rounded
 * background, then the progress fill clipped to the same rounded shape, then a cyan outline.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.supervip.vpn.storm.R
import core.vpn.kit.library.support.ResourceProvider

/**
 * Home screen bar with the current server (flag, name, load). It opens the server list on tap;
 * its background fills from the left with the connect progress.
 */
class ServerSelectView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr),
	ResourceProvider {

	override fun basicContext(): Context = context

	private val imageFlag = ImageView(context)
	private val textName = TextView(context)
	private val textLoad = TextView(context)

	/**
	 * 0..1, the filled share of the background.
	 */
	private var fillProgress = 0f
	private val radius = dp(12).toFloat()
	private val rect = RectF()
	private val clipPath = Path()
	private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

	init {
		orientation = HORIZONTAL
		gravity = Gravity.CENTER_VERTICAL
		minimumHeight = dp(52)
		setPadding(dp(18), dp(10), dp(18), dp(10))
		// LinearLayout skips onDraw by default; without this the background, fill and outline
		// would never be painted.
		setWillNotDraw(false)
		// Makes the bar take touches and show its pressed state even before any click listener is
		// set.
		isClickable = true

		addView(imageFlag, LayoutParams(dp(28), dp(28)))
		textName.setTextColor(0xffffffff.toInt())
		textName.textSize = 15f
		textName.maxLines = 1
		textName.setText(R.string.w_select_server)
		// Zero width with weight 1 lets the name take whatever space the flag, load and arrow
		// leave.
		addView(textName, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = dp(12) })
		textLoad.setTextColor(0xffaaaab9.toInt())
		textLoad.textSize = 12f
		addView(textLoad, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(8) })
		val arrow = TextView(context)
		arrow.text = "›"
		arrow.setTextColor(0xffffffff.toInt())
		arrow.textSize = 22f
		addView(arrow, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { leftMargin = dp(10) })
	}

	/**
	 * flag is a drawable resource (0 leaves it empty); load is a percentage.
	 */
	fun setServer(name: String, flag: Int, load: Int) {
		if (flag == 0) imageFlag.setImageDrawable(null) else imageFlag.setImageResource(flag)
		textName.text = name
		textLoad.text = context.getString(R.string.w_server_load, load)
	}

	fun setProgress(progress: Float) {
		// Input outside the range is clamped; for example, 1.4 draws as full and -0.2 as empty.
		fillProgress = progress.coerceIn(0f, 1f)
		invalidate()
	}

	override fun onDraw(canvas: Canvas) {
		// rect is reused on every draw and inset further down, so it is reset to the full size
		// first.
		rect.set(0f, 0f, width.toFloat(), height.toFloat())
		paint.style = Paint.Style.FILL
		paint.color = 0xff232c55.toInt()
		canvas.drawRoundRect(rect, radius, radius, paint)
		if (fillProgress > 0f) {
			canvas.save()
			clipPath.reset()
			clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW)
			// Clipping to the rounded path keeps the square-edged fill inside the corners.
			canvas.clipPath(clipPath)
			paint.color = 0xff1e7f9a.toInt()
			// For example, width 300 and progress 0.5 fill the left 150 pixels.
			canvas.drawRect(0f, 0f, width * fillProgress, height.toFloat(), paint)
			canvas.restore()
		}
		// Inset by half the 2-pixel stroke so the outline is not cut off at the view edges.
		rect.inset(1f, 1f)
		paint.style = Paint.Style.STROKE
		paint.strokeWidth = 2f
		paint.color = 0xff00faf8.toInt()
		canvas.drawRoundRect(rect, radius, radius, paint)
		super.onDraw(canvas)
	}
}
