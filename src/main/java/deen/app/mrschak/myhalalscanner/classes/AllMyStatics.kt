/*
 * Holds shared string keys and one Int request code as constants in a single object, so different
 * screens can agree on the names of bundle extras, settings and product or nutrient fields. The
 * object has no state and no methods; it is only read. CustomDialogClass uses PRODUCT_CODE,
 * PARAM_EDIT_OR_NEW with PARAM_NEW or PARAM_EDIT, PAYS and NOM_PRODUIT when it fills the Bundle
 * for the next activity. A key is matched by its exact text, so sender and receiver stay in step
 * only if both use the same constant. Some values repeat literals written elsewhere: SCAN, SEARCH
 * and EDIT hold the same text as the whereToGo strings that CustomDialogClass compares. Changing
 * one side without the other breaks that match.
 */
package deen.app.mrschak.myhalalscanner.classes

object AllMyStatics {

    /**
     * These are key strings for the current language, the default language and night mode. Because
     * keys are matched by their exact text, changing a value stops it from matching anything
     * already written under the old text.
     */
    const val CURRENT_LANGAGE = "langue_actuelle"
    const val DEFAULT_LANGAGE = "langue_par_default"
    const val DEFAUL_RECUPERE = "langage_deja_recuperer"
    const val MODE_NIGHT = "mode_night"


    /**
     * These additive-category keys are camelCase French words, unlike the hyphenated nutrient keys
     * further down. Any comparison against them must use this exact spelling.
     */
    const val AGENTTEXTURE = "agentDeTexture"
    const val ACIDIFIANT = "acidifiant"
    const val ANTIOXIDANT = "antioxidant"
    const val EDULCORANT = "edulcorant"
    const val COLORANT = "colorant"
    const val CONSERVATEUR = "conservateur"
    const val EXHAUSTEURGOUT = "exhausteurDeGout"

    /**
     * These are diet and label keys. VEGAN and VEGE use the different French words vegetalien and
     * vegetarien, so they are two separate keys and not aliases.
     */
    const val LACTOSE = "lactose"
    const val HALAL = "halal"
    const val CASHER = "casher"
    const val VEGAN = "vegetalien"
    const val VEGE = "vegetarien"


    /**
     * PARAM_NEW and PARAM_EDIT are the values sent under the PARAM_EDIT_OR_NEW extra.
     * CustomDialogClass sends PARAM_NEW when its second button shows the add string and PARAM_EDIT
     * when it shows the edit string, and each time it also sends PRODUCT_CODE.
     */
    const val PARAM_NEW = "new_product"
    const val PARAM_EDIT_OR_NEW = "edit_or_new"
    const val PARAM_EDIT = "edit_product"
    /**
     * This is the same text as the literal that CustomDialogClass.onCreate checks whereToGo
     * against.
     */
    const val EDIT = "edit"

    /**
     * PRODUCT_BRAND and PRODUCT_LABELS are internal, so only code in this module can refer to
     * them. PRODUCT_STORE is public.
     */
    internal const val PRODUCT_BRAND = "produit_brand"
    internal const val PRODUCT_LABELS = "produit_labels"
    const val PRODUCT_STORE = "produit_store"

    /**
     * Nutrient keys are lowercase words joined by hyphens, as in saturated-fat, unlike the French
     * snake_case product keys. Each one must match its field name character for character.
     */
    const val ENERGY = "energy"
    const val FRUCTOSE = "fructose"
    const val FAT = "fat"
    const val SALT = "salt"
    const val SUGARS = "sugars"
    const val STARCH = "starch"
    const val SATURATED_FAT = "saturated-fat"
    const val CARBOHYDRATES = "carbohydrates"

    /**
     * There is one plain RISK key, the RISK_NOIR variant and numbered variants running from 1 to
     * 5.
     */
    const val RISK = "risk"
    const val RISK_NOIR  = "riskNoir"
    const val RISK1 = "risk1"
    const val RISK2 = "risk2"
    const val RISK3 = "risk3"
    const val RISK4 = "risk4"
    const val RISK5 = "risk5"

    /**
     * These three values name the front, nutrition and ingredients images, which line up with
     * PRODUCT_IMAGE_PATH, PRODUCT_IMAGE_NUTRITION_PATH and PRODUCT_IMAGE_INGREDIENTS_PATH below.
     */
    const val NUTRITION_IMAGE = "nutrition"
    const val INGREDIENTS_IMAGE = "ingredients"
    const val FRONT_IMAGE = "front"
    const val CAME_FROM = "venuDou"
    const val CAME_FROM_MAIN = "venuDeMain"
    const val NOM = "nom"
    const val NUM = "num"

    const val URL = "url"
    const val ID = "id"
    const val TITLE = "title"
    const val TYPE = "type"
    const val CATEGORY = "category"
    const val EMAIL_TEXT = "text"
    const val POSITION = "position"
    const val LANGUAGE_HAS_CHANGED = "language_has_changed"
    const val OBJECT = "objet"
    const val INVERSER = "inverser"

