/*
 * Shows the saved details of one scanned product, looked up by the product code found in the host
 * activity's intent extras. onViewCreated reads the matching record from the history database into
 * historiqueObj, then calls loadFromDB. loadFromDB fills the text and image views and highlights
 * the flagged words. It then calls checkVisibilityAndColors, which hides empty sections and sets
 * the verdict text, icon and color from statut. statut is copied from the record inside loadFromDB
 * before checkVisibilityAndColors reads it, so those two steps must keep that order. Two click
 * listeners switch between the scrolling details and a fullscreen image layer.
 */
package deen.app.mrschak.myhalalscanner.scan.fragments

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.squareup.picasso.Picasso
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.classes.CustomDialogClass
import deen.app.mrschak.myhalalscanner.classes.MyFunctions
import deen.app.mrschak.myhalalscanner.database.HistoriqueObj
import deen.app.mrschak.myhalalscanner.database.MyHistoriqueDatabaseHandler

/**
 * Holds no state beyond its own fields; every value it displays comes from the single history
 * record loaded in onViewCreated.
 */
class IsItHalalFragment : Fragment() {

    private lateinit var myFunction: MyFunctions
    private lateinit var dataBaseHistorique: MyHistoriqueDatabaseHandler
    private lateinit var historiqueObj: HistoriqueObj
    /**
     * Starts empty and is replaced in onViewCreated before any database lookup or dialog uses it.
     */
    private var codeProduit: String = ""
    /**
     * Holds the verdict code copied from the record; checkVisibilityAndColors handles -1, 0, 1 and
     * 2, and any other value leaves the verdict text and icon as the layout sets them.
     */
    private var statut: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?{
        // The third argument is false because the fragment framework attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.fragment_details, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        myFunction = MyFunctions(requireContext())
        // Both !! operators throw a NullPointerException if the activity was started without
        // extras or without a "produit_code" string, so the caller must always supply it.
        codeProduit = requireActivity().intent.extras!!.getString("produit_code")!!
        dataBaseHistorique = MyHistoriqueDatabaseHandler(requireContext())
        // Must run before loadFromDB, which reads historiqueObj; the lateinit field would
        // otherwise throw when first read.
        historiqueObj = dataBaseHistorique.getHistoriqueItemWithNumber(codeProduit)

        // Runs here rather than in onCreateView because loadFromDB finds every view through
        // requireView, which only succeeds once the view has been created.
        loadFromDB()

        requireView().findViewById<ImageView>(R.id.iv_image_produit).setOnClickListener {
            // The fullscreen layer stays in the layout at all times and is shown only by making it
            // opaque, while the details are removed with GONE.
            requireView().findViewById<ConstraintLayout>(R.id.layout_fullscreen_produit).alpha = 1f
            requireView().findViewById<NestedScrollView>(R.id.scrollView).visibility = View.GONE
        }

        requireView().findViewById<ImageButton>(R.id.close_fullscreen).setOnClickListener {
            // Reverses the click above: the fullscreen layer goes fully transparent and the
            // scrolling details come back.
            requireView().findViewById<ConstraintLayout>(R.id.layout_fullscreen_produit).alpha = 0f
            requireView().findViewById<NestedScrollView>(R.id.scrollView).visibility = View.VISIBLE
        }
    }

