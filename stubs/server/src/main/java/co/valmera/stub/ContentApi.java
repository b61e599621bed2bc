/*
 * Builds the live-class join answer, HLS playlists and receipts from the content and course data,
 * and the live and zoom cards for course overviews. The constructor sets itself as
 * courses.content, so a CourseApi must be made first. A class starts startsInMinutes after this
 * object was created, and the wait is rounded up to whole minutes: 61 seconds left gives (61000 +
 * 59999) / 60000 = 2. The channel name is fixed per course and class, but agoraId and chatId are
 * new random UUIDs on every call. A playlist lists seconds / segmentSeconds whole segments and
 * drops any remainder.
 */
package co.valmera.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.UUID;

/**
 * The course screen's live classes, offline downloads and payment receipts. A live card of an overview is usable
 * as the signed-in user may use it: a buyer joins, the course's tutor goes live while the tutor's live minutes
 * cover the class. Classes are scheduled from the moment this stand-in starts. Downloads fetch a hosted video's
 * playlist, and a buyer fetches the receipt of a purchase.
 */
final class ContentApi {

    private final JsonObject data = StubServer.data("content");
    /** The course catalogue's tutors and purchases. */
    private final JsonObject catalogue = StubServer.data("course");
    private final CourseApi courses;
    private final long started = System.currentTimeMillis();

    ContentApi(StubServer server, CourseApi courses) {
        this.courses = courses;
        courses.content = this;
        server.route("POST", "/courses/{id}/live", request -> {
            StubServer.Session session = request.session();
            int courseId = request.pathInt("id");
            JsonObject live = live(courseId);
            JsonObject card = courses.course(courseId).getAsJsonObject("liveCard");
            if (live == null || card == null) {
                throw new StubServer.HttpError(404, "No live class in course " + courseId);
            }
            String refusal = refusal(session, courseId, live);
            if (refusal != null) {
                throw new StubServer.HttpError(403, refusal);
            }
            long wait = (start(live) - System.currentTimeMillis() + 59_999) / 60_000;
            if (wait > 0) {
                throw new StubServer.HttpError(403, "The live class starts in " + wait + " minutes");
            }
            boolean host = owns(session, courseId);
            JsonObject settings = data.getAsJsonObject("liveSettings");
            JsonObject answer = new JsonObject();
            answer.add("uid", session.user.get("id"));
            answer.addProperty("channelName", "course-" + courseId + "-" + live.get("id").getAsInt());
            answer.add("appId", settings.get("appId"));
            answer.addProperty("agoraId", UUID.randomUUID().toString());
            answer.addProperty("chatId", UUID.randomUUID().toString());
            answer.add("title", card.get("text"));
            answer.add("tutorName", catalogue.getAsJsonObject("tutors")
                    .getAsJsonObject(courses.course(courseId).get("tutorId").getAsString()).get("name"));
            answer.add("expectedDuration", live.get("minutes"));
            answer.add("liveSessionId", live.get("id"));
            answer.addProperty("entityType", "COURSE");
            answer.addProperty("entityId", courseId);
            answer.add("cameraProfileMobile", settings.get(host ? "hostCameraProfile" : "viewerCameraProfile"));
            answer.addProperty("lowQuality", !host);
            answer.add("orientationMode", settings.get("orientationMode"));
            answer.addProperty("showVideo", host);
            return answer;
        });
        server.route("GET", "/videos/{name}", request -> {
            request.session();
            String name = request.path.get("name");
            JsonObject video = data.getAsJsonObject("videos").getAsJsonObject(name);
            if (video == null) {
                throw new StubServer.HttpError(404, "No video " + name);
            }
            int segment = video.get("segmentSeconds").getAsInt();
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + segment + "\n");
            for (int i = 0; i < video.get("seconds").getAsInt() / segment; i++) {
                playlist.append("#EXTINF:").append(segment).append(",\n").append(name.replace(".m3u8", "-" + i + ".ts\n"));
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("name", name);
            answer.addProperty("playlist", playlist.append("#EXT-X-ENDLIST\n").toString());
            return answer;
        });
        server.route("GET", "/receipts/{name}", request -> {
            StubServer.Session session = request.session();
            JsonObject bought = purchases(session);
            String url = "receipts/" + request.path.get("name");
            for (String courseId : bought == null || "tutor".equals(session.role) ? new JsonObject().keySet() : bought.keySet()) {
                JsonObject purchase = bought.getAsJsonObject(courseId);
                if (purchase.get("receiptUrl").getAsString().equals(url)) {
                    JsonObject receipt = new JsonObject();
                    receipt.addProperty("receiptNumber", "VAL-" + courseId + "-" + courses.accountId(session));
                    receipt.add("course", courses.course(Integer.parseInt(courseId)).get("name"));
                    receipt.add("paidBy", session.user.get("name"));
                    receipt.add("amount", purchase.get("amount"));
                    receipt.add("paidOn", purchase.get("receiptDate"));
                    return receipt;
                }
            }
            throw new StubServer.HttpError(404, "You have no receipt " + url);
        });
    }

