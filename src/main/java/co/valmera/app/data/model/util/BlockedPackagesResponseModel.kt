/*
 * Response listing blocked package names inside a nested data object.
 */
package co.valmera.app.data.model.util

class BlockedPackagesResponseModel(val data: Data) {
    class Data(val blockedPackages: ArrayList<String>)
}