    private fun loadFromDB(){

        // A flag value of 0 opens an edit prompt, but the method carries on and fills the screen
        // behind the dialog either way.
        if(historiqueObj.isIngredientsListCompleted == 0){

            CustomDialogClass(
                requireContext(),
                getString(R.string.ingredients_list_incomplete),
                getString(R.string.you_can_edit),
                R.drawable.introuvable,
                getString(R.string.cancel),
                getString(R.string.edit),
                "edit",
                codeProduit
            ).run {
                // The transparent window background lets only the dialog's own layout show;
                // window!! throws if the dialog has no window.
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                show()
            }

        }

        requireView().findViewById<TextView>(R.id.tv_nom_produit).text = historiqueObj.nom
        requireView().findViewById<TextView>(R.id.tv_generic_name).text = historiqueObj.genericName
        requireView().findViewById<TextView>(R.id.tv_marque).text = historiqueObj.marque
        requireView().findViewById<TextView>(R.id.tv_labels).text = historiqueObj.label
        // Copied here because checkVisibilityAndColors, called further down, chooses the verdict
        // from this field rather than from the record.
        statut = historiqueObj.statut
        requireView().findViewById<TextView>(R.id.not_halal_ingredients).text = historiqueObj.explicationNotHalal
        requireView().findViewById<TextView>(R.id.doubtful_ingredients).text = historiqueObj.explicationMashbooh
        requireView().findViewById<TextView>(R.id.unknown_ingredients).text = historiqueObj.explicationUnknown
        requireView().findViewById<TextView>(R.id.traces_ingredients).text = historiqueObj.explicationTraces
        // The same image path is loaded twice, once into the inline image and once into the
        // fullscreen copy, so both show the same picture.
        Picasso.with(requireContext()).load(historiqueObj.imagePath).into(requireView().findViewById<ImageView>(R.id.iv_image_produit))
        Picasso.with(requireContext()).load(historiqueObj.imagePath).into(requireView().findViewById<ImageView>(R.id.iv_image_produit_fullscreen))

        //couleur halal label
        myFunction.colorWord(
            requireView().findViewById<TextView>(R.id.tv_labels),
            "halal",
            R.color.green_500
        )
        //bold halal label
        myFunction.boldWord(
            requireView().findViewById<TextView>(R.id.tv_labels),
            "halal"
        )

        // Runs after the texts are set, so hiding an empty section never loses text that was about
        // to be written.
        checkVisibilityAndColors()


        // separateur des listes de mots stockees
        val wordSeparator = "منال و أمال"
        // Each stored list is one string joined by the separator above. "a", separator, "b" splits
        // into ["a", "b"], while an empty stored string splits into [""]. That single empty entry
        // is why every loop below checks isNotEmpty.
        val wordsListHaram = historiqueObj.wordListToColorRed.split(wordSeparator)
        val wordsListDoubt = historiqueObj.wordListToColorOrange.split(wordSeparator)
        val wordsListUnknown = historiqueObj.wordListToColorGrey.split(wordSeparator)
        val wordsListTraces = historiqueObj.wordListToColorOrangeTraces.split(wordSeparator)

        // Each non-empty word is colored red and made bold wherever it appears inside the
        // not-halal explanation text.
        for (i in wordsListHaram){
            if(i.isNotEmpty()) {
                //couleur words haram ingredients list
                myFunction.colorWord(
                    requireView().findViewById<TextView>(R.id.not_halal_ingredients),
                    i, R.color.red_500)
                myFunction.boldWord(
                    requireView().findViewById<TextView>(R.id.not_halal_ingredients),
                    i)
            }
        }
        // Unknown words are colored purple_300, the same color the verdict uses when statut is -1.
        for (i in wordsListUnknown){
            if(i.isNotEmpty()) {
                //couleur words unknown ingredients list
                myFunction.colorWord(
                    requireView().findViewById<TextView>(R.id.unknown_ingredients),
                    i, R.color.purple_300)
                myFunction.boldWord(
                    requireView().findViewById<TextView>(R.id.unknown_ingredients),
                    i)
            }
        }
        // Doubtful words are colored orange_500, matching the verdict color for statut 2.
        for (i in wordsListDoubt){
            if(i.isNotEmpty()) {
                //couleur words douteux ingredients list
                myFunction.colorWord(
                    requireView().findViewById<TextView>(R.id.doubtful_ingredients),
                    i, R.color.orange_500)
                myFunction.boldWord(
                    requireView().findViewById<TextView>(R.id.doubtful_ingredients),
                    i)
            }
        }
        // Traces also use orange_500, but only inside the traces text view, so they stay separate
        // from the doubtful list.
        for (i in wordsListTraces){
            if(i.isNotEmpty()) {
                //couleur words traces ingredients list
                myFunction.colorWord(
                    requireView().findViewById<TextView>(R.id.traces_ingredients),
                    i, R.color.orange_500)
                myFunction.boldWord(
                    requireView().findViewById<TextView>(R.id.traces_ingredients),
                    i)
            }
        }

        // colorer "animal" dans la liste douteux
        myFunction.colorWord(
            requireView().findViewById(R.id.doubtful_ingredients),
            requireContext().getString(R.string.animal),
            R.color.red_500
        )
        // mettre en gras "animal" dans la liste douteux
        myFunction.boldWord(
            requireView().findViewById(R.id.doubtful_ingredients),
            requireContext().getString(R.string.animal)
        )

        // colorer le texte rennet dans la liste douteux
        myFunction.colorWord(
            requireView().findViewById(R.id.doubtful_ingredients),
            requireContext().getString(R.string.rennet),
            R.color.red_500
        )
        // mettre en gras le texte rennet dans la liste douteux
        myFunction.boldWord(
            requireView().findViewById(R.id.doubtful_ingredients),
            requireContext().getString(R.string.rennet)
        )

        // colorer le texte boissons alcoolisees dans la liste pas halal
        myFunction.colorWord(
            requireView().findViewById(R.id.not_halal_ingredients),
            requireContext().getString(R.string.alcoholic_beverages_haram),
            R.color.red_500
        )
        // mettre en gras le texte boissons alcoolisees dans la liste pas halal
        myFunction.boldWord(
            requireView().findViewById(R.id.not_halal_ingredients),
            requireContext().getString(R.string.alcoholic_beverages_haram)
        )
    }

