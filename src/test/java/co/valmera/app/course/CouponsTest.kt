/*
 * Checks coupons and prices on the course detail screen, borrowing the helpers of
 * CourseOverviewTest through with(course) to sign in, open a course by id, read and click views
 * and take started intents. Student tests apply, preview, type and remove coupons, then buy. Tutor
 * tests resell a course, set its selling price, publish and recommend. Steps that need a server
 * answer wait on a view's text or a presenter flag before asserting, so the order of clicks and
 * waits in each test matters.
 */
package co.valmera.app.course

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.course.overview.CouponsListAdapterContract
import app.course.overview.PriceBreakdownAdapter
import app.ui.dialog.CouponMessageDialog
import co.lynde.lfrnc.R
import co.valmera.app.StubServerRule
import co.valmera.app.ui.common.videostore.batchdetail.CoursePaymentActivity
import co.valmera.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.valmera.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.valmera.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.valmera.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Coupons (as a student) and pricing (as a tutor) on the course screen the store opens. */
@RunWith(RobolectricTestRunner::class)
class CouponsTest {
    @get:Rule
    val server = StubServerRule("student")

    /**
     * This instance is kept only for its helper methods, which with(course) brings into scope.
     */
    private val course = CourseOverviewTest()

    private fun sheet() = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    /**
     * Measuring and laying out on a 3000 by 3000 area makes the RecyclerView bind holders. Without
     * it findViewHolderForAdapterPosition returns null and the !! throws.
     */
    private fun RecyclerView.tap(position: Int) = apply { measure(0, 0); layout(0, 0, 3000, 3000) }
        .findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    private fun OnlineBatchDetailActivity.payable() = with(course) { text(R.id.tvStudentAmountPayableAmount) }

