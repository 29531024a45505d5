/*
 * Represents one person's invitation to a schedule item as a synced row in schedule_item_invitees.
 * The row holds the item's oid, the person's ident, a response state and an organizer flag, all
 * kept in the key-value store inherited from SyncObject. addAttendeesToScheduleItemInLocalDb
 * creates the organizer row for the host, then one pending row per attendee, inside a single
 * EVENT-database transaction, and skips any pair that already has a row. State maps the stored
 * text to an enum, and getSyncable builds the upload JSON with server timestamps stripped out.
 */
package com.pelnenix.bearing.client.model;

import android.os.AsyncTask;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "schedule_item_invitees")
public class ScheduleItemInvitee extends SyncObject implements AggregateMappable, IUpSyncable {
    /**
     * Column names for queries; note that the attendee column is stored as ident.
     */
    public static final String SCHEDULE_ITEM_OID = "schedule_item_oid";
    public static final String ATTENDEE_OID = "ident";
    public interface AssociatedScheduleItemCallback {
        public void onCallback(ScheduleItem scheduleItem);
    }
    /**
     * Enum constants are created when State is first loaded, so the three localized labels are
     * read from the application context at that moment and are not refreshed later; NEW keeps a
     * fixed English label.
     */
    public static enum State {
        NEW("new", "New"),
        PENDING("pending", ApplicationDelegate.getContext().getString(R.string.universal_pending)),
        ACCEPTED("accepted", ApplicationDelegate.getContext().getString(R.string.schedule_schedule_item_accept_button)),
        DECLINED("declined", ApplicationDelegate.getContext().getString(R.string.schedule_schedule_item_decline_button));

        private String val;
        private String displayVal;

        State(String val, String displayVal){
            this.val = val;
            this.displayVal = displayVal;
        }
        public String value(){
            return this.val;
        }
        /**
         * Matches the stored text exactly and case-sensitively, so anything else falls through to
         * NEW, including null, "new" or "ACCEPTED". Null is handled because equals is called on
         * each constant's value and never on the argument.
         */
        public static State from(String state) {
            State vall;
            if (ScheduleItemInvitee.State.ACCEPTED.value().equals(state))
            {
                vall = ScheduleItemInvitee.State.ACCEPTED;
            } else if (ScheduleItemInvitee.State.DECLINED.value().equals(state))
            {
                vall = ScheduleItemInvitee.State.DECLINED;
            } else if (ScheduleItemInvitee.State.PENDING.value().equals(state))
            {
                vall = ScheduleItemInvitee.State.PENDING;
            }
            else
            {
                vall = ScheduleItemInvitee.State.NEW;
            }
            return vall;
        }
    }

    public String getScheduleItemOID() {
        return getAsString("schedule_item_oid");
    }

    public void setScheduleItemOid(String oid) {
        put("schedule_item_oid", oid);
    }

    public String getIdent() {
        return getAsString("ident");
    }

    public void setIdent(String ident) {
        put("ident", ident);
    }

    /**
     * A row with no state column reads as NEW, and organizer rows made by createInvitee have no
     * state, so they also report NEW.
     */
    public ScheduleItemInvitee.State getState() {
        String state = getAsString("state");
        return ScheduleItemInvitee.State.from(state);
    }

    public void setState(String state) {
        put("state", state);
    }

    public boolean isOrganizer() {
        return getAsBoolean("is_organizer");
    }

    public Boolean getIsOrganizer() {
        return isOrganizer();
    }

    public void setIsOrganizer(Boolean isOrganizer) {
        put("is_organizer", isOrganizer);
    }

    /**
     * Writes the enum's stored value, not its display label, and then persists the whole row.
     */
    public void saveWithState(ScheduleItemInvitee.State state) {
        setState(state.value());
        save();
    }

    /**
     * Does nothing when callback is null. The query matches the item by this invitee's
     * schedule_item_oid and excludes rows whose status is deleted; whatever findFirstByCriteria
     * returns, including when nothing matches, goes to the callback unchanged.
     */
    public void getAssociatedScheduleItem( ScheduleItemInvitee.AssociatedScheduleItemCallback callback) {
        if (callback != null) {

            // Looks up the schedule item in the background and hands it to the callback on the main thread.
            AsyncTask<Void, Void, ScheduleItem> getTask = new AsyncTask<Void, Void, ScheduleItem>() {
                @Override
                protected ScheduleItem doInBackground(Void... voids) {
                    ScheduleItem.Status status = ScheduleItem.Status.deleted;
                    return findFirstByCriteria(ScheduleItem.class, String.format("%s = '%s'", "oid", getScheduleItemOID()) + " and " + String.format("%s != '%s'", "status", status));
                }

                protected void onPostExecute(ScheduleItem scheduleItem) {
                    callback.onCallback(scheduleItem);
                }
            };
            getTask.execute();

        }
    };

