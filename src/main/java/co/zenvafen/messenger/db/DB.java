/*
 * Opens the app's SQLite database and builds or migrates its schema by running, in key order, each
 * statement in SQL.SQL_VERSION_STATEMENTS whose key is above the version stored in the file.
 */
package co.zenvafen.messenger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.zenvafen.messenger.util.Log;

public class DB extends SQLiteOpenHelper {
   public static final String DATABASE_NAME = "charge.sqlite";
   public static final String ORIGINAL_DATABASE_NAME = "charge.db";
   /**
    * The version equals the number of statements, so keys must run from 1 without gaps; appending
    * statement 27 raises the version to 27 and runs just that step on existing installs.
    */
   private static final int DATABASE_VERSION = SQL.SQL_VERSION_STATEMENTS.size();

   public DB(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // A new database counts as version 0, so all 26 statements run in order.
      onUpgrade(db, 0, DATABASE_VERSION);
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // All steps run in one transaction. If any step throws, it is never marked successful,
      // endTransaction rolls every step back, and the open fails.
      db.beginTransaction();
      try {
         for (int version = oldVersion + 1; version <= newVersion; version++) {
            // compileStatement runs one statement, so each version key holds exactly one;
            // upgrading from 24 to 26 runs keys 25 and 26.
            db.compileStatement(SQL.SQL_VERSION_STATEMENTS.get(version)).execute();
         }
         db.setTransactionSuccessful();
      } catch (RuntimeException e) {
         Log.e(this, "Failed to upgrade database from version " + oldVersion + " to " + newVersion, e);
         throw e;
      } finally {
         db.endTransaction();
      }
   }
}
