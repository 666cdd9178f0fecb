/*
 * Keeps a history of scanned products in one SQLite table, historique_table, with one row per
 * product keyed by its num column. addToHistorique writes a HistoriqueObj by column name. The
 * three methods that build HistoriqueObj instances read the cursor back by fixed column index.
 * Because of that split, the name constants, the index constants and the column order in
 * HISTORIQUE_TABLE_CREATE must stay in step. The helper creates the table on first open and drops
 * and recreates it whenever the version rises, which discards stored rows.
 */
package deen.app.mrschak.myhalalscanner.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log

/**
 * The Context goes straight to SQLiteOpenHelper. The database file is opened on the first
 * readableDatabase or writableDatabase access, and onCreate or onUpgrade runs at that moment,
 * before any query here.
 */
class MyHistoriqueDatabaseHandler(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, VERSION_BDD) {
    /**
     * Returns every row in whatever order SQLite yields, since the query has no ORDER BY, with one
     * new HistoriqueObj per row. On an empty table moveToFirst is false, so the loop is skipped
     * and an empty list comes back.
     */
    fun getAllMyHistorique(): List<HistoriqueObj> {
        val historiqueList: ArrayList<HistoriqueObj> = ArrayList()
        // Opens the database through writableDatabase although it only reads. The table name is
        // written literally here, so it must match HISTORIQUE_TABLE.
        val cursor = this.writableDatabase.rawQuery("SELECT * FROM historique_table", null)
        if (cursor.moveToFirst()) {
            do {
                val historique = HistoriqueObj()
                // Reads go by index, not by name, so they depend on the column order set in
                // HISTORIQUE_TABLE_CREATE.
                historique.num = cursor.getString(NUM_COL_NUMBRE)
                historique.nom = cursor.getString(NOM_COL_NUMBRE)
                historique.date = cursor.getString(DATE_COL_NUMBRE)
                historique.imagePath = cursor.getString(IMAGE_PATH_COL_NUMBRE)
                historique.genericName = cursor.getString(GENERICNAME_COL_NUMBRE)
                historique.marque = cursor.getString(MARQUE_COL_NUMBRE)
                historique.ingredients = cursor.getString(INGREDIENTS_COL_NUMBRE)
                historique.traces = cursor.getString(TRACES_COL_NUMBRE)
                historique.imageIngredientsPath = cursor.getString(IMAGE_INGREDIENTS_PATH_COL_NUMBRE)
                historique.wordListToColorRed = cursor.getString(WORD_LIST_COLOR_RED_COL_NUMBRE)
                historique.wordListToColorOrange =
                    cursor.getString(WORD_LIST_COLOR_ORANGE_COL_NUMBRE)
                historique.wordListToColorGrey = cursor.getString(WORD_LIST_COLOR_GREY_COL_NUMBRE)
                historique.wordListToColorOrangeTraces =
                    cursor.getString(WORD_LIST_COLOR_ORANGE_TRACES_COL_NUMBRE)
                historique.imagePathSmall = cursor.getString(IMAGE_PATH_SMALL_COL_NUMBRE)
                // isIngredientsListCompleted and statut are the two INTEGER columns, so they are
                // read with getInt. Every other column is TEXT and is read with getString.
                historique.isIngredientsListCompleted =
                    cursor.getInt(IS_INGREDIENT_LIST_COMPLETED_COL_NUMBRE)
                historique.explicationNotHalal = cursor.getString(EXPLICATION_NOT_HALAL_COL_NUMBRE)
                historique.explicationMashbooh = cursor.getString(EXPLICATION_MASHBOOH_COL_NUMBRE)
                historique.explicationUnknown = cursor.getString(EXPLICATION_UNKNOWN_COL_NUMBRE)
                historique.explicationTraces = cursor.getString(EXPLICATION_TRACES_COL_NUMBRE)
                historique.label = cursor.getString(LABEL_COL_NUMBRE)
                historique.statut = cursor.getInt(STATUT_COL_NUMBRE)
                historique.category = cursor.getString(CATEGORY_COL_NUMBRE)
                historique.country = cursor.getString(COUNTRY_COL_NUMBRE)
                historiqueList.add(historique)
            } while (cursor.moveToNext())
        }
        cursor.close()
        return historiqueList
    }

