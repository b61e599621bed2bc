/*
 * Live class session fields: channel, app and chat ids, titles, tutor name, expected duration,
 * camera and orientation settings, and video quality flags.
 */
package co.valmera.app.data.model.liveClasses;

public class LiveSession {
    public int uid, expectedDuration, liveSessionId, entityId, cameraProfileMobile, orientationMode;
    public String channelName, appId, agoraId, chatId, title, tutorName, entityType;
    public boolean lowQuality, showVideo;
}
