/*
 * Shows every file in the hidden photo folder as a thumbnail grid and moves selected files back
 * out to their original folders. setupViews() finds the views and starts LoadPhotosTask, which
 * lists the folder on a worker thread and then builds a PhotoGridAdapter over that list. A long
 * press sets the shared selectionMode flag, so row taps toggle checks and the add button switches
 * to an unlock role. Pressing it then passes the checked paths to UnhidePhotosTask, which renames
 * the files out, updates MediaStore and the database, and rebuilds the grid. onCreateView() must
 * prepare the image loader and its options before setupViews(), because getView() uses both.
 */
package fennelin.applockpro.UI;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.HiddenMediaDatabase;

public class LockedPhotosFragment extends Fragment {
    /**
     * A new list each time setupViews() runs. The load task fills it on its worker thread, and the
     * next adapter wraps this same list object.
     */
    ArrayList<String> photoPaths;
    /**
     * Stays null until the first load finishes, which is why unhideSelected() checks it.
     */
    PhotoGridAdapter photoAdapter;
    GridView gridView;
    private DisplayImageOptions displayOptions;
    ImageButton addButton;
    /**
     * Static so another screen can set it; onResume() rebuilds the grid when it is true and then clears
     * it.
     */
    public static boolean needsReload = false;
    /**
     * Shared by the add button and every row's listeners. A long press sets it; pressing the
     * button or unchecking the last item clears it.
     */
    public boolean selectionMode = false;
    /**
     * A new dialog is made by each unhide task and dismissed when that task finishes.
     */
    ProgressDialog progressDialog = null;
    View rootView;
    com.nostra13.universalimageloader.core.ImageLoader imageLoader;

    /**
     * Stored as the row's tag, so a recycled row skips the view lookups.
     */
    static class PhotoViewHolder {
        ImageView thumbnail;
        ImageButton checkBox;
    }

