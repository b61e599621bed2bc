/*
 * Answers both chat routes from the signed-in role's entry in the chat data. A recipient must pass
 * every filter given, and an empty filter passes everyone. A non-student contact is matched by the
 * union of its children's batches and courses, which are looked up among the student contacts.
 */
package co.valmera.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Chat: the options a user's chat recipients can be filtered by, and the recipients a filter selects.
 * A parent is in the batches and courses of their children; the special filters (1 not in any batch,
 * 2 no course purchased) select students only.
 */
final class ChatApi {

    private static final int STUDENT = 1;

    private final JsonObject data = StubServer.data("chat");

    ChatApi(StubServer server) {
        server.route("GET", "/chat/filters", request -> {
            JsonObject book = book(request);
            JsonObject answer = new JsonObject();
            for (String list : new String[]{"recipientTypes", "batches", "courses", "specialFilters"}) {
                answer.add(list, book.get(list));
            }
            return answer;
        });
        server.route("GET", "/chat/recipients", request -> {
            JsonObject book = book(request);
            Set<Integer> types = ids(request, "types");
            Set<Integer> batches = ids(request, "batches");
            Set<Integer> courses = ids(request, "courses");
            Set<Integer> special = ids(request, "specialFilters");
            Map<Integer, JsonObject> students = new HashMap<>();
            for (JsonElement contact : book.getAsJsonArray("contacts")) {
                if (contact.getAsJsonObject().get("type").getAsInt() == STUDENT) {
                    students.put(contact.getAsJsonObject().get("id").getAsInt(), contact.getAsJsonObject());
                }
            }
            List<JsonObject> recipients = new ArrayList<>();
            for (JsonElement element : book.getAsJsonArray("contacts")) {
                JsonObject contact = element.getAsJsonObject();
                int type = contact.get("type").getAsInt();
                List<JsonObject> learners = new ArrayList<>();
                if (type == STUDENT) {
                    learners.add(contact);
                } else {
                    for (JsonElement child : contact.getAsJsonArray("children")) {
                        learners.add(students.get(child.getAsInt()));
                    }
                }
                Set<Integer> inBatches = new HashSet<>();
                Set<Integer> inCourses = new HashSet<>();
                for (JsonObject learner : learners) {
                    learner.getAsJsonArray("batches").forEach(id -> inBatches.add(id.getAsInt()));
                    learner.getAsJsonArray("courses").forEach(id -> inCourses.add(id.getAsInt()));
                }
                if ((types.isEmpty() || types.contains(type))
                        && (batches.isEmpty() || !Collections.disjoint(batches, inBatches))
                        && (courses.isEmpty() || !Collections.disjoint(courses, inCourses))
                        && (special.isEmpty() || type == STUDENT
                            && (!special.contains(1) || inBatches.isEmpty())
                            && (!special.contains(2) || inCourses.isEmpty()))) {
                    JsonObject recipient = new JsonObject();
                    recipient.add("id", contact.get("id"));
                    recipient.add("name", contact.get("name"));
                    recipient.add("type", contact.get("type"));
                    recipients.add(recipient);
                }
            }
            return recipients;
        });
    }

    /** The signed-in user's recipients and filter options. */
    private JsonObject book(StubServer.Request request) {
        String role = request.session().role;
        if (!data.has(role)) {
            throw new StubServer.HttpError(403, "No chat recipients to filter for a " + role);
        }
        return data.getAsJsonObject(role);
    }

    private static Set<Integer> ids(StubServer.Request request, String name) {
        Set<Integer> ids = new HashSet<>();
        for (String id : request.query(name, "").split(",")) {
            if (!id.isEmpty()) {
                ids.add(Integer.parseInt(id));
            }
        }
        return ids;
    }
}
