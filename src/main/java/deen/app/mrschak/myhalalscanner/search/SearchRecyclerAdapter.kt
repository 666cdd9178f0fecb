/*
 * Turns a list of SearchObj into RecyclerView rows. Each row shows the name, store and brand as
 * text and a thumbnail loaded through Picasso. ViewHolder looks up the four row views once, so
 * each later bind only sets their contents. The adapter keeps the list it was given, and
 * getItemCount follows that list's size.
 */
package deen.app.mrschak.myhalalscanner.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.R

class SearchRecyclerAdapter(private val searchObjsList: MutableList<SearchObj>) :
    RecyclerView.Adapter<SearchRecyclerAdapter.ViewHolder>() {


    override fun getItemCount(): Int = searchObjsList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.activity_search_list_products_item, parent, false)

        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Binding reads the lateinit fields, which must all be set, or it throws.
        val thisObj = searchObjsList[position]
        holder.nomProduitTv.text = thisObj.nomProduit
        holder.storeTv.text = thisObj.store
        holder.brandTv.text = thisObj.brand

        // The test uses the full image path, but a real image is loaded from the small path; a
        // matching path shows the bundled placeholder instead.
        if (thisObj.imagePath.contains("image_non_disponible")){
            Picasso.with(holder.image.context).load(R.drawable.image_unavailable_piti).into(holder.image)

        }
        else{
            Picasso.with(holder.image.context).load(thisObj.imagePathSmall).into(holder.image)
        }


    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /* On récupère les vues de la ligne */
        var nomProduitTv: TextView = itemView.findViewById(R.id.tv_nom_produit)
        var storeTv: TextView = itemView.findViewById(R.id.tv_store)
        var image: ImageView = itemView.findViewById(R.id.image_produit)
        var brandTv: TextView = itemView.findViewById(R.id.tv_brand)

    }

}
