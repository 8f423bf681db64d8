package fennelin.applockpro.UI;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.HiddenMediaDatabase;

/**
 * Video counterpart of the photo grid. It uses its own thumbnails instead of an image loader and
 * opens an external player on tap.
 */
public class LockedVideosFragment extends Fragment {
ArrayList<String> videoPaths;
    VideoGridAdapter videoAdapter;
    GridView gridView;
    ImageButton addButton;
    /**
     * Set by other screens; onResume() reloads the grid and resets the flag.
     */
    public static boolean needsReload = false;
    public boolean selectionMode = false;
    ProgressDialog progressDialog = null;
     View rootView;
    /**
     * Keys are weak, so entries can vanish once no other reference holds the path string. A null
     * value marks a thumbnail already being generated. Synchronized, as the thumbnail tasks write
     * it from their worker thread.
     */
    Map<String, Bitmap> thumbnailCache = Collections.synchronizedMap(new WeakHashMap<String, Bitmap>());

    static class VideoViewHolder {
		ImageView thumbnail;
		ImageButton checkBox;
	}

	public void unhideSelected() {
		if (videoAdapter != null) {
			ArrayList<String> unhideList = videoAdapter.getCheckedVideos();
			if (unhideList.size() > 0) {
				new UnhideVideosTask(unhideList).execute();
			} else
				Toast.makeText(getActivity(), "Select at least one photo",
						Toast.LENGTH_LONG).show();
		}
	}

	public void exitSelectionMode() {
		selectionMode = false;
		// change add button image
		addButton.setImageResource(R.drawable.ic_add_white);
		videoAdapter.clearChecked();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.lockedvideo,
				container, false);

		needsReload = false;

		setupViews();