    /**
     * Counts rows by opening a cursor over the whole table and reading its count. The count is
     * taken inside also, which lets the cursor be closed before the value is returned. For
     * example, after three inserts with distinct num values this returns 3.
     */
    val historiqueCount: Int
        get() {
            return with(
                readableDatabase.rawQuery(
                    "SELECT  * FROM $HISTORIQUE_TABLE",
                    null
                )
            ) {
                this.count.also {
                    close()
                }
            }
        }

    /**
     * SQLiteOpenHelper calls this only when the database has no schema yet; onUpgrade also calls
     * it after dropping the table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(HISTORIQUE_TABLE_CREATE)
    }

    /**
     * Each put pairs a column-name constant with its field, so unlike the reads this does not
     * depend on column order. num is the primary key, so an object whose num is already stored
     * makes insert fail and return -1 instead of replacing the row. That result is not checked, so
     * the earlier row stays unchanged.
     */
    fun addToHistorique(historiqueObj: HistoriqueObj) {
        val contentValues = ContentValues()
        contentValues.put(NUM, historiqueObj.num)
        contentValues.put(NOM, historiqueObj.nom)
        contentValues.put(DATE, historiqueObj.date)
        contentValues.put(IMAGE_PATH, historiqueObj.imagePath)
        contentValues.put(GENERICNAME, historiqueObj.genericName)
        contentValues.put(MARQUE, historiqueObj.marque)
        contentValues.put(INGREDIENTS, historiqueObj.ingredients)
        contentValues.put(TRACES, historiqueObj.traces)
        contentValues.put(IMAGE_INGREDIENTS_PATH, historiqueObj.imageIngredientsPath)
        contentValues.put(WORD_LIST_COLOR_RED, historiqueObj.wordListToColorRed)
        contentValues.put(WORD_LIST_COLOR_ORANGE, historiqueObj.wordListToColorOrange)
        contentValues.put(WORD_LIST_COLOR_GREY, historiqueObj.wordListToColorGrey)
        contentValues.put(WORD_LIST_COLOR_ORANGE_TRACES, historiqueObj.wordListToColorOrangeTraces)
        contentValues.put(IMAGE_PATH_SMALL, historiqueObj.imagePathSmall)
        contentValues.put(IS_INGREDIENT_LIST_COMPLETED, historiqueObj.isIngredientsListCompleted)
        contentValues.put(EXPLICATION_NOT_HALAL, historiqueObj.explicationNotHalal)
        contentValues.put(EXPLICATION_MASHBOOH, historiqueObj.explicationMashbooh)
        contentValues.put(EXPLICATION_UNKNOWN, historiqueObj.explicationUnknown)
        contentValues.put(EXPLICATION_TRACES, historiqueObj.explicationTraces)
        contentValues.put(LABEL, historiqueObj.label)
        contentValues.put(STATUT, historiqueObj.statut)
        contentValues.put(CATEGORY, historiqueObj.category)
        contentValues.put(COUNTRY, historiqueObj.country)
        this.writableDatabase.insert(HISTORIQUE_TABLE, null, contentValues)
        // Logs only the product name, read back from the ContentValues that were just inserted.
        Log.i("addToHistorique: ", " " + NOM + " : " + contentValues.get(NOM))
    }

