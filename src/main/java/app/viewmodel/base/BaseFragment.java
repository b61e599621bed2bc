/*
 * Base fragment for the app's screens. It reaches the Dagger AppComponent through the application
 * and queues one setup hook to run in onViewCreated. It shows toasts and a single centred progress
 * bar on the activity's content frame. It turns Permission values into a platform permission
 * request and collapses the answer into one granted flag for onPermissionResult. initBaseViews or
 * setupLayout may be called before the view exists, and the queued hook runs at the next
 * onViewCreated; onDestroyView releases the ButterKnife Unbinder, and several public methods only
 * forward to another one unchanged.
 */
package app.viewmodel.base;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.Unbinder;
import co.valmera.app.ValmeraApplication;
import co.valmera.app.di.AppComponent;
import permissions.core.Permission;

/**
 * Base of the app's fragments. The setup hooks (setupViews, setUp) that initBaseViews and
 * setupLayout ask for run once the fragment's view exists, so the hooks can use it.
 */
public abstract class BaseFragment extends Fragment {

    /** Whether the fragment loads its data on its own; toPerformApiWork is the same flag. */
    protected boolean performApiWork;
    private boolean dataLoaded;
    private boolean fragmentVisible;
    private Unbinder unbinder;
    /**
     * At most one hook waits here: a second initBaseViews or setupLayout call before onViewCreated
     * replaces the first.
     */
    private Runnable pendingSetup;
    /**
     * Null while no bar shows; showLoading checks it so repeated show calls add only one bar and a
     * hide with none showing does nothing.
     */
    private ProgressBar progressBar;

    public AppComponent getComponent() {
        // requireActivity throws IllegalStateException while the fragment is not attached, so this
        // can only be used between attach and detach.
        return ((ValmeraApplication) requireActivity().getApplication()).getComponent();
    }

    public AppComponent getActivityComponent() {
        return getComponent();
    }

    public boolean getToPerformApiWork() {
        return performApiWork;
    }

    public void setToPerformApiWork(boolean toPerformApiWork) {
        performApiWork = toPerformApiWork;
    }

    public Unbinder getUnbinder() {
        return unbinder;
    }

    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    public void setUnBinder(Unbinder unbinder) {
        setUnbinder(unbinder);
    }

    /** Runs setupViews(view) once the view exists. */
    public void initBaseViews(ViewGroup view) {
        // Only captures view here; setupViews runs later. Example: initBaseViews(a) then
        // setupLayout(b) before the view exists leaves only setUp(b) to run.
        pendingSetup = () -> setupViews(view);
    }

    /** Runs setUp(view) once the view exists. */
    public void setupLayout(ViewGroup view) {
        pendingSetup = () -> setUp(view);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Taking and clearing the field before running means each queued hook runs once, and a
        // hook that queues another from inside waits for the next onViewCreated instead of being
        // wiped.
        Runnable setup = pendingSetup;
        pendingSetup = null;
        if (setup != null) {
            setup.run();
        }
    }

    public void setupViews(View view) {
    }

    public void setUp(View view) {
    }

    public void injectAndSetup(View view) {
    }

    public void refresh() {
    }

    public void loadStore() {
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public boolean isFragmentVisible() {
        return fragmentVisible;
    }

    public void setFragmentVisible(boolean fragmentVisible) {
        this.fragmentVisible = fragmentVisible;
    }

    public void showMessage(String message) {
        // Toast needs a Context, so a detached fragment shows nothing instead of throwing.
        if (getContext() != null) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public void showToast(String message) {
        showMessage(message);
    }

    /** Shows or hides a progress indicator over the screen. */
    public void showLoading(boolean show) {
        // A detached fragment has no activity frame to draw on, so the call is ignored.
        if (getActivity() == null) {
            return;
        }
        FrameLayout content = getActivity().findViewById(android.R.id.content);
        if (show && progressBar == null) {
            progressBar = new ProgressBar(getActivity());
            content.addView(progressBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        } else if (!show && progressBar != null) {
            content.removeView(progressBar);
            progressBar = null;
        }
    }

    public void setLoading(boolean loading) {
        showLoading(loading);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkPermission(String permission) {
        return hasPermission(permission);
    }

    /** Asks for the permissions; the answer arrives in onPermissionResult(requestCode, granted). */
    public void requestPermission(int requestCode, Permission... permissions) {
        // Builds the platform names with getValue, in the same order as the Permission arguments.
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            names[i] = permissions[i].getValue();
        }
        // The String array argument selects Fragment.requestPermissions(String[], int), not this
        // class's varargs overload of the same name, so this does not call itself.
        requestPermissions(names, requestCode);
    }

    public void requestPermissions(int requestCode, Permission... permissions) {
        requestPermission(requestCode, permissions);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Starts true only when there is at least one result, so an empty array from a cancelled
        // request reports denied; any single denial clears it. Example: {GRANTED, DENIED} gives
        // false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        onPermissionResult(requestCode, granted);
    }

    public void onPermissionResult(int requestCode, boolean hasGranted) {
    }

    public Application requireApplication() {
        return requireActivity().getApplication();
    }

    public <T extends View> T findViewById(int id) {
        return requireView().findViewById(id);
    }

    @Override
    public void onDestroyView() {
        // Unbinds before super.onDestroyView and clears the field, so a second onDestroyView does
        // not unbind again.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }
}