    /**
     * This is the only Int here; the others are Strings. Request codes are matched by value, so
     * this one must differ from any other request code used by the same screen.
     */
    const val MY_PERMISSIONS_REQUEST_CAMERA = 1

    /**
     * This is the extra key for the product code. CustomDialogClass puts codeProduit under it for
     * both AddProductActivity and TransitionClass.
     */
    const val PRODUCT_CODE = "produit_code"
    internal const val P = "YOUR_PASSWORD"
    internal const val U = "example-user"

    /**
     * Product field keys share the produit_ prefix. The value of PRODUCT_COUNTRIES_SOLD is the
     * singular produit_country_sold, so match on the value and not on the constant's name.
     */
    const val PRODUCT_NAME = "produit_nom"
    const val PRODUCT_QUANTITY = "produit_quantity"
    const val PRODUCT_CATEGORIES = "produit_categories"
    const val PRODUCT_LANGUAGE = "produit_langage"
    const val PRODUCT_INGREDIENTS = "produit_ingredients"
    const val PRODUCT_PACKAGING = "produit_packaging"
    const val PRODUCT_IMAGE_PATH = "produit_image_path"
    const val PRODUCT_IMAGE_NUTRITION_PATH = "produit_image_nutrition_path"
    const val PRODUCT_IMAGE_INGREDIENTS_PATH = "produit_image_ingredients_path"
    const val PRODUCT_NUTRITION_DATA_PER = "produit_nutrition_data_per"
    const val PRODUCT_NO_NUTRITION_DATA = "produit_no_nutrition_data"
    const val PRODUCT_SERVING_SIZE = "produit_serving_size"
    const val PRODUCT_EMB_CODE = "produit_emb_code"
    const val PRODUCT_COUNTRIES_SOLD = "produit_country_sold"
    const val PRODUCT_TRACES = "produit_traces"
    const val PRODUCT_MANUFACTURING_PLACE = "produit_manufacturing_place"
    const val PRODUCT_PURCHASED_PLACE = "produit_purchased_place"
    const val PRODUCT_ORIGINE_INGREDIENTS = "produit_origine_ingredients"
    const val PRODUCT_LINK = "produit_link"
    /**
     * This is the extra key for the country part of a search retry. CustomDialogClass fills it
     * with the text before the first ??? in codeProduit.
     */
    const val PAYS = "pays"


    /**
     * SCAN and SEARCH hold the same text as the whereToGo literals in CustomDialogClass.onClick,
     * including the spelling serach. These values and those literals have to change together.
     */
    const val SCAN = "scan"
    const val SEARCH = "serach"
    const val SHAREDPREFERENCES = "betweenFragments"
    const val SHOW_ALTERNATIVES = "show_alternatvies"
    const val SHOW_ALTERNATIVES_LOADED = "show_alternatvies_loaded"
    const val TRI = "tri"
    const val PREFS = "PREFS"
    const val INTOLERANCE = "intolerances"


    const val LAYOUT = "layout"
    /**
     * This is the extra key for the product name in a search retry. CustomDialogClass sends an
     * empty string under it when codeProduit has nothing after a ??? separator.
     */
    const val NOM_PRODUIT = "nom_produit"

    /**
     * Every constant from here to the end of the object is internal, so it is visible only inside
     * this module.
     */
    internal const val NUTRITION_SCORE_UK = "nutrition-score-uk"
    internal const val NUTRITION_SCORE_FR = "nutrition-score-fr"
    internal const val FRUITS_VEGETABLES_NUTS = "fruits-vegetables-nuts"
    internal const val FIBER = "fiber"
    internal const val PROTEINS = "proteins"
    internal const val CARBON_FOOTPRINT = "carbon-footprint"
    internal const val MISCELLANEOUS = "miscellaneous"

    // Nutrition facts
    internal const val CAFFEINE = "caffeine"
    internal const val TAURINE = "taurine"
    internal const val MALTODEXTRINS = "maltodextrins"
    internal const val GLYCEMIC_INDEX = "glycemic-index"
    internal const val WATER_HARDNESS = "water-hardness"

    internal const val POTASSIUM = "potassium"
    internal const val BICARBONATE = "bicarbonate"
    internal const val CHLORIDE = "chloride"
    internal const val SILICA = "silica"
    internal const val FLUORIDE = "fluoride"

    // Vitamins
    internal const val VITAMIN_A = "vitamin-a"
    internal const val BETA_CAROTENE = "beta-carotene"
    internal const val VITAMIN_D = "vitamin-d"
    internal const val VITAMIN_E = "vitamin-e"
    internal const val VITAMIN_K = "vitamin-k"
    internal const val VITAMIN_C = "vitamin-c"
    internal const val VITAMIN_B1 = "vitamin-b1"
    internal const val VITAMIN_B2 = "vitamin-b2"
    internal const val VITAMIN_PP = "vitamin-pp"
    internal const val VITAMIN_B6 = "vitamin-b6"
    internal const val VITAMIN_B9 = "vitamin-b9"
    internal const val VITAMIN_B12 = "vitamin-b12"
    internal const val BIOTIN = "biotin"
    internal const val PANTOTHENIC_ACID = "pantothenic-acid"


