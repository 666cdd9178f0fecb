/*
 * Shows scan history entries as list rows, each with a Picasso-loaded thumbnail, the name, the
 * date and a status icon chosen by the entry's status code. A removal takes the entry out of the
 * shared list at once and opens an undo snackbar. The database row is deleted only when that
 * snackbar is dismissed while the delete flag is still set, and tapping undo clears the flag and
 * puts the item back. The context and the snackbar anchor are captured during binding, so removeAt
 * relies on onBindViewHolder having run at least once.
 */
package deen.app.mrschak.myhalalscanner.scan.historic

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.squareup.picasso.Picasso

import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler

/**
 * The list passed in is changed in place by removeAt and undoDelete, so any holder of the same
 * list reference sees the same removals and reinsertions.
 */
class HistoriqueAdapter(private val historiqueObjsList: MutableList<HistoriqueObj>) : RecyclerView.Adapter<HistoriqueAdapter.ViewHolder>() {
    /**
     * Reassigned on every bind; the snackbar and its dismissal callback use whatever context was
     * bound last.
     */
    private lateinit var context: Context
    private lateinit var historiqueObj: HistoriqueObj
    private lateinit var db : MyHistoriqueDatabaseHandler
    private lateinit var viewSnack: View
    private lateinit var recentlyDeletedItem: HistoriqueObj
    /**
     * Index of the most recent removal, which undoDelete uses as the reinsertion point.
     */
    private var positionSnack = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.activity_histoyique_item, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        context = holder.itemView.context
        // Get product to show
        historiqueObj = historiqueObjsList[position]

        /*
        This means we don't have good image for the product
         */
        if (historiqueObj.imagePathSmall.contains("non")) {
            // A path containing the substring anywhere gets the placeholder, even if it is
            // otherwise a full link.
            Picasso.with(holder.imageProduit.context).load(R.drawable.image_unavailable_piti).into(holder.imageProduit)
        } else {
            /*
             *If there is an image we need to check if it works
             */
            if (historiqueObj.imagePathSmall.isNotEmpty()) {

                Picasso.with(holder.imageProduit.context).load(historiqueObj.imagePathSmall).into(holder.imageProduit)
            } else {
                /*
                 * If the image's link is empty
                 */
                Picasso.with(holder.imageProduit.context).load(R.drawable.image_unavailable_piti).into(holder.imageProduit)
            }
        }
        holder.nomProduitTv.text = historiqueObj.nom
        // The resource text and the date are joined with no separator added here, so any spacing
        // must come from the string resource.
        val dateText = holder.nomProduitTv.context.getString(R.string.date_ajout) + historiqueObj.date
        holder.dateTv.text = dateText

        /*
           Status of the product
         */
        db= MyHistoriqueDatabaseHandler(context)

        // The icon goes into imageDelete, not the product image; a status outside -1 to 2 matches
        // no branch and leaves that view unchanged.
        when (historiqueObj.statut) {

            -1 -> //The product is unknown
                Picasso.with(holder.imageProduit.context).load(R.drawable.unknown_status).into(holder.imageDelete)

            0 -> //The product is halal
                Picasso.with(holder.imageProduit.context).load(R.drawable.halal_status).into(holder.imageDelete)

            1 -> //The product is haram
                Picasso.with(holder.imageProduit.context).load(R.drawable.haram_status).into(holder.imageDelete)

            2 -> //The product is mashbooh
                Picasso.with(holder.imageProduit.context).load(R.drawable.mashbooh_status).into(holder.imageDelete)
        }
        // The snackbar is anchored to the name view of the most recently bound row.
        viewSnack = holder.nomProduitTv
    }

    fun removeAt(position: Int) {
        // Out-of-range positions are ignored; with 3 items, position 3 or -1 does nothing.
        if (position in 0 until historiqueObjsList.size) {
            recentlyDeletedItem = historiqueObjsList[position]
            historiqueObjsList.removeAt(position)
            notifyItemRemoved(position)
            positionSnack = position
            delete =true
            showUndoSnackbar()
        }
    }

   /**
    * Set by removeAt, cleared by undoDelete and read when a snackbar is dismissed; all snackbars
    * share this single flag.
    */
   private var delete = false
    /**
     * We show a Snack bar to undo or not the deletion of the product
     */
    private fun showUndoSnackbar() {
        val snack = Snackbar.make(viewSnack, R.string.deleted, Snackbar.LENGTH_LONG)
        // Each snackbar deletes its own entry, even once a later removal has replaced
        // recentlyDeletedItem.
        val deletedItem = recentlyDeletedItem
        snack.setAction(context.getString(R.string.undo)) { undoDelete() }
        snack.setActionTextColor(ContextCompat.getColor(context,R.color.red_500))
        snack.show()
        // The dismissal callback runs for timeout, swipe-away and action taps alike, so the delete
        // flag decides whether the row is really removed.
        snack.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                super.onDismissed(transientBottomBar, event)
                if(delete){
                    db = MyHistoriqueDatabaseHandler(context)
                    // Removes the stored row by the entry's num.
                    db.deleteProduct(deletedItem.num)
                    // Once the last entry is gone, MainActivity is started.
                    if(historiqueObjsList.size==0){
                        context.startActivity(Intent(context,MainActivity::class.java))
                    }

                }
            }
        })
    }

    /**
     * An item removed at index 2 is reinserted at index 2; the database was not touched, because
     * deletion waits for dismissal.
     */
    private fun undoDelete() {
        delete = false
        historiqueObjsList.add(positionSnack, recentlyDeletedItem)
        notifyItemInserted(positionSnack)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var nomProduitTv: TextView = itemView.findViewById(R.id.nom_produit)
        var dateTv: TextView= itemView.findViewById(R.id.date_ajout)
        var imageDelete: ImageView = itemView.findViewById(R.id.image_delete)
        var imageProduit: ImageView = itemView.findViewById(R.id.image_produit)

    }

    override fun getItemCount(): Int {
        return historiqueObjsList.size
    }
}
