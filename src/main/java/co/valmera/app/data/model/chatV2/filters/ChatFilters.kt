package co.valmera.app.data.model.chatV2.filters

/** The options the chat recipients can be filtered by. */
class ChatFilters(
    val recipientTypes: List<UserType>,
    val batches: List<UserType>,
    val courses: List<UserType>,
    val specialFilters: List<UserType>
)
