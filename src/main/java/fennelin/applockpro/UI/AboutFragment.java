/*
 * Inflates the about layout, wires six buttons to a single shared listener and fills in the
 * version label from the package manager. Each click builds and starts one intent: a share
 * chooser, a store page through AppLockController, a mail draft for feedback, or a direct send to
 * one of three installed apps. Every store link is built from the running package name, so the
 * links match whatever package the build is installed under.
 */
package fennelin.applockpro.UI;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.AppLockController;

/**
 * About screen. It offers share, rate, feedback and social sharing buttons and shows the installed
 * version name.
 */
public class AboutFragment extends Fragment {

    /**
     * Set in initViews. The listener compares the clicked view against these references, so they
     * must be assigned before any click arrives.
     */
    LinearLayout shareButton, rateButton, feedbackButton;
    LinearLayout facebookButton, twitterButton, whatsappButton;

    TextView versionText;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.aboutus, container, false);
        initViews();
        return rootView;
    }

    /**
     * Needs rootView to be set, so it is called only after inflation.
     */
    public void initViews() {
        shareButton = (LinearLayout) rootView.findViewById(R.id.shareapp);
        rateButton = (LinearLayout) rootView.findViewById(R.id.rateapp);
        feedbackButton = (LinearLayout) rootView.findViewById(R.id.feedback);

        facebookButton = (LinearLayout) rootView.findViewById(R.id.facebook);
        twitterButton = (LinearLayout) rootView.findViewById(R.id.twitter);
        whatsappButton = (LinearLayout) rootView.findViewById(R.id.whatsapp);

        versionText = (TextView) rootView.findViewById(R.id.txtVersion);

        // The branch that runs depends on which of these fields the clicked view is identical to.
        shareButton.setOnClickListener(clickListener);
        rateButton.setOnClickListener(clickListener);
        feedbackButton.setOnClickListener(clickListener);

        facebookButton.setOnClickListener(clickListener);
        twitterButton.setOnClickListener(clickListener);
        whatsappButton.setOnClickListener(clickListener);

        // If the package lookup fails, the version text stays as the layout defines it.
        try {
            // Flag 0 asks for no extra package data, since only versionName is read.
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            String versionName = pi.versionName;
            // With versionName "2.1", for example, the label reads "Version : 2.1".
            versionText.setText("Version : " + versionName);

        } catch (Exception ex) {

        }

    }

    /**
     * One listener for all six buttons, told apart by view identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Comparing with == works because each field holds the exact view instance that was
            // given this listener.
            if (view == shareButton) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The tag string and the download string are joined with " \n", and the link is
                // added after them in the same way.
                String downloadTag =
                        getResources().getString(R.string.tag) + " \n"
                                + getResources().getString(R.string.download_tag);

                // The shared link, like rate and social sharing, is built from the running package name.
                String shareLink = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
                // The resulting text has three lines: the tag, the download line, and the store
                // URL ending in the package id.
                String shareBody = downloadTag + " \n" + shareLink;

                shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

                // The chooser is shown on every share, even when the user has set a default app
                // for plain text.
                startActivity(Intent.createChooser(shareIntent, "Share link!"));
            }
            else if (view == rateButton) {
                AppLockController.openPlayStore(getActivity(), getActivity().getPackageName());
            }
            else if (view == feedbackButton) {
                // ACTION_SENDTO with a mailto URI limits the handlers to mail apps.
                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.app_name) + " for feedback");
                // The mail body is a single space, so the draft opens with only the subject filled
                // in.
                sendIntent.putExtra(Intent.EXTRA_TEXT, " ");

                // setData clears the type set above, so the intent carries only the mailto data.
                sendIntent.setData(Uri.parse("mailto:" + "feedback@mail.example"));
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(sendIntent);
            }
            else if(view==facebookButton){
                // shareWithApp first checks that the target package is installed and shows a toast
                // if it is not. Unlike the share button, only the link is sent, without the tag
                // text.
                AppLockController.shareWithApp(getActivity(),"com.facebook.katana","https://play.google.com/store/apps/details?id="+getActivity().getPackageName());
            }
            else if(view==twitterButton){
                AppLockController.shareWithApp(getActivity(),"com.twitter.android","https://play.google.com/store/apps/details?id="+getActivity().getPackageName());
            }
            else if(view==whatsappButton){
                AppLockController.shareWithApp(getActivity(),"com.whatsapp","https://play.google.com/store/apps/details?id="+getActivity().getPackageName());

            }
        }
    };
}
