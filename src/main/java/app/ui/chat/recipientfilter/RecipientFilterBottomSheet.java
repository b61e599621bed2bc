/*
 * Shows a bottom sheet where the user narrows recipients by recipient type, batch, course and
 * special filters, then hands the choices to the host SelectRecipientActivity. The option lists
 * are copied, while the selection maps are the caller's own and are changed in place. Checkbox
 * adapters report toggles to onFilterItemChecked by section code (0 recipients, 1 batches, 2
 * courses) and read each section's enabled flag through callbacks. Special filter toggles go
 * through onSpecialFilterChecked into updateFilterState, which locks sections and clears their
 * selections. The View all links open another screen whose result replaces a map in
 * onActivityResult.
 */
package app.ui.chat.recipientfilter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import co.valmera.app.data.model.chatV2.filters.UserType;
import co.valmera.app.ui.common.chat.chatwindow.FilterCheckboxAdapter;
import co.valmera.app.ui.common.chat.chatwindow.ShowAllFiltersActivity;
import co.valmera.app.ui.common.chatV2.selectrecipient.SelectRecipientActivity;
import co.lynde.lfrnc.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RecipientFilterBottomSheet extends BottomSheetDialogFragment implements FilterCheckboxAdapter.OnFilterCheckedListener, SpecialFilterAdapter.OnSpecialFilterCheckedListener {
    /**
     * Key under which a selection map is sent to ShowAllFiltersActivity and read back from its
     * result intent in onActivityResult.
     */
    public static String selectedIdsExtra = "SELECTED_IDS";
    /**
     * Key for the section code sent to ShowAllFiltersActivity: 1 for batches, 2 for courses, the
     * same codes the adapters use.
     */
    public static String extraType = "EXTRA_TYPE";
    /**
     * Request codes that onActivityResult compares to tell a batch result from a course result.
     */
    public static int batchRequestCode = 200;
    public static int courseRequestCode = 201;
    public ImageView closeButton;
    public TextView clearFiltersView;
    public TextView batchesSelectedText;
    public TextView coursesSelectedText;
    public TextView viewAllBatchesView;
    public TextView viewAllCoursesView;
    public LinearLayout recipientsLayout;
    public LinearLayout specialFilterLayout;
    public LinearLayout batchesLayout;
    public LinearLayout coursesLayout;
    public RecyclerView recipientsRecyclerView;
    public RecyclerView batchesRecyclerView;
    public RecyclerView coursesRecyclerView;
    public RecyclerView specialFilterRecyclerView;
    public Button applyButton;
    public FilterCheckboxAdapter recipientsAdapter;
    public FilterCheckboxAdapter batchesAdapter;
    public FilterCheckboxAdapter coursesAdapter;
    public SpecialFilterAdapter specialFilterAdapter;
    public Dialog dialog;
    /**
     * The sheet's own copies of the option lists; onActivityResult reorders these, never the
     * caller's lists.
     */
    public List<UserType> recipientTypes = new ArrayList<>();
    public List<UserType> batchTypes = new ArrayList<>();
    public List<UserType> courseTypes = new ArrayList<>();
    public List<UserType> specialFilterTypes = new ArrayList<>();
    public TextView specialFilterTitle;
    /**
     * Selections keyed by UserType id, held by reference, so toggles and clears change the
     * caller's maps until onActivityResult swaps a map for the returned one.
     */
    public HashMap<Integer,UserType> selectedRecipientMap;
    public HashMap<Integer, UserType> selectedBatchMap;
    public HashMap<Integer, UserType> selectedCourseMap;
    /**
     * allRecipientsChecked is the gate reported through isApplyEnabled and goes false while any
     * recipient is selected; the other three are read at call time by the adapter callbacks and
     * say whether a section accepts input.
     */
    public Boolean allRecipientsChecked = true, allCoursesChecked = true, allBatchesChecked = true, allRecipientsEnabled = true;
    public HashMap<Integer, UserType> specialFilterMap;
    /**
     * Only the first two special filters have flags; updateFilterState derives every section lock
     * from these two.
     */
    public Boolean isFirstSpecialFilterChecked = false, isSecondSpecialFilterChecked = false;
    /**
     * Set in onCreateView; every use of the special section and its adapter checks it, and that
     * adapter exists only when it is true.
     */
    public Boolean hasSpecialFilters = false;

    public RecipientFilterBottomSheet(List<UserType> recipientTypes, List<UserType> batchTypes, List<UserType> courseTypes, List<UserType> specialFilterTypes, HashMap<Integer, UserType> selectedRecipientMap, HashMap<Integer, UserType> selectedBatchMap, HashMap<Integer, UserType> selectedCourseMap, HashMap<Integer, UserType> specialFilterMap) {

        // Lists are copied into the sheet's own lists, while the four maps below are stored as
        // given.
        this.recipientTypes.addAll(recipientTypes);
        this.batchTypes.addAll(batchTypes);
        this.courseTypes.addAll(courseTypes);
        this.selectedRecipientMap = selectedRecipientMap;
        this.selectedBatchMap = selectedBatchMap;
        this.selectedCourseMap = selectedCourseMap;
        this.specialFilterTypes.addAll(specialFilterTypes);
        this.specialFilterMap = specialFilterMap;
        // Special filters checked before (the map is the caller's) lock their sections again.
        isFirstSpecialFilterChecked = specialFilterTypes.size() > 0 && specialFilterMap.containsKey(specialFilterTypes.get(0).getId());
        isSecondSpecialFilterChecked = specialFilterTypes.size() > 1 && specialFilterMap.containsKey(specialFilterTypes.get(1).getId());
    }

    /**
     * The constructor the framework uses to rebuild a shown sheet. The caller's filters are not
     * kept across that, so the rebuilt sheet closes itself in onCreate.
     */
    public RecipientFilterBottomSheet() {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_filter_bottom_sheet, container, false);
        // Kept for the close and apply listeners, which dismiss through this field.
        dialog = getDialog();

        closeButton = view.findViewById(R.id.close);
        clearFiltersView = view.findViewById(R.id.clear_filters);
        batchesSelectedText = view.findViewById(R.id.batches_selected);
        coursesSelectedText = view.findViewById(R.id.courses_selected);
        viewAllBatchesView = view.findViewById(R.id.view_all_batches);
        viewAllCoursesView = view.findViewById(R.id.view_all_courses);
        recipientsRecyclerView = view.findViewById(R.id.recipients_recyclerview);
        batchesRecyclerView = view.findViewById(R.id.batches_recyclerview);
        coursesRecyclerView = view.findViewById(R.id.courses_recyclerview);
        applyButton = view.findViewById(R.id.apply_button);
        recipientsLayout = view.findViewById(R.id.recipients_layout);
        batchesLayout = view.findViewById(R.id.batches_layout);
        coursesLayout = view.findViewById(R.id.courses_layout);
        specialFilterLayout = view.findViewById(R.id.ll_special_student_filter);
        specialFilterTitle = view.findViewById(R.id.tv_special_filter);
        specialFilterRecyclerView = view.findViewById(R.id.specialFilter_recyclerview);

        // The special section is made visible only here; with no special types it keeps the
        // layout's own visibility and the flag stays false.
        if (specialFilterTypes.size() > 0) {
            specialFilterLayout.setVisibility(View.VISIBLE);
            hasSpecialFilters = true;
        } else {
            hasSpecialFilters = false;
        }

        // An empty batch or course list hides its whole section.
        if (courseTypes.isEmpty()) {
            coursesLayout.setVisibility(View.GONE);
        }
        if (batchTypes.isEmpty()) {
            batchesLayout.setVisibility(View.GONE);
        }

        // Order matters: hasSpecialFilters must be set before setupRecyclerViews, and the adapters
        // it creates must exist before updateFilterState below calls setSelectedItems on them.
        setupRecyclerViews();
        setClickListeners();

        // Selected recipients disable the special filters
        if (hasSpecialFilters) {
            // Reopening with recipients already picked starts with the special gate closed and the
            // special section dimmed, the same state onFilterItemChecked reaches when a recipient
            // is checked.
            if (selectedRecipientMap.size() > 0) {
                allRecipientsChecked = false;
                specialFilterLayout.setAlpha(0.4f);
            }
        }
        // Locks the sections of the special filters already checked; with none, it only enables
        // every section.
        updateFilterState(isFirstSpecialFilterChecked, isSecondSpecialFilterChecked);
        // Once the dialog shows, its material bottom sheet container is set to the expanded state
        // so the filter list opens at full height.
        getDialog().setOnShowListener(dialog -> {
            BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) dialog;
            FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behaviour = BottomSheetBehavior.from(bottomSheet);
            behaviour.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
        return view;
    }

    public final void setupRecyclerViews() {
        recipientsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Codes 0, 1 and 2 come back as the type argument of onFilterItemChecked. The last
        // argument is the callback the adapter queries for the enabled state; each lambda reads
        // its field at call time, so setFiltersEnabled and updateFilterState take effect without
        // new adapters.
        recipientsAdapter = new FilterCheckboxAdapter(getActivity(), recipientTypes, 0, true, this, () -> allRecipientsEnabled);
        recipientsAdapter.setSelectedItems(selectedRecipientMap);
        recipientsRecyclerView.setAdapter(recipientsAdapter);

        batchesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        batchesAdapter = new FilterCheckboxAdapter(getActivity(), batchTypes, 1, false, this, () -> allBatchesChecked);

        batchesAdapter.setSelectedItems(selectedBatchMap);
        batchesRecyclerView.setAdapter(batchesAdapter);


        coursesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        coursesAdapter = new FilterCheckboxAdapter(getActivity(), courseTypes, 2, false, this, () -> allCoursesChecked);

        coursesAdapter.setSelectedItems(selectedCourseMap);
        coursesRecyclerView.setAdapter(coursesAdapter);

        if (hasSpecialFilters) {
            // Two spans with horizontal orientation lay the special filters out in two rows that
            // scroll sideways.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL);
            specialFilterRecyclerView.setLayoutManager(layoutManager);
            specialFilterAdapter = new SpecialFilterAdapter(getActivity(), specialFilterTypes, this);
            specialFilterRecyclerView.setAdapter(specialFilterAdapter);
            specialFilterTitle.setText(getString(R.string.special_student_filters));
        }

        // The counts are the sizes of the selection maps, so a preselected map shows its count at
        // once.
        batchesSelectedText.setText(getString(R.string.batches_selected, selectedBatchMap.size()));
        coursesSelectedText.setText(getString(R.string.courses_selected, selectedCourseMap.size()));
    }

    public final void setClickListeners() {
        closeButton.setOnClickListener(v -> {
            dialog.dismiss();
        });

        // The full batch list opens only while the batch section is enabled, and receives the
        // current map to show what is picked. It is started from the host activity, so the result
        // arrives there under batchRequestCode.
        viewAllBatchesView.setOnClickListener(v -> {
            if (batchesAdapter.enabledCallback.isEnabled()) {
                Intent intent = new Intent(getActivity(), ShowAllFiltersActivity.class);
                intent.putExtra(extraType, 1);
                intent.putExtra(selectedIdsExtra, selectedBatchMap);
                getActivity().startActivityForResult(intent, batchRequestCode);
            }
        });

        // Same as for batches, with section code 2 and courseRequestCode.
        viewAllCoursesView.setOnClickListener(v -> {
            if (coursesAdapter.enabledCallback.isEnabled()) {
                Intent intent = new Intent(getActivity(), ShowAllFiltersActivity.class);
                intent.putExtra(extraType, 2);
                intent.putExtra(selectedIdsExtra, selectedCourseMap);
                getActivity().startActivityForResult(intent, courseRequestCode);
            }
        });

        // Empties the three selection maps in place, which also empties the caller's maps while
        // they are still shared, and pushes each map back to its adapter.
        clearFiltersView.setOnClickListener(v -> {
            selectedRecipientMap.clear();
            recipientsAdapter.setSelectedItems(selectedRecipientMap);
            selectedBatchMap.clear();
            batchesAdapter.setSelectedItems(selectedBatchMap);
            selectedCourseMap.clear();
            coursesAdapter.setSelectedItems(selectedCourseMap);
            // Resets both special flags and the recipient gate, restores the special section,
            // empties its map and reruns updateFilterState with both flags false, which re-enables
            // every section.
            if (hasSpecialFilters) {
                isFirstSpecialFilterChecked = false;
                isSecondSpecialFilterChecked = false;
                allRecipientsChecked = true;
                specialFilterLayout.setAlpha(1.0f);
                specialFilterMap.clear();
                specialFilterAdapter.notifyDataSetChanged();
                updateFilterState(isFirstSpecialFilterChecked, isSecondSpecialFilterChecked);
            }
            // Both counts now read 0.
            batchesSelectedText.setText(getString(R.string.batches_selected, selectedBatchMap.size()));
            coursesSelectedText.setText(getString(R.string.courses_selected, selectedCourseMap.size()));
        });

        // The host must be a SelectRecipientActivity or the cast fails. It gets the sheet's list
        // copies, possibly reordered, and the current maps, including any replaced by
        // onActivityResult.
        applyButton.setOnClickListener(v -> {
            ((SelectRecipientActivity) getActivity()).applyFilters(recipientTypes, batchTypes, courseTypes, specialFilterTypes, selectedRecipientMap, selectedBatchMap, selectedCourseMap, specialFilterMap);
            dialog.dismiss();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == batchRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The returned map replaces the field, so from here the batch selection is no
                // longer the caller's map; clear and apply use the new one.
                selectedBatchMap = (HashMap<Integer, UserType>) data.getSerializableExtra(selectedIdsExtra);
                batchesSelectedText.setText(getString(R.string.batches_selected, selectedBatchMap.size()));

                // Move the selected batches to the top of the list
                if (selectedBatchMap.size() > 0) {
                    // Each selected batch is moved to the front: all entries with its id are
                    // removed, then the map's value is inserted at index 0. For [A(1), B(2), C(3)]
                    // and result {3: C}, the list becomes [A, B] and then [C, A, B]. With several
                    // selections, the key iterated last ends up first, following the HashMap's key
                    // order.
                    for (Integer i : selectedBatchMap.keySet()) {
                        List<UserType> tempList = new ArrayList<>();
                        for (int j = 0; j < batchTypes.size(); j++) {
                            if (batchTypes.get(j).getId() == i) {
                                tempList.add(batchTypes.get(j));
                            }
                        }
                        batchTypes.removeAll(tempList);
                        batchTypes.add(0, selectedBatchMap.get(i));
                    }
                }
                batchesAdapter.setSelectedItems(selectedBatchMap);
            }
        } else if (requestCode == courseRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // As with batches, the course field now holds the returned map rather than the
                // caller's.
                selectedCourseMap = (HashMap<Integer, UserType>) data.getSerializableExtra(selectedIdsExtra);
                coursesSelectedText.setText(getString(R.string.courses_selected, selectedCourseMap.size()));

                if (selectedCourseMap.size() > 0) {
                    // Courses are matched by UserType equality instead of id, and each selected
                    // course is appended to the end; one not found in the list is still appended,
                    // so the list grows.
                    for (Integer i : selectedCourseMap.keySet()) {
                        if (courseTypes.contains(selectedCourseMap.get(i)))
                            courseTypes.remove(selectedCourseMap.get(i));
                        courseTypes.add(selectedCourseMap.get(i));
                    }
                }
                coursesAdapter.setSelectedItems(selectedCourseMap);
            }
        }
    }

    @Override
    public void onFilterItemChecked(int pos, int type, boolean isSelected) {
        // pos indexes the list of the section named by type, and the map is keyed by that item's
        // id, so a repeated check overwrites the same entry.
        switch (type) {
            case 0:
                if (isSelected) {
                    // Any checked recipient closes the special gate and dims the special section.
                    if (hasSpecialFilters) {
                        allRecipientsChecked = false;
                        specialFilterLayout.setAlpha(0.4f);
                    }
                    selectedRecipientMap.put(recipientTypes.get(pos).getId(), recipientTypes.get(pos));
                } else {
                    selectedRecipientMap.remove(recipientTypes.get(pos).getId());
                    // The gate reopens only once no recipient remains: with two picked, unchecking
                    // one leaves size 1 and the section stays dimmed.
                    if (hasSpecialFilters) {
                        if (selectedRecipientMap.size() > 0) {
                            allRecipientsChecked = false;
                        } else {
                            allRecipientsChecked = true;
                            specialFilterLayout.setAlpha(1.0f);
                        }
                    }
                }
                break;
            case 1:
                if (isSelected) {
                    selectedBatchMap.put(batchTypes.get(pos).getId(), batchTypes.get(pos));
                } else {
                    selectedBatchMap.remove(batchTypes.get(pos).getId());
                }
                // The count text is refreshed after every toggle.
                batchesSelectedText.setText(getString(R.string.batches_selected, selectedBatchMap.size()));
                break;

            case 2:
                if (isSelected) {
                    selectedCourseMap.put(courseTypes.get(pos).getId(), courseTypes.get(pos));
                } else {
                    selectedCourseMap.remove(courseTypes.get(pos).getId());
                }
                coursesSelectedText.setText(getString(R.string.courses_selected, selectedCourseMap.size()));
                break;
            default:
                break;

        }
    }

    /**
     * Returns the live map, so the special adapter sees every addition and removal made here.
     */
    @Override
    public HashMap<Integer, UserType> getSpecialFilterMap() {
        return specialFilterMap;
    }

    /**
     * Reports the recipient gate: false while special filters exist and any recipient is selected.
     */
    @Override
    public boolean isApplyEnabled() {
        return allRecipientsChecked;
    }

    @Override
    public void onSpecialFilterChecked(int position, boolean isSelected) {
        // Every checked special filter enters the map, but only positions 0 and 1 set flags; other
        // positions change the map without locking any section.
        if (isSelected) {
            specialFilterMap.put(specialFilterTypes.get(position).getId(), specialFilterTypes.get(position));
            switch (position) {
                case 0:
                    isFirstSpecialFilterChecked = true;
                    break;
                case 1:
                    isSecondSpecialFilterChecked = true;
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    isFirstSpecialFilterChecked = false;
                    break;
                case 1:
                    isSecondSpecialFilterChecked = false;
                    break;
            }
            specialFilterMap.remove(specialFilterTypes.get(position).getId());
        }
        // Section locks are recomputed from both flags after each toggle.
        updateFilterState(isFirstSpecialFilterChecked, isSecondSpecialFilterChecked);
    }

    // Enables or disables the recipient, batch and course sections depending on the checked special filters
    public final void updateFilterState(boolean isFirstSpecialFilterChecked, boolean isSecondSpecialFilterChecked) {
        // Enabling everything first makes each call derive the state from the two flags alone, so
        // unchecking a filter undoes its lock. The parameters shadow the fields of the same names.
        setFiltersEnabled(true);
        if (isFirstSpecialFilterChecked) {
            // Both checked: all three sections are disabled and batch and course selections
            // cleared; recipient selections are kept.
            if (isSecondSpecialFilterChecked) {
                setFiltersEnabled(false);
                selectedBatchMap.clear();
                batchesAdapter.setSelectedItems(selectedBatchMap);
                selectedCourseMap.clear();
                coursesAdapter.setSelectedItems(selectedCourseMap);
            } else {
                // First only: batches and recipients are dimmed and disabled and batch selections
                // cleared, while courses stay usable.
                batchesLayout.setAlpha(0.4f);
                recipientsLayout.setAlpha(0.4f);
                selectedBatchMap.clear();
                batchesAdapter.setSelectedItems(selectedBatchMap);
                allBatchesChecked = false;
                allRecipientsEnabled = false;
            }
        } else {
            if (isSecondSpecialFilterChecked) {
                // Second only: courses and recipients are dimmed and disabled and course
                // selections cleared, while batches stay usable.
                coursesLayout.setAlpha(0.4f);
                recipientsLayout.setAlpha(0.4f);
                selectedCourseMap.clear();
                coursesAdapter.setSelectedItems(selectedCourseMap);
                allRecipientsEnabled = false;
                allCoursesChecked = false;
            }
        }
        // The counts reflect any selections cleared above.
        batchesSelectedText.setText(getString(R.string.batches_selected, selectedBatchMap.size()));
        coursesSelectedText.setText(getString(R.string.courses_selected, selectedCourseMap.size()));
    }

    public final void setFiltersEnabled(boolean enabled) {
        // Disabled sections fade to 0.4 alpha; enabled ones return to full opacity.
        float alpha = enabled ? 1.0f : 0.4f;
        // Sets the three flags the adapter callbacks read, leaving allRecipientsChecked, the
        // special gate, unchanged.
        allRecipientsEnabled = allBatchesChecked = allCoursesChecked = enabled;
        batchesLayout.setAlpha(alpha);
        coursesLayout.setAlpha(alpha);
        recipientsLayout.setAlpha(alpha);
    }
}
