/*
 * A stand-in for the device's calendar (content://com.android.calendar), not part of the app.
 * AppStart registers it under the authority com.android.calendar. It keeps the events inserted
 * into it in an in-memory SQLite table and answers a query with the projection, selection,
 * arguments and sort order it is given, unchanged.
 */
package biz.Velvovex.AMandalArt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class CalendarStandIn extends ContentProvider
{
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate()
    {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, dtstart INTEGER, dtend INTEGER,"
                + " title TEXT, allDay INTEGER, rrule TEXT, lastDate INTEGER)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return ContentUris.withAppendedId(uri, mDb.insertOrThrow("events", null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        return mDb.query("events", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
