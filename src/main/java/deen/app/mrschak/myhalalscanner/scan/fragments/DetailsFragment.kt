/*
 * Shows the ingredients and traces of one scanned product, read from the history database by the
 * product code in the host activity's intent. onViewCreated builds the helpers, loads the record
 * and wires the fullscreen image toggle. loadFromDB fills the text views, then runs the record's
 * grey, orange, orange-traces and red word lists through colorWord and boldWord so that matching
 * words stand out. The lists must be applied after the text is set, because each call works on the
 * TextView that already holds it.
 */
package deen.app.mrschak.myhalalscanner.scan.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler

import java.util.Locale

class DetailsFragment : Fragment(){

    /**
     * Key of the history record to show. It is set from the intent before loadFromDB runs.
     */
    private var codeProduit = ""

    /**
     * Both helpers are lateinit and built in onViewCreated before loadFromDB, which uses them.
     * Calling loadFromDB earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var dataBaseHistorique : MyHistoriqueDatabaseHandler
    private lateinit var myFunction          : MyFunctions

    /**
     * Copy of the record's status, taken in loadFromDB.
     */
    private var statut = 0

    /**
     * The layout is inflated without attaching it to container, as the fragment API expects. All
     * findViewById calls in this class read views from this layout.
     */
    override fun onCreateView(
        inflater : LayoutInflater, container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_list_ingredient, container, false)
    }

    override fun onViewCreated(view : View, savedInstanceState : Bundle?) {

        // context!! throws if the fragment is not attached. onViewCreated runs while it is
        // attached.
        myFunction = MyFunctions(context!!)

        // Precondition: the host activity's intent must carry a non-null "produit_code" string. If
        // it is missing, the !! operators throw NullPointerException.
        codeProduit = requireActivity().intent.extras!!.getString("produit_code")!!

        dataBaseHistorique = MyHistoriqueDatabaseHandler(context!!)

        loadFromDB()

        // Tapping the thumbnail reveals the fullscreen layer by setting its alpha to 1 and hides
        // the normal ingredients layout. The fullscreen layer stays in the layout while invisible.
        requireView().findViewById<ImageView>(R.id.iv_image_ingredients).setOnClickListener(View.OnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.layout_fullscreen_ingredients).alpha = 1f
            requireView().findViewById<RelativeLayout>(R.id.layout_ingredients).visibility = View.GONE
        })

        // The close button undoes the tap above: alpha back to 0 and the ingredients layout
        // visible again.
        requireView().findViewById<ImageButton>(R.id.close_fullscreen).setOnClickListener(View.OnClickListener {
            requireView().findViewById<ConstraintLayout>(R.id.layout_fullscreen_ingredients).alpha = 0f
            requireView().findViewById<RelativeLayout>(R.id.layout_ingredients).visibility = View.VISIBLE
        })

    }

    private fun loadFromDB(){

        // Fetches the history record whose number matches codeProduit. Every field below comes
        // from this single record.
        var listeIngredients = dataBaseHistorique.getHistoriqueItemWithNumber(codeProduit)

        var ingredientsText = listeIngredients.ingredients

        // The placeholder message is used only when the list is marked incomplete (flag 0) and the
        // stored text is shorter than 2 characters, as with "" or "x". A completed record with
        // empty text shows empty text.
        if (listeIngredients.isIngredientsListCompleted==0 && listeIngredients.ingredients.length<2){
            ingredientsText = getString(R.string.list_ingredients_is_missing)
        }

        requireView().findViewById<TextView>(R.id.liste_ingredients_scan).text = ingredientsText

        // The traces text is set even when empty. An empty value hides its card just below.
        requireView().findViewById<TextView>(R.id.tv_traces).text = listeIngredients.traces

        statut = listeIngredients.statut

        if (listeIngredients.traces.isEmpty()){
            requireView().findViewById<CardView>(R.id.cardview_traces).visibility = View.GONE
        }

        // The same image path is loaded into both the thumbnail and the fullscreen view. With an
        // empty path neither view is given an image.
        if (listeIngredients.imageIngredientsPath.isNotEmpty()){
            Picasso.with(context).load(listeIngredients.imageIngredientsPath)
                .into(requireView().findViewById<ImageView>(R.id.iv_image_ingredients))
            Picasso.with(context).load(listeIngredients.imageIngredientsPath)
                .into(requireView().findViewById<ImageView>(R.id.iv_image_ingredients_fullscreen))
        }



//         P U R P L E  P A R T

        var wordsToBeSearched = listeIngredients.wordListToColorGrey.split("منال و أمال")

        // The grey list is one string cut on a fixed separator, so "A<sep>B<sep>" gives "A", "B"
        // and "". Empty pieces are skipped, including the single "" that an empty list yields.
        for (i in wordsToBeSearched.indices){

            if (wordsToBeSearched[i].isNotEmpty()){

                // Each entry is first marked exactly as stored, in purple and bold, in the
                // ingredients text.
                myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                    wordsToBeSearched[i],
                    R.color.purple_300)

                myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                    wordsToBeSearched[i])

                // An entry with " (" also has its two halves marked in lower case. For example,
                // "E120 (Carmin)" also marks "e120" and "carmin", because the inner part loses its
                // ")". A bracket without a space before it has no halves to mark.
                if (wordsToBeSearched[i].contains(" (")){

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[0],
                        R.color.purple_300)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[0])

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[1].replace(")",""),
                        R.color.purple_300)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[1].replace(")",""))


                }

            }

        }

