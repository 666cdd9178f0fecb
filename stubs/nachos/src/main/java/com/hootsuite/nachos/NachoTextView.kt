// Stand-in for com.hootsuite.nachos.NachoTextView (the nachos chip library, which no registry here
// serves). Own code with only the members the app calls: an EditText whose entries, separated by
// its chip terminators, are its chips.
package com.hootsuite.nachos

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import com.hootsuite.nachos.validator.ChipifyingNachoValidator

/**
 * The library's view is a MultiAutoCompleteTextView that draws each chip as a span; this stub is a
 * plain EditText, so chips show only as separated text.
 */
class NachoTextView : EditText {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    private val chipTerminators = LinkedHashSet<Char>()
    private var nachoValidator: ChipifyingNachoValidator? = null

    // Every terminator ends a chip here, whatever the behaviour asked for.
    fun addChipTerminator(character: Char, behavior: Int) {
        chipTerminators.add(character)
    }

    fun setNachoValidator(validator: ChipifyingNachoValidator?) {
        nachoValidator = validator
    }

    // Chips are plain text here, so they can always be edited in place: nothing to switch on.
    fun enableEditChipOnTouch(moveChipToEnd: Boolean, chipifyUnterminatedTokens: Boolean) {
    }

    /** The chips: the trimmed, non-empty entries between terminators. */
    val chipValues: List<String>
        get() {
            val value = text?.toString() ?: ""
            if (chipTerminators.isEmpty()) return listOfNotNull(value.trim().ifEmpty { null })
            return value.split(*chipTerminators.toCharArray()).map { it.trim() }.filter { it.isNotEmpty() }
        }

    /**
     * The text after the last terminator is a chip already (see chipValues); the validator only
     * drops the empty entries that stray terminators leave.
     */
    fun chipifyAllUnterminatedTokens() {
        val validator = nachoValidator ?: return
        val current = text?.toString() ?: return
        val fixed = validator.fixText(current, chipTerminators.firstOrNull() ?: ',')
        if (fixed != current) setText(fixed)
    }

    /** Shows the given chips, joined by the first terminator (a comma when there is none). */
    fun setText(chipValues: List<String>?) {
        val separator = (chipTerminators.firstOrNull() ?: ',').toString()
        setText(chipValues?.joinToString(separator) ?: "")
    }
}
