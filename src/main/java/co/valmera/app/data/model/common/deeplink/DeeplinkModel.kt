/*
 * Mutable deeplink target: a screen name, up to three parameters and a source, all nullable.
 */
package co.valmera.app.data.model.common.deeplink

class DeeplinkModel {
    var screen: String? = null
    var paramOne: String? = null
    var paramTwo: String? = null
    var paramThree: String? = null
    var paramSource: String? = null
}