    /**
     * Hides every section whose stored text is empty, changes the doubtful title in one special
     * case, and sets the verdict banner from statut.
     */
    private fun checkVisibilityAndColors(){

        // masquer le champ marque si vide
        if(historiqueObj.marque.isEmpty())
            // Only the title view is hidden; tv_marque stays visible but holds the empty text.
            requireView().findViewById<TextView>(R.id.marque_titre).visibility = View.GONE

        // masquer le champ label si vide
        if(historiqueObj.label.isEmpty())
            // As with the brand, only the title is hidden and tv_labels keeps its empty text.
            requireView().findViewById<TextView>(R.id.labels_titre).visibility = View.GONE


        // pas halal
        // si pas d'explication, alors ingredients non halal ne sont pas presents
        if(historiqueObj.explicationNotHalal.isEmpty()){
            // masquer ingredients pas halal et son label si aucun ingredient pas halal
            requireView().findViewById<TextView>(R.id.titre_pashalal).visibility = View.GONE
            // The title and its body are hidden together, so no heading is ever left above an
            // empty list.
            requireView().findViewById<TextView>(R.id.not_halal_ingredients).visibility = View.GONE
        }

        //inconnus
        // si pas d'explication. alors ingredients non identifies ne sont pas presents
        if(historiqueObj.explicationUnknown.isEmpty()){
            // masquer ingredients inconnus et son label si aucun ingredient inconnu
            requireView().findViewById<TextView>(R.id.titre_unknown).visibility = View.GONE
            // The unknown section's title and body are hidden together when there is no
            // explanation.
            requireView().findViewById<TextView>(R.id.unknown_ingredients).visibility = View.GONE
        }

        //douteux
        // si pas d'explication, alors ingredients douteux ne sont pas presents
        if(historiqueObj.explicationMashbooh.isEmpty()){
            // masquer ingredients douteux et son label si aucun ingredient douteux
            requireView().findViewById<TextView>(R.id.titre_douteux).visibility = View.GONE
            // An empty doubtful explanation hides both the title and the body of that section.
            requireView().findViewById<TextView>(R.id.doubtful_ingredients).visibility = View.GONE

            // sinon si l'explication est seulement la note presure, titre different
        }else if(historiqueObj.explicationMashbooh == "✦ "+requireContext().getString(R.string.may_contain_rennet)){
            // This branch is taken only when the whole doubtful explanation equals "✦ " followed
            // by the may_contain_rennet string. Then the title switches to the note string. If any
            // other doubtful text sits beside that line, the strings differ and the default title
            // stays.
            requireView().findViewById<TextView>(R.id.titre_douteux).text = getString(R.string.note)

        }

        //traces
        // si pas d'explication, alors traces ne sont pas presentes
        if(historiqueObj.explicationTraces.isEmpty()){
            // masquer traces et son label si aucune trace
            requireView().findViewById<TextView>(R.id.titre_traces).visibility = View.GONE
            // When there is no traces explanation, its title and body are both hidden.
            requireView().findViewById<TextView>(R.id.traces_ingredients).visibility = View.GONE
        }

        // Starts as purple_300, so a statut outside -1 to 2 still gives the banner and verdict
        // text a color.
        var color = ContextCompat.getColor(requireContext(), R.color.purple_300)
        // Maps -1 to unknown/purple_300, 0 to seems halal/green_500, 1 to haram/red_500 and 2 to
        // mushbooh/orange_500. Each branch sets the text, the left icon and the color.
        when(statut){
            -1 -> {
                //text
                requireView().findViewById<TextView>(R.id.yes_or_no).text = getString(R.string.unknown)
                //image
                requireView().findViewById<TextView>(R.id.yes_or_no).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.unknown_status), null, null, null
                )
                //color
                color = ContextCompat.getColor(requireContext(), R.color.purple_300)
            }
            0 -> {
                //text
                requireView().findViewById<TextView>(R.id.yes_or_no).text = getString(R.string.seems_halal)
                //image
                requireView().findViewById<TextView>(R.id.yes_or_no).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.halal_status), null, null, null
                )
                //color
                color = ContextCompat.getColor(requireContext(), R.color.green_500)
            }
            1 -> {
                //text
                requireView().findViewById<TextView>(R.id.yes_or_no).text = getString(R.string.haram)
                //image
                requireView().findViewById<TextView>(R.id.yes_or_no).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.haram_status), null, null, null
                )
                //color
                color = ContextCompat.getColor(requireContext(), R.color.red_500)
            }
            2 -> {
                //text
                requireView().findViewById<TextView>(R.id.yes_or_no).text = getString(R.string.mushbooh)
                //image
                requireView().findViewById<TextView>(R.id.yes_or_no).setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(requireContext(), R.drawable.mashbooh_status), null, null, null
                )
                //color
                color = ContextCompat.getColor(requireContext(), R.color.orange_500)
            }
        }

        // couleur fond
        requireView().findViewById<TextView>(R.id.is_it_halal_title).setBackgroundColor(color)
        // couleur texte
        requireView().findViewById<TextView>(R.id.yes_or_no).setTextColor(color)


    }
}
