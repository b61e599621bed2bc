package app.util.event

/** Asks the screens showing server data to fetch it again. */
class RefreshEvent
