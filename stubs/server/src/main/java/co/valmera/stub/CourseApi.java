package co.valmera.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The course screen: a course's overview as the signed-in user sees it (owner, reseller, buyer, guest) and its
 * likes. Prices in the data file are in paise; the overview gives course prices in rupees and totals in paise.
 */
final class CourseApi {

    private final JsonObject data = StubServer.data("course");
    /** "userId:courseId" of each like. */
    private final Set<String> likes = new HashSet<>();
    /** "tutorId:courseId" of the courses a tutor resells. */
    final Set<String> reselling = new HashSet<>();
    /** "tutorId:courseId" to the price (paise) a reseller sells at. */
    final Map<String, Long> sellingPrices = new HashMap<>();
    /** The coupons students apply, which take their part off a course's price. */
    CouponApi coupons;
    /** The live cards as the user may use them (ContentApi). */
    ContentApi content;

    CourseApi(StubServer server) {
        server.route("GET", "/courses/{id}/overview", request -> {
            JsonObject answer = new JsonObject();
            answer.add("overViewCourseModel", overview(request.session(), request.pathInt("id")));
            return answer;
        });
        server.route("POST", "/courses/{id}/like", request -> {
            StubServer.Session session = request.session();
            int courseId = request.pathInt("id");
            course(courseId);
            if ("guest".equals(session.role)) {
                throw new StubServer.HttpError(403, "Sign up to like courses");
            }
            String key = session.user.get("id").getAsInt() + ":" + courseId;
            if (!likes.remove(key)) {
                likes.add(key);
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("isLiked", likes.contains(key) ? 1 : 0);
            answer.addProperty("likes", likeCount(courseId));
            return answer;
        });
    }

    JsonObject course(int courseId) {
        JsonObject course = data.getAsJsonObject("courses").getAsJsonObject(String.valueOf(courseId));
        if (course == null) {
            throw new StubServer.HttpError(404, "No course " + courseId);
        }
        return course;
    }

    private int likeCount(int courseId) {
        int count = course(courseId).get("likes").getAsInt();
        for (String like : likes) {
            if (like.endsWith(":" + courseId)) {
                count++;
            }
        }
        return count;
    }

    /** The signed-in user's tutor or student id, 0 for a guest. */
    int accountId(StubServer.Session session) {
        JsonElement id = data.getAsJsonObject("accounts").get(session.role);
        return id == null ? 0 : id.getAsInt();
    }

    /** The internet handling charges on an amount, in paise. */
    long handling(long amount) {
        return amount * data.get("handlingChargesPercent").getAsLong() / 100;
    }

    JsonObject overview(StubServer.Session session, int courseId) {
        JsonObject course = course(courseId);
        boolean tutor = "tutor".equals(session.role);
        boolean guest = "guest".equals(session.role);
        int me = accountId(session);
        JsonObject owner = data.getAsJsonObject("tutors").getAsJsonObject(course.get("tutorId").getAsString());
        boolean own = tutor && course.get("tutorId").getAsInt() == me;
        JsonElement bought = data.getAsJsonObject("purchases").getAsJsonObject(String.valueOf(me)) == null || tutor ? null
                : data.getAsJsonObject("purchases").getAsJsonObject(String.valueOf(me)).get(String.valueOf(courseId));
        boolean purchased = bought != null;
        boolean resellable = course.has("resalePricing") && tutor && !own;
        boolean resells = reselling.contains(me + ":" + courseId);
        long price = course.get("price").getAsLong();
        long discount = coupons.discount(me, courseId);
        long handling = handling(price - discount);
        Long selling = sellingPrices.get(me + ":" + courseId);
        boolean liked = likes.contains(session.user.get("id").getAsInt() + ":" + courseId);

        JsonObject meta = new JsonObject();
        meta.addProperty("id", courseId);
        meta.addProperty("isFeatured", course.get("featured").getAsInt());
        meta.addProperty("showSignUp", guest ? 1 : 0);
        meta.addProperty("canEditPermissions", own ? 1 : 0);
        meta.addProperty("isPriceEditable", resellable ? 1 : 0);
        meta.addProperty("isPurchased", purchased ? 1 : 0);
        meta.addProperty("isResellerUpdated", resells && !sellingPrices.containsKey(me + ":" + courseId) ? 0 : 1);
        meta.addProperty("isPublished", course.get("published").getAsInt());
        meta.addProperty("canPublishCourse", own ? 1 : 0);
        meta.addProperty("isLiked", liked ? 1 : 0);
        meta.addProperty("isOwn", own ? 1 : 0);
        meta.addProperty("isReselling", resells ? 1 : 0);
        meta.addProperty("isRecommendedCourseAvailable", course.has("liveCard") ? 1 : 0);
        if (tutor) {
            meta.addProperty("recommendTitle", "Recommend " + course.get("name").getAsString());
            meta.addProperty("recommendMessage", "I recommend this course: https://valmera.test/c/" + courseId);
        }

        JsonObject details = new JsonObject();
        details.add("name", course.get("name"));
        details.add("isAvailableOnWeb", course.get("isAvailableOnWeb"));
        details.add("thumbnail", course.get("thumbnail"));
        details.addProperty("shareUrl", "https://valmera.test/c/" + courseId);
        details.add("shareStatus", own ? course.get("shareStatus") : null);
        details.add("courseExpiresAt", purchased ? bought.getAsJsonObject().get("expiresAt") : null);
        details.add("duration", course.get("duration"));
        details.add("description", course.get("description"));
        details.addProperty("tncUrl", price > 0 ? "https://valmera.test/terms" : null);

        JsonObject prices = new JsonObject();
        prices.addProperty("isPreview", purchased || own || resells ? 0 : 1);
        prices.addProperty("coursePrice", price / 100.0);
        prices.addProperty("discount", discount / 100.0);
        prices.addProperty("handlingCharges", handling / 100.0);
        prices.addProperty("totalPayableAmount", price - discount + handling);
        prices.addProperty("totalAmount", price == 0 ? -1 : selling != null ? selling : price);
        if (resellable) {
            prices.add("resalePricing", course.get("resalePricing"));
            prices.addProperty("isPriceDetails", 1);
            prices.addProperty("tncUrl", "https://valmera.test/resell-terms");
        }
        // the owner sells at the course price; a reseller at the price it set, keeping its share
        if (own && price > 0 || selling != null) {
            long sale = own ? price : selling;
            long share = own ? sale : sale * course.getAsJsonObject("resalePricing").get("resellerShare").getAsLong() / 100;
            JsonObject breakup = new JsonObject();
            breakup.addProperty("sellingPrice", sale / 100);
            breakup.addProperty("yourShare", share / 100);
            breakup.addProperty("ownerShare", (sale - share) / 100);
            breakup.addProperty("handlingCharges", String.valueOf(handling(sale) / 100));
            prices.add("priceBreakup", breakup);
        }

        JsonObject createdBy = owner.deepCopy();
        createdBy.remove("userId");
        createdBy.add("sharedPermissions", tutor ? course.get("sharedPermissions") : null);

        JsonArray cards = new JsonArray();
        for (String id : data.getAsJsonObject("courses").keySet()) {
            JsonObject other = course(Integer.parseInt(id));
            if (Integer.parseInt(id) != courseId && other.get("tutorId").equals(course.get("tutorId"))) {
                JsonObject card = new JsonObject();
                card.addProperty("title", "More from " + owner.get("name").getAsString());
                card.add("text", other.get("name"));
                JsonObject base = new JsonObject();
                base.addProperty("id", Integer.parseInt(id));
                base.add("name", other.get("name"));
                card.add("course", base);
                cards.add(card);
            }
        }

        JsonObject model = new JsonObject();
        model.add("metadata", meta);
        model.add("details", details);
        model.add("label", course.get("label"));
        model.add("samplingLabel", course.get("samplingLabel"));
        if (resells) {
            JsonObject info = new JsonObject();
            info.addProperty("text", "You resell this course to your students");
            model.add("importInfo", info);
        }
        model.add("categories", course.get("categories"));
        if (price > 0 && !purchased && !tutor) {
            model.add("states", data.get("states"));
        }
        model.add("cardData", cards);
        model.add("liveCard", content.card(session, courseId, course.get("liveCard"), false));
        model.add("zoomLiveCard", content.card(session, courseId, course.get("zoomLiveCard"), true));
        JsonObject likeModel = new JsonObject();
        likeModel.addProperty("icon", "https://valmera.test/img/like.png");
        likeModel.addProperty("value", String.valueOf(likeCount(courseId)));
        model.add("likes", likeModel);
        model.add("resources", course.get("resources"));
        model.add("videoRestrictionModel", course.get("videoRestrictionModel"));
        model.add("samplingData", course.get("samplingData"));
        model.add("createdBy", createdBy);
        model.add("priceDetails", prices);
        model.add("paymentSummary", bought);
        model.add("alert", course.get("alert"));
        if (!tutor) {
            JsonObject chatUser = new JsonObject();
            chatUser.add("name", owner.get("name"));
            chatUser.add("id", owner.get("userId"));
            model.add("chatUser", chatUser);
        }
        model.add("freeContent", course.get("freeContent"));
        return model;
    }
}