//         O R A N G E  P A R T

        wordsToBeSearched = listeIngredients.wordListToColorOrange.split("منال و أمال")

        // The orange list follows the same steps as the grey one, with orange_500 in place of
        // purple_300. For an entry like "E120 (Carmin)" this also marks "e120" and "carmin".
        for (i in wordsToBeSearched.indices){

            if (wordsToBeSearched[i].isNotEmpty()){

                myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                    wordsToBeSearched[i],
                    R.color.orange_500)

                myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                    wordsToBeSearched[i])

                if (wordsToBeSearched[i].contains(" (")){

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[0],
                        R.color.orange_500)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[0])

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[1].replace(")",""),
                        R.color.orange_500)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[1].replace(")",""))


                }

            }

        }

//         O R A N G E  T R A C E S  P A R T

        wordsToBeSearched = listeIngredients.wordListToColorOrangeTraces.split("منال و أمال")

        // Entries from the traces list are marked in the traces view and then again in the
        // ingredients view.
        for (i in wordsToBeSearched.indices){

            if (wordsToBeSearched[i].isNotEmpty()){

                // In the traces view the entry is marked as stored, trailing space included.
                myFunction.colorWord(requireView().findViewById(R.id.tv_traces),
                    wordsToBeSearched[i],
                    R.color.orange_500)

                myFunction.boldWord(requireView().findViewById(R.id.tv_traces),
                    wordsToBeSearched[i])

                // A trailing space is dropped before marking the word in the ingredients list
                if (wordsToBeSearched[i].substring(wordsToBeSearched[i].length-1) == " "){

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].substring(0,wordsToBeSearched[i].length-1),
                        R.color.orange_500)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].substring(0,wordsToBeSearched[i].length-1))

                }else{

                    // An entry with no trailing space is marked in the ingredients view unchanged.
                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i],
                        R.color.orange_500)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i])

                }



            }

        }

//         R E D  P A R T

        wordsToBeSearched = listeIngredients.wordListToColorRed.split("منال و أمال")

        // The red list repeats the grey steps with red_500. Entries with " (" also have their
        // lower-case halves marked.
        for (i in wordsToBeSearched.indices){

            if (wordsToBeSearched[i].isNotEmpty()){

                myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                    wordsToBeSearched[i],
                    R.color.red_500)

                myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                    wordsToBeSearched[i])

                if (wordsToBeSearched[i].contains(" (")){

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[0],
                        R.color.red_500)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[0])

                    myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[1].replace(")",""),
                        R.color.red_500)

                    myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
                        wordsToBeSearched[i].toLowerCase(Locale.getDefault()).split(" (")[1].replace(")",""))


                }

            }

        }


        // "carmin" is marked red and bold whatever the four lists hold. Because it runs after
        // them, it is the last marking call for that word in the ingredients text.
        myFunction.colorWord(requireView().findViewById(R.id.liste_ingredients_scan),
            "carmin",
            R.color.red_500)

        myFunction.boldWord(requireView().findViewById(R.id.liste_ingredients_scan),
            "carmin")

    }

}
