/*
 * Works on ingredient text for the scanner. filter evens out raw text; enleverFauxPositifs
 * lowercases it, strips phrases that name animal products without containing them, and splits off
 * the trace statement. colorWord and boldWord highlight a searched word in a TextView. Every text
 * helper is a pure string transform except setLocale, which changes the process default locale,
 * and that locale drives the lowercasing in filter and enleverFauxPositifs. colorWord and boldWord
 * read the view's current text and write it back, so applying both keeps both styles.
 */
package deen.app.mrschak.myhalalscanner.classes

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import java.util.Locale

/**
 * Text helpers for ingredient lists. The Context supplies color resources and the resources whose
 * locale setLocale changes.
 */
class MyFunctions(var context: Context) {


    /*************************************************/
    /*************************************************/
    /******************[Remove accents]***************/
    /*************************************************/
    /*************************************************/
    fun enleveLesAccents(text : String):String{

        // Only these five lowercase letters are replaced. Capitals and other accented letters such
        // as ô or ç pass through unchanged.
        var ingredientSansAccents: String = text

        // Each pattern is a single literal character, so the regex acts like a plain replace.
        // Example: "crème brûlée" becomes "creme brûlee", because û is not in the list.
        ingredientSansAccents =  ingredientSansAccents.replace("é".toRegex(), "e")
        ingredientSansAccents =  ingredientSansAccents.replace("è".toRegex(), "e")
        ingredientSansAccents =  ingredientSansAccents.replace("ê".toRegex(), "e")
        ingredientSansAccents =  ingredientSansAccents.replace("à".toRegex(), "a")
        ingredientSansAccents =  ingredientSansAccents.replace("ï".toRegex(), "i")

        return ingredientSansAccents
    }

    /*************************************************/
    /*************************************************/
    /***********[Remove accents from a list]**********/
    /*************************************************/
    /*************************************************/
    fun enleveAccentList(l : MutableList<String>):MutableList<String>{

        // The list passed in is cleared and refilled along the way. On return it holds the text
        // with é, è, ê and à replaced but ï still present. The returned new list has all five
        // replaced.
        val listeSansAccents:MutableList<String> = mutableListOf()

        // Five passes, one per letter, alternate between the two lists, and each pass rebuilds one
        // list from the other. Example: ["pâté", "maïs"] comes back as ["pâte", "mais"], because â
        // is not handled.
        for(i in l.indices){
            listeSansAccents.add(l[i].replace("é".toRegex(), "e"))
        }
        l.clear()
        for(i in listeSansAccents.indices){
            l.add(listeSansAccents[i].replace("è".toRegex(), "e"))
        }
        listeSansAccents.clear()
        for(i in l.indices){
            listeSansAccents.add(l[i].replace("ê".toRegex(), "e"))
        }
        l.clear()
        for(i in listeSansAccents.indices){
            l.add(listeSansAccents[i].replace("à".toRegex(), "a"))
        }
        listeSansAccents.clear()
        for(i in l.indices){
            listeSansAccents.add(l[i].replace("ï".toRegex(), "i"))
        }

        return  listeSansAccents
    }
    /*************************************************/
    /*************************************************/
    /***********[Change application language]*********/
    /*************************************************/
    /*************************************************/

    fun setLocale(lang : String){

        // lang is used as a language code alone, so the Locale built from it has no country part.
        val locale = Locale(lang)
        // Only the language is set on this new configuration before it is applied.
        val config = Configuration()
        config.locale = locale
        // The default locale is process-wide. It also drives lowercase(Locale.getDefault()) in
        // enleverFauxPositifs and filter, so casing there follows the chosen language.
        Locale.setDefault(locale)
        // Only this context's resources are updated; text already shown in views does not change
        // until it is loaded again. Passing null for the display metrics leaves them as they were.
        context.resources.updateConfiguration(config, null)
    }

    /*************************************************/
    /*************************************************/
    /*******[Checkbox / radio button state]***********/
    /*************************************************/
    /*************************************************/
    fun checkCheckBox(checkBox: CheckBox):Boolean{

        // Reads the current checked state; nothing is changed.
        return checkBox.isChecked
    }
    fun checkRadioButton(radioButton: RadioButton):Boolean{

        // Same as checkCheckBox, for a radio button.
        return radioButton.isChecked
    }

