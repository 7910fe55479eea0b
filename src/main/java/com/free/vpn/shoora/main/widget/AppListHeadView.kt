/*
 * Vertical header view that inflates its own layout and exposes two click hooks. setRecommendApps
 * rebuilds the recommendation row from scratch on every call, using the same cell layout as the
 * app grid. Each cell's click passes its AppInfo to the recommend callback set earlier.
 */
package com.free.vpn.shoora.main.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.info.PackageUtils
import com.supervip.vpn.storm.R

/**
 * Head row of the home app grid: the recommended apps (one row of up to five) and the per-app
 * proxy button.
 */
internal class AppListHeadView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

	private var appProxyClick: (() -> Unit)? = null
	private var recommendClick: ((PackageUtils.AppInfo) -> Unit)? = null
	private val layoutRecommendApps: LinearLayout

	init {
		orientation = VERTICAL
		inflate(context, R.layout.layout_app_list_head, this)
		layoutRecommendApps = findViewById(R.id.layoutRecommendApps)
		// The listener reads appProxyClick only when tapped, so setAppProxyClick may be called
		// after construction.
		findViewById<View>(R.id.btnAppProxy).setOnClickListener { appProxyClick?.invoke() }
	}

	fun setAppProxyClick(click: () -> Unit) {
		appProxyClick = click
	}

	fun setRecommendClick(click: (PackageUtils.AppInfo) -> Unit) {
		recommendClick = click
	}

	/**
	 * Each app takes one of five equal columns, so the row lines up with the grid below.
	 */
	fun setRecommendApps(apps: List<PackageUtils.AppInfo>) {
		// Cleared first so repeated calls replace the row instead of appending to it.
		layoutRecommendApps.removeAllViews()
		val inflater = LayoutInflater.from(context)
		// Apps after the fifth are dropped.
		for (app in apps.take(5)) {
			val view = inflater.inflate(R.layout.item_app, layoutRecommendApps, false)
			// An app without an icon gets the system's default activity icon.
			view.findViewById<ImageView>(R.id.imageIcon).setImageDrawable(app.icon ?: context.packageManager.defaultActivityIcon)
			view.findViewById<TextView>(R.id.textName).text = app.name
			view.setOnClickListener { recommendClick?.invoke(app) }
			layoutRecommendApps.addView(view, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
		}
	}
}