    internal const val SODIUM = "sodium"
    internal const val ALCOHOL = "alcohol"
    internal const val COCOA = "cocoa"

    // Fatty acid
    internal const val BUTYRIC_ACID = "butyric-acid"  //4:0
    /**
     * The saturated acids run in order of chain length. The 4:0 note on BUTYRIC_ACID gives the
     * number of carbon atoms and the number of double bonds.
     */
    internal const val CAPROIC_ACID = "caproic-acid"
    internal const val CAPRYLIC_ACID = "caprylic-acid"
    internal const val CAPRIC_ACID = "capric-acid"
    internal const val LAURIC_ACID = "lauric-acid"
    internal const val MYRISTIC_ACID = "myristic-acid"
    internal const val PALMITIC_ACID = "palmitic-acid"
    internal const val STEARIC_ACID = "stearic-acid"
    internal const val ARACHIDIC_ACID = "arachidic-acid"
    internal const val BEHENIC_ACID = "behenic-acid"
    internal const val LIGNOCERIC_ACID = "lignoceric-acid"
    internal const val CEROTIC_ACID = "cerotic-acid"

    internal const val MONTANIC_ACID = "montanic-acid"
    internal const val MELISSIC_ACID = "melissic-acid"


    /**
     * These three are omega-3 acids. The trailing notes give carbons:double bonds, for example
     * 22:6 for docosahexaenoic acid.
     */
    internal const val ALPHA_LINOLENIC_ACID = "alpha-linolenic-acid"  //18:3
    internal const val EICOSAPENTAENOIC_ACID = "eicosapentaenoic-acid"  //20:5
    internal const val DOCOSAHEXAENOIC_ACID = "docosahexaenoic-acid"  //22:6

    /**
     * Oleic through nervonic, including mead acid at 20:3, are omega-9 acids, the same family that
     * OMEGA_9_FAT names below.
     */
    internal const val OLEIC_ACID = "oleic-acid"      //18:1
    internal const val ELAIDIC_ACID = "elaidic-acid"
    internal const val GONDOIC_ACID = "gondoic-acid"

    internal const val MEAD_ACID = "mead-acid"     // 20:3
    internal const val ERUCIC_ACID = "erucic-acid"
    internal const val NERVONIC_ACID = "nervonic-acid"


    /**
     * Linoleic through arachidonic are omega-6 acids, the family that OMEGA_6_FAT names below.
     */
    internal const val LINOLEIC_ACID = "linoleic-acid"
    internal const val GAMMA_LINOLENIC_ACID = "gamma-linolenic-acid"
    internal const val DIHOMO_GAMMA_LINOLENIC_ACID = "dihomo-gamma-linolenic-acid"
    internal const val ARACHIDONIC_ACID = "arachidonic-acid"

    internal const val NUCLEOTIDES = "nucleotides"

    // Other nutrition facts
    internal const val POLYOLS = "polyols"
    internal const val PH = "ph"
    internal const val CASEIN = "casein"
    internal const val SERUM_PROTEINS = "serum-proteins"
    internal const val CHOLESTEROL = "cholesterol"
    internal const val COLLAGEN_MEAT_PROTEIN_RATIO = "collagen-meat-protein-ratio"
    internal const val CHROMIUM = "chromium"
    internal const val MOLYBDENUM = "molybdenum"
    internal const val IODINE = "iodine"
    internal const val SELENIUM = "selenium"



    // Minerals
    internal const val MANGANESE = "manganese"
    internal const val IRON = "iron"
    internal const val COPPER = "copper"
    internal const val ZINC = "zinc"
    internal const val MAGNESIUM = "magnesium"
    internal const val CALCIUM = "calcium"
    internal const val PHOSPHORUS = "phosphorus"
    internal const val CHLOROPHYL = "chlorophyl"

    // Energy
    internal const val ENERGY_FROM_FAT = "energy-from-fat"


    // Omegas
    internal const val OMEGA_9_FAT = "omega-9-fat"
    /**
     * The omega and fat-type keys name totals, while the single fatty acids above name their
     * parts. Both levels can appear as separate fields.
     */
    internal const val OMEGA_6_FAT = "omega-6-fat"
    internal const val OMEGA_3_FAT = "omega-3-fat"
    internal const val MONOUNSATURATED_FAT = "monounsaturated-fat"
    internal const val POLYUNSATURATED_FAT = "polyunsaturated-fat"
    internal const val TRANS_FAT = "trans-fat"

    // Carbohydrate
    internal const val MALTOSE = "maltose"
    internal const val SUCROSE = "sucrose"
    internal const val GLUCOSE = "glucose"
}
