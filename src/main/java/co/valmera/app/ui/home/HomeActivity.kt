/*
 * Creates the `BaseViewModel` through a factory that hands out the injected provider's instance,
 * then turns its actions into toasts, progress, tabs or a restart. Without a saved session it
 * signs in and saves each part of the answer, and then goes to the home steps. The tabs are built
 * only when the view model reports `OrgDetailsLoaded`. `showTabs` and `invalidateOptionsMenu`
 * decide the tabs and menu items from the role that is then known.
 */
package co.valmera.app.ui.home

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.data.DataManager
import app.ui.base.BaseViewModel
import app.ui.base.BaseViewModel.Actions.ViewAction
import app.utils.rx.SchedulerProvider
import app.videostore.home.VideoStoreFragment
import co.lynde.lfrnc.R
import co.valmera.app.ValmeraApplication
import co.valmera.app.data.network.retrofit.RetrofitException
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity
import co.valmera.app.ui.tutor.home.batcheslist.BatchesFragment
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_home.*
import lib.app.common.utils.deeplink.HelpVideoNavigator
import javax.inject.Inject
import javax.inject.Provider

/**
 * The start. Signing in is a service that is not rebuilt here: with no saved session, the server
 * stand-in signs in the user the settings name, and the session is saved with BaseViewModel's own
 * save methods. The home screens then show as tabs.
 */
class HomeActivity : AppCompatActivity(), BatchesFragment.OnFragmentInteractionListener {

    @Inject
    lateinit var viewModelProvider: Provider<BaseViewModel>

    @Inject
    lateinit var dataManager: DataManager

    @Inject
    lateinit var schedulerProvider: SchedulerProvider

    lateinit var viewModel: BaseViewModel
    private val disposables = CompositeDisposable()
    /**
     * Keeps repeated session actions from starting several new tasks. It is never reset, because
     * the activity finishes.
     */
    private var restarting = false

    /** The home screens, one tab each: title and the fragment's factory. */
    private val tabs = listOf<Pair<Int, () -> Fragment>>(
        R.string.tab_batches to {
            BatchesFragment.newInstanceWithApiWork(
                intent.getStringExtra("param_batch_code"), intent.getStringExtra("param_open_tab"), true
            )
        },

        R.string.store to { VideoStoreFragment.newInstance(true) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        (application as ValmeraApplication).component.inject(this)
        // `ViewModelProvider` keeps one instance per activity across configuration changes, and
        // the factory runs only when none is stored yet.
        viewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = viewModelProvider.get() as T
        })[BaseViewModel::class.java]
        // Both the sign-in errors and the results of `fetchOrgDetails` reach the screen through
        // this observer.
        viewModel.getActions().observe(this) { onAction(it) }
        // When the activity is recreated with a saved session, the home steps run again.
        if (viewModel.isLoggedIn()) showHome() else signIn()
    }

    private fun signIn() {
        // The progress shows during sign-in and is hidden on both outcomes.
        showProgress(true)
        disposables.add(
            dataManager.signIn(dataManager.getSignInUser())
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    showProgress(false)
                    // Every part of the session is saved before `showHome` runs.
                    viewModel.saveTokens(response.userLoginDetails)
                    viewModel.saveLoginDetails(response.userLoginDetails)
                    viewModel.saveTutorDetails(response.tutorLoginDetails)
                    viewModel.saveStudentDetails(response.studentLoginDetails)
                    viewModel.saveParentDetails(response.parentLoginDetails)
                    showHome()
                }, { error ->
                    showProgress(false)
                    // Only a `RetrofitException` is passed on; any other error reaches
                    // `handleError` as null.
                    viewModel.handleError(error as? RetrofitException, null, null)
                })
        )
    }

    private fun showHome() {
        viewModel.refreshPushToken(viewModel.getOrgCode())
        // The tabs come once the organisation's details (help videos among them) are saved.
        viewModel.fetchOrgDetails()
    }

    /** The tutor's batch list is for tutors, and for guests, whom it asks to sign up. */
    private fun hasBatches() = viewModel.isTutor() || viewModel.isGuest()

    private fun showTabs() {
        // Users who are neither tutor nor guest lose the batches tab, so a student sees only the
        // store.
        val shown = tabs.filter { it.first != R.string.tab_batches || hasBatches() }
        @Suppress("DEPRECATION")
        view_pager_home.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount() = shown.size
            override fun getItem(position: Int) = shown[position].second()
            override fun getPageTitle(position: Int) = getString(shown[position].first)
        }
        tab_layout_home.setupWithViewPager(view_pager_home)
        // Rebuilds the menu, so the add-batch and toolbar items reflect the role and organisation
        // details now known.
        invalidateOptionsMenu()
    }

    private fun onAction(action: ViewAction) {
        // Every other action is ignored.
        when (action) {
            is ViewAction.ShowMessage -> action.message?.let { showMessage(it) }
            is ViewAction.ShowError -> action.error?.let { showMessage(it) }
            is ViewAction.ShowProgress -> showProgress(action.visible)
            is ViewAction.OrgDetailsLoaded -> showTabs()
            is ViewAction.NavigateToLogin, is ViewAction.NavigateHome, is ViewAction.SessionCleared -> restart()
            else -> Unit
        }
    }

    /** Back to the start, which signs in again when the session is gone. */
    private fun restart() {
        if (restarting) return
        restarting = true
        // `NEW_TASK` with `CLEAR_TASK` leaves the new `HomeActivity` alone in its task, and it
        // checks `isLoggedIn` afresh.
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        finish()
    }

    private fun showMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    private fun showProgress(visible: Boolean) {
        progress_home.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // Computed each time the menu is built; the rebuild after `showTabs` picks up the loaded
        // role.
        menu.findItem(R.id.action_add_batch).isVisible = hasBatches()
        viewModel.getToolbarDeeplink()?.let {
            // The item is shown only when a toolbar deeplink exists, titled with the first toolbar
            // item's title.
            menu.findItem(R.id.action_toolbar_deeplink).setTitle(viewModel.getOrgDetails()?.toolbarItems?.first()?.title).isVisible = true
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Passed to the batches fragment if one is attached. If none is, nothing happens, but
            // the item still counts as handled.
            R.id.action_add_batch ->
                supportFragmentManager.fragments.filterIsInstance<BatchesFragment>().firstOrNull()?.onAddBatchClicked()

            R.id.action_new_message -> startActivity(Intent(this, SelectRecipientActivity::class.java))

            R.id.action_toolbar_deeplink -> viewModel.getToolbarDeeplink()?.let { HelpVideoNavigator.openDeeplink(this, it, null) }
            R.id.action_log_out -> viewModel.logout(true)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onDestroy() {
        // Disposing drops a pending sign-in, so its handlers never touch a destroyed activity.
        disposables.dispose()
        super.onDestroy()
    }
}
