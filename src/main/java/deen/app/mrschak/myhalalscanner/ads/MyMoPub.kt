/*
 * Declares an empty class that has no fields, methods or behavior.
 */
package deen.app.mrschak.myhalalscanner.ads

class MyMoPub
