/*
 * Stores owned product ids in a one-column SQLite table that is opened through DatabaseHelper and
 * created on the first open of the file. updatePurchase applies a change reported by the store,
 * and queryAllPurchasedItems reads back every owned id. ResponseHandler opens one instance per
 * change and closes it after the write.
 */
package com.zenrelio.modeltoolbox.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrelio.modeltoolbox.billing.Consts.PurchaseState;

/**
 * The items that the store reported purchased, one row each, keyed by product id.
 */
public class PurchaseDatabase {
    private static final String DATABASE_NAME = "purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    // The _id column holds the product id.
    public static final String PURCHASED_PRODUCT_ID_COL = "_id";

    private DatabaseHelper mDatabaseHelper;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    public void close() {
        mDatabaseHelper.close();
    }

    /**
     * PURCHASED owns the item; CANCELED and REFUNDED remove it.
     *
     * @return the quantity now owned, 1 or 0
     */
    public synchronized int updatePurchase(String productId, PurchaseState purchaseState) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        if (purchaseState == PurchaseState.PURCHASED) {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            // replace inserts or overwrites on the primary key, so a second PURCHASED for the same
            // id leaves one row and still returns 1.
            db.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
            return 1;
        }
        // Deleting an id that has no row changes nothing, and the result is still 0.
        db.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?",
                new String[] { productId });
        return 0;
    }

    public Cursor queryAllPurchasedItems() {
        // The returned Cursor holds only the _id column; the caller owns it and must close it.
        return mDatabaseHelper.getReadableDatabase().query(PURCHASED_ITEMS_TABLE_NAME,
                new String[] { PURCHASED_PRODUCT_ID_COL }, null, null, null, null, null);
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The product id is the primary key, which makes replace in updatePurchase act per
            // product.
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "("
                    + PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
