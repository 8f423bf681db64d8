/*
 * Fills a fast-scrolling indexed list with the device's launcher activities, sorted by label, with
 * this app's first entry left out, and hands them to AppListAdapter. When the view is created,
 * setupAppList also starts or stops the lock service from the saved isLockEnabled flag. On Android
 * 5.1 and later it also asks for usage stats access if that is missing. Any exception during this
 * setup is printed, and the screen is left as far as the setup got.
 */
package fennelin.applockpro.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockController;
import fennelin.applockpro.Utils.IndexableListView;
import fennelin.applockpro.adapter.AppListAdapter;

public class AppLockFragment extends Fragment {
    PackageManager packageManager;
    SharedPreferences preferences;
    View rootView;
    IndexableListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.applistview, container, false);

        setupAppList();
        
        return rootView;
    }
    
    /**
     * Needs rootView, so it runs from onCreateView after inflation; packageManager must be set
     * before the sort because the comparator reads it.
     */
    public void setupAppList(){
        try {
            preferences = getActivity().getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);
            packageManager = getActivity().getPackageManager();
            
    
            listView = (IndexableListView) rootView.findViewById(R.id.listView);
    
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    
            List<ResolveInfo> pkgAppsList = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
    
            // Sorts by label regardless of case: "apple" sorts before "Zebra". Each comparison
            // loads both labels again.
            Collections.sort(pkgAppsList, new AppLabelComparator());
    
            // Leave this app itself out of the list
            for(ResolveInfo ri:pkgAppsList){
                // Removing during the for-each loop works only because the loop breaks right
                // after; going on would throw ConcurrentModificationException on the next step.
                // Only the first matching activity is removed.
                if(getActivity().getPackageName().equals(ri.activityInfo.packageName)){
                    pkgAppsList.remove(ri);
                    break;
                }
            }
    
            AppListAdapter adapter = new AppListAdapter(getActivity(), pkgAppsList);
            listView.setAdapter(adapter);
            listView.setFastScrollEnabled(true);
    
            // The lock is on by default: with no saved value the service is started.
            if (preferences.getBoolean("isLockEnabled", true)) {
                AppLockController.startLockService(getActivity());
            } else {
                AppLockController.stopLockService(getActivity());
            }
    
            // Below API 22 no permission check or request is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                if (!AppLockController.hasUsageStatsPermission(getActivity())){
                    AppLockController.requestUsageStatsPermission(getActivity());
                }
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Inner and not static, so it can use the fragment's packageManager; the labels are compared
     * as strings with compareToIgnoreCase.
     */
    public class AppLabelComparator implements Comparator<ResolveInfo> {
        public int compareLabels(ResolveInfo appInfo1, ResolveInfo appInfo2) {
    
            return appInfo1.activityInfo.applicationInfo.loadLabel(packageManager).toString().
                    compareToIgnoreCase(appInfo2.activityInfo.applicationInfo.loadLabel(packageManager).toString());
        }
    
        public int compare(ResolveInfo appInfo1, ResolveInfo appInfo2) {
            return compareLabels(appInfo1, appInfo2);
        }
    }
}
