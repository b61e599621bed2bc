/*
 * Serializable chat participant: display name, image URL and numeric user id.
 */
package co.valmera.app.data.model.chat;

import java.io.Serializable;

public class DbParticipant implements Serializable {
    public String name, imageUrl;
    public int userId;
}
