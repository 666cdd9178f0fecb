// Stand-in for com.hootsuite.nachos.validator.ChipifyingNachoValidator (the nachos chip library,
// which no registry here serves). Own code: tidies a NachoTextView's text into its chips.
package com.hootsuite.nachos.validator

/**
 * Unlike the library class, this one implements no validator interface.
 */
class ChipifyingNachoValidator {

    // ",a,,b," becomes "a,b": entries are kept as typed, empty ones between separators are dropped.
    fun fixText(text: String, separator: Char): String =
        text.split(separator).filter { it.isNotBlank() }.joinToString(separator.toString())
}
