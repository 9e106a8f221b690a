/*
 * Keeps a one-column SQLite table of package names in database "main" at schema version 1, and
 * reads every row back as a list of strings.
 */
package net.belbefen.free.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class PackageDbHelper extends SQLiteOpenHelper {
    public PackageDbHelper(Context context) {
        super(context, "main", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_PACKAGES_TABLE = "CREATE TABLE packages(name TEXT)";
        db.execSQL(CREATE_PACKAGES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump drops every stored name and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS packages");
        onCreate(db);
        db.close();
    }

    /**
     * An empty table gives an empty list. The database is closed at the end of every call, and the
     * next call opens it again.
     */
    public List<String> getPackageNames() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        String q = "SELECT  * FROM packages";
        Cursor cursor = database.rawQuery(q, null);
        if (cursor.moveToFirst()) {
            // Column 0 is name, the table's only column. A NULL value is added as null.
            do list.add(cursor.getString(0)); while (cursor.moveToNext());
        }
        cursor.close();
        database.close();
        return list;
    }
}