    /*************************************************/
    /*************************************************/
    /******************[color word html]**************/
    /*************************************************/
    /*************************************************/
    fun colorWord(textView : TextView, text: String, color: Int):TextView{
        // compare la lettre du texte avec la première lettre du mot cherché
        fun isMatching(t: StringBuilder, i : Int, ListOfWords : MutableList<StringBuilder>, indexMot : Int) : Boolean {

            // Compares only the first character; the loop below checks the rest.
            return t[i] == ListOfWords[indexMot][0]
        }

        // Colors every occurrence of text inside the view's current text, matching character by
        // character and case-sensitively. Overlapping occurrences each get a span. Example:
        // searching "lait" in "lait de lait" colors 0..4 and 8..12.
        val mot = StringBuilder(textView.text.toString())
        // Holds exactly one search word, so the outer loop below runs once.
        val wordsToFind = mutableListOf<StringBuilder>()
        // text must be non-empty. The first-letter check reads index 0 of the word and throws on
        // an empty one.
        wordsToFind.add(StringBuilder(text))
        // SpannableString copies the spans already on a Spanned text, so a word colored earlier
        // keeps its color when boldWord later adds bold.
        val resultat = SpannableString(textView.text)

        //recherche d'occurences
        for(m in wordsToFind.indices) {


            //l'intervalle ne doit pas être négatif
            if(  mot.length - wordsToFind[m].length >= 0){

                // i stops at mot.length minus the word length, so decaler never passes the last
                // index of mot.
                for (i in 0..mot.length - wordsToFind[m].length) {
                    // The first letter has already been matched, so decaler and caser start one
                    // position past it and motTrouver starts at 1. Example: "lait" against "laid"
                    // at i=0 matches a and i, fails on d against t, and stops with motTrouver at
                    // 3, so no span is added.
                    var decaler = i + 1 //position dans le texte
                    var caser = 1 //position dans le mot cherché
                    var motTrouver = 1 //nombre de lettres trouvées

                    //si la première lettre correspond, rentrer dans la boucle for
                    if (isMatching(mot, i, wordsToFind, m)) {

                        //boucle dans longueurdumotafaire/////////////////////////////////////////////////////
                        for (u in 1 until wordsToFind[m].length) {

                            //si le suivant est different, arrêter la comparaison
                            if (mot[decaler] != wordsToFind[m][caser]) {
                                caser++
                                caser %= wordsToFind[m].length
                                // Stopping at the first differing letter leaves motTrouver below
                                // the word length, so this position gets no span.
                                break
                            }
                            //compter les lettres trouvées
                            motTrouver++
                            caser++
                            decaler++

                        }
                        //boucle dans longueurdumotafaire/////////////////////////////////////////////////////

                        if (motTrouver == wordsToFind[m].length) {

                            // color goes through ContextCompat.getColor, so it must be a color
                            // resource id, not an ARGB value.
                            resultat.setSpan(
                                ForegroundColorSpan(ContextCompat.getColor(context, color)),
                                i,
                                i + wordsToFind[m].length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )

                        }
                    }
                    //si à la derniere case de la boucle, sortir
                    if (i == mot.length - wordsToFind[m].length) {
                        break
                    }
                }
            }
            // The view's text is always set, even when nothing matched or the word is longer than
            // the text; in those cases it receives an unchanged copy.
            textView.text = resultat

        }
    // Returns the same view so calls can be chained.
    return textView
    }


    /**
     * colorWord on each view of the list.
     */
    fun colorWordMultiple(textViews: ArrayList<TextView>, text: String, color: Int) {
        // Each view is searched on its own text, so a match never runs across two views.
        for (textView in textViews) colorWord(textView, text, color)
    }

    /**
     * Loads a banner ad into the given view.
     */
    fun showBannerAd(context: Context, adView: AdView) {
        // Builds a new AdRequest with default settings on each call.
        adView.loadAd(AdRequest.Builder().build())
    }

