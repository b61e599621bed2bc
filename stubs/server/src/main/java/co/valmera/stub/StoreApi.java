package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/** The course store: its tabs, a tab's courses matching a search, the store survey and its pages. */
final class StoreApi {

    private final JsonObject data = StubServer.data("store");

    StoreApi(StubServer server) {
        server.route("GET", "/store/tabs", request -> {
            request.session();
            return data.getAsJsonArray("tabs");
        });
        server.route("GET", "/store/courses", request -> {
            request.session();
            JsonPrimitive tab = new JsonPrimitive(request.query("tab", ""));
            String search = request.query("search", "").trim().toLowerCase(Locale.ROOT);
            JsonArray courses = new JsonArray();
            for (JsonElement course : data.getAsJsonArray("courses")) {
                if (course.getAsJsonObject().getAsJsonArray("tabs").contains(tab)
                        && course.getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).contains(search)) {
                    courses.add(course);
                }
            }
            return courses;
        });
        // the collector hash of the survey the signed-in user's role is asked, blank for none
        server.route("GET", "/store/survey", request -> {
            JsonObject answer = new JsonObject();
            answer.add("surveyHash", data.getAsJsonObject("surveyHashes").get(request.session().role));
            return answer;
        });
        // the survey service's page of a collector, for the respondent its query names
        server.route("GET", "/surveymonkey/r/{hash}", request -> {
            JsonObject survey = data.getAsJsonObject("surveys").getAsJsonObject(request.path.get("hash"));
            if (survey == null) {
                throw new StubServer.HttpError(404, "No survey " + request.path.get("hash"));
            }
            JsonObject status = new JsonObject();
            status.addProperty("collector_closed", survey.get("closed").getAsBoolean());
            JsonObject answer = new JsonObject();
            answer.addProperty("html", "<h2>" + survey.get("title").getAsString() + "</h2><p>"
                    + survey.get("question").getAsString() + "</p><p>Respondent " + request.query("userId", "unknown")
                    + " (" + request.query("userType", "unknown") + ") of " + request.query("orgCode", "unknown") + "</p>");
            answer.add("survey_status", status);
            return answer;
        });
    }
}
