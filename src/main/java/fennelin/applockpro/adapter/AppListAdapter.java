/*
 * Shows the apps it is given, one row each with icon, label and a checkbox that is ticked when
 * "packageName##" appears in the "lockedApp" preference. The constructor loads the labels and
 * builds the section index once. getView reads the preference at every bind, and toggleLock
 * rewrites it and redraws, so the checkboxes follow the stored string.
 */
package fennelin.applockpro.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockingService;

/**
 * A row per app with its icon, its label and whether it is locked. Tapping a row locks or unlocks
 * the app: "packageName##" is added to or removed from the "lockedApp" preference and the running
 * service's lockedApps. The sections are the labels' first letters, in list order.
 */
public class AppListAdapter extends BaseAdapter implements SectionIndexer {
    private final Context context;
    private final List<ResolveInfo> apps;
    private final List<String> labels = new ArrayList<>();
    private final List<String> sections = new ArrayList<>();
    /**
     * sectionPositions.get(k) is the first row whose label starts with sections.get(k). A letter
     * is recorded only when first seen, so labels Camera, Browser, Chrome give sections [C, B] and
     * positions [0, 1].
     */
    private final List<Integer> sectionPositions = new ArrayList<>();
    private final SharedPreferences prefs;

    public AppListAdapter(Context context, List<ResolveInfo> apps) {
        this.context = context;
        this.apps = apps;
        prefs = context.getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);
        PackageManager packageManager = context.getPackageManager();
        for (int i = 0; i < apps.size(); i++) {
            String label = apps.get(i).activityInfo.applicationInfo.loadLabel(packageManager).toString();
            labels.add(label);
            String letter = sectionOf(label);
            if (!sections.contains(letter)) {
                sections.add(letter);
                sectionPositions.add(i);
            }
        }
    }

    private static String sectionOf(String label) {
        // An empty label goes to "#"; otherwise the first character is upper-cased, so "clock" and
        // "Camera" share "C".
        return label.isEmpty() ? "#" : label.substring(0, 1).toUpperCase();
    }

    private void toggleLock(String packageName) {
        String lockedApps = prefs.getString("lockedApp", "");
        String entry = packageName + "##";
        // A present entry is removed wherever it occurs and an absent one is appended, so ""
        // becomes "com.a##" on one tap and "" again on the next.
        lockedApps = lockedApps.contains(entry) ? lockedApps.replace(entry, "") : lockedApps + entry;
        prefs.edit().putString("lockedApp", lockedApps).apply();
        AppLockingService.lockedApps = lockedApps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.app_list_item, parent, false);
        }
        // Final so the listener below captures this row's package; the listener is set at every
        // bind because a recycled row still holds the one from its last position.
        final String packageName = apps.get(position).activityInfo.packageName;
        ((ImageView) row.findViewById(R.id.appIcon)).setImageDrawable(apps.get(position).loadIcon(context.getPackageManager()));
        ((TextView) row.findViewById(R.id.appName)).setText(labels.get(position));
        ((CheckBox) row.findViewById(R.id.lockCheckBox)).setChecked(prefs.getString("lockedApp", "").contains(packageName + "##"));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLock(packageName);
            }
        });
        return row;
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        // section must be an index into getSections(), or the list lookup throws.
        return sectionPositions.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Maps a row to the section where its letter first appeared, so in the example above
        // Chrome at row 2 gets section 0.
        return sections.indexOf(sectionOf(labels.get(position)));
    }
}