    /**
     * Runs when VERSION_BDD is higher than the version recorded in the database file. The table is
     * dropped and rebuilt through onCreate, so every saved history row is lost rather than
     * migrated.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(HISTORIQUE_TABLE_DROP)
        onCreate(db)
    }

    /**
     * num is the primary key, so at most one row can match. No match gives a blank HistoriqueObj.
     */
    fun getHistoriqueItemWithNumber(numero: String): HistoriqueObj {
        // The ? placeholder binds numero as a value, so its characters are never parsed as part of
        // the SQL text.
        val cursor = this.readableDatabase.rawQuery(
            "SELECT * FROM historique_table WHERE num = ?",
            arrayOf(numero)
        )
        val historique = HistoriqueObj()
        // Only the first row is read; the primary key on num rules out a second match.
        if (cursor != null && cursor.moveToFirst()) {
            historique.num = cursor.getString(NUM_COL_NUMBRE)
            historique.nom = cursor.getString(NOM_COL_NUMBRE)
            historique.date = cursor.getString(DATE_COL_NUMBRE)
            historique.imagePath = cursor.getString(IMAGE_PATH_COL_NUMBRE)
            historique.genericName = cursor.getString(GENERICNAME_COL_NUMBRE)
            historique.marque = cursor.getString(MARQUE_COL_NUMBRE)
            historique.ingredients = cursor.getString(INGREDIENTS_COL_NUMBRE)
            historique.traces = cursor.getString(TRACES_COL_NUMBRE)
            historique.imageIngredientsPath = cursor.getString(IMAGE_INGREDIENTS_PATH_COL_NUMBRE)
            historique.wordListToColorRed = cursor.getString(WORD_LIST_COLOR_RED_COL_NUMBRE)
            historique.wordListToColorOrange =
                cursor.getString(WORD_LIST_COLOR_ORANGE_COL_NUMBRE)
            historique.wordListToColorGrey = cursor.getString(WORD_LIST_COLOR_GREY_COL_NUMBRE)
            historique.wordListToColorOrangeTraces =
                cursor.getString(WORD_LIST_COLOR_ORANGE_TRACES_COL_NUMBRE)
            historique.imagePathSmall = cursor.getString(IMAGE_PATH_SMALL_COL_NUMBRE)
            historique.isIngredientsListCompleted =
                cursor.getInt(IS_INGREDIENT_LIST_COMPLETED_COL_NUMBRE)
            historique.explicationNotHalal = cursor.getString(EXPLICATION_NOT_HALAL_COL_NUMBRE)
            historique.explicationMashbooh = cursor.getString(EXPLICATION_MASHBOOH_COL_NUMBRE)
            historique.explicationUnknown = cursor.getString(EXPLICATION_UNKNOWN_COL_NUMBRE)
            historique.explicationTraces = cursor.getString(EXPLICATION_TRACES_COL_NUMBRE)
            historique.label = cursor.getString(LABEL_COL_NUMBRE)
            historique.statut = cursor.getInt(STATUT_COL_NUMBRE)
            historique.category = cursor.getString(CATEGORY_COL_NUMBRE)
            historique.country = cursor.getString(COUNTRY_COL_NUMBRE)
        }
        // The cursor is closed whether or not a row matched; the returned object is built before
        // the close and does not depend on the cursor.
        cursor?.close()
        return historique
    }

