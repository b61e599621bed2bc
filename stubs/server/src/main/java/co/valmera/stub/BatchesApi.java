/*
 * Serves the signed-in tutor's batches from the batch data, keyed by tutor id. The list route
 * keeps names that contain the query, ignoring case, sorts them by name or newest createdAt first,
 * and returns one page. The create route adds a batch whose id counts up from 3100.
 */
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** The tutor's batches: listed a page at a time, searched by name, sorted; and a batch created. */
final class BatchesApi {

    private final JsonObject batches = StubServer.data("batches").getAsJsonObject("batches");
    private final JsonObject accounts = StubServer.data("session").getAsJsonObject("users");
    private int lastBatchId = 3100;

    BatchesApi(StubServer server) {
        server.route("GET", "/batches", request -> {
            String query = request.query("query", "").toLowerCase(Locale.ROOT);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement batch : batchesOf(request.session())) {
                if (batch.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                    found.add(batch.getAsJsonObject());
                }
            }
            found.sort("batchName".equals(request.query("sortKey", "createdAt"))
                    ? Comparator.comparing((JsonObject b) -> b.get("name").getAsString(), String.CASE_INSENSITIVE_ORDER)
                    : Comparator.comparing((JsonObject b) -> b.get("createdAt").getAsString()).reversed());
            int pageSize = request.queryInt("pageSize", 10);
            int from = Math.min(found.size(), (request.queryInt("page", 1) - 1) * pageSize);
            JsonArray page = new JsonArray();
            found.subList(from, Math.min(found.size(), from + pageSize)).forEach(page::add);
            JsonObject answer = new JsonObject();
            answer.addProperty("totalBatchesCount", found.size());
            answer.add("batchList", page);
            return answer;
        });
        server.route("POST", "/batches", request -> {
            JsonArray own = batchesOf(request.session());
            String name = request.body.has("name") ? request.body.get("name").getAsString().trim() : "";
            if (name.isEmpty()) {
                throw new StubServer.HttpError(400, "Give the batch a name");
            }
            JsonObject batch = new JsonObject();
            batch.addProperty("batchId", ++lastBatchId);
            batch.addProperty("batchCode", "PHY" + lastBatchId);
            batch.addProperty("name", name);
            batch.addProperty("createdAt", Instant.now().toString());
            own.add(batch);
            return batch;
        });
    }

    /** The signed-in tutor's batches; users who are not tutors have none. */
    private JsonArray batchesOf(StubServer.Session session) {
        JsonObject account = accounts.getAsJsonObject(session.role);
        if (account == null || !account.has("tutorLoginDetails")) {
            throw new StubServer.HttpError(403, "Only tutors have batches");
        }
        String tutorId = account.getAsJsonObject("tutorLoginDetails").get("tutorId").getAsString();
        if (!batches.has(tutorId)) {
            batches.add(tutorId, new JsonArray());
        }
        return batches.getAsJsonArray(tutorId);
    }
}
