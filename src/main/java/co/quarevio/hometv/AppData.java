package co.quarevio.hometv;

import android.util.Log;

import co.quarevio.hometv.application.App;
import co.quarevio.hometv.utilities.KeyValueStorage;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds application data in public static fields, which can be dumped to
 * and restored from the key-value storage.
 */
public class AppData {
	
	/**
	 * Being final, this field is still listed by asMap and stored, but populateFrom cannot set it;
	 * that exception is swallowed, so the value never changes.
	 */
	public 
	static final String  // immutable values, never change
		appPubId   = "home_tv_mobile_android"; // application identifier
	
	
	/**
	 * Every public static String here is dumped, stored and restored by reflection, keyed by field
	 * name after PREFIX. Renaming a field changes its storage key, so values stored under the old
	 * name are no longer found.
	 */
	public // simple values, might change occasionally   
		static String defaultLanguage = null,
		                            sessionToken      = null,
		                            sessionId         = null,
		                            UUID              = null,
		                            accessToken       = null,
		                            userProfileService= null,
		                            streamingToken    = null,
		                            deliveryMethod    = null,
		                            profileId         = null,
		                            dbUrl             = null,
		                            localizationUrl   = null,
		                            epgImagesBaseUrl  = null,
		                            categoryIconsBaseUrl = null,
		                            genresIconsBaseUrl = null,
		                            helpData           =null,
		                            legalData          =null;

	/**
	 * Storage key prefix, e.g. field sessionId is stored as "AppData::sessionId".
	 */
	private static String PREFIX = "AppData::";
	
	/**
	 * Fields that may be missing from storage without making restore(true) fail.
	 */
	private static List<String> skip = Arrays.asList("deliveryMethod", "streamingToken");

	
	/**
	 * Get data fields and values as Map
	 * @return data fields and their values in a Map
	 * <b>Usage:<br /></b>
	 * <pre>
	 * &nbsp;&nbsp;&nbsp;&nbsp;...
	 * Map<String, String> appDataMap = AppData.asMap();
	 * for (Entry<String, String> entry : appDataMap.entrySet()){
	 * &nbsp;&nbsp;&nbsp;&nbsp;System.out.println( entry.getKey() + ": " + entry.getValue() );
	 * }
	 * 
	 * appDataMap = null; 
	 * ...
	 * </pre>
	 */
	public static Map<String, String> asMap(){
		Map<String, String> dump = new HashMap<String, String>();
        // getFields lists only public fields, so PREFIX and skip are left out. A public non-String
        // field would fail the cast and be silently omitted.
        Field[] dataFields = AppData.class.getFields();
        for (Field dataField: dataFields){
            try {
                // Static fields, so no instance is passed.
                dump.put(dataField.getName(), (String)dataField.get(null));
            }
            catch (Exception e){}
        }
		
		return dump;
	}
	
	
	/**
	 * Set the data fields named by the map keys to the map values
	 * @param input field names and their values
	 */
	public static void populateFrom(Map<String, String> input){
        // Keys that name no public field, or name the final field, are skipped silently.
        for (Map.Entry<String, String> dataField: input.entrySet()){
            try {
                Field appDataField = AppData.class.getField(dataField.getKey());
                appDataField.set(null, dataField.getValue());
            }
            catch (Exception e){}
        }
	}
	
	 /**
     * Store the data fields into key-value storage
     */
    public static void store() {
        Map<String, String> dataDump = asMap();
        KeyValueStorage appStorage = App.getStorage();

        for (Map.Entry<String, String> field: dataDump.entrySet()){
        	
            appStorage.storeString(PREFIX + field.getKey(), field.getValue());
        }
    }
 
    public static boolean restore(){
    	return restore(true);
    }
    
    /**
     * With checkIfNull false, every field is overwritten, and keys missing from storage become
     * null.
     */
    public static boolean restore(boolean checkIfNull) {
    	
        Map<String, String> dataDump = asMap();
        KeyValueStorage appStorage = App.getStorage();

        String key, value;
        
        for (Map.Entry<String, String> dataField: dataDump.entrySet()){
            key = dataField.getKey();
            value = appStorage.readString(PREFIX + key, null);
            
            // Returning here, before populateFrom, means one missing key leaves all fields
            // unchanged rather than half restored.
            if (value == null && ! skip.contains(key) && checkIfNull){
                Log.d("AppData", "Value for key \"" + PREFIX + key + "\" is NULL!");

                return false; // problems happened! > return false
            }

            // Replacing the value of an existing key is not a structural change, so iterating
            // entrySet does not fail.
            dataDump.put(key, value); // this will write back into local "dump"
        }
        
        populateFrom(dataDump); // copy "dump" fields into AppData fields 
        
        return true;  // restore seems complete w/o problems! > return true
    }

    /**
     * Remove AppData fields from persistent storage
     */
    public static void removeFromStorage(){
        Map<String, String> dataDump = asMap();
        KeyValueStorage appStorage = App.getStorage();

        String key;
        for (Map.Entry<String, String> dataField: dataDump.entrySet()){
            key = dataField.getKey();
            appStorage.remove(PREFIX + key);
        }
        // These keys are written without PREFIX by other classes, so the loop above does not reach
        // them.
        List<String> toRemove = Arrays.asList("data3g","data3g_readonly",
        									  "pin",
        									  "purchasePin",
        									  "name","surname","email",// profile data
        									  "userRating",
        									  "pinEntered",
        									  "subscriptionExpirationDate",
        									  "profileUpdatedAt",
        									  "maxAllowedDevices",
        									  "activeDevices",
        									  "rating",
        									  "ratingType",
        									  "username",
        									  "forceFullscreen",
        									  "hidePrograms",
        									  "last-username",
        									  "help_data",
        									  "legal_data",
        									  "remember_me");
        for (String remove : toRemove) {
        	appStorage.remove(remove);
        }
        
    }
}
