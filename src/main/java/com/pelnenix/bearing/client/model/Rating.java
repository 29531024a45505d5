package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements AggregateMappable, IUpSyncable {

    private static final String TAG = Rating.class.getSimpleName();

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put(ENTITY_TABLE_NAME, String.class);
        toReturn.put(ENTITY_RECORD_OID, String.class);
        toReturn.put(RATING, Integer.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * The type of thing this rating is going against.
     */
    public static final String ENTITY_TABLE_NAME = "entity_table_name";

    /**
     * The oid of the record that this rating is against.
     */
    public static final String ENTITY_RECORD_OID = "entity_record_oid";


    public void postToHub(HttpClientResultCallback callback) {
        CompassUriBuilder utb = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_RATING_URL);
        String uriString = utb.toString();
        CompassHubHandler compassHubHandler = new CompassHubHandler();

        compassHubHandler.doCreate(uriString, this, callback);
    }
    
    /**
     * Static-ish constructor to create a new rating with given entity table name and
     * entity record oid.
     *
     * @param entityTableName
     * @param entityRecordOid
     * @return A new rating with the given entity table name and entity record oid.
     */
    public static Rating createRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
        Rating newRating = new Rating();
        newRating.setEntityTableName(entityTableName);
        newRating.setEntityRecordOid(entityRecordOid);
        // New ratings are marked as updated by "C".
        newRating.setUpdatedBy("C");
        return newRating;
    }


    /**
     * This rating is going to be set on an entity,
     * so we should check to see if a rating has already been set.
     *
     * @param tableName
     * @param recordOid
     * @return A rating for the tableName and recordOid if one exists.
     */
    public static Rating findRatingWithTableNameAndEntityOid(String tableName, String recordOid) {
        // Returns the first match only; save() relies on at most one rating per entity.
        return SyncObject.findFirstByCriteria(Rating.class,
                "entity_table_name = ? and entity_record_oid = ?",
                tableName, recordOid);
    }

    public String getEntityTableName() {
        return getAsString(ENTITY_TABLE_NAME);
    }

    public void setEntityTableName(String entityTableName) {
        put(ENTITY_TABLE_NAME, entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString(ENTITY_RECORD_OID);
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put(ENTITY_RECORD_OID, entityRecordOid);
    }

    public static final String RATING = "rating";

    public int getRating() {
        return getAsIntPrimitive(RATING);
    }

    public void setRating(Integer rating) {
        put(RATING, rating);
    }

    //*****************************************************************************
    // AggregateMappable
    //*****************************************************************************

    private static String[][] jsonToColumnMap = {{"activity_oid", ENTITY_RECORD_OID},{"value", RATING}};

    @Override
    public String[][] getMappingFrom(String fieldName) {
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String fieldName) {
        // Ratings built from aggregate JSON are always against activities, whatever the field
        // name.
        setEntityTableName("activities");
    }

    //*****************************************************************************
    // IUpSyncable
    //*****************************************************************************

    @Override
    public JSONObject getSyncable() {

        JSONObject toReturn = AggregateDeserializer.toJSON(this, "rating");
        // The wrapped "rating" object is pruned in place, so the returned JSON lacks the
        // timestamp, author and table name fields.
        prune(toReturn.optJSONObject("rating"));
        return toReturn;
    }

    /**
     * Removes the fields that are not sent when syncing up.
     *
     * @param inside the object to prune
     * @return	the pruned object, or null if none was given
     */
    private JSONObject prune(JSONObject inside) {
        if (inside != null) {
            inside.remove("updated_at");
            inside.remove("updated_by");
            inside.remove("created_at");
            inside.remove("entity_table_name");
        }
        return inside;
    }

    @Override
    public void onSyncSuccess(Object result) {
        String oid;
        if (result instanceof JSONObject) {
            try {
                JSONObject object = (JSONObject) result; 
                JSONObject ratingObject = object.getJSONObject("rating");
                
                // getString throws rather than returning null when "oid" is missing, so the null
                // check below does not trigger for that case.
                oid = ratingObject.getString("oid");
                
                if (oid != null) {
                    setOid(oid);
                }
                try {
                    save();
                } catch (Exception e) {
                    String error = String.format("Error [response=%s]. Error message = %s", result, e.getLocalizedMessage());
                    CCLogger.error(TAG, "onSyncSuccess", error, e);
                }
            } catch (JSONException e) {
                String error = String.format("Error [response=%s]. Error message = %s", result, e.getLocalizedMessage());
                CCLogger.error(TAG, "onSyncSuccess", error, e);
            }
        }
    }
    
    @Override
    public long save() {
        Rating existingRating = Rating.findRatingWithTableNameAndEntityOid(getEntityTableName(), getEntityRecordOid());
        
        // Clean up local Rating objects if necessary
        if(existingRating != null && getOid() != null && !getOid().equals(existingRating.getOid())) {
            existingRating.delete();
        }
        
        return super.save();
    }
}
