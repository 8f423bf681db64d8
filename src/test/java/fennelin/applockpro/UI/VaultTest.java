package fennelin.applockpro.UI;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fennelin.applockpro.R;
import fennelin.applockpro.Utils.HiddenMediaDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /** The device's gallery: the file paths of each MediaStore table. */
    public static class Gallery extends ContentProvider {
        final Map<Uri, List<String>> tables = new HashMap<>();

        List<String> table(Uri uri) {
            if (!tables.containsKey(uri)) {
                tables.put(uri, new ArrayList<String>());
            }
            return tables.get(uri);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String path : table(uri)) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            table(uri).add(values.getAsString(MediaStore.MediaColumns.DATA));
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return table(uri).remove(args[0]) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private Gallery gallery;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        for (String folder : new String[]{SelectPhotosGallery.hiddenFolderPath, SelectVideosGallery.appLockVideosDir}) {
            File[] left = new File(folder).listFiles();
            for (int i = 0; left != null && i < left.length; i++) {
                left[i].delete();
            }
        }
    }

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes());
        }
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity openVault(int drawerRow) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, drawerRow, drawerRow);
        idle();
        return main;
    }

    /** Long-presses every cell, then taps the unlock button. */
    private static void unhideAll(MainActivity main, int gridId, int buttonId) {
        GridView grid = main.findViewById(gridId);
        assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performLongClick();
        }
        main.findViewById(buttonId).performClick();
        idle();
    }

    @Test
    public void hidePhotosFromTheGallery() throws Exception {
        File first = write(new File(storage, "DCIM/Camera/first.jpg"));
        File kept = write(new File(storage, "DCIM/Camera/kept.jpg"));
        File second = write(new File(storage, "Pictures/second.jpg"));
        gallery.table(IMAGES).addAll(Arrays.asList(first.getPath(), kept.getPath(), second.getPath()));

        SelectPhotosGallery picker = Robolectric.buildActivity(SelectPhotosGallery.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        shadowOf(picker).clickMenuItem(R.id.lock);
        assertEquals("Select at least one photo", ShadowToast.getTextOfLatestToast());

        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        shadowOf(picker).clickMenuItem(R.id.lock);
        idle();

        assertTrue(new File(SelectPhotosGallery.hiddenFolderPath, "first.jpg").exists());
        assertTrue(new File(SelectPhotosGallery.hiddenFolderPath, "second.jpg").exists());
        assertFalse(first.exists());
        assertTrue(kept.exists());
        assertEquals(Arrays.asList(kept.getPath()), gallery.table(IMAGES));
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        assertEquals(second.getPath(), db.getOriginalPath("second.jpg"));
        assertNull(db.getOriginalPath("kept.jpg"));
        db.close();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        MainActivity main = openVault(1);
        assertEquals(2, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void leavingThePickerEndsItWithResultOk() {
        SelectPhotosGallery picker = Robolectric.buildActivity(SelectPhotosGallery.class).setup().pause().stop().get();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void unhidePhotosToWhereTheyCameFrom() throws Exception {
        write(new File(SelectPhotosGallery.hiddenFolderPath, "trip.jpg"));
        write(new File(SelectPhotosGallery.hiddenFolderPath, "unknown.jpg"));
        File trip = new File(storage, "Pictures/Trip/trip.jpg");
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        db.addHiddenFile("trip.jpg", trip.getPath());

        MainActivity main = openVault(1);
        unhideAll(main, R.id.gridview, R.id.addImageButton);

        assertTrue(trip.exists());
        assertTrue(new File(storage, "unknown.jpg").exists());
        assertEquals(0, new File(SelectPhotosGallery.hiddenFolderPath).listFiles().length);
        assertNull(db.getOriginalPath("trip.jpg"));
        db.close();
        assertTrue(gallery.table(IMAGES).contains(trip.getPath()));
        assertEquals("Photos unhidden done", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /** A touch event with one pointer per x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pointers.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void fullScreenViewerSharesDeletesAndUnhides() throws Exception {
        File gone = write(new File(SelectPhotosGallery.hiddenFolderPath, "gone.jpg"));
        File back = write(new File(SelectPhotosGallery.hiddenFolderPath, "back.jpg"));
        File original = new File(storage, "Pictures/Old/back.jpg");
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        db.addHiddenFile("back.jpg", original.getPath());

        Intent open = new Intent(app, FullScreenImage.class)
                .putExtra("MediaObjects", new ArrayList<>(Arrays.asList(gone.getPath(), back.getPath())))
                .putExtra("Position", 0);
        FullScreenImage viewer = Robolectric.buildActivity(FullScreenImage.class, open).setup().get();
        ViewPager pager = viewer.findViewById(R.id.pager);

        // a pinch through the page, as a device sends it: the detector takes it once the fingers are
        // 200 px apart, past its minimum span, and the zoom follows their spread from there to 400 px
        ViewGroup page = (ViewGroup) pager.getChildAt(0);
        View image = page.findViewById(R.id.fullScreenImageView);
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 110, 200));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200));
        for (int spread = 200; spread <= 400; spread += 50) {
            page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160 - spread / 2, 200, 160 + spread / 2, 200));
        }
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -40, 200, 360, 200));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -40, 200));
        assertEquals(2f, image.getScaleX(), 0.01f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 100));
        assertEquals(-40, image.getTranslationX(), 0.1);

        pager.getChildAt(0).findViewById(R.id.lyshare).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + gone.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        pager.getChildAt(0).findViewById(R.id.lydelete).performClick();
        assertFalse(gone.exists());
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(LockedPhotosFragment.needsReload);

        pager.getChildAt(0).findViewById(R.id.lyunlock).performClick();
        assertTrue(original.exists());
        assertFalse(back.exists());
        assertNull(db.getOriginalPath("back.jpg"));
        db.close();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    @Test
    public void hidePlayAndUnhideVideos() throws Exception {
        File clip = write(new File(storage, "Movies/clip.mp4"));
        File trip = write(new File(storage, "DCIM/trip.mp4"));
        gallery.table(VIDEOS).addAll(Arrays.asList(clip.getPath(), trip.getPath()));

        SelectVideosGallery picker = Robolectric.buildActivity(SelectVideosGallery.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.lock);
        assertEquals("Select at least one video", ShadowToast.getTextOfLatestToast());
        GridView grid = picker.findViewById(R.id.gridview);
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        shadowOf(picker).clickMenuItem(R.id.lock);
        idle();
        assertTrue(new File(SelectVideosGallery.appLockVideosDir, "clip.mp4").exists());
        assertTrue(gallery.table(VIDEOS).isEmpty());
        assertTrue(picker.isFinishing());

        MainActivity main = openVault(2);
        ListAdapter hidden = ((GridView) main.findViewById(R.id.gridview1)).getAdapter();
        assertEquals(2, hidden.getCount());
        while (shadowOf(app).getNextStartedActivity() != null) ;
        hidden.getView(0, null, null).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        unhideAll(main, R.id.gridview1, R.id.addImageButton1);
        assertTrue(clip.exists());
        assertTrue(trip.exists());
        assertEquals(2, gallery.table(VIDEOS).size());
        assertEquals("Videos unhidden done", ShadowToast.getTextOfLatestToast());
    }
}
