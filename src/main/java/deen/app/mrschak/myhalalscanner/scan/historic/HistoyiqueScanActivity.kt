/*
 * Loads every history entry from the database, reverses their order and shows them through
 * HistoriqueAdapter, with a banner ad and a title that includes the entry count. The reversed list
 * is the same object the adapter changes, so the click handler's position lookup stays in step
 * with swipe removals done by the adapter. Swiping a row hands its position to the adapter's
 * removeAt, and tapping a row opens TransitionClass with that entry's num. The menu button asks
 * for confirmation, then clears both the database and the shared list.
 */
package deen.app.mrschak.myhalalscanner.scan.historic

import android.animation.AnimatorInflater
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import deen.app.mrschak.myhalalscanner.BaseActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.classes.SwipeToDeleteCallback
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.search.ItemClickSupport

class HistoyiqueScanActivity : BaseActivity() {
    private lateinit var db: MyHistoriqueDatabaseHandler
    /**
     * Replaced by the reversed copy in onCreate; from then on the adapter, the click listener and
     * the clear action all use that copy.
     */
    private var listHistorique: MutableList<HistoriqueObj> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_histoyique_scan)
        val c: Context = this
        //Initialise the database
        db = MyHistoriqueDatabaseHandler(c)
        listHistorique = db.getAllMyHistorique().toMutableList()
        //Show the number of product inside the history list
        setToolBarTitle(getString(R.string.history) + " (" + listHistorique.size + ")")
        val functions = MyFunctions(c)
        functions.showBannerAd(c, findViewById(R.id.adView_history))
        val layoutManager = LinearLayoutManager(c)

        //Reverse the list to have the last scan first
        listHistorique = inverser(listHistorique)

        //Show all history product
        findViewById<RecyclerView>(R.id.my_recycler_view).adapter = HistoriqueAdapter(listHistorique)
        findViewById<RecyclerView>(R.id.my_recycler_view).layoutManager = layoutManager
        // Uses the holder's adapterPosition rather than the position parameter; removeAt ignores
        // values outside the list, such as -1.
        val swipeHandler: SwipeToDeleteCallback = object : SwipeToDeleteCallback(c) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, position: Int) {
                (findViewById<RecyclerView>(R.id.my_recycler_view).adapter as HistoriqueAdapter).removeAt(viewHolder.adapterPosition)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(findViewById(R.id.my_recycler_view))
        //We add to each element a listener to do something
        ItemClickSupport.addTo(findViewById(R.id.my_recycler_view))
                .setOnItemClickListener(object : ItemClickSupport.OnItemClickListener {
                    override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                        val i = Intent(c, TransitionClass::class.java)
                        val b = Bundle()
                        // The next screen reads the product number under the key "produit_code".
                        b.putString("produit_code", listHistorique[position].num)
                        i.putExtras(b)
                        startActivity(i)
                    }
                })

        //If the history list is empty we say it
        if (listHistorique.size == 0) fadeIn(findViewById(R.id.database_vide))
    }

    //Used to show element
    private fun fadeIn(view: View) {
        // loadAnimator is checked against null before the target is set, and the same check is
        // used in every animation helper here.
        val anim = AnimatorInflater.loadAnimator(this, R.animator.alpha_in)
        if (anim != null) {
            anim.setTarget(view)
            anim.start()
        }
    }

    //Used to hide element
    private fun fadeOut(view: View) {
        val anim = AnimatorInflater.loadAnimator(this, R.animator.alpha_out)
        if (anim != null) {
            anim.setTarget(view)
            anim.start()
        }
    }

    //Create the menu to empty the history
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_history, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // When the list is already empty, no dialog opens; the empty-state view just plays the
            // scale animation.
            R.id.history_btn -> if (listHistorique.size > 0) {
                //If the history is not empty we clear it if the user want
                val builder = AlertDialog.Builder(this)
                builder.setMessage(R.string.vider_historique)
                        .setPositiveButton(R.string.yes) { _, _ ->
                            db.clearDatabase()
                            // Clearing the list the adapter holds, followed by
                            // notifyDataSetChanged, leaves the RecyclerView with zero rows.
                            listHistorique.clear()
                            //Show empty screen
                            fadeIn(findViewById(R.id.database_vide))
                            // The adapter is told the list is empty, and the list view is faded out.
                            findViewById<RecyclerView>(R.id.my_recycler_view).adapter?.notifyDataSetChanged()
                            fadeOut(findViewById(R.id.my_recycler_view))
                            // The list was just cleared, so the title shows a count of 0.
                            setToolBarTitle(getString(R.string.history) + " (" + listHistorique.size + ")")
                            val anim = AnimatorInflater.loadAnimator(this@HistoyiqueScanActivity, R.animator.scale)
                            if (anim != null) {
                                anim.setTarget(findViewById(R.id.database_vide))
                                anim.start()
                            }
                        }
                        .setNegativeButton(R.string.no, null)
                builder.show()
            } else {
                //Simple scale animation
                val anim = AnimatorInflater.loadAnimator(this, R.animator.scale)
                if (anim != null) {
                    anim.setTarget(findViewById(R.id.database_vide))
                    anim.start()
                }
            }
        }
        // Returns the superclass result whatever item was chosen.
        return super.onOptionsItemSelected(item)
    }

   /**
    * Builds a new list by walking from the last index down to 0, so [A, B, C] becomes [C, B, A];
    * for an empty list the range from -1 down to 0 is empty and an empty list is returned.
    */
   private fun inverser(listATrier: List<HistoriqueObj>): MutableList<HistoriqueObj> {
        val list: MutableList<HistoriqueObj> = ArrayList()
        for (i in listATrier.size - 1 downTo 0) {
            list.add(listATrier[i])
        }
        return list
    }

}
