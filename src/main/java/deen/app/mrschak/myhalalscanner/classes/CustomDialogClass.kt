/*
 * Shows a modal dialog with a title, text, image and two buttons. A click on either button may
 * start a next screen and then closes the dialog. onCreate fills the layout from the constructor
 * values and registers the dialog as the click listener for both buttons. onClick picks the route
 * from those same values: whereToGo and the text of the second button. The caller therefore fixes
 * every outcome when it builds the dialog. codeProduit carries either a product code or, for a
 * search retry, a country and a product name joined by ???.
 */
package deen.app.mrschak.myhalalscanner.classes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import deen.app.mrschak.myhalalscanner.MainActivity
import deen.app.mrschak.myhalalscanner.R
import deen.app.mrschak.myhalalscanner.addEditProduct.AddProductActivity
import deen.app.mrschak.myhalalscanner.scan.TransitionClass
import deen.app.mrschak.myhalalscanner.search.SearchListOfProductsActivity
import deen.app.mrschak.myhalalscanner.search.SearchMenu

/**
 * whereToGo chooses where button 1 goes and how a retry works. textButton2 must equal one of the
 * localized add, edit or try_again strings; otherwise button 2 only dismisses.
 */
class CustomDialogClass     // Custom dialog constructor
    (
    context: Context,
    private val titreDialog: String, private val textDialog: String, private val imageDialog: Int,
    private val textButton1: String, private val textButton2: String,
    private val whereToGo: String, private val codeProduit: String
) : Dialog(context), View.OnClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The dialog cannot be cancelled, so back presses and outside taps are ignored and only
        // dismiss in onClick closes it.
        setCancelable(false)
        setContentView(R.layout.cutom_dialog_layout)

        val titreDialog: TextView = findViewById(R.id.titre_dialog)
        titreDialog.text = this.titreDialog

        val textDilaog: TextView = findViewById(R.id.txt_dialog)
        textDilaog.text = this.textDialog

        val imageDialog: ImageView = findViewById(R.id.image_dialog)
        // The image is a drawable resource id and is applied as the view background, not as its
        // image content.
        imageDialog.setBackgroundResource(this.imageDialog)

        val button1: Button = findViewById(R.id.btn_dialog_1)
            button1.text = textButton1

        val button2: Button = findViewById(R.id.btn_dialog_2)
            button2.text = textButton2

        button1.setOnClickListener(this)
        button2.setOnClickListener(this)

        if(whereToGo == "edit") {
            this.setCancelable(false);
        }
    }

    override fun onClick(v: View) {

        // Both branches fall through to dismiss, so every click closes the dialog, even when no
        // inner case matches.
        when (v.id) {
            R.id.btn_dialog_1 -> {
                // Button 1 navigates only for scan or serach. Any other whereToGo, such as edit,
                // just dismisses the dialog.
                when (whereToGo) {
                    "scan" -> {
                        context.startActivity(Intent(context, MainActivity::class.java))
                    }
                    "serach" -> {
                        context.startActivity(Intent(context, SearchMenu::class.java))
                    }
                }
            }
            R.id.btn_dialog_2 -> {
                // Each case compares against getString at click time, so textButton2 must equal
                // the text for the current locale. A label from another locale matches no case and
                // only dismisses.
                when (textButton2) {
                    context.getString(R.string.add) -> {
                        // Add and edit send the same two extras and differ only in the
                        // PARAM_EDIT_OR_NEW value.
                        val intent = Intent(context, AddProductActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString(AllMyStatics.PRODUCT_CODE, codeProduit)
                        bundle.putString(AllMyStatics.PARAM_EDIT_OR_NEW, AllMyStatics.PARAM_NEW)
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
                    context.getString(R.string.edit) -> {
                        val intent = Intent(context, AddProductActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString(AllMyStatics.PRODUCT_CODE, codeProduit)
                        bundle.putString(AllMyStatics.PARAM_EDIT_OR_NEW, AllMyStatics.PARAM_EDIT)
                        intent.putExtras(bundle)
                        context.startActivity(intent)
                    }
                    context.getString(R.string.try_again) -> {
                        when (whereToGo) {
                            "scan" -> {
                                // A scan retry passes the same product code to TransitionClass
                                // again.
                                val intent = Intent(context, TransitionClass::class.java)
                                val bundle = Bundle()
                                bundle.putString(AllMyStatics.PRODUCT_CODE, codeProduit)
                                intent.putExtras(bundle)
                                context.startActivity(intent)
                            }
                            "serach" -> {
                                val intent = Intent(
                                    context,
                                    SearchListOfProductsActivity::class.java
                                )
                                val bundle = Bundle()
                                // The split treats ??? as literal text, not a regex. For example,
                                // fr???chocolat gives [fr, chocolat], and fr??? gives [fr, ""],
                                // which becomes [fr] once trailing empty parts are dropped.
                                // codeProduit must hold some text before any ???, because an empty
                                // or all-separator value leaves no parts and key[0] is then out of
                                // range.
                                val key = codeProduit.split("???")
                                    .dropLastWhile { it.isEmpty() }.toTypedArray()
                                var pays: String
                                var nomProduit: String

                                pays = key[0]
                                nomProduit = ""
                                // Only the second part becomes the name, so text after a second
                                // ??? is not used.
                                if (key.size > 1) nomProduit = key[1]

                                bundle.putString(AllMyStatics.PAYS, pays)
                                bundle.putString(AllMyStatics.NOM_PRODUIT, nomProduit)

                                Log.i("searchment", "pay = $pays name = $nomProduit")
                                intent.putExtras(bundle)
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }
        // dismiss runs after startActivity, so the dialog closes behind the newly started screen.
        dismiss()
    }

}