    /**
     * Does nothing before the first load has built the adapter. An empty selection shows a toast
     * instead of starting the task.
     */
    public void unhideSelected() {
        if (photoAdapter != null) {
            ArrayList<String> unhideList = photoAdapter.getCheckedPhotos();
            if (unhideList.size() > 0) {
                new UnhidePhotosTask(unhideList).execute();
            } else
                Toast.makeText(getActivity(), "Select at least one photo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expects setupViews() to have run and the first load to have finished, since addButton and
     * photoAdapter are used here without checks.
     */
    public void exitSelectionMode() {
        selectionMode = false;
        // change add button image
        addButton.setImageResource(R.drawable.ic_add_white);
        photoAdapter.clearChecked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.lockedmedia, container, false);

        // Prepared before setupViews(), because the adapter's getView() uses imageLoader and
        // displayOptions.
        imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        // The loading placeholder doubles as the failure image. RGB_565 stores 2 bytes per pixel
        // instead of 4, which halves thumbnail memory.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.loadingphoto)
                .showImageOnFail(R.mipmap.loadingphoto)
                .bitmapConfig(Bitmap.Config.RGB_565).cacheInMemory(true).cacheOnDisk(true).build();
        // The view is rebuilt from disk just below, so any pending reload request is already met.
        needsReload = false;

        setupViews();

        return rootView;
    }

    /**
     * Called on create, after an unhide and on resume. Each call starts a fresh list and load, and
     * the grid keeps its old adapter until the load completes.
     */
    public void setupViews() {
        addButton = (ImageButton) rootView.findViewById(R.id.addImageButton);
        gridView = (GridView) rootView.findViewById(R.id.gridview);

        photoPaths = new ArrayList<String>();
        LoadPhotosTask photosTask = new LoadPhotosTask();
        photosTask.execute();

        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // In selection mode the button acts as "unhide the checked files" rather than
                // "add".
                if (selectionMode) {
                    selectionMode = false;
                    // change add button image
                    addButton.setImageResource(R.drawable.ic_add_white);
                    // unhide selected media
                    unhideSelected();
                } else {

                    MainActivity.interstitialOpen = true;
                    // Started through the activity, so the result reaches the activity's
                    // onActivityResult with request code 1 and not this fragment.
                    Intent intent = new Intent(getActivity(), SelectPhotosGallery.class);
                    getActivity().startActivityForResult(intent, 1);
                }

            }
        });
    }

    public class UnhidePhotosTask extends AsyncTask<Void, String, Void> {
        ArrayList<String> paths;
        // Taken while the fragment is attached, so the task can finish after the screen is left.
        Context context = getActivity().getApplicationContext();

        public UnhidePhotosTask(ArrayList<String> path) {
            paths = path;
        }

        /**
         * Each hidden file goes back to its stored original path. A file with no stored path goes
         * to the root of external storage under its current name. Only a successful rename
         * registers the file with MediaStore, counts it and drops its database row. A failed rename
         * leaves the file hidden and its row intact.
         */
        protected Void unhidePhotos(Void... params) {
            // total is fixed up front, while count only grows on success. For example, 5 paths
            // with one failed rename end at "4/5".
            int total = paths.size(), count = 0;
            File file;
            String filePath;
            HiddenMediaDatabase myDbHelper = new HiddenMediaDatabase(context);

            for (int i = 0; i < paths.size(); i++) {
                file = new File(paths.get(i));
                // The database is keyed by the file's name inside the hidden folder, not by its
                // full path.
                filePath = myDbHelper.getOriginalPath(file.getName());
                String path = "";
                if (!TextUtils.isEmpty(filePath))
                    path = new File(filePath).getParent();
                else
                    path = Environment.getExternalStorageDirectory().getPath();
                // The stored folder may no longer exist, and the rename fails unless its parent
                // directory is present.
                ensureDirectory(path);
                String name = TextUtils.isEmpty(filePath) ? file.getName() : new File(filePath).getName();
                // A different file with this name at the destination is kept, and this one takes a
                // numbered name beside it.
                File unHideFile = HiddenMediaDatabase.freeFile(path, name);
                if (file.renameTo(unHideFile)) {
                    ContentValues image = new ContentValues();
                    image.put(MediaStore.Images.Media.DATA, unHideFile.getPath());
                    // lastModified() gives milliseconds, the unit MediaStore uses for DATE_TAKEN.
                    image.put(MediaStore.Images.Media.DATE_TAKEN, unHideFile.lastModified());
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
                    context.getContentResolver().notifyChange(Uri.parse("file://" + unHideFile.getPath()), null);
                    count++;
                    publishProgress(count + "/" + total);
                    // Uses the hidden name, which is the key the lookup above used.
                    myDbHelper.deletePath(file.getName());
                }
            }
            myDbHelper.close();

            return null;
        }

        /**
         * Runs on the UI thread. The try covers a dialog that was never created or whose window is
         * gone.
         */
        protected void onUnhideDone(Void result) {
            super.onPostExecute(result);
            try {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            } catch (Exception e) {
            }

            // Rebuilds from disk so unhidden files drop out of the grid. A fragment that was left
            // meanwhile rebuilds when its view is created again.
            if (isAdded())
                setupViews();

            // Uses the application context, so the toast still shows when the fragment has been
            // detached.
            Toast.makeText(context, "Photos unhidden done", Toast.LENGTH_LONG).show();
        }

        /**
         * values[0] is the "count/total" string from the worker, e.g. "3/10 Unhiding photos... ".
         */
        protected void showProgress(String... values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(values[0] + " Unhiding photos... ");
        }

        @Override
        protected Void doInBackground(Void... params) {
            return unhidePhotos(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onUnhideDone(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Runs on the UI thread when execute() is called, while the fragment is still
                // attached.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage("Unhiding photos... ");
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            showProgress(values);
        }

    }

    /**
     * Returns early if the directory already exists; otherwise mkdirs() also creates any missing
     * parents. The result is only printed, and callers carry on either way. A plain file at that
     * path makes mkdirs() fail.
     */
    public void ensureDirectory(String foldername) {
        File fl = new File(foldername);
        if (fl.exists() && fl.isDirectory()) {
            return;
        }
        try {
            boolean success = fl.mkdirs();
            if (success) {
                System.out.println("Directory created");
            } else {
                System.out.println("Directory is not created");
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    public class LoadPhotosTask extends AsyncTask<Void, Void, Void> {

        /**
         * Adds every entry of the hidden folder, with no filter by type, in whatever order
         * listFiles() returns. listFiles() gives null when the folder is missing or unreadable,
         * which leaves the grid empty.
         */
        protected Void loadPhotoFiles(Void... params) {
            // get all files
            File folder = new File(SelectPhotosGallery.hiddenFolderPath);
            File[] files = folder.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    photoPaths.add(file.getPath());
                }
            }
            return null;
        }

        protected void onLoadComplete(Void result) {
            super.onPostExecute(result);

            // Built only after the worker has finished filling photoPaths, so the adapter never
            // sees the list change under it.
            photoAdapter = new PhotoGridAdapter(getActivity(), R.layout.gridview, photoPaths);
            gridView.setAdapter(photoAdapter);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadPhotoFiles(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onLoadComplete(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }


    // reloads the grid when another screen marked the list as changed
    @Override
    public void onResume() {
        super.onResume();
        if (needsReload) {
            setupViews();
            needsReload = false;
        }
    }


    /**
     * checkedItems is keyed by grid position and is valid only for this list. Each reload makes a
     * new adapter, so it starts with nothing checked.
     */
    public class PhotoGridAdapter extends ArrayAdapter<String> {
        LayoutInflater inflater;
        ArrayList<String> photoPaths;
        Context context;
        SparseBooleanArray checkedItems;

        /**
         * Returns paths in grid order, and the unhide task processes them in that order.
         */
        public ArrayList<String> getCheckedPhotos() {
            ArrayList<String> checkedPhotos = new ArrayList<>();

            for (int i = 0; i < photoPaths.size(); i++) {
                if (checkedItems.get(i)) {
                    checkedPhotos.add(photoPaths.get(i));
                }
            }

            return checkedPhotos;
        }

        public PhotoGridAdapter(Context c, int layoutResourceId,
                                ArrayList<String> paths) {
            super(c, layoutResourceId, paths);
            context = c;
            inflater = LayoutInflater.from(context);
            checkedItems = new SparseBooleanArray();
            photoPaths = paths;
        }

        /**
         * Loops instead of using size(), because toggling stores false entries rather than
         * removing them.
         */
        public Integer countChecked() {
            Integer checkedPhotos = 0;

            for (int i = 0; i < photoPaths.size(); i++) {
                if (checkedItems.get(i)) {
                    checkedPhotos++;
                }
            }

            return checkedPhotos;
        }

        /**
         * Invalidating makes every visible row rebind, which drops its check mark and dark
         * overlay.
         */
        public void clearChecked() {
            checkedItems.clear();
            notifyDataSetInvalidated();
        }

        @Override
        public int getCount() {
            return photoPaths.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            PhotoViewHolder holder;

            if (row == null) {
                // Inflated without a parent, so the grid applies its own layout params to the row.
                row = inflater.inflate(R.layout.gridview, null);
                holder = new PhotoViewHolder();
                holder.thumbnail = (ImageView) row.findViewById(R.id.thumbnailImageView);
                holder.checkBox = (ImageButton) row.findViewById(R.id.rememberMeCheckBox);
                row.setTag(holder);
            } else {
                holder = (PhotoViewHolder) row.getTag();
            }


            String source = photoPaths.get(position);

            try {
                imageLoader.displayImage("file://" + source, holder.thumbnail, displayOptions);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reapplied on every bind, so a recycled row does not keep another position's check
            // state.
            if (checkedItems.get(position)) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.thumbnail.setColorFilter(getResources().getColor(R.color.transblack));
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.thumbnail.setColorFilter(0);
            }

            // Set again on each bind, so the listeners capture this row's current position.
            row.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    if (selectionMode) {
                        // toggle selection
                        boolean checked = checkedItems.get(position);

                        // Updates the tapped row's views directly rather than notifying the
                        // adapter, so the grid does not rebind.
                        ImageButton checkButton = (ImageButton) view.findViewById(R.id.rememberMeCheckBox);
                        ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnailImageView);

                        if (checked) {
                            checkButton.setVisibility(View.GONE);
                            thumbnail.setColorFilter(0);

                        }
                        if (!checked) {
                            checkButton.setVisibility(View.VISIBLE);
                            thumbnail.setColorFilter(getResources().getColor(R.color.transblack));
                        }

                        // Stores the flipped value rather than deleting the key, so unchecked
                        // positions stay in the array as false.
                        checkedItems.put(position, !checked);

                        // Unchecking the last item leaves selection mode, so the next tap opens an
                        // image again.
                        if (countChecked() == 0) {
                            // end selection mode
                            selectionMode = false;
                            // change add button image
                            addButton.setImageResource(R.drawable.ic_add_white);
                        }
                    } else {

                        MainActivity.interstitialOpen = true;
                        Intent intent = new Intent(context,
                                FullScreenImage.class);
                        // Passes the whole path list with the tapped index, so the full-screen
                        // viewer receives the entire folder list with the starting position. It
                        // uses the same request code as the picker.
                        intent.putExtra("MediaObjects", photoPaths);
                        intent.putExtra("Position", position);
                        getActivity().startActivityForResult(intent, 1);
                    }

                }
            });


            row.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    // Set before performClick() so that the click takes the toggle branch.
                    selectionMode = true;
                    // change add button image
                    addButton.setImageResource(R.drawable.ic_unlock);

                    // Reuses the click path to check the pressed item. Returning true consumes the
                    // press, so no click follows on release.
                    view.performClick();
                    return true;
                }
            });


            return row;
        }
    }
}
