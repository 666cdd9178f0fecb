/*
 * Makes ViewPager pages swing around a pivot placed below the page. translationX cancels the
 * horizontal slide, so a page stays in place, rotates, and fades. Pages further than one position
 * away are hidden.
 */
package deen.app.mrschak.myhalalscanner.scan

import android.view.View

import androidx.viewpager.widget.ViewPager

import kotlin.math.tan

class DepthPageTransformation : ViewPager.PageTransformer {
    private val degrees = 150
    /**
     * degrees / 2 is integer 75, tan(75°) ≈ 3.732, and halving gives ≈ 1.866.
     */
    private val centerFactor = (tan(Math.toRadians((degrees / 2).toDouble())) / 2).toFloat()

    override fun transformPage(view: View, position: Float) {
        val width = view.width
        val height = view.height

        view.pivotX = width.toFloat() / 2
        // For a width of 400 px, the pivot sits about 746 px below the page's bottom edge.
        view.pivotY = height.toFloat() + centerFactor * width

        when {
            position < -1 -> {
                view.rotation = 0f
                view.alpha = 0f
            }

            position <= 1 -> {
                // At position 0.5, rotation is 30 × 0.5 = 15°, and alpha is max(0.7, 1 − 0.5/3) ≈
                // 0.83.
                view.translationX = -position * width
                view.rotation = (180 - degrees).toFloat() * position
                // Alpha never drops below 0.7 within this range. At position ±1 the formula gives
                // about 0.67, so it is clamped to 0.7.
                view.alpha = Math.max(0.7f, 1 - Math.abs(position) / 3)
            }

            else -> {
                view.rotation = 0f
                view.alpha = 0f
            }
        }

    }
}
