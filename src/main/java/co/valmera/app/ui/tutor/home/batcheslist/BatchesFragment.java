/*
 * Shows a tutor's paged list of batches and lets the tutor search, sort, refresh, open a batch or
 * start creating one. Every load goes to the injected presenter as fetchBatches(flag, query, sort
 * key, 0), and the presenter answers through the BatchesView callbacks such as showBatches,
 * showSignUpLabels and the refresh spinner methods. The scroll, swipe, sort, search and
 * activity-result paths all share sortKey, the search view's query and the adapter, so each reload
 * reuses the current sort and usually the current query. Views must be bound and the presenter
 * injected in bindViews before setupViews runs. Guest users get a sign-up screen instead of the
 * list.
 */
package co.valmera.app.ui.tutor.home.batcheslist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.valmera.app.ValmeraApplication;
import co.valmera.app.data.model.batchV2.BatchesListingModel;
import co.valmera.app.data.model.common.deeplink.DeeplinkModel;
import co.valmera.app.data.model.jwplayer.HelpVideoData;
import co.valmera.app.ui.tutor.batchdetails.BatchDetailsActivity;
import co.valmera.app.ui.tutor.batchdetails.students.StudentsFragment;
import co.valmera.app.ui.tutor.createbatch.CreateBatchActivity;
import co.valmera.app.ui.tutor.upgradepro.UpgradeProTutorFragment;
import co.lynde.lfrnc.R;

