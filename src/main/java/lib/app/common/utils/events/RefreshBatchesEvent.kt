package lib.app.common.utils.events

/** Sent on the application's event bus when the tutor's batch list must be loaded again. */
class RefreshBatchesEvent
