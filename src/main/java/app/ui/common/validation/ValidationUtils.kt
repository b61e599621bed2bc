package app.ui.common.validation

object ValidationUtils {
    @JvmStatic
    fun isValid(text: String?) = !text.isNullOrBlank()
}