import lib.app.common.data.analytics.ActionTracker;
import lib.app.common.data.analytics.EventTracker;
import app.data.analytics.ScreenTracker;
import app.viewmodel.base.BaseFragment;
import lib.app.common.ui.base.BottomSheetType;
import lib.app.common.ui.tutor.home.batches.BatchesView;
import lib.app.common.ui.tutor.home.batches.MvpPresenter;
import lib.app.common.utils.AppConstants;
import app.utils.AppUtils;
import lib.app.common.utils.deeplink.HelpVideoNavigator;
import lib.app.common.utils.events.RefreshBatchesEvent;
import app.utils.enums.UserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BatchesFragment extends BaseFragment implements BatchesView {

    @BindView(R.id.rv_batches)
    public RecyclerView recyclerView;
    @BindView(R.id.tv_batch_count)
    public TextView tv_batch_count;
    @BindView(R.id.ll_sort_type)
    public LinearLayout ll_sort_type;
    @BindView(R.id.tv_sort_type)
    public TextView tv_sort_type;
    @BindView(R.id.ll_no_batches)
    public View ll_no_batches;
    @BindView(R.id.swipe_refresh_layout)
    public SwipeRefreshLayout swipe_refresh_layout;
    @BindView(R.id.tv_no_batch_text)
    public TextView tv_no_batch_text;
    @BindView(R.id.tv_no_batch_text_subTitle)
    public TextView tv_no_batch_text_subTitle;
    @BindView(R.id.banner)
    public View banner_offline;
    @BindView(R.id.ll_help_videos_center)
    public LinearLayout ll_help_videos_center;
    @BindView(R.id.ll_help_videos)
    public LinearLayout ll_help_videos;
    @BindView(R.id.search_view)
    public SearchView svBatches;
    @BindView(R.id.layout_search_container)
    public LinearLayout llSearchLayout;
    @BindView(R.id.tv_search)
    public TextView tvSearch;
    @BindView(R.id.bt_signup)
    public Button btSignUp;
    @BindView(R.id.tv_free_study_material)
    public TextView tv_free_study_material;
    @BindView(R.id.tv_signUp_label1)
    public TextView tv_signUp_label1;

    /**
     * Null until bindViews injects it; several methods check for null because they can run before
     * injection.
     */
    @Inject
    public MvpPresenter<BatchesView> presenter;

    public BatchListAdapter adapter;

    public PopupMenu sortMenu;

    /**
     * Tab name read from the arguments in onAttach and passed to batch details when a batch is
     * opened; when it is null or empty, no tab extra is sent.
     */
    public String openTab;
    /**
     * Sort key sent to the presenter. Only "createdAt" and "batchName" are ever assigned,
     * reloadBatches derives the sort label from it, and pull-to-refresh resets it to "createdAt".
     */
    public String sortKey = "createdAt";

    /**
     * Makes showSignUpLabels open the sign-up sheet at most once per fragment instance.
     */
    public boolean signUpShown = false;
    /**
     * Picked out of the presenter's list by type in setupHelpVideos and left null when no entry of
     * that type exists; the click handlers pass whatever is held at click time.
     */
    public HelpVideoData bottomHelpVideo = null;
    public HelpVideoData centerHelpVideo = null;
    /**
     * Last total from showBatches, 0 when the response has none; passed to CreateBatchActivity as
     * TOTAL_BATCH_COUNT.
     */
    public int totalBatchCount = 0;

    /**
     * Holds the debounced search subscription; setupSearch replaces it and onDestroy disposes it.
     */
    public CompositeDisposable searchDisposable = null;
    public Disposable eventSubscription;

    /**
     * Receives every query text change. setupSearch creates a new one each time and onDestroy
     * completes it; it stays null for guest users.
     */
    public io.reactivex.subjects.PublishSubject<String> querySubject = null;


    public BatchesFragment() {
        // Required empty public constructor
    }

    /**
     * The argument keys must match what onAttach reads back. TO_PERFORM_API_WORK is not set here,
     * so onAttach falls back to false and setupViews does not fetch by itself.
     */
    public static BatchesFragment newInstance(String batchCode, String openTab) {
        Bundle args = new Bundle();
        args.putString("param_batch_code", batchCode);
        args.putString("param_open_tab", openTab);
        BatchesFragment fragment = new BatchesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void stopRefreshing() {
        swipe_refresh_layout.setRefreshing(false);
    }

    @Override
    public void startRefreshing() {
        swipe_refresh_layout.setRefreshing(true);
    }

    @Override
    public boolean isLoading() {
        // True only while the refresh layout is bound and its spinner is not showing; false once
        // views are unbound or while a refresh is in progress.
        return swipe_refresh_layout != null && !swipe_refresh_layout.isRefreshing();
    }

    @Override
    public void reloadBatches() {

        if (presenter != null) {

            ScreenTracker.tagScreen("SCREEN_BATCH_DETAILS");

            if (sortKey.equals("batchName")) {
                tv_sort_type.setText(R.string.sort_by_batch_name);
            } else {
                tv_sort_type.setText(R.string.sort_by_recently_added);
            }

            presenter.fetchBatches(true, "", sortKey, 0);

            // Marks data as loaded, so the initial-load check in setupViews skips fetching again
            // on a recreated view.
            setDataLoaded(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from CreateBatchActivity (request code 1231) with RESULT_OK shows the search
        // placeholder again, collapses the search view and reloads the first page with an empty
        // query but the current sort.
        if (requestCode == 1231 && resultCode == Activity.RESULT_OK) {
            tvSearch.setVisibility(View.VISIBLE);
            svBatches.onActionViewCollapsed();
            presenter.fetchBatches(true,
                "",
                sortKey, 0);
        }

        // Same reset when batch details, started with request code 1011, finishes with result code
        // 12322; any other result from either screen leaves the list unchanged.
        if(requestCode == 1011 && resultCode == 12322) {
            tvSearch.setVisibility(View.VISIBLE);
            svBatches.onActionViewCollapsed();
            presenter.fetchBatches(true,
                "",
                sortKey, 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener or attaching fails with a
        // RuntimeException. The interface has no methods, so it only marks allowed hosts.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        if (getArguments() != null) {
            performApiWork = getArguments().getBoolean("TO_PERFORM_API_WORK", false);
            openTab = getArguments().getString("param_open_tab");
        }
    }

    /**
     * Like newInstance, but also stores the flag that makes setupViews load the first page when
     * the data is not loaded yet.
     */
    public static BatchesFragment newInstanceWithApiWork(String batchCode, String openTab, boolean performApiWork) {
        Bundle args = new Bundle();
        args.putString("param_batch_code", batchCode);
        args.putString("param_open_tab", openTab);
        args.putBoolean("TO_PERFORM_API_WORK", performApiWork);
        BatchesFragment fragment = new BatchesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_batch_list, container, false);
        bindViews(view);
        return view;
    }

    /**
     * Order matters: ButterKnife fills the view fields, injection sets presenter, and only then
     * can presenter.onAttach register this view; initBaseViews runs last, with all fields ready.
     */
    public final void bindViews(View view) {
        setUnBinder(ButterKnife.bind(this, view));
        getActivityComponent().inject(this);
        presenter.onAttach(this);
        initBaseViews((ViewGroup) view);
    }

    @Override
    public void setupViews(View view) {

        // Guest users see only the sign-up button, with sorting, search and pull-to-refresh hidden
        // or disabled. The early return leaves adapter, sortMenu and querySubject null and skips
        // the landing analytics event and the event-bus subscription.
        if (presenter.isGuestUser()) {

            tv_no_batch_text.setVisibility(View.GONE);
            tv_no_batch_text_subTitle.setVisibility(View.GONE);
            ll_sort_type.setVisibility(View.GONE);
            llSearchLayout.setVisibility(View.GONE);
            swipe_refresh_layout.setEnabled(false);
            btSignUp.setVisibility(View.VISIBLE);

            btSignUp.setOnClickListener(v -> {
                sendBatchEvent("Sign up button click", null, null);
                openSignUpDeeplink();
            });

            return;
        }

        tv_no_batch_text.setText("Add your first batch");
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new BatchListAdapter(getActivity(), new ArrayList<>());

        // Both callbacks report the click to EventTracker first. A failure there, such as
        // requireContext throwing when detached, is only logged, so navigation still happens.
        adapter.setListener(new BatchListAdapter.BatchClickListener() {
            @Override
            public void onBatchClicked(BatchesListingModel.BatchNew batch, boolean join) {

                sendBatchEvent("Batch click",
                        batch.getBatchId(),
                        batch.getBatchCode());

                try {

                    HashMap<String, Object> params = new HashMap<String, Object>();

                    params.put("batchId", batch.getBatchId());
                    params.put("batchCode", batch.getBatchCode());
                    params.put("batchName", batch.getName());


                    EventTracker.INSTANCE.trackBatchClick(requireContext(), params);

                } catch (Exception e) {
                    AppUtils.logException(e);
                }

                // With join set, the batch opens on the students tab, otherwise on openTab; the
                // join extra sent to details is false either way.
                if (join) {
                    openBatchDetails(batch, StudentsFragment.TAB_NAME, false);
                } else {
                    openBatchDetails(batch, openTab, false);
                }
            }

            @Override
            public void onBatchJoinClicked(BatchesListingModel.BatchNew batch, boolean join) {

                try {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("batchId", batch.getBatchId());
                    params.put("batchCode", batch.getBatchCode());
                    params.put("batchName", batch.getName());
                    EventTracker.INSTANCE.trackBatchClick(requireContext(), params);

                } catch (Exception e) {
                    AppUtils.logException(e);
                }

                // Here the tab is always openTab; only the PARAM_OPEN_TAB_JOIN extra follows join.
                if (join) {
                    openBatchDetails(batch, openTab, true);
                } else {
                    openBatchDetails(batch, openTab, false);
                }
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next page when the last item is visible, no fetch is running and the
                // presenter reports more batches. For example, with 20 items a last visible
                // position of 19 gives 19 + 1 == 20 and triggers a fetch with the current query
                // and sort. The first argument is false here, while the resets elsewhere pass
                // true.
                int lastVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findLastVisibleItemPosition();

                if ((lastVisiblePosition + 1) == recyclerView.getAdapter().getItemCount()
                        && !presenter.isFetching() && presenter.hasMoreBatches()) {
                    presenter.fetchBatches(false,
                            svBatches.getQuery().toString(),
                            sortKey, 0);
                }
            }
        });


        swipe_refresh_layout.setOnRefreshListener(() -> {

            // The refresh body runs only when isLoading() is false, which during a swipe means the
            // spinner is showing. It resets the sort to recently added before fetching the first
            // page again.
            if(!isLoading()) {
                tv_sort_type.setText(R.string.sort_by_recently_added);
                sortKey = "createdAt";

                if (presenter != null) {

                    // A non-empty query behind a collapsed search view is expanded again, so the
                    // reloaded results match visible text.
                    if (svBatches != null && !TextUtils.isEmpty(svBatches.getQuery())) {
                        if (svBatches.isIconified()) {
                            tvSearch.setVisibility(View.GONE);
                            svBatches.setIconified(false);
                        }
                    }

                    presenter.fetchBatches(true,
                            svBatches.getQuery().toString(),
                            sortKey, 0);

                }

            }
        });


        setupSearch();

        setupSortMenu();

        setupHelpVideos();

        // Fetches here only for fragments built with the API-work flag and only until
        // reloadBatches has marked data loaded, so a recreated view does not fetch twice.
        if(performApiWork && !isDataLoaded()){
            reloadBatches();
        }

        sendBatchEvent("Batch Listing landing screen", null, null);
        subscribeToEvents();
    }

    /**
     * Reloads the list on every RefreshBatchesEvent from the application event bus. The
     * subscription lives until onDestroy, or until a recreated view subscribes again, not until
     * the view is destroyed.
     */
    public final void subscribeToEvents() {
        // Disposing the old subscription first keeps a recreated view from adding a second
        // listener that would reload twice per event.
        if (eventSubscription != null) {
            eventSubscription.dispose();
        }
                eventSubscription= ((ValmeraApplication) requireActivity().getApplicationContext()).getEventBus().toObservable()
                .subscribe(event -> {

                    if (event instanceof RefreshBatchesEvent) {
                        reloadBatches();
                    }
                });
    }

    /**
     * Opens the sign-up bottom sheet through the deeplink navigator with the guest user type.
     */
    public final void openSignUpDeeplink() {
        DeeplinkModel model = new DeeplinkModel();
        model.setScreen("UTIL_BOTTOMSHEET");
        model.setParamOne(BottomSheetType.SIGNUP.getAlias());
        HelpVideoNavigator.openDeeplink(requireContext(), model, UserType.GUEST.getValue());
    }

    @Override
    public void setUserVisibleHint(boolean visible) {

        super.setUserVisibleHint(visible);
        // Each time the page becomes visible, a guest user's state is reloaded. An exception here,
        // including one from a presenter not yet injected, is logged rather than thrown.
        if (visible) {
            try {
                if (presenter.isGuestUser()) {
                    presenter.loadGuestState();
                }
            } catch (Exception e) {
                timber.log.Timber.e(e);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the presenter, the search and event-bus subscriptions, and completes
        // querySubject so its search stream ends.
        if (presenter != null) {
            presenter.onDetach();
        }
        if (searchDisposable != null && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }

        if (eventSubscription != null && !eventSubscription.isDisposed()) {
            eventSubscription.dispose();
        }
        if (querySubject != null) {
            querySubject.onComplete();
        }
        super.onDestroy();
    }

    @OnClick(R.id.layout_search)
    public void onSearchClicked() {
        // Expands the search view and hides the placeholder label; does nothing when the view is
        // already expanded.
        if (svBatches.isIconified()) {
            tvSearch.setVisibility(View.GONE);
            svBatches.setIconified(false);
        }
    }

    /**
     * Picks the bottom and center help videos from the presenter's list by type. When several
     * entries share a type the last one wins, and null entries are skipped. A panel shows only
     * when its video exists and help videos are enabled. A null list skips everything, so the
     * panels keep their layout visibility and get no listeners.
     */
    public final void setupHelpVideos() {
        if (presenter.getHelpVideos() != null) {
            for (HelpVideoData helpVideoData : presenter.getHelpVideos()) {
                if (helpVideoData != null) {

                    if (helpVideoData.getType().equals(AppConstants.HelpVideoType.HOME_BOTTOM.getValue())) {
                        bottomHelpVideo = helpVideoData;
                    }

                    if (helpVideoData.getType().equals(AppConstants.HelpVideoType.HOME_CENTER.getValue())) {
                        centerHelpVideo = helpVideoData;
                    }
                }
            }


            if (bottomHelpVideo != null && presenter.isHelpVideosEnabled()) {
                ll_help_videos.setVisibility(View.VISIBLE);
                ((TextView) ll_help_videos.findViewById(R.id.tv_help_text))
                        .setText(bottomHelpVideo.getButtonText());
            } else {
                ll_help_videos.setVisibility(View.GONE);
            }

            if (centerHelpVideo != null && presenter.isHelpVideosEnabled()) {
                ll_help_videos_center.setVisibility(View.VISIBLE);
                ((TextView) ll_help_videos_center.findViewById(R.id.tv_help_text)).setText(centerHelpVideo.getButtonText());
            } else {
                ll_help_videos_center.setVisibility(View.GONE);
            }

            // Listeners are set even on hidden panels and read the fields at click time.
            ll_help_videos.setOnClickListener(view -> HelpVideoNavigator.openHelpVideo(getActivity(), bottomHelpVideo));
            ll_help_videos_center.setOnClickListener(view -> HelpVideoNavigator.openHelpVideo(getActivity(), centerHelpVideo));
        }

    }

    /**
     * The popup is anchored to the sort row. Picking the active option only refreshes the label; a
     * different option updates sortKey and fetches the first page with the current query.
     */
    public final void setupSortMenu() {

        sortMenu = new PopupMenu(getActivity(), ll_sort_type);
        sortMenu.getMenuInflater().inflate(R.menu.menu_batches_sort, sortMenu.getMenu());
        sortMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.sort_option_batch_name:
                    tv_sort_type.setText(R.string.sort_by_batch_name);
                    if (presenter != null && !sortKey.equals("batchName")) {
                        sortKey = "batchName";
                        presenter.fetchBatches(true,
                                svBatches.getQuery().toString(),
                                sortKey, 0);
                    }
                    return true;

                case R.id.sort_option_recently_added:
                    tv_sort_type.setText(R.string.sort_by_recently_added);
                    if (presenter != null && !sortKey.equals("createdAt")) {
                        sortKey = "createdAt";
                        presenter.fetchBatches(true,
                                svBatches.getQuery().toString(),
                                sortKey, 0);
                    }

                    return true;

                default:
                    return false;
            }
        });
    }

    public final void setupSearch() {
        svBatches.findViewById(R.id.search_plate).setBackgroundColor(getResources().getColor(R.color.white));

        querySubject = io.reactivex.subjects.PublishSubject.create();
        if (searchDisposable != null) {
            searchDisposable.dispose();
        }
        searchDisposable = new CompositeDisposable();
        // Debounce waits for 750 ms without a new value, so typing "a", "ab", "abc" quickly sends
        // one fetch, for "abc". A non-empty query switches the empty state to "No batch found"
        // without a subtitle; an empty one restores "Add your first batch" with it. Stream errors
        // are only printed.
        searchDisposable.add(querySubject.debounce(750, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(query -> {

                            if (!TextUtils.isEmpty(query)) {
                                tv_no_batch_text.setText("No batch found");
                                tv_no_batch_text_subTitle.setVisibility(View.GONE);
                            } else {
                                tv_no_batch_text.setText("Add your first batch");
                                tv_no_batch_text_subTitle.setVisibility(View.VISIBLE);
                            }

                            presenter.fetchBatches(true,
                                    query,
                                    sortKey, 0);

                        }
                        , Throwable::printStackTrace));


        // Returning false lets SearchView run its default close handling after the placeholder
        // label is shown again.
        svBatches.setOnCloseListener(() -> {
            tvSearch.setVisibility(View.VISIBLE);
            return false;
        });

        svBatches.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; only text
                // changes drive searching.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every change, including clearing to "", goes through the debounce instead of
                // reaching the presenter directly.
                querySubject.onNext(newText);
                return true;
            }
        });


        svBatches.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tvSearch.setVisibility(View.GONE);
            }
        });

        svBatches.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {


                // Losing focus with an empty query collapses the search view and brings the
                // placeholder back; a non-empty query keeps it open.
                if (!hasFocus) {
                    if (svBatches.getQuery().toString().isEmpty()) {
                        svBatches.onActionViewCollapsed();
                        tvSearch.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @OnClick(R.id.ll_sort_type)
    public void onSortBatchListClicked() {
        // sortMenu exists only after the non-guest path of setupViews, the same path that keeps
        // the sort row visible.
        sortMenu.show();
    }

    public interface OnFragmentInteractionListener {
    }

    /**
     * Opens batch details for the batch code, adding the tab extra only when tab is non-empty.
     * Request code 1011 lets onActivityResult reload the list when details returns result 12322.
     */
    public final void openBatchDetails(BatchesListingModel.BatchNew batch, String tab, Boolean joinClicked) {
        Intent intent = new Intent(getActivity(), BatchDetailsActivity.class);
        intent.putExtra("PARAM_BATCH_CODE", batch.getBatchCode());

        if (!TextUtils.isEmpty(tab))
            intent.putExtra("param_open_tab", tab);

        intent.putExtra("PARAM_OPEN_TAB_JOIN", joinClicked);

        startActivityForResult(intent, 1011);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void showBatches(BatchesListingModel.TotalBatchesNew batchList, Boolean clickedTab) {

        // A null listing only shows the empty state and leaves the adapter, count label and
        // totalBatchCount untouched. Otherwise the adapter takes the new list with clickedTab, and
        // the empty state follows the adapter's resulting item count.
        if (batchList != null) {
            // the total count may be missing from the response
            totalBatchCount = batchList.getTotalBatchesCount() != null ? batchList.getTotalBatchesCount() : 0;
            adapter.updateList(batchList.getBatchList(), clickedTab);

            // A missing total hides the count label by passing -1, rather than showing 0.
            if (batchList.getTotalBatchesCount() != null) {
                updateBatchCount(batchList.getTotalBatchesCount());
            } else {
                updateBatchCount(-1);
            }

            // The banner and search row become visible once items exist; they are not hidden again
            // here when the list turns empty.
            if (adapter.getItemCount() > 0) {
                ll_no_batches.setVisibility(View.GONE);
                banner_offline.setVisibility(View.VISIBLE);
                llSearchLayout.setVisibility(View.VISIBLE);
            } else {
                ll_no_batches.setVisibility(View.VISIBLE);
            }
        } else {
            ll_no_batches.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showSignUpLabels(boolean signup) {
        // True shows the free study material link, whose tap opens the material screen as a guest.
        // False hides both labels and opens the sign-up sheet only the first time.
        if (signup) {
            tv_signUp_label1.setVisibility(View.VISIBLE);
            tv_free_study_material.setVisibility(View.VISIBLE);

            tv_free_study_material.setOnClickListener(view -> {
                sendBatchEvent("View Free Study Material", null, null);
                DeeplinkModel deeplinkModel = new DeeplinkModel();
                deeplinkModel.setScreen("SCREEN_MATERIAL");
                HelpVideoNavigator.openDeeplink(getContext(), deeplinkModel, UserType.GUEST.getValue());
            });

        } else {
            if (!signUpShown) {
                signUpShown = true;
                openSignUpDeeplink();
            }
            tv_signUp_label1.setVisibility(View.GONE);
            tv_free_study_material.setVisibility(View.GONE);
        }

    }

    /**
     * -1 hides the label and any other value is shown, so 1 gives "1 BATCH", 0 gives "0 BATCHES"
     * and 12 gives "12 BATCHES". Locale.ENGLISH keeps the number formatting the same on every
     * device locale.
     */
    public final void updateBatchCount(int count) {
        if (count != -1) {
            tv_batch_count.setVisibility(View.VISIBLE);
            if (count == 1) {
                tv_batch_count.setText(String.format(Locale.ENGLISH, "%d BATCH", count));
            } else {
                tv_batch_count.setText(String.format(Locale.ENGLISH, "%d BATCHES", count));
            }
        } else {
            tv_batch_count.setVisibility(View.GONE);
        }
    }

    /**
     * An empty event name sends nothing. A null batch id or code is left out of the map, so
     * landing and sign-up events carry only ACTION. Any failure, such as requireContext throwing
     * once detached, is logged instead of thrown.
     */
    public final void sendBatchEvent(String eventName, Integer batchId, String batchCode) {
        try {

            HashMap<String, Object> params = new HashMap<String, Object>();

            if (!eventName.equals("")) {
                params.put("ACTION", eventName);
            } else {
                return;
            }

            if (batchId != null)
                params.put("batchId", batchId);

            if (batchCode != null)
                params.put("batchCode", batchCode);

            ActionTracker.INSTANCE.trackAction(params, requireContext());

        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    /**
     * Without add permission nothing happens. With it, the batch limit decides between the upgrade
     * dialog and CreateBatchActivity, which gets the last known total and returns through request
     * code 1231.
     */
    public void onAddBatchClicked() {
        if (presenter == null) {
            return;
        }

        if (presenter.hasAddBatchPermission()) {

            if (presenter.canCreateMoreBatches()) {
                AppConstants.logEvent(getActivity(), "Batch add icon click");

                Intent intent = new Intent(getActivity(), CreateBatchActivity.class);
                intent.putExtra("TOTAL_BATCH_COUNT", totalBatchCount);
                startActivityForResult(intent, 1231);
            }
            else {
                UpgradeProTutorFragment upgradeProTutorFragment = new UpgradeProTutorFragment();
                upgradeProTutorFragment.show(getChildFragmentManager(), UpgradeProTutorFragment.TAG);
            }

        }
    }

    public void onReload() {
    }
}
