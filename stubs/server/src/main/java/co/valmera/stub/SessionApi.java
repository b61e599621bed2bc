package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Sign-in, token refresh, device registration, fee settings, organisation details, leads, blocked apps. */
final class SessionApi {

    private final JsonObject data = StubServer.data("session");
    private final List<String> deviceTokens = new ArrayList<>();
    private int lastLeadId = 4000;

    SessionApi(StubServer server) {
        server.route("POST", "/auth/signin", request -> {
            String role = request.body.has("user") ? request.body.get("user").getAsString() : "";
            JsonObject account = data.getAsJsonObject("users").getAsJsonObject(role);
            if (account == null) {
                throw new StubServer.HttpError(404, "No user " + role);
            }
            JsonObject user = account.getAsJsonObject("user");
            String[] tokens = server.signIn(role, user);
            JsonObject login = new JsonObject();
            login.addProperty("token", tokens[0]);
            login.addProperty("refreshToken", tokens[1]);
            login.addProperty("tokenExpiryTime", Long.parseLong(tokens[2]));
            login.add("user", user);
            login.add("userSettings", data.get("userSettings"));
            login.add("organizationDetails", data.get("organizationDetails"));
            JsonObject answer = account.deepCopy();
            answer.remove("user");
            answer.add("userLoginDetails", login);
            return answer;
        });
        server.route("POST", "/auth/token/refresh", request -> {
            String[] tokens = server.refresh(request.body.has("refreshToken")
                    ? request.body.get("refreshToken").getAsString() : "");
            if (tokens == null) {
                throw new StubServer.HttpError(401, "Session ended, sign in again");
            }
            JsonObject token = new JsonObject();
            token.addProperty("token", tokens[0]);
            token.addProperty("tokenExpiryTime", Long.parseLong(tokens[1]));
            JsonObject answer = new JsonObject();
            answer.add("authToken", token);
            return answer;
        });
        server.route("POST", "/devices", request -> {
            request.session();
            String token = request.body.has("deviceToken") ? request.body.get("deviceToken").getAsString() : "";
            if (token.isEmpty() || !"android".equals(request.body.has("deviceType")
                    ? request.body.get("deviceType").getAsString() : null)) {
                throw new StubServer.HttpError(400, "deviceType android and a deviceToken are required");
            }
            if (!deviceTokens.contains(token)) {
                deviceTokens.add(token);
            }
            return message("Device registered (" + deviceTokens.size() + " in all)");
        });
        server.route("GET", "/fees/settings", request -> {
            request.session();
            String caretaker = request.query("caretakerTutorId", "");
            JsonObject rates = data.getAsJsonObject("caretakerTaxRates");
            JsonObject settings = new JsonObject();
            settings.add("tax", rates.has(caretaker) ? rates.get(caretaker) : data.get("taxRate"));
            JsonObject answer = new JsonObject();
            answer.add("feeSettings", settings);
            return answer;
        });
        server.route("GET", "/org/details", request -> {
            request.session();
            JsonObject details = new JsonObject();
            details.add("organizationDetails", data.get("organizationDetails"));
            JsonObject answer = new JsonObject();
            answer.add("orgDetailsData", details);
            return answer;
        });
        server.route("POST", "/payments/leads", request -> {
            StubServer.Session session = request.session();
            JsonObject lead = new JsonObject();
            lead.addProperty("leadId", ++lastLeadId);
            lead.addProperty("userId", session.user.get("id").getAsInt());
            if (request.body.has("instalmentId")) {
                String id = request.body.get("instalmentId").getAsString();
                JsonObject instalment = data.getAsJsonObject("instalments").getAsJsonObject(id);
                if (instalment == null) {
                    throw new StubServer.HttpError(404, "No instalment plan " + id);
                }
                lead.addProperty("instalmentId", Integer.parseInt(id));
                lead.addProperty("monthlyAmount",
                        instalment.get("amount").getAsLong() / instalment.get("months").getAsInt());
            }
            return lead;
        });
        server.route("GET", "/util/blocked-packages", request -> {
            request.session();
            JsonObject packages = new JsonObject();
            packages.add("blockedPackages", data.getAsJsonArray("blockedPackages"));
            JsonObject answer = new JsonObject();
            answer.add("data", packages);
            return answer;
        });
    }

    static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.addProperty("message", text);
        return answer;
    }
}
