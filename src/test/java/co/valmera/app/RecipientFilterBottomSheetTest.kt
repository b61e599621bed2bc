/*
 * Robolectric tests of the recipient filter sheet on the new-message screen, driven by real clicks
 * against StubServerRule. openNewMessage opens home, taps the new-message menu item and builds
 * SelectRecipientActivity from the intent that tap started. openSheet, click and viewAll then
 * drive the sheet, idling the main looper so adapters and fragment transactions settle before each
 * assertion. viewAll builds ShowAllFiltersActivity from the started intent and hands its result
 * back with receiveResult. The tests check which recipients remain after apply, which sections dim
 * to alpha 0.4 when locked, and how view-all reorders the options.
 */
package co.valmera.app

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.ui.chat.recipientfilter.RecipientFilterBottomSheet
import co.lynde.lfrnc.R
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.home.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class RecipientFilterBottomSheetTest {
    @get:Rule
    val server = StubServerRule("tutor")

    @Test
    fun newMessageFiltersRecipientsThroughTheSheetAndViewAll() {
        val activity = openNewMessage()
        // All eight recipients show before any filter is applied.
        assertEquals(8, names(activity).size)
        val sheet = openSheet(activity)
        click(sheet, R.id.recipients_recyclerview, 0) // Students
        viewAll(activity, R.id.view_all_batches, 4) // the weekend batch, past the sheet's first three
        // The batch picked in view-all counts toward the sheet's selection even though the sheet's
        // own list does not show it.
        assertEquals("Batches selected: 1", text(sheet, R.id.batches_selected))
        sheet.requireView().findViewById<View>(R.id.apply_button).performClick()
        // The filtered list arrives from the server after apply, hence the wait rather than a
        // direct check.
        waitFor("filtered recipients") { names(activity) == listOf("Priya Nair") }
        assertEquals("Recipients: 1", activity.findViewById<TextView>(R.id.recipients_count).text.toString())
        // Apply dismisses the sheet; isRemoving covers a dismissal that is still pending.
        assertTrue(sheet.isRemoving || !sheet.isAdded)

        openSheet(activity) // the screen rebuilt with the sheet shown: the sheet, without the filters, closes
        val rebuilt = newMessage.recreate().get()
        // Idling lets the rebuilt fragment manager finish before its fragments are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rebuilt.supportFragmentManager.fragments.none { it is RecipientFilterBottomSheet })
    }

    @Test
    fun recipientsDimSpecialFiltersAndSpecialFiltersLockSections() {
        val activity = openNewMessage()
        var sheet = openSheet(activity)
        click(sheet, R.id.recipients_recyclerview, 1)
        // Choosing the second recipient type dims the special filters, and a click on one of them
        // then adds nothing to specialFilterMap.
        assertEquals(0.4f, sheet.specialFilterLayout.alpha)
        click(sheet, R.id.specialFilter_recyclerview, 0)
        assertTrue(activity.specialFilterMap.isEmpty())
        // Clicking the same recipient type again unselects it and restores full alpha.
        click(sheet, R.id.recipients_recyclerview, 1)
        assertEquals(1.0f, sheet.specialFilterLayout.alpha)

        click(sheet, R.id.batches_recyclerview, 0)
        click(sheet, R.id.courses_recyclerview, 0)
        click(sheet, R.id.specialFilter_recyclerview, 0) // not in any batch: locks recipients and batches
        // The order is recipients, batches, courses: this special filter locks the first two, and
        // locking batches drops the batch chosen above.
        assertEquals(listOf(0.4f, 0.4f, 1.0f), alphas(sheet))
        assertEquals("Batches selected: 0", text(sheet, R.id.batches_selected))
        // In a locked section, both a row click and the view-all link do nothing: no batch is
        // selected and no ShowAllFiltersActivity is started.
        click(sheet, R.id.batches_recyclerview, 1)
        sheet.requireView().findViewById<View>(R.id.view_all_batches).performClick()
        assertTrue(sheet.selectedBatchMap.isEmpty())
        // generateSequence drains every activity started so far, so a view-all start anywhere in
        // this test would be found.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.component?.className == ShowAllFiltersActivity::class.java.name })
        click(sheet, R.id.specialFilter_recyclerview, 1) // and no course purchased: locks everything
        assertEquals(listOf(0.4f, 0.4f, 0.4f), alphas(sheet))
        assertEquals("Courses selected: 0", text(sheet, R.id.courses_selected))
        // With only the second special filter checked, recipients and courses are locked but
        // batches are open again.
        click(sheet, R.id.specialFilter_recyclerview, 0)
        assertEquals(listOf(0.4f, 1.0f, 0.4f), alphas(sheet))

        sheet.requireView().findViewById<View>(R.id.clear_filters).performClick()
        // Clearing unlocks every section and empties the special filters.
        assertEquals(listOf(1.0f, 1.0f, 1.0f), alphas(sheet))
        assertTrue(activity.specialFilterMap.isEmpty())

        click(sheet, R.id.specialFilter_recyclerview, 0)
        click(sheet, R.id.courses_recyclerview, 0)
        sheet.requireView().findViewById<View>(R.id.apply_button).performClick()
        waitFor("students in no batch with the course") { names(activity) == listOf("Arjun Mehta") }
        sheet = openSheet(activity) // reopened, the checked special filter locks its sections again
        assertEquals(listOf(0.4f, 0.4f, 1.0f), alphas(sheet))
        // The special filter's row is still checked when the sheet is reopened.
        assertTrue((sheet.requireView().findViewById<RecyclerView>(R.id.specialFilter_recyclerview)
            .findViewHolderForAdapterPosition(0)!!.itemView as CheckBox).isChecked)
    }

    @Test
    fun viewAllPutsSelectedBatchesFirstAndSelectedCoursesLast() {
        val activity = openNewMessage()
        val sheet = openSheet(activity)
        // Picks the batches at positions 3 and 4 of the full list.
        viewAll(activity, R.id.view_all_batches, 3, 4)
        // The two picked batches move to the front, the one from the later position first, and the
        // rest keep their order.
        assertEquals(listOf(3105, 3104, 3101, 3102, 3103), sheet.batchTypes.map { it.id })
        // The sheet's own list still shows only three batches.
        assertEquals(3, sheet.requireView().findViewById<RecyclerView>(R.id.batches_recyclerview).adapter!!.itemCount)
        viewAll(activity, R.id.view_all_courses, 0, 5)
        // Courses picked at positions 0 and 5 move to the end, and the other four keep their
        // order.
        assertEquals(listOf(1002, 1003, 1004, 1005, 1001, 1006), sheet.courseTypes.map { it.id })
        assertEquals("Courses selected: 2", text(sheet, R.id.courses_selected))
        sheet.requireView().findViewById<View>(R.id.apply_button).performClick()
        // Apply copies the sheet's selected batches into the activity.
        assertEquals(setOf(3104, 3105), activity.selectedBatchMap.keys)
        waitFor("recipients of the batches and courses") { names(activity) == listOf("Zoya Khan") }
    }

    /**
     * Kept so that the rebuild check can recreate the same activity.
     */
    private lateinit var newMessage: ActivityController<SelectRecipientActivity>

    private fun openNewMessage(): SelectRecipientActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        waitFor("sign-in") { home.findViewById<ViewPager>(R.id.view_pager_home).adapter != null }
        shadowOf(home).clickMenuItem(R.id.action_new_message)
        // Skips any other activity that home started and takes the first new-message intent.
        val intent = generateSequence { shadowOf(home).nextStartedActivity }.first { it.component?.className == SelectRecipientActivity::class.java.name }
        newMessage = Robolectric.buildActivity(SelectRecipientActivity::class.java, intent).setup()
        val activity = newMessage.get()
        // Both the enabled filter button and a filled list depend on server replies, so the wait
        // covers both.
        waitFor("filters and recipients") { activity.findViewById<View>(R.id.filter_button).isEnabled && names(activity).isNotEmpty() }
        return activity
    }

    private fun openSheet(activity: SelectRecipientActivity): RecipientFilterBottomSheet {
        activity.findViewById<View>(R.id.filter_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // filterSheet is set only once the click's fragment transaction runs, which is why the
        // looper is idled first.
        return activity.filterSheet!!
    }

    private fun viewAll(activity: SelectRecipientActivity, viewAllId: Int, vararg positions: Int) {
        activity.filterSheet!!.requireView().findViewById<View>(viewAllId).performClick()
        // nextStartedActivityForResult keeps the request code, which receiveResult needs to match
        // the reply.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .first { it.intent.component?.className == ShowAllFiltersActivity::class.java.name }
        val showAll = Robolectric.buildActivity(ShowAllFiltersActivity::class.java, started.intent).setup().get()
        val list = showAll.findViewById<RecyclerView>(R.id.all_filters_list)
        waitFor("all options") { list.childCount > 0 }
        positions.forEach { list.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        showAll.findViewById<View>(R.id.done_button).performClick()
        // The two activities were built separately, so the picker's result code and data are
        // delivered to the new-message screen explicitly.
        shadowOf(activity).receiveResult(started.intent, shadowOf(showAll).resultCode, shadowOf(showAll).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(sheet: RecipientFilterBottomSheet, listId: Int, position: Int) {
        // Idling first lets the list lay out its rows so the view holder exists; idling afterwards
        // lets the click's effects land.
        shadowOf(Looper.getMainLooper()).idle()
        sheet.requireView().findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun alphas(sheet: RecipientFilterBottomSheet) =
        listOf(sheet.recipientsLayout.alpha, sheet.batchesLayout.alpha, sheet.coursesLayout.alpha)

    private fun text(sheet: RecipientFilterBottomSheet, id: Int) = sheet.requireView().findViewById<TextView>(id).text.toString()

    private fun names(activity: SelectRecipientActivity): List<String> {
        // A list without an adapter counts as empty, so waitFor can poll it before the recipients
        // load.
        val adapter = activity.findViewById<ListView>(R.id.recipients_list).adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }
}
