/*
 * Wraps a one-table SQLite database whose rows record that a report for a package was accepted,
 * along with the merchant id and the server response. open must be called before isComplete,
 * insertComplete or showDB, because they use the database it opens, and close releases it. Any row
 * for this app's package counts as a completed report.
 */
package com.garnevio.cashtree.agentcpe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records the reports that the CashTree server took, one row for each, by package and merchant id.
 */
class CashTreeRecordDB
{
	private static final String DB_NAME = "cashtree_record.db";
	private static final String TABLE = "record";

	private final Context context;
	private final SQLiteOpenHelper helper;
	private SQLiteDatabase db;

	CashTreeRecordDB(Context context)
	{
		this.context = context;
		// Version 1 with an empty onUpgrade: raising the version would leave the existing table
		// unchanged.
		this.helper = new SQLiteOpenHelper(context, DB_NAME, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE " + TABLE + " (package TEXT NOT NULL, mid TEXT NOT NULL, response TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		};
	}

	void open()
	{
		db = helper.getWritableDatabase();
	}

	void close()
	{
		helper.close();
	}

	//this app's report was taken
	boolean isComplete()
	{
		// Any matching row counts, so further inserts never change the answer.
		Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE package = ?", new String[]{context.getPackageName()});
		try
		{
			return cursor.moveToFirst();
		} finally
		{
			cursor.close();
		}
	}

	void insertComplete(String mid, String response)
	{
		ContentValues values = new ContentValues();
		values.put("package", context.getPackageName());
		values.put("mid", mid);
		values.put("response", response);
		// Each call adds a new row, so calling it again for the same package leaves several rows.
		db.insert(TABLE, null, values);
	}

	void showDB()
	{
		Cursor cursor = db.rawQuery("SELECT package, mid, response FROM " + TABLE, null);
		try
		{
			while (cursor.moveToNext())
			{
				// Written through LogUtil.v, so the rows appear only when isDebug is set.
				LogUtil.v("record package:" + cursor.getString(0) + " mid:" + cursor.getString(1) + " response:" + cursor.getString(2));
			}
		} finally
		{
			cursor.close();
		}
	}
}
