/*
 * onCreate reads every image path once into photoPaths, then binds a grid whose cells are drawn
 * from that list and from selectedPositions. A tap flips a position's flag and redraws the grid.
 * The lock menu item collects the flagged paths and hands them to HidePhotosTask, which moves them
 * on a background thread while a progress dialog counts them. When the task ends, it marks the
 * locked-photos list for reload and closes the screen.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.HiddenMediaDatabase;

/**
 * Lists every image in the MediaStore, newest first, as a selectable grid. The lock action moves
 * the chosen files into hiddenFolderPath, records each one in HiddenMediaDatabase, and closes the
 * screen.
 */
public class SelectPhotosGallery extends android.support.v7.app.AppCompatActivity {
    /**
     * Computed once, when the class loads, from the external storage root. Both folder names start
     * with a dot.
     */
    public static final String hiddenFolderPath = Environment.getExternalStorageDirectory()
            + "/.applocklite/.Photos/";

    ArrayList<String> photoPaths = new ArrayList<String>();
    /**
     * Keys are grid positions, which are also indices into photoPaths. A position with no entry
     * reads as false, so unselected cells need no entry.
     */
    SparseBooleanArray selectedPositions = new SparseBooleanArray();
    ArrayAdapter<String> adapter;
    ImageLoader imageLoader;
    DisplayImageOptions displayOptions;
    /**
     * Created in onPreExecute. The progress and completion callbacks use it after that.
     */
    ProgressDialog progressDialog = null;
    /**
     * While it is false, onStop returns RESULT_OK and closes the screen. Back, home and a finished
     * hide set it first.
     */
    boolean finishing = false;

    public void loadPhotos() {
        // Only the DATA column is requested, so column 0 below is the file path. Sorting by
        // DATE_TAKEN descending puts the newest photos first.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        // The query can return null, in which case the grid stays empty.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                photoPaths.add(cursor.getString(0));
            }
            cursor.close();
        }
    }

    public void hideSelectedPhotos() {
        ArrayList<String> filesToHide = new ArrayList<String>();
        // Positions line up with photoPaths because the list is not changed after loading.
        for (int i = 0; i < photoPaths.size(); i++) {
            if (selectedPositions.get(i)) {
                filesToHide.add(photoPaths.get(i));
            }
        }
        if (filesToHide.size() > 0) {
            // renameTo fails when the target directory is missing
            new File(hiddenFolderPath).mkdirs();
            // The task gets its own list, so taps made while it runs do not change what it moves.
            new HidePhotosTask(filesToHide).execute();
        } else {
            Toast.makeText(this, "Select at least one photo", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_mediaitem);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Select Photos");

        imageLoader = ImageLoader.getInstance();
        // The singleton loader is configured here before its first displayImage call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // The same placeholder is shown while loading and on failure. RGB_565 uses two bytes per
        // pixel instead of four.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.loadingphoto)
                .showImageOnFail(R.mipmap.loadingphoto)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();

        loadPhotos();

        adapter = new ArrayAdapter<String>(this, R.layout.gridview, photoPaths) {
            @Override
            public View getView(int position, View cell, ViewGroup parent) {
                // Recycled cells are reused. Because selection state is set on every call below, a
                // reused cell never keeps an old checkmark or tint.
                if (cell == null) {
                    cell = LayoutInflater.from(SelectPhotosGallery.this).inflate(R.layout.gridview, parent, false);
                }
                ImageView thumbnail = (ImageView) cell.findViewById(R.id.thumbnailImageView);
                imageLoader.displayImage("file://" + photoPaths.get(position), thumbnail, displayOptions);
                boolean selected = selectedPositions.get(position);
                cell.findViewById(R.id.rememberMeCheckBox).setVisibility(selected ? View.VISIBLE : View.GONE);
                // Both branches set the filter, which clears any tint left on a recycled cell.
                thumbnail.setColorFilter(selected ? getResources().getColor(R.color.transblack) : Color.TRANSPARENT);
                return cell;
            }
        };
        GridView gridView = (GridView) findViewById(R.id.gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // If position 3 is missing it becomes true, and a second tap sets it back to
                // false.
                selectedPositions.put(position, !selectedPositions.get(position));
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Setting this before finish keeps onStop from setting RESULT_OK on the way out.
                finishing = true;
                finish();
                return true;
            case R.id.lock:
                hideSelectedPhotos();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        finishing = true;
        super.onBackPressed();
    }

    /**
     * Any other way of leaving the screen, such as switching apps, ends it with RESULT_OK.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!finishing) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * It takes no input parameters, reports progress as strings, and returns no result.
     */
    public class HidePhotosTask extends AsyncTask<Void, String, Void> {
        ArrayList<String> paths;

        public HidePhotosTask(ArrayList<String> paths) {
            this.paths = paths;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SelectPhotosGallery.this);
            progressDialog.setMessage("Hiding photos... ");
            progressDialog.show();
        }

        /**
         * Moves each file by rename, keeping its name unless that name is already hidden, when it
         * takes a numbered one; a failed rename leaves the file where it is, unrecorded.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            int count = 0;
            // The database helper is opened on the background thread and closed once the loop
            // ends.
            HiddenMediaDatabase db = new HiddenMediaDatabase(SelectPhotosGallery.this);
            for (String path : paths) {
                File originalFile = new File(path);
                // If a.jpg is already in the hidden folder, the file goes to 1_a.jpg instead. The
                // database records whichever name was actually used.
                File hiddenFile = HiddenMediaDatabase.freeFile(hiddenFolderPath, originalFile.getName());
                if (originalFile.renameTo(hiddenFile)) {
                    db.addHiddenFile(hiddenFile.getName(), originalFile.getPath());
                    // The MediaStore row is removed by its old path, so galleries no longer list a
                    // file that has moved.
                    getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?", new String[]{originalFile.getPath()});
                    count++;
                    // The count rises only on successful moves, so with 10 paths and one failure
                    // the last update shows "9/10".
                    publishProgress(count + "/" + paths.size());
                }
            }
            db.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // An update of "3/10", for example, shows as "3/10  Hiding photos... ".
            progressDialog.setMessage(progress[0] + "  Hiding photos... ");
        }

        @Override
        protected void onPostExecute(Void result) {
            progressDialog.dismiss();
            // The flag is raised only after every file has been tried.
            LockedPhotosFragment.needsReload = true;
            // Set before finish so onStop does not replace the result.
            finishing = true;
            finish();
            Toast.makeText(SelectPhotosGallery.this, "Photos hidden done", Toast.LENGTH_LONG).show();
        }
    }
}
