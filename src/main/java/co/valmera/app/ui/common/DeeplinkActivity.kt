package co.valmera.app.ui.common

/** The screen a deeplink names (sign-up sheet, study material, ...): PARAM_SCREEN, PARAM_ONE, PARAM_SOURCE. */
class DeeplinkActivity : PlainActivity()