    private JsonObject live(int courseId) {
        return data.getAsJsonObject("liveClasses").getAsJsonObject(String.valueOf(courseId));
    }

    private long start(JsonObject live) {
        return started + live.get("startsInMinutes").getAsLong() * 60_000;
    }

    private boolean owns(StubServer.Session session, int courseId) {
        return "tutor".equals(session.role)
                && courses.course(courseId).get("tutorId").getAsInt() == courses.accountId(session);
    }

    private JsonObject purchases(StubServer.Session session) {
        return catalogue.getAsJsonObject("purchases").getAsJsonObject(String.valueOf(courses.accountId(session)));
    }

    private boolean bought(StubServer.Session session, int courseId) {
        JsonObject bought = purchases(session);
        return !"tutor".equals(session.role) && bought != null && bought.has(String.valueOf(courseId));
    }

    /** Why the user may not join (or, as its tutor, start) the course's live class; null when the user may. */
    private String refusal(StubServer.Session session, int courseId, JsonObject live) {
        if ("guest".equals(session.role)) {
            return "Sign up to join live classes";
        }
        if (!"tutor".equals(session.role)) {
            return bought(session, courseId) ? null : "Buy this course to join its live classes";
        }
        if (!owns(session, courseId)) {
            return "Only the course's tutor can go live in its classes";
        }
        JsonElement left = data.getAsJsonObject("liveMinutes").get(String.valueOf(courses.accountId(session)));
        int minutes = left == null ? 0 : left.getAsInt();
        int needed = live.get("minutes").getAsInt();
        return minutes >= needed ? null
                : "You have " + minutes + " live minutes left and this class needs " + needed + ". Recharge to go live.";
    }

    /**
     * The overview's live-stream card (zoom false) or zoom card of the course as the user may use it, from the card
     * of the course's data; null without one. The zoom card shows to the course's tutor and buyers only.
     */
    JsonObject card(StubServer.Session session, int courseId, JsonElement base, boolean zoom) {
        boolean own = owns(session, courseId);
        JsonObject live = live(courseId);
        if (base == null || (zoom ? !own && !bought(session, courseId) : live == null)) {
            return null;
        }
        JsonObject card = base.getAsJsonObject().deepCopy();
        card.addProperty("canEdit", own ? 1 : 0);
        card.addProperty("canDelete", own ? 1 : 0);
        card.addProperty("canStartnew", own ? 1 : 0);
        if (!zoom) {
            String refusal = refusal(session, courseId, live);
            card.addProperty("isLiveClassEligible", refusal == null ? 1 : 0);
            card.addProperty("eligibilityText", refusal);
            card.addProperty("showRechargeButton", refusal != null && own ? 1 : 0);
            JsonObject emblem = new JsonObject();
            emblem.addProperty("text", live.get("minutes").getAsInt() + " minutes");
            card.add("emblem", emblem);
            JsonObject deeplink = new JsonObject();
            deeplink.addProperty("screen", "AGORA_SCHEDULED");
            deeplink.addProperty("paramOne", String.valueOf(start(live)));
            card.getAsJsonObject("cta").add("deeplink", deeplink);
        }
        return card;
    }
}
