/*
 * Row types and adapters for available and reseller coupons. Both adapters show one line, title
 * then code, and add no click handling.
 */
package app.course.overview.coupon

import app.course.overview.TextRowsAdapter

class CouponItem(val title: String, val description: String, val validity: String, val code: String, val action: String)

class AvailableCouponsAdapter(items: ArrayList<CouponItem>) : TextRowsAdapter<CouponItem>(items, { "${it.title} ${it.code}" })

class ResellerCouponItem(val title: String, val code: String)

class ResellerCouponsAdapter(items: ArrayList<ResellerCouponItem>) : TextRowsAdapter<ResellerCouponItem>(items, { "${it.title} ${it.code}" })
