/*
 * Gives every row view one shared click listener when the RecyclerView attaches it and removes the
 * listener on detach, so recycled views never keep a stale handler. Each click becomes an adapter
 * position, which goes to the single registered OnItemClickListener.
 */
package deen.app.mrschak.myhalalscanner.search

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import deen.app.mrschak.myhalalscanner.R

/**
 * Makes the rows of a RecyclerView clickable: each attached row gets a click listener that reports
 * the row's adapter position. One instance per RecyclerView, kept in its tag.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClickListener: OnItemClickListener? = null

    private val onClickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildViewHolder(v).adapterPosition
        // Ignores clicks on rows whose adapter position is pending, as during a removal, because
        // adapterPosition is then NO_POSITION.
        if (position != RecyclerView.NO_POSITION) {
            onItemClickListener?.onItemClicked(recyclerView, position, v)
        }
    }

    init {
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                view.setOnClickListener(onClickListener)
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                view.setOnClickListener(null)
            }
        })
    }

    fun setOnItemClickListener(listener: OnItemClickListener): ItemClickSupport {
        onItemClickListener = listener
        return this
    }

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    companion object {
        /**
         * addTo reuses the instance stored in the tag, so calling it twice does not add a second
         * attach listener.
         */
        fun addTo(view: RecyclerView): ItemClickSupport =
            view.getTag(R.id.item_click_support) as? ItemClickSupport ?: ItemClickSupport(view)
    }
}
