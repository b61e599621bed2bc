package co.valmera.app.data.model.videostore.overview

class CouponPriceDetail(var label: String? = null, var value: String? = null)

/**
 * Both the coupon and its price lines may be null.
 */
class CouponsModel(var coupon: Coupon? = null, var priceDetails: ArrayList<CouponPriceDetail>? = null) {
    /** type: how an applied coupon takes its part off (PERCENT or FLAT). */
    class Coupon(var code: String? = null, var redeemId: String? = null, var type: String? = null)
}

class CourseCouponsModel(var data: Data? = null) {
    class Data(var label: CouponLabel? = null, var couponsList: List<CouponsModel>? = null)

    class CouponLabel(
        var text: String? = null, var image: String? = null, var linkText: String? = null,
        var linkTextColor: String? = null, var code: String? = null, var redeemId: String? = null,
        var secondaryText: String? = null, var secondaryTextColor: String? = null,
        var hyperLink: String? = null, var hyperLinkColor: String? = null, var submitButton: SubmitButton? = null
    )

    /**
     * value is boxed and may be null.
     */
    class SubmitButton(var text: String? = null, var value: Long? = null)
}

/** What a reseller earns; minPrice and priceShare are the resale sheet's names for the same values. */
class ResalePricingModel(var resellerMinimumPrice: String? = null, var resellerShare: String? = null, var description: String? = null) {
    /**
     * Getters, not copies: a later change of resellerMinimumPrice or resellerShare shows through
     * minPrice and priceShare.
     */
    val minPrice get() = resellerMinimumPrice
    val priceShare get() = resellerShare
}

/**
 * Every share is a string as it arrives, not a number, so it must be parsed before any arithmetic.
 */
class PriceBreakupModel(
    var sellingPrice: String? = null, var yourShare: String? = null, var ownerShare: String? = null, var handlingCharges: String? = null
)

/** The user's like of a course after a toggle, and the course's likes. */
class CourseLikeModel(var isLiked: Int = 0, var likes: Int = 0)
