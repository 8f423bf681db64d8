/*
 * Shows hidden image files, whose paths arrive as the serializable "MediaObjects" extra, in a
 * swipeable pager. Each page loads its file through the Universal Image Loader and offers unlock,
 * delete and share actions. Delete and a successful unlock both remove the path from the list
 * shared by the activity and its adapters, then rebuild the pager on that list at the same index,
 * set LockedPhotosFragment.needsReload and close the screen once the list is empty. The exiting
 * flag separates a deliberate close from leaving the screen: onStop finishes with RESULT_OK unless
 * back or an emptied list set it first.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.HiddenMediaDatabase;
import fennelin.applockpro.Utils.TouchImageView;

public class FullScreenImage extends Activity {

	/**
	 * Creates path and any missing parents; failures are only printed, and a later rename into
	 * the missing folder fails.
	 */
	public void createDirectory(String path){
		File vaultDir  = new File(path);
		// Also runs when the path names a plain file; mkdirs then returns false, so only "not
		// created" is printed.
		if (!vaultDir.exists() || !vaultDir.isDirectory()) {
			try {
				if(vaultDir.mkdirs()){
					System.out.println("Directory created");
				}
				else{
					System.out.println("Directory is not created");
				}
			}catch (Exception e) {
					e.printStackTrace();
			}
		}
	}

	/**
	 * Replaced after each delete or unlock; pager always shows the latest one.
	 */
	ImagePagerAdapter adapter;
	ViewPager pager;
	ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	/**
	 * The same list object is passed to every adapter, so a removal made by any page changes it
	 * for all of them.
	 */
	ArrayList<String> mediaObjects;

	/**
	 * Set to true before each deliberate close so that onStop does not also set RESULT_OK and
	 * finish.
	 */
	public boolean exiting  = false;

	@Override
	public void onBackPressed() {
		exiting  = true;
		super.onBackPressed();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fullscreen);
		exiting  = false;

		pager = (ViewPager) findViewById(R.id.pager);

		imageLoader = ImageLoader.getInstance();
		// Initialises the shared loader singleton again each time this screen is created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.ic_launcher)
				.showImageOnFail(R.mipmap.ic_launcher).bitmapConfig(Bitmap.Config.RGB_565)
				.cacheInMemory(true).cacheOnDisk(true).build();

		mediaObjects = (ArrayList<String>) getIntent().getExtras().getSerializable("MediaObjects");

		try{
			adapter = new ImagePagerAdapter(this, mediaObjects);
			pager.setAdapter(adapter);
			if(getIntent().hasExtra("Position"))
            {
				// Position is a zero-based index; for example, 3 opens the fourth path.
				pager.setCurrentItem(getIntent().getExtras().getInt("Position"));
            }
            // Keeps one page on each side of the current one built.
            pager.setOffscreenPageLimit(1);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving by home, screen off or another app finishes the screen with RESULT_OK.
		if(!exiting) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	public class ImagePagerAdapter extends PagerAdapter
	{

		Context context=null;
		ArrayList<String> mediaPaths = null;

		public ImagePagerAdapter(Context c,ArrayList<String> paths){
			context=c;
			mediaPaths = paths;
		}

		@Override
		public int getCount() {
			return mediaPaths.size();
		}

	    @Override
	    public Object instantiateItem(ViewGroup container, final int position){
	    	
	    	// Inflated with no parent; the view is added to the container at the end of this
	    	// method.
	    	View view = LayoutInflater.from(context).inflate(R.layout.imageadapter, null);
	    	final TouchImageView imageView = (TouchImageView) view.findViewById(R.id.fullScreenImageView);
	    	ImageButton unlockButton = (ImageButton) view.findViewById(R.id.unlockImagebutton);
	    	final String path = mediaPaths.get(position);
	    	imageLoader.displayImage("file://"+path, imageView, displayOptions);

	    	LinearLayout unlockLayout = (LinearLayout)view.findViewById(R.id.lyunlock);
	    	LinearLayout deleteLayout = (LinearLayout)view.findViewById(R.id.lydelete);
	    	LinearLayout shareLayout = (LinearLayout)view.findViewById(R.id.lyshare);

	    	unlockLayout.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
	    			// The whole unlock row runs the unlock button's own listener below.
	    			unlockButton.performClick();
	    		}
	    	});

	    	deleteLayout.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
					// The result of delete is not checked; the path leaves the list either way.
					File f = new File(path);
					f.delete();
					// The list is shared with this adapter and the activity, so removing here
					// shrinks getCount before the pager is rebuilt.
					mediaPaths.remove(position);
					notifyDataSetChanged();
					// Rescans the path so the media store drops it; the completion callback does
					// nothing.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[]{f.getPath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {}
					});
					// finish does not return, so the code below still rebuilds the pager on the
					// empty list.
					if(mediaPaths.size()==0)
					{
						exiting = true;
						finish();
					}
					// Reopens at the old index. Deleting index 2 of 5 shows the page that was
					// index 3; deleting index 4 of 5 lets ViewPager clamp to the new last index,
					// 3.
					adapter = new ImagePagerAdapter(FullScreenImage.this, mediaPaths);
					pager.setAdapter(adapter);
					pager.setCurrentItem(position);
					LockedPhotosFragment.needsReload=true;
	    		}
	    	});

	    	shareLayout.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					// The file URI is set both as data and as EXTRA_STREAM, and a chooser lists
					// the apps that can receive it.
					Uri uri = Uri.parse("file://"+path);
					shareIntent.setData(uri);
					shareIntent.setType("image/*");
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivityForResult(Intent.createChooser(shareIntent, "Share Via"), 256);
	    		}
	    	});

	    	unlockButton.setOnClickListener(new View.OnClickListener() {
	    		
	    		@Override
	    		public void onClick(View v) {
                    // Shown and dismissed inside this same click handler on the UI thread.
                    ProgressDialog pDialog = new ProgressDialog(FullScreenImage.this);
                    pDialog.setMessage("Unhiding photos... ");
                    pDialog.show();

	    			File f = new File(path);

					HiddenMediaDatabase db = new HiddenMediaDatabase(FullScreenImage.this);
					// A null or empty result means no original location is recorded, so the file
					// goes to the external storage root.
					String originalPath = db.getOriginalPath(f.getName());
					String originalFolder = "";
					if(!TextUtils.isEmpty(originalPath)){
						originalFolder = new File(originalPath).getParent();
					}
					else{
						originalFolder = Environment.getExternalStorageDirectory().getPath();
					}

					createDirectory(originalFolder);

					// The hidden name is the HiddenMediaDatabase key, so getOriginalPath and
					// deletePath both look up the name and not the full path. The file gets back the
					// name it was hidden from; a different file with that name is kept, and this one
					// takes a numbered name beside it.
					String name = TextUtils.isEmpty(originalPath) ? f.getName() : new File(originalPath).getName();
					File newFile = HiddenMediaDatabase.freeFile(originalFolder, name);

					// If the rename fails, the file stays hidden, its database row and list entry
					// are kept, but the reload flag is still set and the dialog is dismissed.
					if(f.renameTo(newFile)){
                        ContentValues values = new ContentValues();
                        // Registers the restored file with the media store so that galleries list
                        // it, using its modified time as the date taken.
                        values.put(MediaStore.Images.Media.DATA, newFile.getPath());
                        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN,
                                newFile.lastModified());
                        FullScreenImage.this.getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
                        FullScreenImage.this.getContentResolver()
                                .notifyChange(Uri.parse("file://" + newFile.getPath()), null);
                        // The row is removed only after the move has succeeded.
                        db.deletePath(f.getName());
                        mediaPaths.remove(position);
                        notifyDataSetChanged();
                        if(mediaPaths.size()==0)
                        {
                            exiting  = true;
                            finish();
                        }
                        adapter = new ImagePagerAdapter(FullScreenImage.this, mediaPaths);
                        pager.setAdapter(adapter);
                        pager.setCurrentItem(position);
                    }
                    LockedPhotosFragment.needsReload = true;
                    if (pDialog.isShowing()) {
                        pDialog.dismiss();
                    }
                    db.close();
	    		}
	    	});
	    	// Each page's view is also its key object, which is why isViewFromObject compares by
	    	// identity and destroyItem removes it directly.
	    	container.addView(view);
	    	return view;
	    }

	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        container.removeView((View) object);
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }	    
	}

}
