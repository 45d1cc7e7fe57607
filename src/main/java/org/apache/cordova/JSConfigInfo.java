/*
 * Reads and writes key/value strings in the js_config table of an existing SQLite file in the
 * app's database folder. mydb is one static handle shared by all methods: openDataBase opens it
 * only while it is null, and each public method closes it and sets it back to null afterwards, so
 * every call opens the file again. addKeyValue first reads the key through getKeyValue, then
 * reopens the "ng" database to update or insert. If the file is missing, reads return "" and
 * writes do nothing.
 */
package org.apache.cordova;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class JSConfigInfo
{
  private static SQLiteDatabase mydb;

  private static void openDataBase(Context context, String dbname)
  {
    if (mydb == null) {
      File dbfile = context.getDatabasePath(dbname);
      // Opens only a file that already exists; otherwise mydb stays null.
      if (dbfile.exists())
        try {
          mydb = SQLiteDatabase.openOrCreateDatabase(dbfile, null);
        } catch (Exception e) {
          System.out.println("openOrCreateDatabase ng Exception");
        }
    }
  }

  /**
   * Returns "" when the database is missing, the key has no row, or the query fails; with several
   * matching rows, the first row's value is returned.
   */
  public static String getKeyValue(Context context, String key, String dbname)
  {
    String value = "";
    Cursor c = null;
    openDataBase(context, dbname);
    if (mydb != null)
      try {
        c = mydb.query("js_config", new String[] { "c_value" }, "c_key=?", new String[] { key }, null, null, null, null);

        if ((c != null) && (c.moveToFirst()))
          value = c.getString(c.getColumnIndex("c_value"));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      } finally {
        if (c != null)
          c.close();
        // Closes the shared handle after every read, which is why addKeyValue has to reopen it.
        mydb.close();
        mydb = null;
      }
    return value;
  }

  public static String getKeyValue(Context context, String key)
  {
    return getKeyValue(context, key, "ng");
  }

  public static void addKeyValue(Context context, String key, String value) {
    // A stored empty value counts the same as a missing key, so that key gets an insert instead of
    // an update.
    String temvalue = getKeyValue(context, key);
    openDataBase(context, "ng");
    try {
      if (mydb != null)
        if ((temvalue != null) && (!temvalue.equals("")))
          mydb.execSQL("update js_config set c_value = ? where c_key = ?", new Object[] { value, key });
        else
          mydb.execSQL("insert into js_config(c_key, c_value) values (?, ?)", new Object[] { key, value });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    } finally {
      if (mydb != null)
        mydb.close();
      mydb = null;
    }
  }
}
