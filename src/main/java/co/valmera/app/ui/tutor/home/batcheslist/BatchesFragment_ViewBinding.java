/*
 * Fills the fragment's view fields from the inflated layout by id and wires click handlers for the
 * sort row and the search row; unbind reverses both. The constructor runs at bind time, so every
 * field is set before the fragment's setup code uses it, and unbind may run only once afterwards.
 * Both click handlers use ButterKnife's debouncing listener and forward to onSortBatchListClicked
 * and onSearchClicked on the fragment.
 */
package co.valmera.app.ui.tutor.home.batcheslist;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;

import co.lynde.lfrnc.R;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class BatchesFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null target marks the bindings as already cleared.
   */
  public BatchesFragment target;

  /**
   * Views that received click listeners are kept so unbind can remove those listeners.
   */
  public View viewSortType;

  public View viewSearch;

  public BatchesFragment_ViewBinding(final BatchesFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an exception naming the field when the id is missing from
    // the layout, so a layout change shows up at bind time rather than as a later null.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.rv_batches, "field 'recyclerView'", RecyclerView.class);
    target.tv_batch_count = Utils.findRequiredViewAsType(source, R.id.tv_batch_count, "field 'tv_batch_count'", TextView.class);
    // ll_sort_type is both a field and a click target, so it is found once, cast for the field and
    // kept for its listener.
    view = Utils.findRequiredView(source, R.id.ll_sort_type, "field 'll_sort_type' and method 'onSortBatchListClicked'");
    target.ll_sort_type = Utils.castView(view, R.id.ll_sort_type, "field 'll_sort_type'", LinearLayout.class);
    viewSortType = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSortBatchListClicked();
      }
    });
    target.tv_sort_type = Utils.findRequiredViewAsType(source, R.id.tv_sort_type, "field 'tv_sort_type'", TextView.class);
    target.ll_no_batches = Utils.findRequiredView(source, R.id.ll_no_batches, "field 'll_no_batches'");
    target.swipe_refresh_layout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipe_refresh_layout'", SwipeRefreshLayout.class);
    target.tv_no_batch_text = Utils.findRequiredViewAsType(source, R.id.tv_no_batch_text, "field 'tv_no_batch_text'", TextView.class);
    target.tv_no_batch_text_subTitle = Utils.findRequiredViewAsType(source, R.id.tv_no_batch_text_subTitle, "field 'tv_no_batch_text_subTitle'", TextView.class);
    target.banner_offline = Utils.findRequiredView(source, R.id.banner, "field 'banner_offline'");
    target.ll_help_videos_center = Utils.findRequiredViewAsType(source, R.id.ll_help_videos_center, "field 'll_help_videos_center'", LinearLayout.class);
    target.ll_help_videos = Utils.findRequiredViewAsType(source, R.id.ll_help_videos, "field 'll_help_videos'", LinearLayout.class);
    target.svBatches = Utils.findRequiredViewAsType(source, R.id.search_view, "field 'svBatches'", SearchView.class);
    target.llSearchLayout = Utils.findRequiredViewAsType(source, R.id.layout_search_container, "field 'llSearchLayout'", LinearLayout.class);
    target.tvSearch = Utils.findRequiredViewAsType(source, R.id.tv_search, "field 'tvSearch'", TextView.class);
    target.btSignUp = Utils.findRequiredViewAsType(source, R.id.bt_signup, "field 'btSignUp'", Button.class);
    target.tv_free_study_material = Utils.findRequiredViewAsType(source, R.id.tv_free_study_material, "field 'tv_free_study_material'", TextView.class);
    target.tv_signUp_label1 = Utils.findRequiredViewAsType(source, R.id.tv_signUp_label1, "field 'tv_signUp_label1'", TextView.class);
    // layout_search is only a click target and is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.layout_search, "method 'onSearchClicked'");
    viewSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSearchClicked();
      }
    });
  }

  @Override
  public void unbind() {
    BatchesFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbinding, fragment code that touches these fields gets null.
    target.recyclerView = null;
    target.tv_batch_count = null;
    target.ll_sort_type = null;
    target.tv_sort_type = null;
    target.ll_no_batches = null;
    target.swipe_refresh_layout = null;
    target.tv_no_batch_text = null;
    target.tv_no_batch_text_subTitle = null;
    target.banner_offline = null;
    target.ll_help_videos_center = null;
    target.ll_help_videos = null;
    target.svBatches = null;
    target.llSearchLayout = null;
    target.tvSearch = null;
    target.btSignUp = null;
    target.tv_free_study_material = null;
    target.tv_signUp_label1 = null;

    // Removing the listeners drops their references to the fragment along with the stored views.
    viewSortType.setOnClickListener(null);
    viewSortType = null;
    viewSearch.setOnClickListener(null);
    viewSearch = null;
  }
}
