package app.ui.helper

/**
 * Has no members, so it carries no state or behaviour.
 */
class OverviewHelper