    /**
     * Extends the parent's column map with the four invitee columns; the LinkedHashMap keeps the
     * parent's columns first, in insertion order.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("schedule_item_oid", String.class);
        toReturn.put("ident", String.class);
        toReturn.put("state", String.class);
        toReturn.put("is_organizer", Boolean.class);

        return toReturn;
    }

    @Override
    public String[][] getMappingFrom(String s) {
        return new String[0][];
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String s) {

    }

    /**
     * Rebuilds the full column map on every call, as propertyType does; propertyType returns null
     * for a column that is not listed.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<? extends Object> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * Edits the object in place and also returns it; a null input, such as a missing wrapper key,
     * comes back as null with nothing removed.
     */
    private JSONObject prune(JSONObject jsonObject) {
        if (null == jsonObject) return null;

        // Prune out the fields we don't want to upload to the api
        jsonObject.remove("updated_at");
        jsonObject.remove("updated_by");
        jsonObject.remove("created_at");

        return jsonObject;
    }

    /**
     * Serializes the row under the key schedule_item_invitee and strips the timestamp and author
     * fields from that nested object; because prune edits in place, its return value is not needed
     * here.
     */
    @Override
    public JSONObject getSyncable() {
        JSONObject toReturn = AggregateDeserializer.toJSON(this, "schedule_item_invitee");
        prune(toReturn.optJSONObject("schedule_item_invitee"));
        return toReturn;
    }

    @Override
    public void onSyncSuccess(Object responseObject) {
    }

    /**
     * True when at least one row already pairs this ident with this schedule item oid; both values
     * are bound as query parameters.
     */
    private static boolean doesInviteeExist(String ident, String sessionId) {
        return getCount(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?",
                        ident, sessionId) > 0;
    }

    public static ScheduleItemInvitee findFirstByIdentAndScheduleItem(String ident, String scheduleItemId){
        return findFirstByCriteria(ScheduleItemInvitee.class, "ident = ? AND schedule_item_oid = ?", ident, scheduleItemId);
    }

    /**
     * The host row is attempted first, as organizer, but it never enters the returned list, so the
     * result holds only newly created attendee rows. A null or empty attendee list still attempts
     * the host row. If the transaction reports failure, an empty list is returned even if the loop
     * had already filled createdInvitees.
     */
    static public List<ScheduleItemInvitee> addAttendeesToScheduleItemInLocalDb(final String hostIdent, final String scheduleItemId, final List<Attendee> attendees) {
        final List<ScheduleItemInvitee> createdInvitees = new ArrayList<>();
        if (!StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(
                DBContext.DBContextType.EVENT,
                new DBTransaction() {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db) {
                        ScheduleItemInvitee.createInvitee(hostIdent, scheduleItemId, true); // create organizer -- the host
                        if (null != attendees && attendees.size() > 0) {
                            // Add in any other accounts
                            for (Attendee attendee : attendees){
                                String ident = attendee.getIdent();
                                ScheduleItemInvitee invitee = ScheduleItemInvitee.createInvitee(ident, scheduleItemId, false);
                                // An invitee that already exists comes back as null and is not added to the list to return.
                                if (invitee != null)
                                {
                                    createdInvitees.add(invitee);
                                }
                            }
                        }
                        return true;
                    }
                }
        )) {
            return Collections.emptyList();
        }
        return createdInvitees;
    }

    /**
     * Returns null without saving when the pair already exists. Only non-organizers get PENDING:
     * createInvitee(host, item, true) saves is_organizer true with no state, while
     * createInvitee(guest, item, false) saves PENDING.
     */
    private static ScheduleItemInvitee createInvitee(String ident, String scheduleItemOid, boolean isOrganizer) {
        ScheduleItemInvitee invitee = null;
        if (!ScheduleItemInvitee.doesInviteeExist(ident, scheduleItemOid))
        {
            invitee = new ScheduleItemInvitee();
            invitee.setIdent(ident);
            invitee.setIsOrganizer(isOrganizer);
            invitee.setScheduleItemOid(scheduleItemOid);
            if (false == isOrganizer) {
                invitee.setState(ScheduleItemInvitee.State.PENDING.value());
            }
            invitee.save();
        }
        return invitee;
    }

    /**
     * Writes is_organizer as false whenever no caller set it, so every saved row carries the flag;
     * createInvitee always sets it explicitly, so this default matters only for other callers.
     */
    public long save() {
        if (!getContentValues().containsKey("is_organizer")) {
            setIsOrganizer(false);
        }
        return super.save();
    }
}
