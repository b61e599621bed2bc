/*
 * Keeps two pieces of state beside the coupon data: the code each student has applied to each
 * course, and the redeem-type coupons each student has redeemed. A redeem-type coupon can be
 * applied only after it is redeemed with the redeemId code-studentId that the list shows. A
 * discount is the flat amount or the percent of the price, capped at the price and at maxOff. For
 * example, 20 percent of 49900 is 9980, which a maxOff of 5000 cuts to 5000. The amount payable
 * adds CourseApi's handling charge on the discounted price. Resale state lives in CourseApi's
 * reselling and sellingPrices. The data gives resellerMinimumPrice in rupees, so it is multiplied
 * by 100 before being compared with the price, which is in paise.
 */
package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The course screen's coupons and pricing. A student's coupons for a course: listed a page at a time, applied,
 * removed, redeemed, each with price rows worked out from the course price and the coupon (paise in, rupees out).
 * A tutor adds another tutor's course to resell, sets its selling price, publishes an own course. Nothing here
 * marks a course bought: paying stays with the payment screen.
 */
final class CouponApi {

    private final JsonObject data = StubServer.data("coupons");
    private final CourseApi courses;
    /** "studentId:courseId" to the code of the coupon applied. */
    private final Map<String, String> applied = new HashMap<>();
    /** "studentId:code" of each coupon a student redeemed. */
    private final Set<String> redeemed = new HashSet<>();