    /*************************************************/
    /*************************************************/
    /******************[bold word html]***************/
    /*************************************************/
    /*************************************************/
    fun boldWord(textView : TextView, text: String):TextView{
        // compare la lettre du texte avec la première lettre du mot cherché
        fun isMatching(t: StringBuilder, i : Int, ListOfWords : MutableList<StringBuilder>, indexMot : Int) : Boolean {

            // Same first-letter check as in colorWord.
            return t[i] == ListOfWords[indexMot][0]
        }

        // Same search as colorWord, with the same non-empty rule for text, adding a bold StyleSpan
        // instead of a color.
        val mot = StringBuilder(textView.text)
        val wordsToFind = mutableListOf<StringBuilder>()
        wordsToFind.add(StringBuilder(text))
        // The StringBuilder copy is used only for matching; the spans go on this separate
        // SpannableString.
        val resultat = SpannableString(textView.text)

        //recherche d'occurences
        for(m in wordsToFind.indices) {


            //l'intervalle ne doit pas être négatif
            if(  mot.length - wordsToFind[m].length >= 0){

                for (i in 0..mot.length - wordsToFind[m].length) {
                    // The counters work as in colorWord. Example: "sel" in "sel marin" is bolded
                    // over 0..3, and the scan still goes on from i=1 up to i=6, the text length
                    // minus the word length.
                    var decaler = i + 1 //position dans le texte
                    var caser = 1 //position dans le mot cherché
                    var motTrouver = 1 //nombre de lettres trouvées

                    //si la première lettre correspond, rentrer dans la boucle for
                    if (isMatching(mot, i, wordsToFind, m)) {

                        //boucle dans longueurdumotafaire/////////////////////////////////////////////////////
                        for (u in 1 until wordsToFind[m].length) {

                            //si le suivant est different, arrêter la comparaison
                            if (mot[decaler] != wordsToFind[m][caser]) {
                                caser++
                                caser %= wordsToFind[m].length
                                break
                            }
                            //compter les lettres trouvées
                            motTrouver++
                            caser++
                            decaler++

                        }
                        //boucle dans longueurdumotafaire/////////////////////////////////////////////////////

                        if (motTrouver == wordsToFind[m].length) {

                            // Unlike colorWord, the flags here are 0. A SpannableString's text is
                            // never edited afterwards, so span boundary behavior has no visible
                            // effect.
                            resultat.setSpan(
                                StyleSpan(Typeface.BOLD),
                                i,
                                i + wordsToFind[m].length,
                                0
                            )

                        }
                    }
                    //si à la derniere case de la boucle, sortir
                    if (i == mot.length - wordsToFind[m].length) {
                        break
                    }
                }
            }
            // Set even when nothing matched, as in colorWord.
            textView.text = resultat

        }
        return textView
    }






