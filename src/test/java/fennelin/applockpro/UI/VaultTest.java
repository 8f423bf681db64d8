/*
 * Robolectric tests that drive the vault screens end to end: hiding photos and videos from the
 * gallery pickers, showing them in the vault grids and the full-screen viewer, and unhiding them
 * back to storage. Gallery is registered under the media authority, so the app's MediaStore
 * queries, inserts and deletes land in its in-memory path lists, which tests seed and then
 * inspect. Test files are written under external storage, and HiddenMediaDatabase is read to check
 * each hidden name's recorded original path. setUp makes AsyncTasks run inline. Tests that need a
 * set order queue them in a list instead, and idle() then runs the main-looper callbacks posted
 * after each click.
 */
package fennelin.applockpro.UI;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /** The device's gallery: the file paths of each MediaStore table. */
    public static class Gallery extends ContentProvider {
        /**
         * Keyed by content Uri. Each list holds file paths in insertion order, and query returns
         * that order.
         */
        final Map<Uri, List<String>> tables = new HashMap<>();
        /** A path whose row the gallery refuses to delete. */
        String refused;

        /**
         * Creates an empty table on first use, so queries and deletes on an unseen Uri see no rows
         * rather than null. Tests also call it to seed rows.
         */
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
            // Only the DATA column exists. Projection, selection, arguments and sort order are
            // ignored, so every query returns the whole table.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            for (String path : table(uri)) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Appends without checking for duplicates, and returns the table Uri itself rather
            // than a row Uri.
            table(uri).add(values.getAsString(MediaStore.MediaColumns.DATA));
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // The first selection argument is taken as the path to delete. Deleting the refused
            // path throws, which lets hidePlayAndUnhideVideos check that hiding still completes
            // while that row stays.
            if (args[0].equals(refused)) {
                throw new SecurityException("not allowed: " + refused);
            }
            // List.remove drops only the first equal path, so this reports 1 or 0 rows.
            return table(uri).remove(args[0]) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates change nothing and report zero rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The two table keys that tests seed and check.
     */
    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's external storage root. Source files are written under it, and hidden files
     * with no recorded origin are unhidden straight into it.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private Gallery gallery;

    @Before
    public void setUp() {
        // Hide and unhide tasks now finish inside the click that starts them. Individual tests
        // swap in a list of Runnables to hold tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registering under "media", the authority of the MediaStore Uris above, routes
        // content-resolver calls for IMAGES and VIDEOS to this provider.
        gallery = Robolectric.setupContentProvider(Gallery.class, "media");
        // Empties both hidden folders so each test starts with empty vault grids. Only files
        // directly inside are deleted. listFiles gives null for a missing folder, which the loop
        // guard handles.
        for (String folder : new String[]{SelectPhotosGallery.hiddenFolderPath, SelectVideosGallery.appLockVideosDir}) {
            File[] left = new File(folder).listFiles();
            for (int i = 0; left != null && i < left.length; i++) {
                left[i].delete();
            }
        }
    }

    /**
     * Creates any missing parent folders and writes the file's own name as its content, so every
     * file is non-empty. Returns the same File so calls can be chained.
     */
    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(file.getName().getBytes());
        }
        return file;
    }

    private static void idle() {
        // Runs the main-looper callbacks that are due, such as onPostExecute results, toasts and
        // fragment transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void showDrawerRow(MainActivity main, int drawerRow) {
        ((ListView) main.findViewById(R.id.list_slidermenu)).performItemClick(null, drawerRow, drawerRow);
        // Idling commits the fragment swap, so the new grid can be found right after.
        idle();
    }

    private static MainActivity openVault(int drawerRow) {
        // setup() takes the activity through create, start and resume. As the tests use it, row 1
        // shows the photo grid and row 2 the video grid.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        showDrawerRow(main, drawerRow);
        return main;
    }

    /** Long-presses every cell, then taps the unlock button. */
    private static void unhideAll(MainActivity main, int gridId, int buttonId) {
        GridView grid = main.findViewById(gridId);
        // Every item must be laid out as a child, or the loop below would miss items that are off
        // screen.
        assertEquals(grid.getAdapter().getCount(), grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performLongClick();
        }
        main.findViewById(buttonId).performClick();
        // Lets the unhide result post its toast and refresh the grid.
        idle();
    }

    @Test
    public void hidePhotosFromTheGallery() throws Exception {
        File first = write(new File(storage, "DCIM/Camera/first.jpg"));
        File kept = write(new File(storage, "DCIM/Camera/kept.jpg"));
        // Same name as the first file in another folder, to force a name clash in the hidden
        // folder.
        File second = write(new File(storage, "Pictures/first.jpg"));
        // Seeded in this order, so grid positions 0, 1 and 2 are first, kept and second.
        gallery.table(IMAGES).addAll(Arrays.asList(first.getPath(), kept.getPath(), second.getPath()));

        SelectPhotosGallery picker = Robolectric.buildActivity(SelectPhotosGallery.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        // Locking with nothing selected only shows a toast.
        shadowOf(picker).clickMenuItem(R.id.lock);
        assertEquals("Select at least one photo", ShadowToast.getTextOfLatestToast());

        // Clicks toggle selection. Position 1 is clicked twice and ends unselected, so only 0 and
        // 2 are hidden.
        grid.performItemClick(null, 0, 0);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        shadowOf(picker).clickMenuItem(R.id.lock);
        idle();

        assertTrue(new File(SelectPhotosGallery.hiddenFolderPath, "first.jpg").exists());
        // The second first.jpg takes the 1_ prefix because the name is already taken in the hidden
        // folder.
        assertTrue(new File(SelectPhotosGallery.hiddenFolderPath, "1_first.jpg").exists());
        assertFalse(first.exists());
        assertTrue(kept.exists());
        // Rows for hidden files are deleted from the gallery, and only kept.jpg's row remains.
        assertEquals(Arrays.asList(kept.getPath()), gallery.table(IMAGES));
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        assertEquals(first.getPath(), db.getOriginalPath("first.jpg"));
        assertEquals(second.getPath(), db.getOriginalPath("1_first.jpg"));
        assertNull(db.getOriginalPath("kept.jpg"));
        db.close();
        assertTrue(picker.isFinishing());
        // Finishing after a lock leaves RESULT_CANCELED, unlike simply leaving the picker, tested
        // below, which gives RESULT_OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());

        MainActivity main = openVault(1);
        // The vault photo grid lists the two files just hidden.
        assertEquals(2, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    @Test
    public void leavingThePickerEndsItWithResultOk() {
        // The picker is paused and stopped without locking anything.
        SelectPhotosGallery picker = Robolectric.buildActivity(SelectPhotosGallery.class).setup().pause().stop().get();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void unhidePhotosToWhereTheyCameFrom() throws Exception {
        write(new File(SelectPhotosGallery.hiddenFolderPath, "trip.jpg"));
        // Has no database record, so it has no known origin.
        write(new File(SelectPhotosGallery.hiddenFolderPath, "unknown.jpg"));
        // A file already sits at trip.jpg's recorded origin, so unhiding must pick another name.
        File trip = write(new File(storage, "Pictures/Trip/trip.jpg"));
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        db.addHiddenFile("trip.jpg", trip.getPath());

        // back to the grid through the drawer; then back leaves selection mode and stays there
        MainActivity main = openVault(1);
        // Going to row 3 and back to row 1 rebuilds the photo fragment before selection is tested.
        showDrawerRow(main, 3);
        showDrawerRow(main, 1);
        ((GridView) main.findViewById(R.id.gridview)).getChildAt(0).performLongClick();
        LockedPhotosFragment photos = (LockedPhotosFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
        assertTrue(photos.selectionMode);
        // Back is consumed while in selection mode (onKeyDown returns true) and only leaves that
        // mode.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(photos.selectionMode);
        unhideAll(main, R.id.gridview, R.id.addImageButton);

        // the photo already in its folder is kept, and the unhidden one takes a numbered name
        assertTrue(trip.exists());
        // The existing trip.jpg is kept, so the restored copy becomes 1_trip.jpg in the same
        // folder.
        assertTrue(new File(storage, "Pictures/Trip/1_trip.jpg").exists());
        // With no record, the file is restored to the storage root.
        assertTrue(new File(storage, "unknown.jpg").exists());
        assertEquals(0, new File(SelectPhotosGallery.hiddenFolderPath).listFiles().length);
        assertNull(db.getOriginalPath("trip.jpg"));
        db.close();
        // The restored file is inserted back into the gallery's image table under its new name.
        assertTrue(gallery.table(IMAGES).contains(new File(storage, "Pictures/Trip/1_trip.jpg").getPath()));
        assertEquals("Photos unhidden done", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) main.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /** A touch event with one pointer per x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // One pointer per x, y pair, so a trailing odd value is ignored.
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
        // Down time and event time are 0, there are no meta or button states, precision is 1, and
        // the source is the touchscreen.
        return MotionEvent.obtain(0, 0, action, pointers.length, pointers, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void fullScreenViewerSharesDeletesAndUnhides() throws Exception {
        File gone = write(new File(SelectPhotosGallery.hiddenFolderPath, "gone.jpg"));
        File back = write(new File(SelectPhotosGallery.hiddenFolderPath, "back.jpg"));
        File original = write(new File(storage, "Pictures/Old/back.jpg"));
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        db.addHiddenFile("back.jpg", original.getPath());

        // The viewer takes the list of paths under "MediaObjects" and the starting page under
        // "Position".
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
        // The pointer index 1 is packed into the action, and the second finger lands 100 px right
        // of the first.
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200));
        for (int spread = 200; spread <= 400; spread += 50) {
            // The pair stays centred on x = 160 while their spread goes 200, 250, 300, 350, 400,
            // ending at x = -40 and 360.
            page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160 - spread / 2, 200, 160 + spread / 2, 200));
        }
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -40, 200, 360, 200));
        page.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -40, 200));
        // The scale is the final 400 px span over the 200 px span where scaling began: 400 / 200 =
        // 2.
        assertEquals(2f, image.getScaleX(), 0.01f);
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        image.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 100));
        // A one-finger drag from x 100 to 60 moves the image by 60 − 100 = −40 px.
        assertEquals(-40, image.getTranslationX(), 0.1);

        pager.getChildAt(0).findViewById(R.id.lyshare).performClick();
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + gone.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));

        pager.getChildAt(0).findViewById(R.id.lydelete).performClick();
        assertFalse(gone.exists());
        // The deleted page leaves the pager, and the static needsReload flag is set so the photo
        // grid reloads.
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(LockedPhotosFragment.needsReload);

        pager.getChildAt(0).findViewById(R.id.lyunlock).performClick();
        assertTrue(original.exists());
        // The original is still there, so the unhidden copy becomes 1_back.jpg beside it.
        assertTrue(new File(storage, "Pictures/Old/1_back.jpg").exists());
        assertFalse(back.exists());
        assertNull(db.getOriginalPath("back.jpg"));
        db.close();
        assertTrue(viewer.isFinishing());
        // Unhiding finishes the viewer without a result, leaving RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewer).getResultCode());
    }

    /** Gives the video at this path one frame, which becomes its thumbnail. */
    private static void frame(String path) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "50");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "50");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        // A 50 × 50 frame at time 0, matching the width and height given, with duration 0.
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
    }

    /**
     * A cell shows item 0 while item 1's thumbnail is made in another cell, and is then reused for
     * item 1 before item 0's thumbnail is done: it keeps item 1's.
     */
    private static void reusedCellKeepsItsThumbnail(ListAdapter cells, Map<String, Bitmap> thumbnails) {
        // An empty cache makes both thumbnails get built through queued tasks.
        thumbnails.clear();
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued instead of run, so they can be finished in a chosen order.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        // Queues item 1's thumbnail task first, for a separate cell.
        cells.getView(1, null, null);
        // Queues item 0's thumbnail task second, targeting the cell that is checked later.
        View cell = cells.getView(0, null, null);
        tasks.get(0).run();
        idle();
        // The cell is reused for item 1 while item 0's task is still pending.
        cells.getView(1, cell, null);
        // Item 0's late result must not replace item 1's thumbnail in the reused cell.
        tasks.get(1).run();
        idle();
        // Restores the inline executor that setUp installed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Bitmap shown = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.thumbnailImageView)).getDrawable()).getBitmap();
        // The check is for the very Bitmap instance cached for item 1, not just an equal image.
        assertSame(thumbnails.get((String) cells.getItem(1)), shown);
    }

    @Test
    public void hidePlayAndUnhideVideos() throws Exception {
        // two videos of one name; the gallery refuses to drop the second one's row
        File clip = write(new File(storage, "Movies/clip.mp4"));
        File sameName = write(new File(storage, "DCIM/clip.mp4"));
        // Frames are registered for both source paths and the hidden-folder paths they will take,
        // so thumbnails exist in both the picker and the vault.
        for (String path : new String[]{clip.getPath(), sameName.getPath(), SelectVideosGallery.appLockVideosDir + "clip.mp4", SelectVideosGallery.appLockVideosDir + "1_clip.mp4"}) {
            frame(path);
        }
        gallery.table(VIDEOS).addAll(Arrays.asList(clip.getPath(), sameName.getPath()));
        // Deleting sameName's gallery row throws SecurityException.
        gallery.refused = sameName.getPath();

        SelectVideosGallery picker = Robolectric.buildActivity(SelectVideosGallery.class).setup().get();
        shadowOf(picker).clickMenuItem(R.id.lock);
        assertEquals("Select at least one video", ShadowToast.getTextOfLatestToast());
        GridView grid = picker.findViewById(R.id.gridview);
        reusedCellKeepsItsThumbnail(grid.getAdapter(), picker.thumbnailCache);
        // Fresh cells from getView are clicked to select items 0 and 1.
        grid.getAdapter().getView(0, null, grid).performClick();
        grid.getAdapter().getView(1, null, grid).performClick();
        shadowOf(picker).clickMenuItem(R.id.lock);
        idle();
        assertTrue(new File(SelectVideosGallery.appLockVideosDir, "clip.mp4").exists());
        assertTrue(new File(SelectVideosGallery.appLockVideosDir, "1_clip.mp4").exists());
        // clip's row was deleted, but the refused delete leaves sameName's row in place.
        assertEquals(Arrays.asList(sameName.getPath()), gallery.table(VIDEOS));
        HiddenMediaDatabase db = new HiddenMediaDatabase(app);
        assertEquals(sameName.getPath(), db.getOriginalPath("1_clip.mp4"));
        db.close();
        assertTrue(picker.isFinishing());

        MainActivity main = openVault(2);
        ListAdapter hidden = ((GridView) main.findViewById(R.id.gridview1)).getAdapter();
        assertEquals(2, hidden.getCount());
        reusedCellKeepsItsThumbnail(hidden, ((LockedVideosFragment) main.getSupportFragmentManager().findFragmentById(R.id.frame_container)).thumbnailCache);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        hidden.getView(0, null, null).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/*", play.getType());

        unhideAll(main, R.id.gridview1, R.id.addImageButton1);
        assertTrue(clip.exists());
        assertTrue(sameName.exists());
        // One row was left from before, and the two restored videos add two more, so 1 + 2 = 3.
        // Gallery keeps the duplicate sameName path.
        assertEquals(3, gallery.table(VIDEOS).size());
        assertEquals("Videos unhidden done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unhideFinishesAfterTheScreenIsLeft() throws Exception {
        // Neither file has a record, so both are restored to the storage root.
        write(new File(SelectPhotosGallery.hiddenFolderPath, "left.jpg"));
        write(new File(SelectVideosGallery.appLockVideosDir, "left.mp4"));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        List<Runnable> tasks = new ArrayList<>();
        showDrawerRow(screen.get(), 1);
        // Photo unhide tasks are held back until after the screen is gone.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        unhideAll(screen.get(), R.id.gridview, R.id.addImageButton);
        // Runs inline again, so the video grid can load after the drawer switch.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        showDrawerRow(screen.get(), 2);
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        unhideAll(screen.get(), R.id.gridview1, R.id.addImageButton1);

        // The activity is destroyed before any queued unhide task runs.
        screen.pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Running the held tasks only now shows that the work and its toasts do not depend on the
        // destroyed activity.
        for (Runnable task : tasks) {
            task.run();
        }
        idle();
        assertTrue(new File(storage, "left.jpg").exists());
        assertTrue(new File(storage, "left.mp4").exists());
        assertTrue(ShadowToast.showedToast("Photos unhidden done"));
        assertTrue(ShadowToast.showedToast("Videos unhidden done"));
    }
}
