/*
 * Records each hidden photo or video: its file name in the private folder and the path it was
 * hidden from, so that it can be put back there.
 */
package fennelin.applockpro.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class HiddenMediaDatabase extends SQLiteOpenHelper {
    private static final String TABLE = "hidden_files";

    public HiddenMediaDatabase(Context context) {
        super(context, "hidden_media.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, path TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addHiddenFile(String name, String path) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The path the file was hidden from, or null when there is no record of it. */
    public String getOriginalPath(String name) {
        Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"path"}, "name=?", new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public void deletePath(String name) {
        getWritableDatabase().delete(TABLE, "name=?", new String[]{name});
    }

    /**
     * Where a file of this name can go in the folder without replacing another: the name itself,
     * or when that is taken the first free one of 1_name, 2_name and so on.
     */
    public static File freeFile(String folder, String name) {
        File file = new File(folder, name);
        for (int n = 1; file.exists(); n++)
            file = new File(folder, n + "_" + name);
        return file;
    }
}
