// Stand-in for com.shuhart.stepview.StepView (the stepview library, which no registry here serves).
// Own code with only the members the app calls: a view that draws the steps as numbered circles
// joined by a line, each with its label, and marks the current step.
package com.shuhart.stepview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View

/**
 * Settings change only through State, whose commit() swaps them in together and resets to the
 * first step. go() then moves the current step and, for a nonzero animation type, grows the accent
 * line toward it, while done() fills every step. Unlike the library, it takes no styling from its
 * XML attributes: colours come only from the theme's accent and primary text colour, and the sizes
 * are fixed.
 */
class StepView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var steps: List<String> = emptyList()
    private var currentStep = 0
    private var allDone = false
    // 0 draws every change at once; any other type animates the line to the new step.
    private var animationType = 0
    private var animationDuration = 0
    // Share of the line leading to the current step that is already drawn as passed.
    private var progress = 1f
    private var animator: ValueAnimator? = null

    private val radius = dp(12f)
    private val lineWidth = dp(2f)
    private val labelGap = dp(6f)
    private val accentColor: Int
    private val textColor: Int
    private val pendingColor = Color.GRAY

    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = lineWidth }
    private val numberPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
        typeface = Typeface.DEFAULT_BOLD
    }
    private val labelPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = sp(12f)
    }

    init {
        val a = context.obtainStyledAttributes(
            intArrayOf(android.R.attr.colorAccent, android.R.attr.textColorPrimary)
        )
        accentColor = a.getColor(0, Color.parseColor("#2E7D32"))
        textColor = a.getColor(1, Color.BLACK)
        a.recycle()
    }

    /** A builder over the view's settings; commit() applies them and goes back to the first step. */
    val state: State
        get() = State()

    inner class State {
        private var newType = animationType
        private var newDuration = animationDuration
        private var newSteps = steps

        fun animationType(type: Int): State {
            newType = type
            return this
        }

        fun steps(steps: List<String>): State {
            newSteps = ArrayList(steps)
            return this
        }

        fun animationDuration(duration: Int): State {
            newDuration = duration
            return this
        }

        fun commit() {
            animator?.cancel()
            animationType = newType
            animationDuration = newDuration
            steps = newSteps
            currentStep = 0
            allDone = false
            progress = 1f
            requestLayout()
            invalidate()
        }
    }

    /** Makes step the current one; a step outside the list is ignored. */
    fun go(step: Int, animate: Boolean) {
        if (step < 0 || step >= steps.size) return
        animator?.cancel()
        currentStep = step
        allDone = false
        if (animate && animationType != 0 && animationDuration > 0 && step > 0) {
            animator = ValueAnimator.ofFloat(0f, 1f).apply {
                duration = animationDuration.toLong()
                addUpdateListener {
                    progress = it.animatedValue as Float
                    invalidate()
                }
                start()
            }
        } else {
            progress = 1f
        }
        invalidate()
    }

    /** Marks every step as passed (true) or goes back to showing the current step (false). */
    fun done(done: Boolean) {
        animator?.cancel()
        allDone = done
        progress = 1f
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val labelHeight = labelPaint.fontMetrics.let { it.descent - it.ascent }
        val wanted = (paddingTop + 2 * radius + labelGap + labelHeight + paddingBottom).toInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (steps.isEmpty()) return
        val cell = (width - paddingLeft - paddingRight).toFloat() / steps.size
        val cy = paddingTop + radius
        fun cx(i: Int) = paddingLeft + cell * (i + 0.5f)

        for (i in 0 until steps.size - 1) {
            val start = cx(i) + radius
            val end = cx(i + 1) - radius
            val passed = when {
                allDone || i + 1 < currentStep -> 1f
                i + 1 == currentStep -> progress
                else -> 0f
            }
            val middle = start + (end - start) * passed
            linePaint.color = accentColor
            if (passed > 0f) canvas.drawLine(start, cy, middle, cy, linePaint)
            linePaint.color = pendingColor
            if (passed < 1f) canvas.drawLine(middle, cy, end, cy, linePaint)
        }

        val numberBaseline = cy - (numberPaint.descent() + numberPaint.ascent()) / 2
        val labelBaseline = cy + radius + labelGap - labelPaint.ascent()
        for (i in steps.indices) {
            val reached = allDone || i <= currentStep
            val current = !allDone && i == currentStep
            circlePaint.style = if (reached) Paint.Style.FILL else Paint.Style.STROKE
            circlePaint.strokeWidth = lineWidth
            circlePaint.color = if (reached) accentColor else pendingColor
            canvas.drawCircle(cx(i), cy, radius, circlePaint)
            numberPaint.color = if (reached) Color.WHITE else pendingColor
            canvas.drawText((i + 1).toString(), cx(i), numberBaseline, numberPaint)

            labelPaint.color = if (current) textColor else pendingColor
            labelPaint.typeface = if (current) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            val label = TextUtils.ellipsize(steps[i], labelPaint, cell - lineWidth, TextUtils.TruncateAt.END)
            canvas.drawText(label, 0, label.length, cx(i), labelBaseline, labelPaint)
        }
    }

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)
}