    /*************************************************/
    /*************************************************/
    /************[Remove false positives]*************/
    /*************************************************/
    /*************************************************/
    @Suppress("UNUSED_VALUE")
    fun enleverFauxPositifs(
        ingredientText: String,
        tracesText: String
    ): Array<String> {
        // Element 0 holds the ingredients. Element 1 holds the traces, with commas and full stops
        // turned into spaces and a leading space added. The same array is returned after element 0
        // is cleaned.
        var ingredientTraces =
            arrayOf(ingredientText, " " + tracesText.replace(",", " ").replace(".", " "))
        // Works on a local copy of the ingredients. The traces in element 1 are never passed
        // through the replacements below.
        var ingredientSansPositifs = ingredientTraces[0]
        // Lowercasing uses the default locale, which setLocale changes. Every pattern below is
        // lowercase, so it can only match after this step.
        ingredientSansPositifs = ingredientSansPositifs.lowercase(Locale.getDefault())

        // These must run before brackets become spaces, because the patterns include the opening
        // parenthesis.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\(contains".toRegex(), "")
        // Each spacing of the English and French forms is its own entry, because a regex matches
        // only the spacing it is given. Example: "(contains milk)" ends as " milk " once the
        // brackets become spaces.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\( contains".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\( contient".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\(contient".toRegex(), "")
        // Brackets and separators become spaces, not nothing, so neighbouring words stay apart:
        // "lait(entier)" becomes "lait entier ".
        ingredientSansPositifs = ingredientSansPositifs.replace("(", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace(")", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("[", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("]", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("/", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace(":", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("´", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace(";", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace(",", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("«", " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("»", " ")
        // The Arabic comma is treated like the Latin one.
        ingredientSansPositifs = ingredientSansPositifs.replace("،", " ")
        // Punctuation turns into spaces before the phrase removals, so a phrase followed by a
        // comma or full stop still matches.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\.".toRegex(), " ")
        // A plain string replace, so the asterisk is not read as a regex here.
        ingredientSansPositifs = ingredientSansPositifs.replace("*", " ")
        // The apostrophe becomes "♦ " here, and every later pattern written with "d♦ " depends on
        // this. Changing the marker means changing those patterns too.
        ingredientSansPositifs = ingredientSansPositifs.replace("'", "♦ ")
        // "&" becomes "and" so "mono & diglycerides" reaches the English "mono and diglycerides"
        // pattern below.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\&".toRegex(), "and")
        // Non-breaking spaces become ordinary ones, so phrase patterns written with normal spaces
        // can match.
        ingredientSansPositifs = ingredientSansPositifs.replace("\u00A0", " ")
        // Each pass halves a run of spaces, rounding up. Two passes bring runs of up to four
        // spaces down to one, while a run of five ends as two.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\  ".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\  ".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace(" \u00A0".toRegex(), " ")
        // Joins a split additive code: " e 4" becomes " e4", so "e 471" reads "e471". These run
        // after spaces are collapsed, so "e  471" with two spaces is joined too. Only the digits 1
        // to 7 and 9 are listed.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 1".toRegex(), " e1")
        // Example: " e 471" contains " e 4" and becomes " e471"; the other digits work the same
        // way.
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 2".toRegex(), " e2")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 3".toRegex(), " e3")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 4".toRegex(), " e4")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 5".toRegex(), " e5")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 6".toRegex(), " e6")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 7".toRegex(), " e7")
        ingredientSansPositifs = ingredientSansPositifs.replace("\\ e 9".toRegex(), " e9")
        // "mono i " is parked under a placeholder so the next step leaves it intact. That step
        // glues " i " onto the previous token, so "e450 i sodium" becomes "e450i sodium". The
        // placeholder is put back right after.
        ingredientSansPositifs = ingredientSansPositifs.replace("mono i ", "§§§§§§")
        // These replaces take plain strings, so the spaces are literal. A lone "i" at the very
        // start or end of the text has no space on one side and is not glued.
        ingredientSansPositifs = ingredientSansPositifs.replace(" i ", "i ")
        ingredientSansPositifs = ingredientSansPositifs.replace("§§§§§§", "mono i ")
        // From here, plant-based phrases whose words also name animal products (milk, butter,
        // cream, lecithin, beef) are deleted, so those words no longer appear in the returned
        // text. A longer phrase must come before any shorter phrase it contains. Otherwise the
        // shorter removal leaves a fragment that the longer one no longer matches.
        ingredientSansPositifs = ingredientSansPositifs.replace("coconut milk".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lait de coco".toRegex(), "")
        // This phrase does not contain "lait de coco" as a substring, so running after that entry
        // still matches the whole phrase.
        ingredientSansPositifs = ingredientSansPositifs.replace("lait de noix de coco".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("sin lactosa".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("bleu brillant".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("pavot bleu".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("bleu patenté".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("crème de riz".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("crema de alune".toRegex(), "")
        // Only the words before the source go, so "amidon modifié de maïs" keeps " maïs".
        ingredientSansPositifs = ingredientSansPositifs.replace("amidon modifié de".toRegex(), "")
        // Some entries keep the source word and drop only the code, so "e306 from soy" becomes
        // "soy".
        ingredientSansPositifs = ingredientSansPositifs.replace("e306 from soy".toRegex(), "soy")
        // Example: "e481 origine végétale" becomes "végétale", so the additive code disappears but
        // the plant origin stays in the text.
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "e481 origine végétale".toRegex(),
            "végétale"
        )
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "e471 origine végétale".toRegex(),
            "végétale"
        )
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "e472 origine végétale".toRegex(),
            "végétale"
        )
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "e476 origine végétale".toRegex(),
            "végétale"
        )
        ingredientSansPositifs = ingredientSansPositifs.replace("cocoa butter".toRegex(), "")
        // Each spelling needs its own entry, because every pattern has to match the text exactly.
        ingredientSansPositifs = ingredientSansPositifs.replace("cooca butter".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("coconut cream".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("crema de coco".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("nata de coco".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("non-meat".toRegex(), "")
        // Runs well before the plain "artificial flavour" removal further down, so the whole
        // phrase goes, "beef" included.
        ingredientSansPositifs = ingredientSansPositifs.replace("artificial beef flavour".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("beurre de cacao".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("beurre de cacahuètes".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("mantequilla de cocoa".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("burro di cacao".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("manteiga de cacau".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("beurre de karit".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("shea butter".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("shea butter".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("dairy free".toRegex(), "")
        // "dairy and soy free" does not contain "dairy free", so the earlier entry leaves it whole
        // for this one.
        ingredientSansPositifs = ingredientSansPositifs.replace("dairy and soy free".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("non-dairy".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("kakaobutter".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("crème de noix de coco".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("tłuszcz palmowy".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("peanut butter".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("unt de caca".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("leche de coco".toRegex(), "")

        // Turns "iecithin" into "lecithin" before the lecithin removals, so text written that way
        // is caught by them too.
        ingredientSansPositifs = ingredientSansPositifs.replace("iecithin".toRegex(), "lecithin")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithine tournesol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines tounesol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithine soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("soja e322".toRegex(), "soja")
        ingredientSansPositifs = ingredientSansPositifs.replace("e322 de soja".toRegex(), "soja")
        ingredientSansPositifs = ingredientSansPositifs.replace("e322 soy".toRegex(), "soy")
        // Runs after "e322 soy". In the other order "e322 soy" would end as "esoy", with the e
        // stuck to the source word.
        ingredientSansPositifs = ingredientSansPositifs.replace("322 soy".toRegex(), "soy")
        ingredientSansPositifs = ingredientSansPositifs.replace("322 from soy".toRegex(), "soy")
        ingredientSansPositifs = ingredientSansPositifs.replace("soja ins322".toRegex(), "soja")
        ingredientSansPositifs = ingredientSansPositifs.replace("ins322 soja".toRegex(), "soja")
        // Runs before the shorter "soy lecithin" entry further down; in the other order "soy
        // lecithin e322" would leave " e322" behind.
        ingredientSansPositifs = ingredientSansPositifs.replace("soy lecithin e322".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("soya lecithin e322".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithin soya".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitinas girasol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithins soya".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithine d soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithine soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines de soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithins soya".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithin from soybeans".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitina de girasol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("soya lecithin".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitina di soia".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("soy lecithin".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("sunflower lecithin".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines de tournesol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithine de tournesol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines tournesol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("sonnenblumenlecithine".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("sojalecithin".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitinas soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("sojalecithine".toRegex(), "")
        // These strip only the "lécithine(s) de " prefix and leave the source word after it. The
        // specific forms above run first so they remove the whole phrase.
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines de ".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithine de ".toRegex(), "")
        // Example: "lecitina de maíz" ends as "maíz", the same way as the French forms above.
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitina de ".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lécithines colza".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithine sonnenblume".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithine mit soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitina din soia".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitina din floarea".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithins sunflower".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitine din floarea".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "lecithin as emulsifier soy".toRegex(),
            ""
        )
        ingredientSansPositifs = ingredientSansPositifs.replace("soybean lecithin".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitine di soia".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitine di cereale".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithin soybean".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithine de soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("soya lecithin".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitine soja".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecithine de toumesol".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("lecitine din soia".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("tournesol lécithine".toRegex(), "")

        // Matches text whose apostrophes were turned into "d♦ " earlier. Example: "mono et
        // diglycérides d'acides gras d'origine végétale" ends as "végétale".
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "mono et diglycérides d♦ acides gras d♦ origine végétale".toRegex(),
            "végétale"
        )
        // A plain string replace, not a regex. "&" was already turned into "and", so "mono &
        // diglycerides of vegetable fatty acids" is caught here too.
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "mono and diglycerides of vegetable fatty acids",
            "vegetable"
        )

        // Replaced by a space rather than nothing, so the words on either side of the phrase stay
        // apart.
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "mono e digliceridi acidi grassi di origine vegetale".toRegex(),
            " "
        )
        ingredientSansPositifs = ingredientSansPositifs.replace(
            "mono et diglycérides d♦ acides gras colza".toRegex(),
            " "
        )
        ingredientSansPositifs =
            ingredientSansPositifs.replace("mono et diglycerides végétaux".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("e471 colza".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("e481 colza".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("vegetable monoglycerides".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("plantaardig e482".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("vegetable glycerin".toRegex(), " ")
        // Keeps "de palme", so the fat word goes but the palm source stays in the text.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("graisse de palme".toRegex(), "de palme")
        // The plural is its own entry, because "graisses végétales" does not contain the singular
        // phrase as a substring.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("graisses végétales".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("graisse végétale".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("graisse végetale".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("ácidos grasos del glicerol".toRegex(), "")


        // Must run before the plain "artificial flavor" removal below. In the other order,
        // "natural and artificial flavor" would shrink to "natural and ".
        ingredientSansPositifs =
            ingredientSansPositifs.replace("natural and artificial flavor".toRegex(), "natural flavor")

        ingredientSansPositifs = ingredientSansPositifs.replace("artificial flavor".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("artificial beef flavor".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("artificial chicken flavor".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("arômes artificiels".toRegex(), "")
        // Comes before the shorter "arôme artificiel" entry so the trailing "boeuf" goes too; in
        // the other order " boeuf" would be left.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("arôme artificiel boeuf".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("arôme artificiel".toRegex(), "")
        // Statements of absence such as "ni arôme" and "sans arôme" are removed whole.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("ni arôme".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("sans arôme".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("aroma vanillin".toRegex(), "vanillin")
        ingredientSansPositifs = ingredientSansPositifs.replace("Aroma Artificial".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("aroma artificial".toRegex(), " ")
        // Keeps "arôme" but drops the animal named after it, so "arôme de boeuf" reads as a plain
        // "arôme".
        ingredientSansPositifs =
            ingredientSansPositifs.replace("arôme de boeuf".toRegex(), "arôme")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("arôme de canard".toRegex(), "arôme")
        // The British spelling follows the same order rule as the "natural and artificial flavor"
        // pair above.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("natural and artificial flavour".toRegex(), "natural flavour")
        ingredientSansPositifs = ingredientSansPositifs.replace("artificial flavour".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("arome artificiel".toRegex(), " ")
        // "aromes artificiels et naturels" does not contain "arome artificiel", so the entry above
        // leaves it for this one, which keeps only the natural part.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("aromes artificiels et naturels".toRegex(), "aromes naturels")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("potenciadores de sabor".toRegex(), " ")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("potenciador del sabor".toRegex(), " ")
        // Keeps the fruit and drops "blood", so only "orange" remains.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("blood orange".toRegex(), "orange")
        ingredientSansPositifs = ingredientSansPositifs.replace("kcarmine".toRegex(), "carmin")
        // Example: "farine type 130" becomes "farine type".
        ingredientSansPositifs = ingredientSansPositifs.replace("type 130".toRegex(), "type")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("lentilles corail".toRegex(), "lentilles")
        // Keeps the vegetable and drops "beurre", so "haricots beurre" becomes "haricots".
        ingredientSansPositifs =
            ingredientSansPositifs.replace("haricots beurre".toRegex(), "haricots")
        // The asterisk is added after asterisks were turned into spaces, so this one stays in the
        // returned text.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("carbonates de sodium".toRegex(), "carbonates de sodium *")
        // Written with "d♦ " because the apostrophe was already turned into that marker.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("carbonates d♦ ammonium".toRegex(), "carbonates d♦ ammonium *")


        // These two use plain replace with surrounding spaces. They only match the phrase between
        // two spaces, not at the very start or end of the text.
        ingredientSansPositifs = ingredientSansPositifs.replace(" no animal ", "")
        ingredientSansPositifs = ingredientSansPositifs.replace(" no animals ", "")
        // From here on, further negations and plant-based terms are removed whole.
        ingredientSansPositifs = ingredientSansPositifs.replace("mikrobielles lab".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("buffalo sauce".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("vegetable rennet".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("sans gélatine".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("dos por ciento".toRegex(), "")
        ingredientSansPositifs = ingredientSansPositifs.replace("free of animal".toRegex(), "")
        // The thiamin form below is handled the same way.
        ingredientSansPositifs =
            ingredientSansPositifs.replace("mononitrate vitamin b1".toRegex(), "")
        ingredientSansPositifs =
            ingredientSansPositifs.replace("thiamin vitamin b1".toRegex(), "")



        ingredientSansPositifs = ingredientSansPositifs.replace("sans gelatine".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("gelatine free".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("gelatinefree".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("no cholesterol".toRegex(), " ")
        ingredientSansPositifs = ingredientSansPositifs.replace("sans cholestérol".toRegex(), " ")
        // From here on the cleaned text lives in element 0, and the split below reads it from
        // there.
        ingredientTraces[0] = ingredientSansPositifs





        // Stays empty when no trace marker is found, and then both elements keep their values.
        var listeingredientsTraces = arrayOf<String>()
        val ingredientlisteAutreQue: String


        // séparer les ingrédients de la mention de traces
        if (ingredientTraces[0].contains("peut contenir")
            ) {
            // Markers are tried in this order and only the first one found is used, so "peut
            // contenir" wins over "traces" even when both appear. Each marker is used as a regex
            // but has no special characters.
            ingredientlisteAutreQue = "peut contenir"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex()).dropLastWhile { it.isEmpty() }
                    .toTypedArray()
        } else if (ingredientTraces[0].contains("traces")) {
            // "traces" is matched as plain text wherever it appears. With "sucre traces noisette
            // traces lait" the split gives "sucre ", " noisette " and " lait", and only the first
            // two are kept.
            ingredientlisteAutreQue = "traces"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("may be present")) {
            ingredientlisteAutreQue = "may be present"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("trazas de")) {
            ingredientlisteAutreQue = "trazas de"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("pode conter")) {
            ingredientlisteAutreQue = "pode conter"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("może zawierać")) {
            ingredientlisteAutreQue = "może zawierać"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("fabriqué dans un atelier")) {
            ingredientlisteAutreQue = "fabriqué dans un atelier"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("kann spuren von")) {
            // The text was lowercased earlier, so German nouns are written in lowercase here.
            ingredientlisteAutreQue = "kann spuren von"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        } else if (ingredientTraces[0].contains("trace éventueles de")) {
            ingredientlisteAutreQue = "trace éventueles de"
            listeingredientsTraces =
                ingredientTraces[0]
                    .split(ingredientlisteAutreQue.toRegex())
                .dropLastWhile { it.isEmpty() }
                    .toTypedArray()

        }

        // Element 0 becomes the ingredient part. Element 1, if present, replaces the traces passed
        // in, and any third piece is dropped. Example: "sucre lait traces noisette" splits into
        // "sucre lait " and " noisette". dropLastWhile removes a trailing empty piece, so text
        // ending in the marker keeps the original traces. Text starting with it leaves an empty
        // ingredient part.
        if (listeingredientsTraces.isNotEmpty()) {

            // The ingredient part keeps the spaces around the marker; nothing trims it.
            ingredientSansPositifs = listeingredientsTraces[0]

            if(listeingredientsTraces.size > 1) {
                // These traces come from the cleaned ingredient text, so the phrase removals above
                // apply to them, unlike the traces passed in.
                ingredientTraces[1] = listeingredientsTraces[1]
            }

            ingredientTraces[0] = ingredientSansPositifs
        }
        // The array built at the start is returned, with both elements always set.
        return ingredientTraces

    }



    /*****************************************************/
    /**********[Normalize ingredient list]****************/
    /*****************************************************/
    @Suppress("LocalVariableName", "PrivatePropertyName")
    fun filter(liseIngredients: String): String {
        var Liste_Ingredients1 = liseIngredients

        // The pattern is compiled as a new regex on every call.
        fun remplaceRegex(entree: String, avant: String, apres: String): String{
            return entree.replace(Regex(avant), apres)
        }

        // Lowercased with the default locale, the same one setLocale sets.
        Liste_Ingredients1 = Liste_Ingredients1.lowercase(Locale.getDefault())
        // "mono-" becomes "mono " before hyphens are deleted below, so it keeps a gap. Other
        // hyphens vanish, so "e-471" becomes "e471".
        Liste_Ingredients1 = Liste_Ingredients1.replace("mono-", "mono ")
        // Underscores become spaces, while hyphens are handled below.
        Liste_Ingredients1 = Liste_Ingredients1.replace("_", " ")
        // A hyphen followed by a space turns into a space first, so it leaves a gap instead of
        // gluing the two words.
        Liste_Ingredients1 = Liste_Ingredients1.replace("- ", " ")
        // Example: "e-471 - sucre" became "e-471  sucre" on the step above and is "e471  sucre"
        // here. The double space is collapsed a few steps on.
        Liste_Ingredients1 = Liste_Ingredients1.replace("-","")
        // Curly apostrophes become straight ones. enleverFauxPositifs rewrites only the straight
        // form.
        Liste_Ingredients1 = Liste_Ingredients1.replace("’","'")
        // Spaces before commas and just inside brackets are removed, so "( lait )" becomes
        // "(lait)".
        Liste_Ingredients1 = Liste_Ingredients1.replace(" ,", ",")
        Liste_Ingredients1 = Liste_Ingredients1.replace("( ", "(")
        Liste_Ingredients1 = Liste_Ingredients1.replace(" )", ")")
        // One pass halves a run of spaces, rounding up: two become one, three become two.
        Liste_Ingredients1 = Liste_Ingredients1.replace("  ", " ")
        // Line breaks become item separators. "\r\n" ends as ", " once the lone "\r" is dropped on
        // the next line.
        Liste_Ingredients1 = Liste_Ingredients1.replace("\n", ", ")
        Liste_Ingredients1 = Liste_Ingredients1.replace("\r", "")
        // Collapses the double spaces made when ", " lands next to an existing space: "sucre\n
        // lait" becomes "sucre,  lait" and then "sucre, lait".
        Liste_Ingredients1 = Liste_Ingredients1.replace("  ", " ")
        // Merges the doubled commas left when a line break follows a comma.
        Liste_Ingredients1 = Liste_Ingredients1.replace(",,",", ")
        Liste_Ingredients1 = Liste_Ingredients1.replace(", ,",", ")


        // Rewrites variant spellings to one form each, such as "ceuf" and "éuf" to "œuf". The
        // regex corrections below also restore "d'acides", whose straight apostrophe
        // enleverFauxPositifs turns into "d♦ ".
        Liste_Ingredients1 = Liste_Ingredients1.replace("ceuf", "œuf")
        // Puts the space back after "mono" in "monoet" and "monoand", so these match the "mono et"
        // and "mono and" phrases.
        Liste_Ingredients1 = Liste_Ingredients1.replace("monoet", "mono et")
        Liste_Ingredients1 = Liste_Ingredients1.replace("monoand", "mono and")
        Liste_Ingredients1 = Liste_Ingredients1.replace("lâit", "lait")
        Liste_Ingredients1 = Liste_Ingredients1.replace("éuf", "œuf")

        //corrections
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"d acides","d'acides")
        // Each correction is a regex, but none of these patterns use special characters, so they
        // act as plain text replacements.
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"aróme","arôme")
        // Three variants, this one and the next two, all become "cuajo".
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"cuajol","cuajo")
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"cugjo","cuajo")
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"curjo","cuajo")
        // Restores the space between "e" and the following word, so the Spanish and Italian
        // phrases read as separate words.
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"ediglicéridos","e diglicéridos")
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"edigliceridi","e digliceridi")
        Liste_Ingredients1 = remplaceRegex(Liste_Ingredients1,"diglucerides","diglycerides")

        // The result is always lowercased, even when no correction applied.
        return Liste_Ingredients1
    }

}