		return rootView;
	}

	/**
	 * Rebuilds the list and adapter from disk and clears any selection.
	 */
	public void setupViews() {
		addButton = (ImageButton) rootView
				.findViewById(R.id.addImageButton1);
		gridView = (GridView) rootView.findViewById(R.id.gridview1);

		videoPaths = new ArrayList<String>();
		LoadVideosTask videosTask = new LoadVideosTask();
		videosTask.execute();

		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (selectionMode) {
					selectionMode = false;
					// change add button image
					addButton.setImageResource(R.drawable.ic_add_white);
					// unhide selected media
					unhideSelected();
				} else {

					MainActivity.interstitialOpen = true;
					Intent intent = new Intent(getActivity(), SelectVideosGallery.class);
					// Request code 2 separates the video picker's result from the photo picker's
					// at the activity.
					getActivity().startActivityForResult(intent, 2);

				}

			}
		});
	}
	
	public class UnhideVideosTask extends AsyncTask<Void, String, Void> {
		ArrayList<String> paths;
		// Taken while the fragment is attached, so the task can finish after the screen is left.
		Context context = getActivity().getApplicationContext();

		public UnhideVideosTask(ArrayList<String> path) {
			paths = path;
		}

		/**
		 * Same restore rule as photos. A file returns to its stored original path, or to the
		 * external storage root when none is recorded. Only successful renames are indexed,
		 * counted and removed from the database.
		 */
		protected Void unhideVideos(Void... params) {
			int total = paths.size(), count = 0;

			File file;
			String filePath;
			HiddenMediaDatabase myDbHelper = new HiddenMediaDatabase(context);

			for (int i = 0; i < paths.size(); i++) {
				file = new File(paths.get(i));
				filePath = myDbHelper.getOriginalPath(file.getName());
				String path = "";
				if (!TextUtils.isEmpty(filePath))
					path = new File(filePath).getParent();
				else
					path = Environment.getExternalStorageDirectory().getPath();
				ensureDirectory(path);
				String name = TextUtils.isEmpty(filePath) ? file.getName() : new File(filePath).getName();
				// A different file with this name is kept; this one takes a numbered name beside it.
				File unHideFile = HiddenMediaDatabase.freeFile(path, name);
				if (file.renameTo(unHideFile)) {
					ContentValues image = new ContentValues();
					image.put(MediaStore.Video.Media.DATA, unHideFile.getPath());
					image.put(MediaStore.Video.Media.DATE_TAKEN,
							unHideFile.lastModified());
					context.getContentResolver()
							.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, image);
					context.getContentResolver().notifyChange(
							Uri.parse("file://" + unHideFile.getPath()), null);
					count++;
				    publishProgress(count + "/" + total);
					myDbHelper.deletePath(file.getName());
				}
			}
			myDbHelper.close();

			return null;
		}

		protected void onUnhideDone(Void result) {
			super.onPostExecute(result);
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();
			} catch (Exception e) {
			}

			// A fragment that was left meanwhile rebuilds when its view is created again.
			if (isAdded())
				setupViews();

			Toast.makeText(context, "Videos unhidden done",
					Toast.LENGTH_LONG).show();
		}

		protected void showProgress(String... values) {
			super.onProgressUpdate(values);
			// Throws if the dialog was never created in onPreExecute.
			progressDialog.setMessage(values[0] + " Unhiding photos... ");
		}

		@Override
		protected Void doInBackground(Void... params) {
			return unhideVideos(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onUnhideDone(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			try {
				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setMessage("Unhiding videos... ");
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
	 * Returns null when no frame can be decoded. The 80x80 extract recycles the source bitmap. The
	 * compressed bytes are discarded, so only the returned bitmap is used.
	 */
	public Bitmap getVideoThumbnail(String path) {

		Bitmap icon = null;

		try {
			icon = ThumbnailUtils.createVideoThumbnail(path,
					MediaStore.Video.Thumbnails.MICRO_KIND);
			icon = ThumbnailUtils.extractThumbnail(icon, 80, 80,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			icon.compress(Bitmap.CompressFormat.JPEG, 20, bytes);
		} catch (Exception e) {
			e.printStackTrace();

		}

		return icon;

	}

    public class LoadVideosTask extends AsyncTask<Void, Void, Void> {

        protected Void loadVideoFiles(Void... params) {
            // get all files from apps folders
            File folder = new File(SelectVideosGallery.appLockVideosDir);
            // A missing folder gives null, which leaves an empty grid.
            File[] files = folder.listFiles();

            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    videoPaths.add(file.getPath());
                    Log.d("333", file.getPath());
                }
            }
            return null;
        }

        protected void onLoadComplete(Void result) {
            super.onPostExecute(result);

            videoAdapter = new VideoGridAdapter(getActivity(), R.layout.gridview,
                    videoPaths);
            gridView.setAdapter(videoAdapter);
        }

        @Override
        protected Void doInBackground(Void... params) {
            return loadVideoFiles(params);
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
     * Generates one thumbnail off the UI thread. The target view may have been recycled for
     * another path by the time it finishes; its tag then names that path, and it is left alone.
     */
    private class ThumbnailTask extends AsyncTask<String, Void, Bitmap> {
        private ImageView thumbnail;
        String path;

        public ThumbnailTask(ImageView thumbnail) {
            this.thumbnail = thumbnail;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }

        protected Bitmap loadThumbnail(String... values) {
            // generate thumbnail for video path
            path = values[0];
            Bitmap bitmap = getVideoThumbnail(values[0]);

            // save thumbnail to thumbnailCache
            thumbnailCache.put(path, bitmap);

            return bitmap;
        }

        protected void showThumbnail(Bitmap result) {
            // A cancelled task never writes into the view.
            if (isCancelled())
                result = null;

            if (thumbnail != null && result != null && path.equals(thumbnail.getTag())) {
                thumbnail.setImageBitmap(result);
            }
        }

    }

	public class VideoGridAdapter extends ArrayAdapter<String> {
		LayoutInflater inflater;
		ArrayList<String> videoPaths;
		Context context;
		SparseBooleanArray checkedItems;

		public ArrayList<String> getCheckedVideos() {
			ArrayList<String> checkedVideos = new ArrayList<String>();

			for (int i = 0; i < videoPaths.size(); i++) {
				if (checkedItems.get(i)) {
					checkedVideos.add(videoPaths.get(i));
				}
			}

			return checkedVideos;
		}

		public VideoGridAdapter(Context c, int layoutResourceId,
				ArrayList<String> paths) {
			super(c, layoutResourceId, paths);
			context = c;
			inflater = LayoutInflater.from(context);
			checkedItems = new SparseBooleanArray();
			// Shares the caller's list without copying.
			videoPaths = paths;
		}

		public Integer countChecked() {
			Integer checkedVideos = 0;

			for (int i = 0; i < videoPaths.size(); i++) {
				if (checkedItems.get(i)) {
					checkedVideos++;
				}
			}

			return checkedVideos;
		}

		public void clearChecked() {
			checkedItems.clear();
			notifyDataSetInvalidated();
		}

		@Override
		public int getCount() {
			return videoPaths.size();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View row, ViewGroup parent) {
			VideoViewHolder holder;

			if (row == null) {
				row = inflater.inflate(R.layout.gridview, null);
				holder = new VideoViewHolder();
                holder.thumbnail = (ImageView) row.findViewById(R.id.thumbnailImageView);
                holder.checkBox = (ImageButton) row.findViewById(R.id.rememberMeCheckBox);
                row.setTag(holder);
			} else {
				holder = (VideoViewHolder) row.getTag();
			}

			String source = videoPaths.get(position);

            try {
                // The view's tag names the path it shows now, for its thumbnail task to check.
                holder.thumbnail.setTag(source);
                // A path marked in progress shows null, leaving the view blank until its task, or
                // a later bind, sets it.
                if (thumbnailCache.containsKey(source)) {
                    holder.thumbnail.setImageBitmap(thumbnailCache.get(source));
                }
                else {

                    ThumbnailTask task = new ThumbnailTask(holder.thumbnail);

                    // Marks the path as in progress so rebinding does not start duplicate tasks.
                    // It is set before the task starts, so the finished task overwrites it.
                    thumbnailCache.put(source, null);

                    task.execute(source);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (checkedItems.get(position)) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.thumbnail.setColorFilter(getResources().getColor(R.color.transblack));
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.thumbnail.setColorFilter(0);
            }

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (selectionMode) {
						// toggle selection
						boolean checked = checkedItems.get(position);

						ImageButton checkButton = (ImageButton) view
								.findViewById(R.id.rememberMeCheckBox);
						ImageView thumbnail = (ImageView) view
								.findViewById(R.id.thumbnailImageView);

						if (checked) {
							checkButton.setVisibility(View.GONE);
							thumbnail.setColorFilter(0);
						}
						if (!checked) {
							checkButton.setVisibility(View.VISIBLE);
							thumbnail
									.setColorFilter(getResources().getColor(R.color.transblack));
						}

						checkedItems.put(position, !checked);

						if (countChecked() == 0) {
							// end selection mode
							selectionMode = false;
							// change add button image
							addButton.setImageResource(R.drawable.ic_add_white);
						}
					} else {

						MainActivity.interstitialOpen = true;
						
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPaths.get(position)));
			            intent.setDataAndType(Uri.parse("file://"+videoPaths.get(position)), "video/*");
			            // Request code 7 separates player returns from the picker codes.
			            getActivity().startActivityForResult(intent, 7);


						
					}

				}
			});

			row.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {

					selectionMode = true;
					// change add button image
					addButton.setImageResource(R.drawable.ic_unlock);

					// Performs the click after turning on selection mode, so it checks the pressed
					// item. Returning true consumes the press, so no click follows on release.
					view.performClick();
					return true;
				}
			});

			return row;
		}
	}
}
