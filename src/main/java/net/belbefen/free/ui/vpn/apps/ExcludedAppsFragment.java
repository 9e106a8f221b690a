/*
 * Lists every app that has a launcher activity so the user can mark apps as excluded, loading the
 * list one second after the view is created. The list is built from a PackageManager query and the
 * names stored by PackageDbHelper, then handed to AppListAdapter together with the progress bar,
 * which the adapter hides. The back button pops the top back-stack entry and lowers
 * UserInfo.backStackCount to match.
 */
package net.belbefen.free.ui.vpn.apps;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.plus.vpn.free.R;

import java.util.List;

import net.belbefen.free.ui.vpn.UserInfo;
import net.belbefen.free.util.PackageDbHelper;

public class ExcludedAppsFragment extends Fragment {

    private RecyclerView appList;
    private ImageButton backButton;

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.excluded_apps, container, false);
        appList = view.findViewById(R.id.app_list_ex);
        backButton = view.findViewById(R.id.backBtn);
        backButton.setOnClickListener(v -> {
            UserInfo.backStackCount--;
            final FragmentManager manager = getActivity().getSupportFragmentManager();
            // pop the topmost back stack entry
            manager.popBackStack();
        });
        appList.getRecycledViewPool().clear();
        final ProgressBar progressBar = view.findViewById(R.id.progress_bar_ex);
        final Handler handler = new Handler();
        // The query runs one second later on a Handler created on the calling thread; if the
        // fragment has been detached by then, getActivity returns null and nothing is loaded.
        handler.postDelayed(() -> {
            if (view == null) return;
            final Activity activity = getActivity();
            if (activity != null) {
                final PackageManager pm = activity.getPackageManager();
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
                // An empty result shows an error toast and sets no adapter, so no row ever hides
                // the progress bar.
                if (resolveInfos.size() > 0) {
                    final AppListAdapter adapter = new AppListAdapter(getActivity().getApplicationContext(), resolveInfos, new PackageDbHelper(getActivity()).getPackageNames(), progressBar);
                    appList.setAdapter(adapter);
                    appList.setLayoutManager(new LinearLayoutManager(getContext()));
                } else {
                    Toast.makeText(activity, activity.getString(R.string.error_fetching_apps, "error"), Toast.LENGTH_LONG).show();
                }
            }
        }, 1000);
        return view;
    }
}
