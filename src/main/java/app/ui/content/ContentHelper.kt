/*
 * An empty class with no state, members or constructor parameters.
 */
package app.ui.content

class ContentHelper