    /**
     * nom is not unique, so when several rows share a name this reads the first row the cursor
     * returns. No match gives a blank HistoriqueObj.
     */
    fun getHistoriqueItemNamed(nom: String): HistoriqueObj {
        // The query text is built from HISTORIQUE_TABLE and NOM, while the name itself is bound
        // through ?.
        val cursor = this.readableDatabase.rawQuery("SELECT * FROM $HISTORIQUE_TABLE WHERE $NOM = ?", arrayOf(
            nom
        ))
        val historique = HistoriqueObj()
        // Columns are read by the same fixed indices as getAllMyHistorique, so this block must
        // change together with the other two readers.
        if (cursor != null && cursor.moveToFirst()) {
            historique.num = cursor.getString(NUM_COL_NUMBRE)
            historique.nom = cursor.getString(NOM_COL_NUMBRE)
            historique.date = cursor.getString(DATE_COL_NUMBRE)
            historique.imagePath = cursor.getString(IMAGE_PATH_COL_NUMBRE)
            historique.genericName = cursor.getString(GENERICNAME_COL_NUMBRE)
            historique.marque = cursor.getString(MARQUE_COL_NUMBRE)
            historique.ingredients = cursor.getString(INGREDIENTS_COL_NUMBRE)
            historique.traces = cursor.getString(TRACES_COL_NUMBRE)
            historique.imageIngredientsPath = cursor.getString(IMAGE_INGREDIENTS_PATH_COL_NUMBRE)
            historique.wordListToColorRed = cursor.getString(WORD_LIST_COLOR_RED_COL_NUMBRE)
            historique.wordListToColorOrange =
                cursor.getString(WORD_LIST_COLOR_ORANGE_COL_NUMBRE)
            historique.wordListToColorGrey = cursor.getString(WORD_LIST_COLOR_GREY_COL_NUMBRE)
            historique.wordListToColorOrangeTraces =
                cursor.getString(WORD_LIST_COLOR_ORANGE_TRACES_COL_NUMBRE)
            historique.imagePathSmall = cursor.getString(IMAGE_PATH_SMALL_COL_NUMBRE)
            historique.isIngredientsListCompleted =
                cursor.getInt(IS_INGREDIENT_LIST_COMPLETED_COL_NUMBRE)
            historique.explicationNotHalal = cursor.getString(EXPLICATION_NOT_HALAL_COL_NUMBRE)
            historique.explicationMashbooh = cursor.getString(EXPLICATION_MASHBOOH_COL_NUMBRE)
            historique.explicationUnknown = cursor.getString(EXPLICATION_UNKNOWN_COL_NUMBRE)
            historique.explicationTraces = cursor.getString(EXPLICATION_TRACES_COL_NUMBRE)
            historique.label = cursor.getString(LABEL_COL_NUMBRE)
            historique.statut = cursor.getInt(STATUT_COL_NUMBRE)
            historique.category = cursor.getString(CATEGORY_COL_NUMBRE)
            historique.country = cursor.getString(COUNTRY_COL_NUMBRE)
        }
        cursor?.close()
        return historique
    }

    /**
     * Returns true when at least one row has this num, because moveToFirst is false on an empty
     * result. Only existence matters, yet the query still selects every column.
     */
    fun hasItem(productNumber: String): Boolean {
        val cursor = this.readableDatabase.rawQuery(
            "SELECT * FROM historique_table WHERE num = ?",
            arrayOf(productNumber)
        )
        val found = cursor.moveToFirst()
        cursor.close()
        return found
    }

    /**
     * Removes every row but keeps the table and its schema, so later inserts work without onCreate
     * running again. It is issued through readableDatabase.
     */
    fun clearDatabase() {
        this.readableDatabase.execSQL("DELETE FROM historique_table")
    }

    /**
     * The argument is compared against the num column and bound through ?. Nothing is returned, so
     * callers cannot tell whether a row was removed; deleteProduct reports that.
     */
    fun deleteProduct2(name: String) {
        this.readableDatabase.execSQL("DELETE FROM historique_table WHERE " + NUM + " = ?", arrayOf(name))
    }

    fun deleteProduct(numProduct: String): Boolean {
        // The where clause joins a leading space, NUM and a placeholder into " num = ?", and
        // numProduct is bound to it.
        val deletedRows = this.writableDatabase.delete(HISTORIQUE_TABLE, " " + NUM + " = ?", arrayOf(numProduct))
        // delete returns the number of rows removed. Because num is the primary key, that number
        // is 0 or 1, so an unknown num gives false.
        return deletedRows > 0
    }

