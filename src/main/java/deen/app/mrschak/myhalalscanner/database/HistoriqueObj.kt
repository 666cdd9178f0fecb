package deen.app.mrschak.myhalalscanner.database

/**
 * One row of the scan history (historique_table). Every field defaults to empty, so
 * HistoriqueObj() gives a blank record that MyHistoriqueDatabaseHandler fills column by column.
 */
class HistoriqueObj(
    var num: String = "",
    var date: String = "",
    var nom: String = "",
    var genericName: String = "",
    var marque: String = "",
    var label: String = "",
    var imagePath: String = "",
    var imagePathSmall: String = "",
    var ingredients: String = "",
    var traces: String = "",
    var imageIngredientsPath: String = "",
    var wordListToColorRed: String = "",
    var wordListToColorOrange: String = "",
    var wordListToColorGrey: String = "",
    var wordListToColorOrangeTraces: String = "",
    var isIngredientsListCompleted: Int = 0,
    var explicationNotHalal: String = "",
    var explicationMashbooh: String = "",
    var explicationUnknown: String = "",
    var explicationTraces: String = "",
    var statut: Int = 0,
    var category: String = "",
    var country: String = ""
)
