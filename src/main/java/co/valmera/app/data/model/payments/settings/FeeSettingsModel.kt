/*
 * Fee settings wrapper holding a single tax value as a float.
 */
package co.valmera.app.data.model.payments.settings

class FeeSettingsModel(val feeSettings: FeeSettings) {
    class FeeSettings(val tax: Float)
}