    /**
     * Each plain name constant is a column name used by addToHistorique and in some queries. Each
     * _COL_NUMBRE constant is that column's 0-based position in HISTORIQUE_TABLE_CREATE. For
     * example, category is the twenty-second column listed, so CATEGORY_COL_NUMBRE is 21. Adding a
     * column means appending it to the CREATE string, adding both constants and raising
     * VERSION_BDD, which wipes existing rows through onUpgrade.
     */
    companion object {
        /**
         * Defines 23 columns, so the valid indices run from 0 for num to 22 for country. IF NOT
         * EXISTS makes a repeat call harmless.
         */
        private const val HISTORIQUE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS historique_table (num TEXT PRIMARY KEY, nom TEXT, date TEXT, image_path TEXT, generic_name TEXT, marque TEXT, ingredients TEXT, traces TEXT, image_ingredients_path TEXT, word_list_color_red TEXT, word_list_color_orange TEXT, word_list_color_grey TEXT, word_list_color_orange_traces TEXT, image_path_small TEXT, isIngredientsListCompleted INTEGER, explicationNotHalal TEXT, explicationMashbooh TEXT, explicationUnknown TEXT, explicationTraces TEXT, label TEXT, statut INTEGER, category TEXT, country TEXT);"
        private const val CATEGORY = "category"
        private const val CATEGORY_COL_NUMBRE = 21
        private const val COUNTRY = "country"
        private const val COUNTRY_COL_NUMBRE = 22
        /**
         * A relative name, so SQLiteOpenHelper places the file in the app's default database
         * directory.
         */
        private const val DATABASE_NAME = "historique.db"
        private const val DATE = "date"
        private const val DATE_COL_NUMBRE = 2
        private const val EXPLICATION_MASHBOOH = "explicationMashbooh"
        private const val EXPLICATION_MASHBOOH_COL_NUMBRE = 16
        private const val EXPLICATION_NOT_HALAL = "explicationNotHalal"
        private const val EXPLICATION_NOT_HALAL_COL_NUMBRE = 15
        private const val EXPLICATION_TRACES = "explicationTraces"
        private const val EXPLICATION_TRACES_COL_NUMBRE = 18
        private const val EXPLICATION_UNKNOWN = "explicationUnknown"
        private const val EXPLICATION_UNKNOWN_COL_NUMBRE = 17
        private const val GENERICNAME = "generic_name"
        private const val GENERICNAME_COL_NUMBRE = 4
        private const val HISTORIQUE_TABLE = "historique_table"
        private const val IMAGE_INGREDIENTS_PATH = "image_ingredients_path"
        private const val IMAGE_INGREDIENTS_PATH_COL_NUMBRE = 8
        private const val IMAGE_PATH = "image_path"
        private const val IMAGE_PATH_COL_NUMBRE = 3
        private const val IMAGE_PATH_SMALL = "image_path_small"
        private const val IMAGE_PATH_SMALL_COL_NUMBRE = 13
        private const val INGREDIENTS = "ingredients"
        private const val INGREDIENTS_COL_NUMBRE = 6
        private const val IS_INGREDIENT_LIST_COMPLETED = "isIngredientsListCompleted"
        private const val IS_INGREDIENT_LIST_COMPLETED_COL_NUMBRE = 14
        private const val LABEL = "label"
        private const val LABEL_COL_NUMBRE = 19
        private const val MARQUE = "marque"
        private const val MARQUE_COL_NUMBRE = 5
        /**
         * Used only by onUpgrade. IF EXISTS keeps it from failing when the table is absent.
         */
        private const val HISTORIQUE_TABLE_DROP = "DROP TABLE IF EXISTS 'historique_table'"
        private const val NOM = "nom"
        private const val NOM_COL_NUMBRE = 1
        private const val NUM = "num"
        private const val NUM_COL_NUMBRE = 0
        private const val STATUT = "statut"
        private const val STATUT_COL_NUMBRE = 20
        private const val TRACES = "traces"
        private const val TRACES_COL_NUMBRE = 7
        /**
         * Stored in the database file; raising it is what triggers onUpgrade and its
         * drop-and-recreate.
         */
        private const val VERSION_BDD = 1
        private const val WORD_LIST_COLOR_GREY = "word_list_color_grey"
        private const val WORD_LIST_COLOR_GREY_COL_NUMBRE = 11
        private const val WORD_LIST_COLOR_ORANGE = "word_list_color_orange"
        private const val WORD_LIST_COLOR_ORANGE_COL_NUMBRE = 10
        private const val WORD_LIST_COLOR_ORANGE_TRACES = "word_list_color_orange_traces"
        private const val WORD_LIST_COLOR_ORANGE_TRACES_COL_NUMBRE = 12
        private const val WORD_LIST_COLOR_RED = "word_list_color_red"
        private const val WORD_LIST_COLOR_RED_COL_NUMBRE = 9
    }
}
