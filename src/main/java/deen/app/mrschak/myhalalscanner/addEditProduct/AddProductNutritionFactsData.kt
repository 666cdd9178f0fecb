/*
 * Lists the request parameter names of the optional nutrients and strips their shared prefix back
 * off. The array is built once, when the object is first used, by putting the prefix before each
 * bare name, so index order follows the written list. getShortName reverses that step for a single
 * name.
 */
package deen.app.mrschak.myhalalscanner.addEditProduct

/**
 * The nutrients that can be added as extra rows of the nutrition section. Entry i of
 * PARAMS_OTHER_NUTRIENTS is the parameter of entry i of the nutrients_array resource; the
 * lower-cased nutrients_array entry is the same short name.
 */
object AddProductNutritionFactsData {

    /**
     * Used both to build the array and in getShortName, so changing it changes the sent parameter
     * names and what removePrefix strips, together.
     */
    private const val PREFIX = "nutriment_"

    @JvmField
    val PARAMS_OTHER_NUTRIENTS: Array<String> = arrayOf(
            "alpha-linolenic-acid", "arachidic-acid", "arachidonic-acid",
            "behenic-acid", "bicarbonate", "biotin", "butyric-acid",
            "caffeine", "calcium", "capric-acid", "caproic-acid",
            "caprylic-acid", "casein", "cerotic-acid", "chloride",
            "cholesterol", "chromium", "copper",
            "dihomo-gamma-linolenic-acid", "docosahexaenoic-acid",
            "eicosapentaenoic-acid", "elaidic-acid", "erucic-acid",
            "fluoride", "fructose", "gamma-linolenic-acid", "glucose",
            "gondoic-acid", "iodine", "iron", "lactose",
            "lauric-acid", "lignoceric-acid", "linoleic-acid",
            "magnesium", "maltodextrins", "maltose", "manganese",
            "mead-acid", "melissic-acid", "molybdenum",
            "monounsaturated-fat", "montanic-acid", "myristic-acid",
            "nervonic-acid", "nucleotides", "oleic-acid", "omega-3-fat",
            "omega-6-fat", "omega-9-fat", "palmitic-acid",
            "pantothenic-acid", "ph", "phosphorus",
            "polyunsaturated-fat", "potassium", "selenium",
            "serum-proteins", "silica", "starch", "stearic-acid",
            "sucrose", "taurine", "trans-fat", "vitamin-a",
            "vitamin-b1", "vitamin-b12", "vitamin-b2", "vitamin-b6",
            "vitamin-b9", "vitamin-c", "vitamin-d", "vitamin-e",
            "vitamin-k", "zinc"
    ).map { PREFIX + it }.toTypedArray()

    // "nutriment_vitamin-c" gives "vitamin-c", the name the row is sent and stored under
    fun getShortName(param: String): String = param.removePrefix(PREFIX)
}
