/*
 * Paints a red strip behind a RecyclerView row as it is swiped sideways, covering only the part
 * the row has slid across. SimpleCallback gets no drag directions and left and right swipe
 * directions, and onMove refuses every reorder; subclasses handle the finished swipe.
 */
package deen.app.mrschak.myhalalscanner.classes

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import deen.app.mrschak.myhalalscanner.R

/**
 * ItemTouchHelper callback that lets a row be swiped away to the left or right, drawing a red
 * background behind it. Subclasses say what a swipe does in onSwiped.
 */
abstract class SwipeToDeleteCallback(context: Context) :
    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

    private val background = ColorDrawable(ContextCompat.getColor(context, R.color.red_500))

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onChildDraw(
        c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
        dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean
    ) {
        val itemView = viewHolder.itemView
        // dX is the row's horizontal offset. For example, dX = 120 on a row whose left is 0 paints
        // x 0 to 120. A zero or negative dX fills back from the right edge instead.
        if (dX > 0) {
            background.setBounds(itemView.left, itemView.top, itemView.left + dX.toInt(), itemView.bottom)
        } else {
            background.setBounds(itemView.right + dX.toInt(), itemView.top, itemView.right, itemView.bottom)
        }
        background.draw(c)
        // The background is drawn first, so the row drawn by super lands on top of it.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
    }
}
