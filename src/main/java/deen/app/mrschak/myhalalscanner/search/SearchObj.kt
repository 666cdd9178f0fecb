/*
 * Holds one product search result: name, brand, store, product code, and full and small image
 * paths. The empty constructor leaves every lateinit field unset, so each one must be assigned
 * before it is read.
 */
package deen.app.mrschak.myhalalscanner.search

class SearchObj {
    lateinit var nomProduit: String
    lateinit var imagePath: String
    lateinit var store: String
    lateinit var codeProduit: String
    lateinit var imagePathSmall: String
    lateinit var brand: String

    constructor()

    constructor(nom: String, brand: String, imgPAth: String, stor: String, code_produit: String, image_path_small: String){
        this.nomProduit = nom
        this.imagePath = imgPAth
        this.store = stor
        this.codeProduit = code_produit
        this.imagePathSmall = image_path_small
        this.brand = brand
    }
}