    CouponApi(StubServer server, CourseApi courses) {
        this.courses = courses;
        courses.coupons = this;
        server.route("GET", "/courses/{id}/coupons", request -> {
            int courseId = request.pathInt("id");
            int student = student(request.session(), false);
            if (student == 0) {
                return new JsonObject();
            }
            long price = price(courseId);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement coupon : data.getAsJsonArray("coupons")) {
                if (applies(coupon.getAsJsonObject(), courseId, price)) {
                    found.add(coupon.getAsJsonObject());
                }
            }
            int pageSize = data.get("pageSize").getAsInt();
            int from = Math.min(found.size(), (request.queryInt("page", 1) - 1) * pageSize);
            JsonArray list = new JsonArray();
            for (JsonObject coupon : found.subList(from, Math.min(found.size(), from + pageSize))) {
                String code = coupon.get("code").getAsString();
                boolean toRedeem = coupon.has("redeem") && !redeemed.contains(student + ":" + code);
                list.add(item(coupon(code, toRedeem ? code + "-" + student : null), rows(price, discount(coupon, price), code)));
            }
            String code = applied.get(student + ":" + courseId);
            JsonObject label = new JsonObject();
            label.addProperty("text", code == null ? "Apply a coupon" : code + " applied");
            label.addProperty("code", code);
            label.addProperty("linkText", "APPLY");
            label.addProperty("linkTextColor", "#009AE0");
            return data(label, list);
        });
        server.route("GET", "/courses/{id}/coupon", request -> {
            int courseId = request.pathInt("id");
            int student = student(request.session(), false);
            if (student == 0) {
                return new JsonObject();
            }
            long price = price(courseId);
            String code = applied.get(student + ":" + courseId);
            long saved = discount(student, courseId);
            // without an applied coupon, the one that takes most off (of those needing no redeeming) is offered
            String offered = code;
            long most = 0;
            for (JsonElement element : data.getAsJsonArray("coupons")) {
                JsonObject coupon = element.getAsJsonObject();
                if (code == null && !coupon.has("redeem") && applies(coupon, courseId, price) && discount(coupon, price) > most) {
                    offered = coupon.get("code").getAsString();
                    most = discount(coupon, price);
                }
            }
            JsonObject label = new JsonObject();
            if (offered != null) {
                label.addProperty("text", offered);
                label.addProperty("linkText", code == null ? "APPLY" : "REMOVE");
                label.addProperty("linkTextColor", code == null ? "#009AE0" : "#DA4D26");
                label.addProperty("redeemId", code == null ? null : code + "-" + student);
                label.addProperty("secondaryText", code == null ? "Save " + rupees(most) + " with " + offered : "You save " + rupees(saved));
                label.addProperty("hyperLink", "Have another coupon?");
            }
            long payable = price - saved + courses.handling(price - saved);
            JsonObject button = new JsonObject();
            button.addProperty("text", "Buy now for " + rupees(payable));
            button.addProperty("value", payable);
            label.add("submitButton", button);
            JsonArray list = new JsonArray();
            list.add(item(code == null ? null : coupon(code, null), rows(price, saved, code)));
            return data(label, list);
        });
        server.route("POST", "/courses/{id}/coupon", request -> {
            int courseId = request.pathInt("id");
            int student = student(request.session(), true);
            String code = request.body.has("code") ? request.body.get("code").getAsString().trim().toUpperCase(Locale.ROOT) : "";
            JsonObject coupon = find(code);
            if (coupon == null || !applies(coupon, courseId, price(courseId))) {
                throw new StubServer.HttpError(400, "Coupon " + code + " is not valid for this course");
            }
            if (coupon.has("redeem") && !redeemed.contains(student + ":" + code)) {
                throw new StubServer.HttpError(400, "Redeem " + code + " before applying it");
            }
            applied.put(student + ":" + courseId, code);
            JsonObject answer = coupon(code, null);
            answer.addProperty("type", coupon.has("flat") ? "FLAT" : "PERCENT");
            return answer;
        });
        server.route("DELETE", "/courses/{id}/coupon", request ->
                coupon(applied.remove(student(request.session(), true) + ":" + request.pathInt("id")), null));
        server.route("POST", "/coupons/redeem", request -> {
            int student = student(request.session(), true);
            String code = request.body.has("code") ? request.body.get("code").getAsString() : "";
            JsonObject coupon = find(code);
            boolean held = request.body.has("redeemId") && (code + "-" + student).equals(request.body.get("redeemId").getAsString());
            if (coupon == null || !coupon.has("redeem") || !held || !redeemed.add(student + ":" + code)) {
                throw new StubServer.HttpError(400, "There is no coupon " + code + " to redeem");
            }
            JsonObject answer = new JsonObject();
            answer.add("coupon", coupon(code, null));
            return answer;
        });
        server.route("POST", "/courses/{id}/resell", request -> {
            int tutor = tutor(request.session());
            int courseId = request.pathInt("id");
            JsonObject course = courses.course(courseId);
            if (!course.has("resalePricing") || course.get("tutorId").getAsInt() == tutor) {
                throw new StubServer.HttpError(400, "This course cannot be resold");
            }
            courses.reselling.add(tutor + ":" + courseId);
            return new JsonObject();
        });
        server.route("POST", "/courses/{id}/selling-price", request -> {
            int tutor = tutor(request.session());
            int courseId = request.pathInt("id");
            if (!courses.reselling.contains(tutor + ":" + courseId)) {
                throw new StubServer.HttpError(403, "Add the course to your courses first");
            }
            long minimum = courses.course(courseId).getAsJsonObject("resalePricing").get("resellerMinimumPrice").getAsLong() * 100;
            long price = request.body.get("price").getAsLong();
            if (price < minimum) {
                throw new StubServer.HttpError(400, "The selling price must be at least " + rupees(minimum));
            }
            courses.sellingPrices.put(tutor + ":" + courseId, price);
            return new JsonObject();
        });
        server.route("POST", "/courses/{id}/publish", request -> {
            JsonObject course = courses.course(request.pathInt("id"));
            if (course.get("tutorId").getAsInt() != tutor(request.session())) {
                throw new StubServer.HttpError(403, "Only the owner can publish this course");
            }
            course.addProperty("published", 1);
            return new JsonObject();
        });
    }

    /** What the coupon a student applied takes off the course's price, in paise. */
    long discount(int account, int courseId) {
        String code = applied.get(account + ":" + courseId);
        return code == null ? 0 : discount(find(code), price(courseId));
    }

    private static long discount(JsonObject coupon, long price) {
        long off = coupon.has("flat") ? coupon.get("flat").getAsLong() : price * coupon.get("percent").getAsLong() / 100;
        return Math.min(Math.min(off, price), coupon.has("maxOff") ? coupon.get("maxOff").getAsLong() : price);
    }

    /** A coupon holds for the courses it names (every course when it names none) priced at its minimum or more. */
    private static boolean applies(JsonObject coupon, int courseId, long price) {
        boolean course = !coupon.has("courses") || coupon.getAsJsonArray("courses").contains(new JsonPrimitive(courseId));
        return course && price >= (coupon.has("minPrice") ? coupon.get("minPrice").getAsLong() : 0);
    }

    private JsonObject find(String code) {
        for (JsonElement coupon : data.getAsJsonArray("coupons")) {
            if (coupon.getAsJsonObject().get("code").getAsString().equals(code)) {
                return coupon.getAsJsonObject();
            }
        }
        return null;
    }

    private long price(int courseId) {
        return courses.course(courseId).get("price").getAsLong();
    }

    /** The price rows with a coupon taking [discount] off; the last row is the amount payable. */
    private JsonArray rows(long price, long discount, String code) {
        long handling = courses.handling(price - discount);
        JsonArray rows = new JsonArray();
        rows.add(row("Course price", rupees(price)));
        if (discount > 0) {
            rows.add(row("Coupon " + code, "-" + rupees(discount)));
        }
        rows.add(row("Internet handling charges", rupees(handling)));
        rows.add(row("Amount payable", rupees(price - discount + handling)));
        return rows;
    }

    private static JsonObject row(String label, String value) {
        JsonObject row = new JsonObject();
        row.addProperty("label", label);
        row.addProperty("value", value);
        return row;
    }

    private static String rupees(long paise) {
        return String.format(Locale.ROOT, "₹%.2f", paise / 100.0);
    }

    private static JsonObject coupon(String code, String redeemId) {
        JsonObject coupon = new JsonObject();
        coupon.addProperty("code", code);
        coupon.addProperty("redeemId", redeemId);
        return coupon;
    }

    private static JsonObject item(JsonObject coupon, JsonArray priceDetails) {
        JsonObject item = new JsonObject();
        item.add("coupon", coupon);
        item.add("priceDetails", priceDetails);
        return item;
    }

    private static JsonObject data(JsonObject label, JsonArray couponsList) {
        JsonObject data = new JsonObject();
        data.add("label", label);
        data.add("couponsList", couponsList);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    /** A student's account id; anyone else has no coupons (0), or is refused when [required]. */
    private int student(StubServer.Session session, boolean required) {
        if ("student".equals(session.role)) {
            return courses.accountId(session);
        }
        if (required) {
            throw new StubServer.HttpError(403, "Only students use coupons");
        }
        return 0;
    }

    private int tutor(StubServer.Session session) {
        if (!"tutor".equals(session.role)) {
            throw new StubServer.HttpError(403, "Only tutors sell courses");
        }
        return courses.accountId(session);
    }
}
