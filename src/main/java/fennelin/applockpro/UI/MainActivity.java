/*
 * Hosts a navigation drawer whose five entries map by index to fragments shown in
 * R.id.frame_container: 0 AppLockFragment, 1 LockedPhotosFragment, 2 LockedVideosFragment, 3
 * SettingsFragment, 4 AboutFragment. showFragment reuses a fragment already on screen or on the
 * back stack, and otherwise adds a new one. A back stack listener keeps the drawer selection and
 * the white toolbar title in step with whatever is shown. onCreate also starts ScreenService,
 * renames an older hidden folder and loads an interstitial ad that is shown as soon as it loads.
 * The static interstitialOpen flag lets onStop tell that ad apart from leaving the app, which
 * closes this activity.
 */
package fennelin.applockpro.UI;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.ScreenService;
import fennelin.applockpro.adapter.DrawerItem;
import fennelin.applockpro.adapter.DrawerItemAdapter;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    private TextView welcomeText;

    private ListView drawerList;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    private CharSequence title;
    private CharSequence originalTitle;

    private DrawerLayout drawerLayout;
    private ArrayList<DrawerItem> menuItems;
    private DrawerItemAdapter menuAdapter;

    FragmentManager fragmentManager;
    InterstitialAd interstitialAd;
    com.facebook.ads.Ad bannerAd;

    /**
     * True from ad load until the ad closes, the next start, stop or activity result; onStop reads
     * it.
     */
    public static boolean interstitialOpen = false;

    Toolbar toolbar;

    Fragment currentFragment = null;

    /**
     * Position is a drawer index; any value outside 0 to 4 does nothing.
     */
    private void showFragment(int position){
        currentFragment = null;
        switch (position) {
            case 0:
                // With flags 0 this pops every entry above the newest one with this name. It
                // returns false when nothing is popped, which includes the case where that entry
                // is already on top.
                if(fragmentManager.popBackStackImmediate(AppLockFragment.class.getName(), 0)){
                    selectDrawerItem(position);
                    return;
                }
                // Covers the fragment already on top, where the pop above returned false.
                if(fragmentManager.findFragmentById(R.id.frame_container) instanceof AppLockFragment){
                    selectDrawerItem(position);
                    return;
                }
                currentFragment = new AppLockFragment();
                break;
            case 1:
                if(fragmentManager.popBackStackImmediate(LockedPhotosFragment.class.getName(), 0)){
                    selectDrawerItem(position);
                    return;
                }
                if(fragmentManager.findFragmentById(R.id.frame_container) instanceof LockedPhotosFragment){
                    selectDrawerItem(position);
                    return;
                }
                currentFragment = new LockedPhotosFragment();
                break;
            case 2:
                if(fragmentManager.popBackStackImmediate(LockedVideosFragment.class.getName(), 0)){
                    selectDrawerItem(position);
                    return;
                }
                if(fragmentManager.findFragmentById(R.id.frame_container) instanceof LockedVideosFragment){
                    selectDrawerItem(position);
                    return;
                }
                currentFragment = new LockedVideosFragment();
                break;
            case 3:
                if(fragmentManager.popBackStackImmediate(SettingsFragment.class.getName(), 0)){
                    selectDrawerItem(position);
                    return;
                }
                if(fragmentManager.findFragmentById(R.id.frame_container) instanceof SettingsFragment){
                    selectDrawerItem(position);
                    return;
                }
                currentFragment = new SettingsFragment();
                break;
            case 4:
                if(fragmentManager.popBackStackImmediate(AboutFragment.class.getName(), 0)){
                    selectDrawerItem(position);
                    return;
                }
                if(fragmentManager.findFragmentById(R.id.frame_container) instanceof AboutFragment){
                    selectDrawerItem(position);
                    return;
                }
                currentFragment = new AboutFragment();
                break;
            default:
                currentFragment = null;
        }
        if(currentFragment!=null) {
            // A class is added only when none of its entries is on the back stack, so each class
            // appears at most once, named by its class as the pop calls expect.
            fragmentManager.beginTransaction().replace(R.id.frame_container, currentFragment).addToBackStack(currentFragment.getClass().getName()).commit();
            selectDrawerItem(position);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            showFragment(position);
        }
    }

    private InterstitialAd createInterstitialAd(){
        InterstitialAd iad = new InterstitialAd(this);
        iad.setAdUnitId(getString(R.string.admob_interstitial));
        // The ad is shown as soon as it loads; a failed load is ignored and not retried.
        iad.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {
                interstitialOpen = false;
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
            @Override
            public void onAdLoaded() {
                // Set before show, so the stop caused by the ad covering this activity does not
                // finish it.
                interstitialOpen = true;
                showInterstitialAd();
            }
        });
        return iad;
    }

    private void showInterstitialAd(){
        if ((interstitialAd != null) && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    private void loadInterstitialAd(){
        AdRequest ar = new AdRequest.Builder().build();
        interstitialAd.loadAd(ar);
    }

    public void selectDrawerItem(int position){
        // Position must index menuItems; it checks and scrolls the drawer row, sets the title and
        // closes the drawer.
        drawerList.setItemChecked(position, true);
        drawerList.setSelection(position);
        setTitle(menuItems.get(position).getTitle());
        drawerLayout.closeDrawer(Gravity.START);
    }

    public void initAds(){
        MobileAds.initialize(getApplicationContext(),getResources().getString(R.string.app_id));
        interstitialAd = createInterstitialAd();
        loadInterstitialAd();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        interstitialOpen = false;
        // Any returning result clears the ad flag; RESULT_OK for one of the listed request codes
        // also closes this activity.
        if((requestCode  == 1 || requestCode  == 2 || requestCode  == 11 || requestCode  == 12 || requestCode  == 15) && (resultCode == RESULT_OK)){
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both start as the activity label.
        title = originalTitle = getTitle();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fragmentManager = getSupportFragmentManager();

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.list_slidermenu);
        welcomeText = (TextView)findViewById(R.id.welcometext);
        drawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

        drawerList.setOnItemClickListener(new DrawerItemClickListener());

        interstitialOpen=false;

        // The order of these items fixes the indexes used by showFragment and by the back stack
        // listener, so a new item needs a case in both.
        menuItems = new ArrayList<>();
        menuItems.add(new DrawerItem("AppLock", R.mipmap.ic_applock));
        menuItems.add(new DrawerItem("Photo Lock", R.mipmap.ic_photos));
        menuItems.add(new DrawerItem("Video Lock", R.mipmap.ic_videos));
        menuItems.add(new DrawerItem("Settings", R.mipmap.ic_setting));
        menuItems.add(new DrawerItem("About us", R.mipmap.ic_about));

        menuAdapter = new DrawerItemAdapter(getApplicationContext(), menuItems);
        drawerList.setAdapter(menuAdapter);

        // Links the toolbar's drawer button to the drawer; app_name is used for both the open and
        // close descriptions.
        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);

        drawerLayout.setDrawerListener(drawerToggle);

        // On a restore, the fragment manager brings back the shown fragment, so none is added
        // here.
        if (savedInstanceState == null) {
            showFragment(0);
        }

        // Runs after each pop or add, including the ones made by showFragment and the back key. It
        // re-selects the drawer row for whatever fragment is now in the container.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override public void onBackStackChanged() {
                Fragment f = fragmentManager.findFragmentById(R.id.frame_container);
                if (f instanceof AppLockFragment) {
                    selectDrawerItem(0);
                } else if (f instanceof LockedPhotosFragment) {
                    selectDrawerItem(1);
                } else if (f instanceof LockedVideosFragment) {
                    selectDrawerItem(2);
                }
                else if (f instanceof SettingsFragment) {
                    selectDrawerItem(3);
                }
                else if (f instanceof AboutFragment) {
                    selectDrawerItem(4);
                }
            }
        });

        // The screen state is passed as the string "true", not as a boolean.
        Intent service = new Intent(this, ScreenService.class);
        service.putExtra("screen_state", "true");
        startService(service);
        
        // Move the hidden data folder from its old name to the current one
        File f = new File(Environment.getExternalStorageDirectory(), ".PrivateData");

        // A failed rename, for example because the target folder exists, is only logged.
        if(f.exists()){
            boolean renamed=f.renameTo(new File(Environment.getExternalStorageDirectory(), ".applocklite"));
            Log.d("RENAMED------",renamed+" ");
        }

        initAds();
    }

    @Override
    protected void onDestroy() {
        if(bannerAd!=null){
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The fragment shown now: showFragment leaves currentFragment null when it pops back to
            // one, and so does a restore.
            currentFragment = fragmentManager.findFragmentById(R.id.frame_container);
            if(currentFragment instanceof  LockedPhotosFragment){
                if(((LockedPhotosFragment)currentFragment).selectionMode){
                    ((LockedPhotosFragment)currentFragment).exitSelectionMode();
                    return true;
                }
            }
            if(currentFragment instanceof  LockedVideosFragment){
                if(((LockedVideosFragment)currentFragment).selectionMode){
                    ((LockedVideosFragment)currentFragment).exitSelectionMode();
                    return true;
                }
            }
            // A count of 1 means only the first fragment's entry is left. For example, opening
            // Photo Lock from AppLock gives 2 entries, and back pops to AppLock; a second back
            // then finishes instead of popping to an empty container.
            if (fragmentManager.getBackStackEntryCount()==1) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the drawer toggle consume the toolbar's home button.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle icon with the drawer state after a restore.
        drawerToggle.syncState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start clears the flag, so a stale value cannot keep this activity alive past the
        // next stop.
        interstitialOpen=false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the app closes it, except while an interstitial ad is shown
        if(!interstitialOpen){
            finish();
        }
        else{
            // Only one stop is absorbed per ad; clearing the flag makes the next stop close the
            // activity.
            interstitialOpen=false;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        SpannableString s = new SpannableString(this.title);
        // Spans the whole title; for example, "Photo Lock" spans 0 to 10 and is drawn white.
        s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.toString()
                .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(s);
    }
}
