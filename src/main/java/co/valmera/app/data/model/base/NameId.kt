/*
 * Holds one nullable, mutable name; overview subcategories are lists of these.
 */
package co.valmera.app.data.model.base

class NameId(var name: String? = null)
