/*
 * Nested public-field classes describing one course overview. OverViewModel wraps
 * OverViewCourseModel, which gathers metadata, details, labels, categories, pricing, payment,
 * likes, resources, video restrictions, sampling, live cards, free content and a guest coupon
 * block. Primitive fields default to 0 while boxed Integer, Double and object fields default to
 * null, so readers of those must handle null. MetaData also exposes getters and a setter over its
 * int flags.
 */
package co.valmera.app.data.model.videostore.overview;

import java.util.ArrayList;
import java.util.List;

import co.valmera.app.data.model.base.NameId;
import co.valmera.app.data.model.batch.overview.BatchDetailsModel;
import co.valmera.app.data.model.videostore.content.ContentBaseModel;
import co.valmera.app.data.model.videostore.course.CourseFooterModel;

/** The course overview the server answers (GET courses/{id}/overview); flags are 1 for yes, 0 for no. */
public class GetOverviewModel {

    public static class OverViewModel {
        public OverViewCourseModel overViewCourseModel;
    }

    public static class OverViewCourseModel {
        public MetaData metadata;
        public Details details;
        /**
         * Three uses of the same Label type, so each starts with empty text and colours.
         */
        public Label label, samplingLabel, importInfo;
        public List<Category> categories;
        public List<States> states;
        public ArrayList<CourseFooterModel> cardData;
        /**
         * The regular and the zoom live card share one LiveCard type.
         */
        public BatchDetailsModel.LiveCard liveCard, zoomLiveCard;
        public Likes likes;
        public Resources resources;
        public VideoRestrictionModel videoRestrictionModel;
        public SamplingData samplingData;
        public CreatedBy createdBy;
        public PriceDetails priceDetails;
        public PaymentSummary paymentSummary;
        public String alert;
        public ChatUser chatUser;
        public List<ContentBaseModel> freeContent;
        /**
         * Reuses the coupon response's Data type, so label and coupon list may each be null.
         */
        public CourseCouponsModel.Data priceDetailsForGuest;
    }

    public static class MetaData {
        public int id, isFeatured, canEditPermissions, isPriceEditable, isPurchased, isResellerUpdated, isPublished,
                canPublishCourse, isLiked, isOwn, isReselling;
        /**
         * Boxed, unlike the int flags above, so an unset value stays null instead of reading as 0.
         */
        public Integer showSignUp, isRecommendedCourseAvailable;
        public String recommendTitle, recommendMessage;

        /**
         * Named like a boolean getter but returns the int flag itself, so callers compare the
         * number rather than test it.
         */
        public int isLiked() {
            return isLiked;
        }

        /**
         * Writes the same field that isLiked() returns.
         */
        public void setLiked(int liked) {
            isLiked = liked;
        }

        public int isOwn() {
            return isOwn;
        }

        public int isReselling() {
            return isReselling;
        }

        /**
         * Boxes the primitive field, so the result is never null even though the type allows it.
         */
        public Integer isPurchased() {
            return isPurchased;
        }
    }

    public static class States {
        /**
         * Starts empty rather than null, so a States built by the no-argument constructor has a
         * name that can be dereferenced until something overwrites it.
         */
        public String name = "";

        /**
         * Declared explicitly because the one-argument constructor below would otherwise remove
         * the default constructor.
         */
        public States() {
        }

        public States(String name) {
            this.name = name;
        }
    }

    public static class Likes {
        public String icon, value;
    }

    public static class VideoRestrictionModel {
        /**
         * Boxed flags, so null stays distinct from 0.
         */
        public Integer isWebVideoAllowed, isVideoRestricted;
        public List<String> restrictionTexts;
    }

    public static class SamplingData {
        public Integer isEnabled, showHint;
        public String hintText;
    }

    public static class Details {
        public String name, thumbnail, shareUrl, shareStatus, courseExpiresAt, duration, description, tncUrl;
        public int isAvailableOnWeb;
    }

    /** The course label, the sampling strip and the import note. */
    public static class Label {
        /**
         * Each field starts as an empty string, so a new Label has non-null text and colours until
         * values replace them.
         */
        public String text = "", txtColor = "", bgColor = "";
    }

    public static class Category {
        public String name;
        /**
         * Subcategories as NameId entries; the list itself may be null.
         */
        public ArrayList<NameId> subCat;
    }

    public static class Resources {
        public Integer videos, files, tests;
    }

    public static class CreatedBy {
        public String name, institute, phoneNumber;
        /**
         * Plain strings, in the order received; nothing here checks or deduplicates them.
         */
        public ArrayList<String> sharedPermissions;
    }

    /** Prices in rupees, totals in paise. */
    public static class PriceDetails {
        public int isPreview;
        /**
         * Boxed price parts that may be null, unlike the primitive long totals below, which
         * default to 0.
         */
        public Double coursePrice, discount, handlingCharges;
        public long totalPayableAmount, totalAmount;
        public String tncUrl;
        public PriceBreakupModel priceBreakup;
        public ResalePricingModel resalePricing;
        /**
         * Boxed, so unset reads as null rather than 0.
         */
        public Integer isPriceDetails;
    }

    public static class PaymentSummary {
        /**
         * The amount is kept as text, not a number, so it is shown as given.
         */
        public String amount, receiptDate, receiptUrl;
    }

    public static class ChatUser {
        public String name, imageUrl;
        public int id;
    }
}
