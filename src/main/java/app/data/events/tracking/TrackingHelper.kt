/*
 * Has no state or methods; Dagger can only construct it.
 */
package app.data.events.tracking

import javax.inject.Inject

class TrackingHelper @Inject constructor()
