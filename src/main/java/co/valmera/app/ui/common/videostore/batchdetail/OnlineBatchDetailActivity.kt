/*
 * Hosts `CourseOverviewFragment` in the content container and answers its callbacks. It keeps the
 * reported payable amount, coupon, recommended flag and overview model, and hands them to
 * `CoursePaymentActivity` when the user buys. The copy-link item, the selling-price dialog, state
 * choice, publishing and live sessions are all passed on to the fragment or its presenter. The
 * fragment must be set in `onCreate` before `onPostCreate` refreshes it.
 */
package co.valmera.app.ui.common.videostore.batchdetail

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.course.overview.CourseOverviewFragment
import app.util.event.RefreshEvent
import app.utils.AnalyticsHelper
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.model.common.deeplink.DeeplinkModel
import co.valmera.app.data.model.videostore.overview.GetOverviewModel
import lib.app.common.utils.deeplink.HelpVideoNavigator

/**
 * A course's screen, opened from a store course with PARAM_COURSE_ID and PARAM_COURSE_NAME: it shows the
 * course overview and does what the overview asks of it.
 */
class OnlineBatchDetailActivity : AppCompatActivity(), CourseOverviewFragment.CourseOverviewListener,
    HelpVideoNavigator.DeeplinkHandler {

    /**
     * Set in `onCreate`, and every later callback relies on it.
     */
    lateinit var overviewFragment: CourseOverviewFragment
    /**
     * Is -1 when the extra is missing. It is passed on unchanged to the presenter and to the
     * payment and content screens.
     */
    private var courseId = -1
    /**
     * Null until `onMetaDataLoaded` runs. Until then, choosing a state does nothing.
     */
    private var overViewModel: GetOverviewModel.OverViewModel? = null
    /** The amount the user is to pay, in paise. */
    private var selectedAmount = 0L
    /**
     * Holds a code only while the coupon status is 1, and it goes out with the payment.
     */
    private var couponCode: String? = null
    private var recommendedCourseAvailable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        title = intent.getStringExtra("PARAM_COURSE_NAME")
        // After recreation the fragment manager has already restored the fragment, so looking it
        // up by container first avoids adding a second one.
        overviewFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? CourseOverviewFragment
            ?: CourseOverviewFragment.newInstance(courseId, false).also {
                supportFragmentManager.beginTransaction().add(android.R.id.content, it).commit()
            }
    }

    /** The overview loads once its view is set up (in onStart). */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Runs on every `onPostCreate`, including after recreation.
        overviewFragment.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The item is added in code, and `onOptionsItemSelected` matches it by this same id.
        menu.add(Menu.NONE, R.id.action_copy_link, Menu.NONE, R.string.copy_link)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // All other items, such as up, get the default handling.
        if (item.itemId != R.id.action_copy_link) return super.onOptionsItemSelected(item)
        overviewFragment.copyLinkToClipboard()
        return true
    }

    /**
     * Only the request code is checked, so even a cancelled result sends the refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The permissions screen may have changed the course.
        if (requestCode == 12323) ValmeraApplication.getInstance().eventBus.send(RefreshEvent())
    }

    override fun onCourseNameLoaded(name: String?) {
        // Replaces the name taken from the intent.
        title = name
    }

    override fun onMetaDataLoaded(mData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel) {
        this.overViewModel = overViewModel
    }

    /**
     * The amount is the latest one from `onPayableAmountLoaded`, in paise. The state name is null
     * when no state is chosen.
     */
    override fun onBuyCourseClicked() = startActivity(
        Intent(this, CoursePaymentActivity::class.java).putExtra("PARAM_COURSE_ID", courseId)
            .putExtra("PARAM_AMOUNT", selectedAmount).putExtra("PARAM_STATE", overviewFragment.selectedState?.name)
            .putExtra("PARAM_COUPON_CODE", couponCode).putExtra("PARAM_RECOMMENDED_COURSE", recommendedCourseAvailable)
    )

    override fun onSetSellingPriceClicked() {
        // Uses a numeric keyboard without sign or decimal, so the user types whole units.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.selling_price_hint)
        }
        // The entry is multiplied by 100 into paise, so 25 sends 2500. Empty text or a number
        // outside Long's range makes `toLongOrNull` return null, and nothing is saved.
        AlertDialog.Builder(this).setTitle(R.string.set_selling_price).setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                input.text.toString().toLongOrNull()?.let { overviewFragment.presenter.setSellingPrice(courseId, it * 100) }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * The presenter publishes; this activity only supplies the id.
     */
    override fun onPublishCourseClicked() = overviewFragment.presenter.publishCourse(courseId)

    /** The user picks the state to buy in. */
    override fun onStateSelectionClicked() {
        // Returns without a dialog until the overview with its states has loaded.
        val states = overViewModel?.overViewCourseModel?.states ?: return
        // `which` is the tapped index, in the same order as `states`. Both the presenter and the
        // fragment's view get the chosen state.
        AlertDialog.Builder(this).setTitle(R.string.purchasing_in).setItems(states.map { it.name }.toTypedArray()) { _, which ->
            overviewFragment.presenter.selectedState = states[which]
            overviewFragment.showSelectedState(states[which])
        }.show()
    }

    /**
     * Passes the current title, which `onCourseNameLoaded` may have replaced.
     */
    override fun openCourseContent() = startActivity(
        Intent(this, ContentActivity::class.java).putExtra("PARAM_COURSE_ID", courseId).putExtra("PARAM_COURSE_NAME", title)
    )

    override fun onPayableAmountLoaded(amount: Long) {
        // Each report overwrites the last, and the purchase uses the latest.
        selectedAmount = amount
    }

    override fun setRecommendedCourseAvailable(isAvailable: Boolean) {
        recommendedCourseAvailable = isAvailable
    }

    /** The coupon status (1: a coupon is assigned) and its code, kept for the payment. */
    override fun onErrorShown(couponStatus: Int, inputCouponCode: String?) {
        // Status 1 keeps the typed code. Any other status stores null, which drops any code kept
        // earlier.
        couponCode = inputCouponCode.takeIf { couponStatus == 1 }
    }

    override fun onCloseCourse() = finish()

    override fun onCourseIdChanged(courseId: Long) {
        selectedAmount = courseId
    }

    override fun getCourseId() = selectedAmount

    /**
     * Hides the fragment's loading indicator.
     */
    override fun onLoaderHidden() = overviewFragment.showLoading(false)

    override fun onCouponsListHidden() {
        // The lookup searches the activity's whole view tree, which holds the fragment's views in
        // the content container.
        findViewById<View>(R.id.rv_coupon_display).visibility = View.GONE
    }

    override fun showMessage(message: String?) {
        // Null or empty messages are dropped silently.
        if (!message.isNullOrEmpty()) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onCouponsClicked() = AnalyticsHelper.logEvent(this, "Course coupons shown")

    /** A live class's deeplink joins the class, or starts it for the course's tutor. */
    override fun handleDeeplink(deeplinkModel: DeeplinkModel): Boolean {
        // Returning false tells the caller this handler did not take the link.
        if (deeplinkModel.screen != "AGORA_SCHEDULED") return false
        overviewFragment.presenter.joinLiveSession(courseId)
        return true
    }
}
