/*
 * Lists every video on external storage as a grid of thumbnails, lets the user tick some, and
 * moves the chosen files into a hidden folder, recording them in HiddenMediaDatabase. onCreate
 * loads the paths from MediaStore into videoPaths, gives them to VideoGridAdapter and starts the
 * interstitial ad. ThumbnailTask builds thumbnails on worker threads and shares them through
 * thumbnailCache, while the adapter tracks selection by position. The lock menu item runs
 * HideVideosTask, which renames the files, drops their MediaStore rows and then finishes the
 * activity. The static finishing flag decides whether onStop closes the activity with RESULT_OK.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.HiddenMediaDatabase;

public class SelectVideosGallery extends android.support.v7.app.AppCompatActivity {
    VideoGridAdapter adapter;

    GridView gridView;

    /**
     * Filled once by loadVideos in onCreate and shared with the adapter, which reads it by
     * position; its order is the query's newest-first order.
     */
    ArrayList<String> videoPaths = new ArrayList<String>();
    /**
     * Keys are the same String objects that videoPaths holds, so entries stay while the list
     * lives. A key mapped to null means a thumbnail is still loading, or none could be made.
     * Synchronized, as the thumbnail tasks write it from their worker thread.
     */
    Map<String, Bitmap> thumbnailCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());

    public static final String hiddenVideosDir = Environment.getExternalStorageDirectory()
            + "/.PrivateData/.Videos/";

    ProgressDialog progressDialog = null;

    com.facebook.ads.Ad facebookInterstitialAd;
    private InterstitialAd admobInterstitialAd;

    public static final String appLockVideosDir = Environment.getExternalStorageDirectory()
            + "/.applocklite/.Videos/";
    /**
     * Static, so every instance of this activity shares it. While it is false, onStop finishes the
     * activity with RESULT_OK. Back, home, the end of hiding and a loaded ad set it to true, and
     * onCreate and a closed ad set it back to false.
     */
    public static boolean finishing = false;

    // To create an admobInterstitialAd
    private InterstitialAd createInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(SelectVideosGallery.this);
        interstitialAd.setAdUnitId(getString(R.string.admob_interstitial));

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                finishing = false;
            }

            @Override
            public void onAdLoaded() {
                // Raised before the ad is shown, so an onStop while the ad is up does not finish
                // the activity; onAdClosed lowers it again.
                finishing = true;
                showInterstitialIfLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }


        });

        return interstitialAd;
    }

    /**
     * Shows the ad only when one is loaded; it is called from onAdLoaded, so the ad appears as
     * soon as it arrives.
     */
    private void showInterstitialIfLoaded() {
        if (admobInterstitialAd != null && admobInterstitialAd.isLoaded()) {
            admobInterstitialAd.show();
        }


    }

    // To load the admobInterstitialAd
    private void loadAdRequest() {
        AdRequest adRequest = new AdRequest.Builder().build();
        admobInterstitialAd.loadAd(adRequest);
    }

    /**
     * Asks ThumbnailUtils for the smallest video frame kind, then crops and scales it to 80 by 80,
     * recycling the first bitmap. It runs on ThumbnailTask's worker thread. Any exception is
     * printed, and whatever bitmap was made so far, possibly null, is returned.
     */
    public Bitmap createVideoThumbnail(String videoPath) {
        Bitmap bmThumbnail = null;
        try {
            bmThumbnail = ThumbnailUtils
                    .createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MICRO_KIND);
            bmThumbnail = ThumbnailUtils.extractThumbnail(bmThumbnail, 80, 80,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 20, bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bmThumbnail;
    }

    /**
     * The cursor comes from managedQuery, so the activity manages its lifecycle. A null cursor
     * leaves the list empty. Paths are appended without clearing, so each call adds one entry per
     * row.
     */
    public void loadVideos() {
        String[] proj = {MediaStore.Video.Media.DATA};

        // Query all videos on external storage, newest first
        Cursor videocursor = SelectVideosGallery.this
                .managedQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, // Return all video
                        null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        if (videocursor != null) {
            // Collect each video's file path
            for (int i = 0; i < videocursor.getCount(); i++) {
                videocursor.moveToPosition(i);
                int dataColumnIndex =
                        videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                String videoPath = videocursor.getString(dataColumnIndex);
                videoPaths.add(videoPath);
            }
        }
    }

    /**
     * Does nothing if the adapter is not yet set, and an empty selection only shows a toast. The
     * folder is made before the task starts because renameTo needs the target directory to exist.
     */
    public void hideSelectedVideos() {
        if (adapter != null) {
            ArrayList<String> filesToHide = adapter.getSelectedVideos();

            if (filesToHide.size() > 0) {
                ensureHiddenDirectory();
                new HideVideosTask(filesToHide).execute();
            } else {
                Toast.makeText(this, "Select at least one video", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates appLockVideosDir and any missing parents when it is absent; if it already exists,
     * only a message is printed. An exception from mkdirs is printed and the method returns
     * normally.
     */
    public void ensureHiddenDirectory() {
        File mediaStorageDir = new File(appLockVideosDir);
        if (mediaStorageDir.exists() && mediaStorageDir.isDirectory()) {
            System.out.println("Directory exist");
        } else {
            try {
                mediaStorageDir.mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one thumbnail off the UI thread. A null result is cached too, so a failed path is not
     * retried. A view recycled for another path meanwhile has that path as its tag, and is left
     * alone.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView imageView;
        String path;

        public ThumbnailTask(ImageView imageView) {
            this.imageView = imageView;
        }

        protected Bitmap doInBackground(String... params) {
            // path is set only here, on the worker thread, and is read later in onPostExecute on
            // the UI thread.
            path = params[0];
            Bitmap bmp = createVideoThumbnail(params[0]);
            // Overwrites the null placeholder that getView stored before starting the task.
            thumbnailCache.put(path, bmp);
            return bmp;
        }

        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }

            // path.equals can compare against the Object tag because getView stores the path
            // String there.
            if (imageView != null && bitmap != null && path.equals(imageView.getTag())) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Holds the two child views of one grid cell and is stored as the cell's tag, so recycled
     * cells skip findViewById.
     */
    static class ThumbnailViewHolder {
        ImageView thumbnail;
        ImageButton checkBox;
    }

    public class VideoGridAdapter extends ArrayAdapter<String> {
        Context context;
        LayoutInflater inflater;
        ArrayList<String> videos;
        /**
         * Maps a list position to whether it is ticked; positions never touched read as false.
         * Entries follow positions, not paths.
         */
        SparseBooleanArray selectedPositions;

        public VideoGridAdapter(Context context, int resource, ArrayList<String> paths) {
            super(context, resource, paths);

            this.context = context;
            inflater = LayoutInflater.from(this.context);
            videos = paths;
            selectedPositions = new SparseBooleanArray();
        }

        /**
         * Walks every position in list order and collects the paths whose flag is true, so the
         * result follows the grid's order; it is empty when nothing is ticked.
         */
        public ArrayList<String> getSelectedVideos() {
            ArrayList<String> selectedVideos = new ArrayList<String>();
            for (int i = 0; i < videos.size(); i++) {
                if (selectedPositions.get(i)) {
                    selectedVideos.add(videos.get(i));
                }
            }
            return selectedVideos;
        }

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ThumbnailViewHolder thumbHolder = null;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview, null);

                thumbHolder = new ThumbnailViewHolder();
                thumbHolder.thumbnail = (ImageView) convertView.findViewById(R.id.thumbnailImageView);
                thumbHolder.checkBox =
                        (ImageButton) convertView.findViewById(R.id.rememberMeCheckBox);

                convertView.setTag(thumbHolder);
            } else {
                thumbHolder = (ThumbnailViewHolder) convertView.getTag();
            }

            final String videoPath = videos.get(position);

            try {
                // The view's tag names the path it shows now, for its thumbnail task to check.
                thumbHolder.thumbnail.setTag(videoPath);
                // A cached null means the thumbnail is still loading or failed, and
                // setImageBitmap(null) then clears the image left from the cell's previous path.
                if (thumbnailCache.containsKey(videoPath)) {
                    thumbHolder.thumbnail.setImageBitmap(thumbnailCache.get(videoPath));
                } else {
                    ThumbnailTask task = new ThumbnailTask(thumbHolder.thumbnail);
                    // Mark the thumbnail as being loaded, before the task can store its result
                    thumbnailCache.put(videoPath, null);
                    task.execute(videoPath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Selected cells show the check button and a dark tint from transblack, while
            // unselected ones hide it and clear the tint; this also resets recycled cells.
            if (selectedPositions.get(position)) {
                thumbHolder.checkBox.setVisibility(View.VISIBLE);
                thumbHolder.thumbnail.setColorFilter(getResources().getColor(R.color.transblack));
            } else {
                thumbHolder.checkBox.setVisibility(View.GONE);
                thumbHolder.thumbnail.setColorFilter(Color.TRANSPARENT);
            }

            // A new listener is set on every bind and captures this position, so a recycled cell
            // toggles the position it shows now. It finds the views again through v rather than
            // through the holder.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = selectedPositions.get(position);
                    ImageButton imgButton = (ImageButton) v.findViewById(R.id.rememberMeCheckBox);
                    ImageView imgView = (ImageView) v.findViewById(R.id.thumbnailImageView);

                    if (isSelected) {
                        imgButton.setVisibility(View.GONE);
                        imgView.setColorFilter(Color.TRANSPARENT);
                    }

                    if (!isSelected) {
                        imgButton.setVisibility(View.VISIBLE);
                        imgView.setColorFilter(getResources().getColor(R.color.transblack));
                    }

                    // The flipped state is stored last, while the view changes above use the old
                    // value read first.
                    selectedPositions.put(position, !isSelected);
                }
            });

            return convertView;
        }
    }

    /**
     * Initializes the Mobile Ads SDK with the app id resource before creating the interstitial,
     * then requests an ad at once; onAdLoaded shows it as soon as it loads.
     */
    public void initAds() {
        MobileAds.initialize(this.getApplicationContext(), this.getResources().getString(R.string.app_id));
        admobInterstitialAd = createInterstitialAd();

        loadAdRequest();
    }

    @Override
    public void onBackPressed() {
        // Raised so that the onStop after leaving skips its setResult(RESULT_OK).
        finishing = true;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_mediaitem);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle("Select Videos");

        // Reset here because the flag is static and may still be true from an earlier instance.
        finishing = false;
        gridView = (GridView) this.findViewById(R.id.gridview);

        // Paths must be loaded before the adapter is built, because the adapter keeps the same
        // list object.
        loadVideos();

        adapter = new VideoGridAdapter(SelectVideosGallery.this, R.layout.gridview, videoPaths);
        gridView.setAdapter(adapter);

        initAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (facebookInterstitialAd != null) {
            facebookInterstitialAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home finishes without hiding, and lock starts hiding. Both return true to mark the item
        // handled, while other items go to the superclass.
        switch (id) {
            case android.R.id.home:
                finishing = true;
                finish();
                break;
            case R.id.lock:
                 hideSelectedVideos();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;

    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the user leaves the activity some other way, for example with the home key, the
        // activity closes itself with RESULT_OK instead of staying in the background.
        if (!finishing) {
            setResult(Activity.RESULT_OK);
            finish();
        }

    }

    /**
     * Runs the moves on a worker thread, with a progress dialog on the UI thread. Progress and
     * completion go through updateProgress and showResult, called from onProgressUpdate and
     * onPostExecute.
     */
    public class HideVideosTask extends AsyncTask<Void, String, Void> {
        ArrayList<String> paths;

        public HideVideosTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // total is the number selected, and count counts only the files whose rename
            // succeeded; with 5 selected and 1 failed rename, the dialog ends at 4/5.
            int total = paths.size();
            int count = 0;
            HiddenMediaDatabase db = new HiddenMediaDatabase(SelectVideosGallery.this);

            for (int i = 0; i < paths.size(); i++) {
                File originalFile = new File(paths.get(i));
                // The target keeps only the file name, so the source folder is not part of it. A
                // name already hidden is kept, and this file takes a numbered name beside it.
                File appLockVideoPath = HiddenMediaDatabase.freeFile(appLockVideosDir, originalFile.getName());

                // renameTo returns false rather than throwing when the move fails, for example
                // across file systems. Such a file is left in place, not recorded and not counted.
                if (originalFile.renameTo(appLockVideoPath)) {
                    Log.d("file moved", "true " + appLockVideoPath.getPath());


                    try {
                        // Records the hidden name and original path, then drops the MediaStore row
                        // for the old path, so a failed drop still leaves the file restorable. If
                        // either call throws, the file stays moved and is still counted.
                        db.addHiddenFile(appLockVideoPath.getName(), originalFile.getPath());
                        getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media.DATA + "=?", new String[]{originalFile.getPath()});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    count++;
                    publishProgress(count + "/" + total);
                }
            }
            db.close();

            // From KitKat on, a scan request is sent for the storage root; older versions get a
            // media-mounted broadcast for the same root instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                        + Environment.getExternalStorageDirectory())));
            }

            return null;
        }

        /**
         * Runs on the UI thread through onPostExecute. The dismiss is wrapped in a try because
         * progressDialog may be null if creating it failed in onPreExecute. It then flags
         * LockedVideosFragment to reload, raises finishing so onStop does not set RESULT_OK, and
         * closes the activity.
         */
        protected void showResult(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception ex) {
            }
            LockedVideosFragment.needsReload = true;
            finishing = true;
            finish();
            Toast.makeText(SelectVideosGallery.this, "Videos hidden done", Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Failures in creating or showing the dialog are ignored, which can leave
                // progressDialog null.
                progressDialog = new ProgressDialog(SelectVideosGallery.this);
                progressDialog.setMessage("Hiding photos... ");
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        protected void updateProgress(String... progress) {
            super.onProgressUpdate(progress);
            // For example, progress "3/5" gives the message "3/5  Hiding videos... ".
            progressDialog.setMessage(progress[0] + "  Hiding videos... ");
        }

        @Override
        protected void onPostExecute(Void result) {
            showResult(result);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            updateProgress(values);
        }

    }

}
