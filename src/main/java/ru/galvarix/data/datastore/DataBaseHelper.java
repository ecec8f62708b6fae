/*
 * Keeps favorites in a local SQLite database with two tables. Favorite melodies are stored with
 * name, artist, reference and remote id; favorite catalogue channels are stored by reference only.
 * A single helper per process, built on the application context, serves all callers. Reads return
 * lists of references taken by column position. Writes go through Rx observables that do their
 * work only when subscribed, and the switch methods insert a row when the reference is absent and
 * delete it when present.
 */
package ru.galvarix.data.datastore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import ru.galvarix.domain.data.CatalogueData;
import ru.galvarix.domain.data.Song;
import ru.galvarix.domain.data.Success;

import rx.Observable;

public class DataBaseHelper extends SQLiteOpenHelper implements DataStorageCRUD {

    // Database Version
    private static final int DATABASE_VERSION = 1;
    // Database Name
    private static final String DATABASE_NAME = "zg_db";

    // Table names
    private static final String TABLE_FAVORITE = "favorite_melodies";
    /**
     * Table for favorite channels, used by getFavoriteChannelsList and switchFavoriteChannel.
     */
    private static final String TABLE_CATALOGUE = "favorite_catalogue";

    // Table column names
    private static final String KEY_ID = "id";
    private static final String NAME = "name";
    private static final String REFERENCE = "reference";
    private static final String ARTIST = "artist";
    private static final String REMOTE_ID = "remote_id";

    /**
     * Positions for SELECT * reads, following the column order in onCreate; in the catalogue
     * table, id is 0 and reference is 1.
     */
    private static final int ROW_CHANNEL_REFERENCE = 1;

    /**
     * The favorite table's order is id 0, name 1, reference 2, artist 3, remote_id 4. Changing the
     * columns in onCreate requires updating these positions.
     */
    private static final int ROW_SONG_NAME = 1;
    private static final int ROW_SONG_REFERENCE = 2;
    private static final int ROW_SONG_CODE = 3;
    private static final int ROW_SONG_REMOTE_ID = 4;

    private static DataBaseHelper instance;

    public static synchronized DataBaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the long-lived singleton does not keep an
            // Activity alive.
            instance = new DataBaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // KEY_ID is INTEGER PRIMARY KEY, so SQLite assigns it whenever an insert leaves it out, as
        // every insert here does.
        String CREATE_CONTACTS_TABLE = "CREATE TABLE " + TABLE_FAVORITE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + NAME + " TEXT," + REFERENCE + " INTEGER," + ARTIST + " TEXT," +
                REMOTE_ID + " INTEGER)";

        String CREATE_CATALOGUE_TABLE = "CREATE TABLE " + TABLE_CATALOGUE + "("
                + KEY_ID + " INTEGER PRIMARY KEY," + REFERENCE + " INTEGER)";

        db.execSQL(CREATE_CONTACTS_TABLE);
        db.execSQL(CREATE_CATALOGUE_TABLE);
    }

    /**
     * Any version change drops both tables, so all stored favorites are lost and the tables are
     * recreated empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATALOGUE);

        // Create tables again
        onCreate(db);
    }

    /**
     * Get list of favorite melodies
     *
     * @return references of the favorite melodies
     */
    @Override
    public List<Integer> getFavoriteMelodiesList() {
        List<Integer> referenceList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_FAVORITE;
        Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                // Reads by position, so the result depends on the column order set in onCreate.
                referenceList.add(cursor.getInt(ROW_SONG_REFERENCE));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return referenceList;
    }

    public List<Integer> getFavoriteChannelsList() {
        List<Integer> referenceList = new ArrayList<>();
        // Select All Query
        String selectQuery = "SELECT  * FROM " + TABLE_CATALOGUE;
        Cursor cursor = this.getWritableDatabase().rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                referenceList.add(cursor.getInt(ROW_CHANNEL_REFERENCE));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return referenceList;
    }

    public Observable<Boolean> switchFavoriteMelody(Song song) {

        // The query and the write run only on subscription, on the subscribing thread. Each new
        // subscription toggles the state again.
        return Observable.create(subscriber -> {
            SQLiteDatabase db = this.getWritableDatabase();
            String selection = REFERENCE + " = ?";
            String[] selectionArgs = { String.valueOf(song.getReference()) };

            Cursor cursor =  db.query(
                    TABLE_FAVORITE,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            Boolean state;

            // For example, if reference 42 is stored, its rows are deleted and false is emitted;
            // if it is not stored, one row is inserted and true is emitted.
            if (cursor!=null && cursor.getCount()>0) {
                removeFavoriteMelody(song, this.getWritableDatabase());
                state = false;
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                addFavoriteMelody(song, this.getWritableDatabase());
                state = true;
            }

            subscriber.onNext(state);
        });
    }

    /**
     * Same toggle as switchFavoriteMelody, but on the catalogue table, storing only the reference.
     */
    public Observable<Boolean> switchFavoriteChannel(CatalogueData catalogueData) {

        return Observable.create(subscriber -> {
            SQLiteDatabase db = this.getWritableDatabase();
            String selection = REFERENCE + " = ?";
            String[] selectionArgs = { String.valueOf(catalogueData.getReference()) };

            Cursor cursor =  db.query(
                    TABLE_CATALOGUE,
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );

            Boolean state;

            if (cursor!=null && cursor.getCount()>0) {
                removeFavoriteChannel(catalogueData, this.getWritableDatabase());
                state = false;
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                addFavoriteChannel(catalogueData, this.getWritableDatabase());
                state = true;
            }

            subscriber.onNext(state);
        });
    }

    private void addFavoriteChannel(CatalogueData catalogueData, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put(REFERENCE, catalogueData.getReference());

        db.insert(TABLE_CATALOGUE, null, values);
    }

    private void removeFavoriteChannel(CatalogueData catalogueData, SQLiteDatabase db) {
        // Deletes every row with that reference, so duplicate rows are all removed at once.
        db.delete(TABLE_CATALOGUE, REFERENCE + " = " + String.valueOf(catalogueData.getReference()), null);
    }

    @Override
    public Observable<Success> addFavoriteMelody(Song song) {
        // Inserts without checking for an existing row, so subscribing twice stores the reference
        // twice. removeFavoriteMelody later deletes all those copies together.
        return Observable.create(subscriber -> {
            addFavoriteMelody(song, this.getWritableDatabase());
            subscriber.onNext(Success.SUCCESS);
        });
    }

    @Override
    public Observable<Success> removeFavoriteMelody(Song song) {
        return Observable.create(subscriber -> {
            removeFavoriteMelody(song, this.getWritableDatabase());
            subscriber.onNext(Success.SUCCESS);
        });
    }

    private void removeFavoriteMelody(Song song, SQLiteDatabase db) {

        // Deletes every row with that reference, so duplicates added through addFavoriteMelody are
        // all removed together.
        db.delete(TABLE_FAVORITE, REFERENCE + " = " + String.valueOf(song.getReference()), null);
    }

    /**
     * Adding new favorite melody
     *
     * @param song melody to store
     */
    private void addFavoriteMelody(Song song, SQLiteDatabase db) {
        // Only the four song fields are written, and SQLite assigns KEY_ID for the new row.
        ContentValues values = new ContentValues();
        values.put(NAME, song.getName());
        values.put(ARTIST, song.getArtist());
        values.put(REFERENCE, song.getReference());
        values.put(REMOTE_ID, song.getRemoteId());

        // Inserting Row
        db.insert(TABLE_FAVORITE, null, values);
    }


}
