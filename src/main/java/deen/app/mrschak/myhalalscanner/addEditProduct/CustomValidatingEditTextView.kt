/*
 * An edit text for a nutrient amount that carries three links set from outside: the nutrient name,
 * the unit spinner and the TextInputLayout around it. The spinner can come from the layout
 * attribute, found lazily through the root view, or be set directly. A directly set spinner takes
 * precedence, because the lookup only runs while no spinner is held.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Spinner
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputLayout
import deen.app.mrschak.myhalalscanner.R

/**
 * A nutrient value field: it knows the nutrient it stands for (entryName), the spinner that holds
 * its unit and the TextInputLayout around it. In a layout, app:attachedSpinner names the unit
 * spinner; rows made in code attach theirs with setAttachedSpinner.
 */
class CustomValidatingEditTextView : AppCompatEditText {

    private var mEntryName: String? = null
    private var mAttachedSpinner: Spinner? = null
    /**
     * Stays NO_ID for views made with the one-argument constructor, so their spinner can only come
     * from setAttachedSpinner.
     */
    private var attachedSpinnerId = View.NO_ID
    private var textInputLayout: TextInputLayout? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CustomValidatingEditTextView)
        attachedSpinnerId = a.getResourceId(R.styleable.CustomValidatingEditTextView_attachedSpinner, View.NO_ID)
        // The TypedArray is recycled as soon as the id has been read out of it.
        a.recycle()
    }

    val entryName: String?
        get() = mEntryName

    fun setEntryName(entryName: String?) {
        mEntryName = entryName
    }

    // The spinner named in the layout is looked up once the view sits in its hierarchy.
    val attachedSpinner: Spinner?
        get() {
            if (mAttachedSpinner == null && attachedSpinnerId != View.NO_ID) {
                // The search starts from the root view, so the spinner may sit anywhere in the
                // same view tree. A miss leaves the cache null, and the lookup is tried again on
                // the next read.
                mAttachedSpinner = rootView.findViewById(attachedSpinnerId)
            }
            return mAttachedSpinner
        }

    fun setAttachedSpinner(spinner: Spinner?) {
        mAttachedSpinner = spinner
    }

    fun setTextInputLayout(textInputLayout: TextInputLayout?) {
        this.textInputLayout = textInputLayout
    }
}
