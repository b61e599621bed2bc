package co.valmera.app.data.model.chatV2.filters

import java.io.Serializable

/** One option of the chat recipient filter (a recipient type, batch, course or special filter); equal by id. */
class UserType(val id: Int, val name: String?) : Serializable {
    /**
     * The name is ignored: the same id under another name is equal.
     */
    override fun equals(other: Any?) = other is UserType && other.id == id
    override fun hashCode() = id
}
