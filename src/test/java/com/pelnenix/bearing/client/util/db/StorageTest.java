/*
 * Exercises the storage layer against the app database, which DatabaseManager inflates from its
 * bundled copy before each test. DatabaseQueryHelper, obtained from StorageManager, does raw
 * inserts, updates, deletes, queries and transactions on the app_settings table. Event models are
 * saved and found again through their own methods. An EventSetting goes into an event database
 * that the test builds by hand and then makes active through StorageManager.
 */
package com.pelnenix.bearing.client.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.eventdirectory.event.download.EventRelatedPathHelper;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.net.ILongRunningProcessDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    private DatabaseQueryHelper helper;

    @Before
    public void makeAppDatabase() {
        // The delegate ignores progress, errors and completion, and only the returned boolean is
        // asserted, so a failed inflate stops each test at this point.
        assertTrue(new DatabaseManager().inflateAndMigrateBundledAppDb(new ILongRunningProcessDelegate() {
            @Override
            public void processDidUpdateToPercentComplete(Object runningObject, int percentComplete) {
            }

            @Override
            public void processDidError(Object runningObject, String failureMessage, Exception exception) {
            }

            @Override
            public void processDidComplete(Object runningObject, String completeMessage) {
            }
        }));
        helper = StorageManager.getInstance().getDatabaseQueryHelper();
    }

    /**
     * Builds the two columns of an app_settings row that the tests read back.
     */
    private static ContentValues setting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("attribute_name", name);
        values.put("attribute_value", value);
        return values;
    }

    /**
     * The name is bound as a query argument, and each row comes back as ContentValues holding only
     * attribute_value.
     */
    private List<ContentValues> settingsNamed(String name) {
        return helper.resultsForQuery("SELECT attribute_value FROM app_settings WHERE attribute_name = ?",
                new String[]{name}, DBContextType.APP);
    }

    @Test
    public void queriesInsertsUpdatesAndDeletesOnTheAppDatabase() {
        helper.insertOrThrow(DBContextType.APP, "app_settings", null, setting("colour", "blue"));
        assertEquals("blue", settingsNamed("colour").get(0).getAsString("attribute_value"));

        helper.update(DBContextType.APP, "app_settings", setting("colour", "green"), "attribute_name = ?", new String[]{"colour"});
        assertEquals("green", settingsNamed("colour").get(0).getAsString("attribute_value"));

        // delete returns the number of rows removed, which is exactly one because the row was
        // inserted once and updated in place.
        assertEquals(1, helper.delete(DBContextType.APP, "app_settings", "attribute_name = ?", new String[]{"colour"}));
        assertTrue(settingsNamed("colour").isEmpty());
    }

    @Test
    public void aTransactionThatFailsIsRolledBack() {
        // Returning true keeps the insert made inside the transaction.
        helper.executeInTransaction(DBContextType.APP, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                db.insert("app_settings", null, setting("kept", "1"));
                return true;
            }
        });
        // Returning false must undo the insert made inside the same transaction, which the
        // "dropped" check below relies on.
        helper.executeInTransaction(DBContextType.APP, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                db.insert("app_settings", null, setting("dropped", "1"));
                return false;
            }
        });
        assertEquals(1, settingsNamed("kept").size());
        assertTrue(settingsNamed("dropped").isEmpty());
    }

    @Test
    public void anEventIsSavedAndFoundAgain() {
        Event event = new Event();
        event.setOid("E1");
        event.setName("Expo");
        // The second save after renaming has to update the same row; a count of 1 shows that no
        // second row was added.
        event.save();
        event.setName("Expo 2027");
        event.save();

        assertEquals("Expo 2027", Event.findFirstByOid(Event.class, "E1").getName());
        assertEquals(1, Event.getCount(Event.class));
    }

    @Test
    public void anEventSettingIsSavedInTheActiveEventDatabase() {
        // Creates the event_settings table in a database file at the path the app uses for event
        // E2, so that the event context has a table to write into.
        File folder = new File(EventRelatedPathHelper.getDatabaseDestinationFolder("E2"));
        folder.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(folder, EventRelatedPathHelper.getDatabaseDestinationFilename("E2")), null);
        db.execSQL("CREATE TABLE event_settings (pk INTEGER PRIMARY KEY, oid TEXT, created_at TEXT, updated_at TEXT,"
                + " updated_by TEXT, last_sync TEXT, attribute_name TEXT, attribute_value TEXT, is_user_setting TEXT)");
        db.close();
        // Switched to E2 only after the file exists, so the setting below is written into that
        // database.
        StorageManager.setEventDatabaseOid("E2");

        // The value comes first and the name second.
        EventSetting.saveSettingValueForName("on", "notifications");

        assertEquals("on", EventSetting.settingValueForName("notifications"));
    }
}