    @Test
    fun studentAppliesTypesAndRemovesCouponsAndBuys(): Unit = with(course) {
        signIn("student")
        val activity = open(1002)
        // The offered coupon arrives from the server, so this wait comes before any price check.
        waitFor("offered coupon") { activity.text(R.id.tvCouponCode) == "NEW20" }
        assertEquals("APPLY Save ₹599.80 with NEW20", activity.text(R.id.tvCouponAction) + " " + activity.text(R.id.tvCouponText))
        assertEquals("Buy now for ₹3058.98", activity.text(R.id.btn_bottom))
        activity.click(R.id.tvCouponAction)
        waitFor("applied") { activity.text(R.id.tvCouponAction) == "REMOVE" }
        val applied = ShadowDialog.getLatestDialog()
        assertTrue(applied is CouponMessageDialog && applied.isShowing)
        val content = applied.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        assertEquals("Coupon code Applied!", (content.getChildAt(0) as android.widget.TextView).text)
        assertEquals("-₹599.80 ₹2447.18", activity.text(R.id.tv_discount) + " " + activity.text(R.id.tv_final_price))
        assertTrue(activity.shown(R.id.ll_course_discount) && activity.payable() == "₹2447.18")
        // another coupon: the sheet lists coupons, a tapped one shows its prices, a typed code applies
        activity.click(R.id.tvAnotherCoupon)
        val sheet = sheet()
        val coupons = sheet.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet)
        waitFor("coupons") { coupons.adapter?.itemCount == 3 }
        coupons.tap(1)
        assertEquals("₹2753.08", activity.payable())
        // The code is typed in lower case and shows as GRAB200 once applied. Applying it also
        // closes the sheet.
        sheet.findViewById<EditText>(R.id.couponCodeStudent).setText("grab200")
        sheet.findViewById<View>(R.id.couponActionStudent).performClick()
        waitFor("typed code applied") { activity.text(R.id.tvCouponCode) == "GRAB200" }
        assertTrue(!sheet.isShowing)
        assertEquals("₹2854.98 Buy now for ₹2854.98", activity.text(R.id.tv_final_price) + " " + activity.text(R.id.btn_bottom))
        activity.click(R.id.btn_bottom)
        val buy = started()
        assertEquals(CoursePaymentActivity::class.java.name, buy.component?.className)
        // PARAM_AMOUNT holds the final price in hundredths: ₹2854.98 is sent as 285498, together
        // with the applied code.
        assertEquals(285498L to "GRAB200", buy.getLongExtra("PARAM_AMOUNT", 0) to buy.getStringExtra("PARAM_COUPON_CODE"))
        activity.click(R.id.tvCouponAction)
        waitFor("removed") { activity.text(R.id.tvCouponAction) == "APPLY" }
        assertEquals("Coupon removed", ShadowToast.getTextOfLatestToast())
        // After removal the discount row is hidden, and the final price returns to ₹3058.98, the
        // buy price shown before any coupon was applied.
        assertTrue(!activity.shown(R.id.ll_course_discount) && activity.text(R.id.tv_final_price) == "₹3058.98")
    }

    @Test
    fun tutorResellsSetsThePricePublishesAndRecommends(): Unit = with(course) {
        signIn("tutor")
        val resale = open(1002)
        resale.click(R.id.tv_emblem_viewAllCoupons)
        val resellerCoupons = sheet()
        assertEquals(7, resellerCoupons.findViewById<RecyclerView>(R.id.recycler_reseller_availableCoupons).adapter?.itemCount)
        resellerCoupons.findViewById<View>(R.id.button).performClick()
        assertTrue(!resellerCoupons.isShowing)
        resale.click(R.id.tv_view_permissions)
        assertEquals(listOf(CourseResellPermissionsActivity::class.java.name, "View Permissions"),
            started().run { listOf(component?.className, getStringExtra("PARAM_TITLE")) })
        resale.click(R.id.btn_bottom)
        // Adding the course to the tutor's courses finishes the screen. Reopening 1002 then shows
        // the selling-price and resale-pricing actions.
        waitFor("added to my courses") { resale.isFinishing }
        val mine = open(1002)
        assertEquals("Set Selling Price Resale Pricing", mine.text(R.id.btn_bottom) + " " + mine.text(R.id.tv_resale_pricing))
        mine.click(R.id.tv_resale_pricing)
        val resalePricing = sheet()
        assertEquals("₹ 2499/- 30%", resalePricing.findViewById<android.widget.TextView>(R.id.tv_price).text.toString() + " " +
            resalePricing.findViewById<android.widget.TextView>(R.id.tv_discount).text)
        resalePricing.findViewById<View>(R.id.btn_done).performClick()
        assertTrue(!resalePricing.isShowing)
        mine.click(R.id.btn_bottom)
        val price = ShadowDialog.getLatestDialog() as AlertDialog
        (price.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText("3499")
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("priced") { mine.text(R.id.tv_resale_pricing) == "Pricing Breakup" }
        assertTrue(mine.text(R.id.tv_final_price) == "₹3499.00" && mine.shown(R.id.llFooterActionContainer) && !mine.shown(R.id.ll_bottom_btn))
        mine.click(R.id.tv_resale_pricing)
        val breakup = sheet()
        // The expected shares are 30% and 70% of 3499 with the fractions dropped: 1049.7 becomes
        // 1049 and 2449.3 becomes 2449. They add to 3498, not 3499.
        assertEquals(listOf("₹ 3499/-", "₹ 1049/-", "₹ 2449/-"), listOf(R.id.tv_selling_price, R.id.tv_your_share, R.id.tv_owner_share)
            .map { breakup.findViewById<android.widget.TextView>(it).text.toString() })
        mine.click(R.id.llRecommendCourse)
        assertEquals(RecommendCourseActivity::class.java.name, started().component?.className)
        val own = open(1001)
        // On course 1001 the bottom button publishes. Afterward the footer actions replace the
        // bottom button.
        own.click(R.id.btn_bottom)
        waitFor("published") { own.shown(R.id.llFooterActionContainer) && !own.shown(R.id.ll_bottom_btn) }
    }

    @Test
    fun couponModesListOnAFreeCoursePagingToTheEndWithRedeemAndInputOnAPaidOne(): Unit = with(course) {
        signIn("student")
        val free = open(1006)
        val list = free.findViewById<RecyclerView>(R.id.rv_coupon_display)
        val presenter = free.overviewFragment.presenter
        // Coupons arrive in pages, so the test waits until no page is left and none is loading
        // before reading the list.
        waitFor("pages") { !presenter.hasMore() && !presenter.isLoading() }
        assertTrue(presenter.isCouponEnabled() && !presenter.isCouponInputEnabled() && free.shown(R.id.rv_coupon_display))
        val coupons = (list.adapter as CouponsListAdapterContract).items
        assertEquals(listOf("NEW20", "LEARN10", "FEST25", "WELCOME50"), coupons.map { it.coupon?.code })
        // Scrolling past the end after the last page must not start another load.
        list.scrollBy(1000, 0)
        assertTrue(!presenter.isLoading())
        // Tapping the fourth coupon redeems and applies it. The list is then reloaded, and its
        // fourth item has no redeem id.
        list.tap(3)
        waitFor("redeemed and applied") { free.text(R.id.tvCouponCode) == "WELCOME50 applied" }
        assertTrue(ShadowDialog.getLatestDialog() is CouponMessageDialog)
        val relisted = list.adapter as CouponsListAdapterContract
        waitFor("relisted") { relisted.itemCount == 4 }
        assertEquals(null, relisted.items[3].coupon?.redeemId)
        val paid = open(1002)
        // The paid course is the reverse of the free one: code input on and the coupon list
        // hidden.
        assertTrue(paid.overviewFragment.presenter.run { !isCouponEnabled() && isCouponInputEnabled() } && !paid.shown(R.id.rv_coupon_display))
    }

    @Test
    fun theLastPriceRowIsTheAmountPayableAndTheCodeWatcher(): Unit = with(course) {
        signIn("student")
        val activity = open(1002)
        waitFor("prices") { activity.payable() == "₹3058.98" }
        assertEquals("Amount payable", activity.text(R.id.tvStudentAmountPayable))
        // The breakdown list holds only the rows before the amount payable. The amount payable is
        // shown in its own views, so only two labels appear here.
        assertEquals(listOf("Course price", "Internet handling charges"),
            (activity.findViewById<RecyclerView>(R.id.rvPriceDetails).adapter as PriceBreakdownAdapter).items.map { it.label })
        activity.click(R.id.tvAnotherCoupon)
        val sheet = sheet()
        val code = sheet.findViewById<EditText>(R.id.couponCodeStudent)
        val link = sheet.findViewById<View>(R.id.couponActionStudent)
        waitFor("sheet") { sheet.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet).adapter?.itemCount == 3 }
        code.setText("FEST25")
        // The apply link is enabled only for a non-blank code: FEST25 enables it and a single
        // space disables it.
        assertTrue(link.isEnabled)
        code.setText(" ")
        assertTrue(!link.isEnabled)
        code.setText("FEST25")
        link.performClick()
        waitFor("applied") { activity.text(R.id.tvCouponCode) == "FEST25" }
        activity.click(R.id.tvAnotherCoupon)
        val again = sheet()
        // Reopening the sheet prefills the applied code. Typing that same code leaves the link
        // disabled, so an applied code cannot be sent again.
        waitFor("prefilled") { again.findViewById<EditText>(R.id.couponCodeStudent).text.toString() == "FEST25" }
        again.findViewById<EditText>(R.id.couponCodeStudent).setText("FEST25")
        assertTrue(!again.findViewById<View>(R.id.couponActionStudent).isEnabled)
    }

    @Test
    fun tutorRulesTheTAndCGateTheMinimumPriceAndPublishingByTheOwnerOnly(): Unit = with(course) {
        signIn("tutor")
        val resale = open(1002)
        // With the terms box cleared, the bottom button only shows a toast and the screen stays
        // open.
        resale.findViewById<CheckBox>(R.id.cb_resale_t_c).isChecked = false
        resale.click(R.id.btn_bottom)
        assertEquals("Agree to T&C please...", ShadowToast.getTextOfLatestToast())
        assertTrue(!resale.isFinishing)
        // This tutor does not own course 1002, so publishing it is refused.
        resale.onPublishCourseClicked()
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "Only the owner can publish this course" }
        resale.overviewFragment.presenter.setSellingPrice(1002, 300000)
        waitFor("not reselling") { ShadowToast.getTextOfLatestToast() == "Add the course to your courses first" }
        resale.findViewById<CheckBox>(R.id.cb_resale_t_c).isChecked = true
        resale.click(R.id.btn_bottom)
        waitFor("added") { resale.isFinishing }
        // Once the course is added, a fresh screen on 1002 no longer gives the not-reselling
        // refusal; 200000 is instead rejected as under the ₹2499.00 minimum.
        open(1002).overviewFragment.presenter.setSellingPrice(1002, 200000)
        waitFor("below the minimum") { ShadowToast.getTextOfLatestToast() == "The selling price must be at least ₹2499.00" }
    }
}
