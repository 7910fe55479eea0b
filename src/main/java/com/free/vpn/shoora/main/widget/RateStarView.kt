/*
 * A row of five star images built in code. A tap sets rateIndex, whose setter marks every star up
 * to that index as selected, and then fires rateChange. Assigning rateIndex directly updates the
 * stars the same way without firing rateChange.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import com.supervip.vpn.storm.R
import core.vpn.kit.library.support.ResourceProvider

/**
 * Five rating stars. Tapping a star lights it and those before it, then calls rateChange.
 */
class RateStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr),
	ResourceProvider {

	override fun basicContext(): Context = context

	var rateChange: (() -> Unit)? = null

	/**
	 * 0-based index of the picked star, -1 before any pick.
	 */
	var rateIndex: Int = -1
		set(value) {
			field = value
			// For example, rateIndex 2 selects stars 0, 1 and 2, while -1 selects none.
			stars.forEachIndexed { index, star -> star.isSelected = index <= value }
		}

	private val stars = List(5) { ImageView(context) }

	init {
		orientation = HORIZONTAL
		gravity = Gravity.CENTER
		stars.forEachIndexed { index, star ->
			star.setImageResource(R.drawable.w_star)
			star.contentDescription = "${index + 1}"
			star.setOnClickListener {
				rateIndex = index
				rateChange?.invoke()
			}
			addView(star, LayoutParams(dp(40), dp(40)).apply {
				leftMargin = dp(6)
				rightMargin = dp(6)
			})
		}
	}
}
