/*
 * Draws a five-bar signal indicator on a dark square, with an optional diagonal slash, and
 * animates the bars collapsing into the slash. setSignalLevel and startDisconnectAnimation only
 * change shared state (dualBars, showSlash, barColors, barScales, slashScale) and call invalidate.
 * onDraw reads that state to paint the grey tracks, the scaled coloured fills and the slash. The
 * view starts with the slash shown and no fills.
 */
package com.free.vpn.shoora.main.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.AnticipateInterpolator
import android.view.animation.LinearInterpolator
import core.vpn.kit.library.support.ResourceProvider
import kotlin.math.floor

class SignalAnimView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr),
    ResourceProvider {

    override fun basicContext(): Context = context

    private val basePadding = dpToPx(13)
    private val baseWidth = dpToPx(54)
    private val baseHeight = dpToPx(54)

    private val barCount = 5
    private val gap = dpToPx(6).toFloat()
    private val barWidth = dpToPx(6).toFloat()
    private val cornerRadius = barWidth / 2
    /**
     * Heights relative to the tallest bar, so bar 0 is 18/54 of barMaxHeight (18dp) and bar 4
     * fills it (54dp).
     */
    private val barHeightFactor = listOf(18, 27, 36, 45, 54).map { it / 54f }
    private val barMaxHeight = dpToPx(54).toFloat()

    /**
     * When false, onDraw paints only the grey tracks and skips the coloured fills.
     */
    private var dualBars = false
    /**
     * Fraction of each bar's full height that its fill covers.
     */
    private val barScales = MutableList(barCount) { 1f }
    /**
     * Lazy because barColorFull is declared further down; an eager initializer here would read it
     * before it is assigned and get 0.
     */
    private val barColors by lazy { MutableList(barCount) { barColorFull } }

    private val slashCornerRadius = dpToPx(2f).toFloat()
    private val slashWidth = dpToPx(5f).toFloat()
    private var slashScale = 1f
    private var showSlash = false

    private val paint = Paint()

    private val backgroundColor = 0xff171d3d.toInt()
    private val barColorTrack = 0xff4d609c.toInt()
    private val barColorFull = 0xff00faf8.toInt()
    private val barColorSelected = 0xff3d7eae.toInt()
    private val barColorLoading = 0xff1ebcd3.toInt()


    init {
        showSlash = true
        paint.setAntiAlias(true)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // background & translate
        paint.setColor(backgroundColor)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        // Everything after this point is drawn inside the 54dp base area, offset by the padding.
        canvas.translate(basePadding.toFloat(), basePadding.toFloat())

        // signal
        for (i in 0 until barCount) {
            val targetHeight = barMaxHeight * barHeightFactor[i]
            // Each bar steps 12dp to the right, so bar 4 spans 48..54dp and the row exactly fills
            // baseWidth.
            val barLeft = (barWidth + gap) * i
            val fillColor = barColors[i]
            val trackColor = barColorTrack

            // The track is always drawn at full height, so a shrunken or track-coloured fill
            // leaves the track visible.
            drawBottomAnchoredBar(canvas, trackColor, barLeft, targetHeight)
            if (dualBars) {
                val scale = barScales[i]
                drawBottomAnchoredBar(canvas, fillColor, barLeft, targetHeight * scale)
            }
        }

        // slash
        if (showSlash) {
            // Rotates about the padded origin, so the slash runs diagonally from the top-left
            // corner.
            canvas.rotate(-45f)
            val slashVisibleHeight = baseHeight * 1.2f * slashScale
            val slashLeft = -1f * slashWidth
            val top = baseHeight * 0.2f

            drawThinBar(canvas, barColorTrack, slashLeft - slashWidth, top, slashVisibleHeight)
            // This background-coloured strip beside the grey slash cuts a gap through the bars
            // behind it.
            drawThinBar(canvas, backgroundColor, slashLeft, top, slashVisibleHeight)
            // Undoes the rotation before the closing translate; otherwise that translate would
            // move along rotated axes.
            canvas.rotate(45f)
        }

        // restore canvas
        canvas.translate(-basePadding.toFloat(), -basePadding.toFloat())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure specs and always reports 80dp square (54 + 2 × 13).
        setMeasuredDimension(baseWidth + basePadding * 2, baseHeight + basePadding * 2)
    }

    private fun drawBar(canvas: Canvas, color: Int, left: Float, top: Float, height: Float) {
        drawRoundedRect(canvas, color, cornerRadius, left, top, left + barWidth, top + height)
    }

    private fun drawBottomAnchoredBar(canvas: Canvas, color: Int, left: Float, height: Float) {
        // Sets the top to baseHeight minus height, so bars of every height share one bottom edge.
        drawBar(canvas, color, left, baseHeight.toFloat() - height, height)
    }

    private fun drawThinBar(canvas: Canvas, color: Int, left: Float, top: Float, height: Float) {
        drawRoundedRect(canvas, color, slashCornerRadius, left, top, left + slashWidth, top + height)
    }

    private fun drawRoundedRect(
        canvas: Canvas, color: Int, radius: Float,
        left: Float, top: Float, right: Float, bottom: Float,
    ) {
        paint.setColor(color)
        canvas.drawRoundRect(RectF(left, top, right, bottom), radius, radius, paint)
    }

    // -1 shows the slash instead of the colored bars; 1..4 highlight the top bars
    fun setSignalLevel(level: Int) {
        // Clears highlights left by an earlier level, since each level sets only its own bars.
        resetColors()

        if (level == -1) {
            dualBars = false
            showSlash = true
        } else {
            dualBars = true
            showSlash = false
        }

        when (level) {
            // Level 1 dims bar 3 and fills bar 4 with the track colour, so the top bar looks
            // empty.
            1 -> {
                barColors[3] = barColorSelected
                barColors[4] = barColorTrack
            }

            2 -> barColors[4] = barColorTrack
            3 -> barColors[4] = barColorSelected
            4 -> barColors[4] = barColorLoading
            else -> Unit
        }

        invalidate()
    }


    private fun resetColors() {
        for (i in 0 until barCount) barColors[i] = barColorFull
    }

    // Animates from 0 to 6: each whole step shrinks one bar, the last step draws the slash
    fun startDisconnectAnimation(onProgress: (Float) -> Unit, onFinish: () -> Unit) {
        // The end value stays just under 6 so floor() never reaches 6, which would index barScales
        // at -2.
        val animator = ValueAnimator.ofFloat(0f, 6f - 0.001f).apply {
            duration = 1100
            interpolator = LinearInterpolator()
        }

        val easing = AnticipateInterpolator()
        animator.addUpdateListener { update ->
            val progress = (update.animatedValue as Float)
            // E.g. progress 2.5 gives index 2 and fraction 0.5, so bar 2 is half collapsed.
            val index = floor(progress).toInt()
            val fraction = progress - index

            // The last step hides the fills and grows the slash from zero length to full length.
            if (index == 5) {
                showSlash = true
                dualBars = false
                slashScale = fraction
            } else {
                dualBars = true
                showSlash = false
                if (index != 0) {
                    // Forces the bar from the previous step to 0 in case no frame landed at
                    // fraction 1 for it.
                    barScales[4 - index + 1] = 0f
                }
                // AnticipateInterpolator dips below 0 first, so the bar briefly grows past full
                // height before shrinking to nothing.
                barScales[4 - index] = 1 - easing.getInterpolation(fraction)
            }
            onProgress.invoke(progress / 6f)
            invalidate()
        }
        animator.addListener(object: AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                resetColors()
                resetScales()
                invalidate()
            }

            override fun onAnimationEnd(animation: Animator) {
                // Leaves the slash at full length and showSlash true, so the view ends in the
                // slashed state.
                slashScale = 1f
                resetScales()
                invalidate()
                onFinish.invoke()
            }
        })

        animator.start()
    }

    private fun resetScales() {
        barScales.clear()
        // Refills the list with 1, so each bar fill draws at full height again.
        barScales.addAll((0..barCount).map { 1f })
    }

}
