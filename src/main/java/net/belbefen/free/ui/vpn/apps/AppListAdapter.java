/*
 * Binds a list of launcher activities to rows that show a label, an icon and an exclusion
 * checkbox. The checkbox state comes from the excluded list of package names. Toggling it edits
 * both that list in place and the packages table through PackageDbHelper, so the rows and the
 * database stay in step. Listeners are cleared when a row is recycled, and the shared progress bar
 * is hidden once any row is attached.
 */
package net.belbefen.free.ui.vpn.apps;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.plus.vpn.free.R;

import java.util.List;

import net.belbefen.free.util.PackageDbHelper;

public final class AppListAdapter extends RecyclerView.Adapter {

    private final List<ResolveInfo> apps;
    /**
     * Package names currently excluded; the checkbox listener adds to and removes from this same
     * list, so the caller's list sees the changes.
     */
    private final List<String> excluded;
    private final Context context;
    private final ProgressBar progressBar;
    private PackageManager packageManager;

    public AppListAdapter(Context context, List<ResolveInfo> apps, List<String> excluded, ProgressBar progressBar) {
        this.apps = apps;
        this.excluded = excluded;
        this.context = context;
        this.progressBar = progressBar;
        packageManager = context.getPackageManager();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
        super.onViewRecycled(viewHolder);
        final AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
        // Removing the listener here means the setChecked call in the next bind cannot fire the
        // previous row's listener and write that app's old state to the database.
        appViewHolder.checkBox.setOnCheckedChangeListener(null);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AppViewHolder appViewHolder = (AppViewHolder) holder;
        appViewHolder.name.setText(apps.get(position).activityInfo.loadLabel(packageManager));
        try {
            // A package removed since the query has no icon; the error is printed and the row
            // shows the default icon instead of whatever icon the recycled view held.
            appViewHolder.icon.setImageDrawable(context.getPackageManager().getApplicationIcon(apps.get(position).activityInfo.packageName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appViewHolder.icon.setImageDrawable(context.getPackageManager().getDefaultActivityIcon());
        }
        appViewHolder.checkBox.setChecked(excluded.contains(apps.get(position).activityInfo.packageName));
        // The position is captured at bind time and used to read the package name when the box is
        // toggled.
        appViewHolder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            final PackageDbHelper dbHelper = new PackageDbHelper(context);
            final String packageName;
            final SQLiteDatabase db;
            if (isChecked) {
                excluded.add(apps.get(position).activityInfo.packageName);
                packageName = apps.get(position).activityInfo.packageName;
                db = dbHelper.getWritableDatabase();
                final String selection = "name = ?";
                String[] selectionArgs = {packageName};
                // Deleting any existing row before inserting keeps at most one row per package
                // name, even if the same app is checked twice.
                db.delete("packages", selection, selectionArgs);
                final ContentValues values = new ContentValues();
                values.put("name", packageName);
                db.insert("packages", null, values);
            } else {
                excluded.remove(apps.get(position).activityInfo.packageName);
                packageName = apps.get(position).activityInfo.packageName;
                db = dbHelper.getWritableDatabase();
                final String selection = "name = ?";
                String[] selectionArgs = {packageName};
                db.delete("packages", selection, selectionArgs);
            }
            // Each toggle opens a fresh helper and writable database and closes it here, so no
            // connection is held between clicks.
            db.close();
        });
    }

    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder viewHolder) {
        super.onViewAttachedToWindow(viewHolder);
        // The bar is hidden as soon as the first row reaches the window, that is, once the list
        // has something to show.
        progressBar.setVisibility(ProgressBar.INVISIBLE);
    }

    @Override
    public final int getItemCount() {
        return apps.size();
    }


    public final class AppViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView name;
        public CheckBox checkBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.app_icon);
            name = itemView.findViewById(R.id.app_name);
            checkBox = itemView.findViewById(R.id.excluded_checkbox);
        }
    }
}
