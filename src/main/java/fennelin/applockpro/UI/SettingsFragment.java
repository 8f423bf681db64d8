/*
 * Shows the app-lock settings screen and keeps it in step with the "AppLockPrefName" shared
 * preferences. onCreateView inflates the layout and calls setupViews, which finds each view, sets
 * the switch from the stored enabled flag and wires the click handlers. onResume then refreshes
 * the lock-type checkboxes each time the fragment returns to the front, so a type chosen in the
 * PIN or pattern screen shows up on return. The switch writes the enabled flag and starts or stops
 * the lock service, the type rows open the lock screens in change mode, and the visibility
 * checkbox stores whether the pattern is drawn.
 */
package fennelin.applockpro.UI;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockController;
import fennelin.applockpro.Utils.SwitchButton;

public class SettingsFragment extends Fragment {
    View rootView;
    /**
     * Assigned in setupViews, so onResume relies on onCreateView having run first, which the
     * fragment lifecycle guarantees.
     */
    SharedPreferences prefs;
    // views
    SwitchButton lockSwitch;
    LinearLayout pinTypeLayout, patternTypeLayout, patternVisibleLayout;
    CheckBox pinCheckBox, patternCheckBox, patternVisibleCheckBox;
    LinearLayout resetLayout;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        rootView = layoutInflater.inflate(R.layout.settingscreen, viewGroup, false);
        // Must run before onResume, which reads prefs and the checkboxes that this call looks up.
        setupViews();


        return rootView;

    }

    public void setupViews() {
        // Same preference file the lock service reads, so flags written here reach it.
        prefs = getActivity().getSharedPreferences("AppLockPrefName", Context.MODE_PRIVATE);
        lockSwitch = (SwitchButton) rootView.findViewById(R.id.lockSwitch);
        pinTypeLayout = (LinearLayout) rootView.findViewById(R.id.pinType);
        patternTypeLayout = (LinearLayout) rootView.findViewById(R.id.patterntype);
        patternVisibleLayout = (LinearLayout) rootView.findViewById(R.id.patternVisible);
        pinCheckBox = (CheckBox) rootView.findViewById(R.id.pinCheckbox);
        patternCheckBox = (CheckBox) rootView.findViewById(R.id.patternCheckbox);
        patternVisibleCheckBox = (CheckBox) rootView.findViewById(R.id.patternVisibleCheckbox);
        resetLayout = (LinearLayout) rootView.findViewById(R.id.resetLinearLayout);


        // The default is true, so a fresh install shows the lock as on.
        if (prefs.getBoolean("isLockEnabled", true)) {
            lockSwitch.setCheckedImmediately(true);
        } else {
            lockSwitch.setCheckedImmediately(false);
        }

        // A click listener rather than a checked-change listener, so only user taps write the flag
        // or touch the service; the state is read from the switch at click time.
        lockSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor edit = prefs.edit();
                SwitchButton sb = (SwitchButton) v;
                if (sb.isChecked()) {
                    edit.putBoolean("isLockEnabled", true);
                    AppLockController.startLockService(getActivity());
                }else {
                    edit.putBoolean("isLockEnabled", false);
                    AppLockController.stopLockService(getActivity());


                }
                // Both branches share this single apply, which commits the new flag
                // asynchronously.
                edit.apply();
            }
        });

        pinTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared MainActivity flag before each screen launch, as the other rows
                // also do.
                MainActivity.interstitialOpen = true;
                Intent intent = new Intent(getActivity(), PasswordLock.class);
                intent.putExtra("changePassword", true);
                // The result is not read here; instead onResume refreshes the checkboxes when this
                // fragment comes back into view.
                startActivityForResult(intent,11);
            }
        });

        patternTypeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.interstitialOpen = true;
                Intent intent = new Intent(getActivity(), PatternLock.class);
                intent.putExtra("changePassword", true);
                startActivityForResult(intent, 12);
            }
        });

        // Also fires when onResume calls setChecked and the state actually changes, which simply
        // rewrites the value just read.
        patternVisibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("patternVisible", true);
                    edit.apply();


                } else {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("patternVisible", false);
                    edit.apply();

                }
            }
        });

        resetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.interstitialOpen = true;
                Intent intent = new Intent(getActivity(), SecurityQuestion.class);
                intent.putExtra("isreset", true);
                // Started through the activity, so request code 15 is delivered to the activity's
                // onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 15);
            }
        });


    }

    @Override
    public void onResume() {
        super.onResume();
        // lock type 2 is pattern, anything else is PIN
        int lock_type = prefs.getInt("lock_type", 1);
        if (lock_type == 2) {
            pinCheckBox.setChecked(false);
            patternCheckBox.setChecked(true);
            patternVisibleLayout.setVisibility(View.VISIBLE);
            // Defaults to false, so the pattern starts hidden until the user ticks the box.
            if (prefs.getBoolean("patternVisible", false)) {
                patternVisibleCheckBox.setChecked(true);
            } else {
                patternVisibleCheckBox.setChecked(false);
            }
        } else {
            pinCheckBox.setChecked(true);
            patternCheckBox.setChecked(false);
            // PIN mode hides the pattern visibility row entirely.
            patternVisibleLayout.setVisibility(View.GONE);
        }
    }



}
