/*
 * Stores Scenario objects as serialized blobs in a single SQLite table keyed by scenario ID, and
 * imports scenarios from the app's assets and from external storage. getAllScenarios drives the
 * flow: it first loads the bundled base scenarios and their map images, then any downloaded .scn
 * files, and only then reads every row back and rebuilds each Scenario from its blob. Writes go
 * through addBaseScenario, addScenario and updateScenario, which all check or match on the ID
 * first. The set of base-scenario IDs lives only in memory on this instance and is filled during
 * that import.
 */
package ralravan.wargameconstructor2.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import ralravan.wargameconstructor2.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {

    // All Static variables

	private static final String DATABASE_NAME = "wargameconstructor";
	/**
	 * Any change to this number makes onUpgrade drop and recreate the table, so stored scenarios
	 * are discarded and only base and downloaded ones return on the next getAllScenarios.
	 */
	private static final int DATABASE_VERSION = 25;

	private static final String TABLE_SCENARIOS = "scenarios";
	private static final String SCENARIO_ID = "id";
	private static final String SCENARIO_BLOB = "data";

	/**
	 * Filled only when LoadBaseScenarios parses a base file, so isBaseScenario answers false until
	 * getAllScenarios has run at least once on this instance.
	 */
	private List<String> baseScenarioIDList = new ArrayList<String>();
	
	private MainActivity act = null;
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// The context must be a MainActivity or this cast throws ClassCastException; it is kept to
		// reach the asset manager when importing.
		act = (MainActivity)context;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: reads take the ID from column 0 and the serialized scenario from
		// column 1.
		String CREATE_TABLE = "CREATE TABLE " + TABLE_SCENARIOS + "("
				+ SCENARIO_ID + " TEXT PRIMARY KEY,"
				+ SCENARIO_BLOB + " BLOB" + ")";
		db.execSQL(CREATE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCENARIOS);
		// Create tables again
		onCreate(db);
	}

	public boolean isBaseScenario(Scenario scn){
		boolean retVal = false;
		if (baseScenarioIDList.contains(scn.getID())){
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Walks the base_scenarios asset folder, inserting .scn files and copying .jpg map images out
	 * to storage. Returns 0, or -1 at the first failure, which also skips every remaining file.
	 */
	private long LoadBaseScenarios(){
		long ret_val = 0;
		AssetManager mgr = act.getAssets();
		String[] files;
		try{
			files = mgr.list("base_scenarios");
		}catch(IOException e){
			Log.d("Setup", "Cannot Access files in Assets");
			return -1;
		}
		for (String f : files) {
			if (f.endsWith("scn")){
				try{
					String filename = "base_scenarios/" + f;
					InputStream in = mgr.open(filename);
					byte[] fileBytes = new byte[in.available()];
					in.read(fileBytes);
					in.close();
					Scenario scn = new Scenario();
					scn = (Scenario)Serializer.deserializeObject(fileBytes);
					scn.Deserialize();
					// Inserts only when no row has this ID, so a stored scenario with the same ID
					// is kept rather than replaced.
					addBaseScenario(scn);
					baseScenarioIDList.add(scn.getID());
				}catch (Exception ex){
					Log.d("Setup", "Problem loading base scenarios");
					return -1;
				}
			}
			if (f.endsWith("jpg")){
				try{
					// Images go to WCS/MapImages on external storage, overwriting any file of the
					// same name, streamed in 1 KB chunks until read returns 0 or less.
					File folder = new File(Environment.getExternalStorageDirectory() + "/WCS/MapImages");
					if (!folder.exists()){
						folder.mkdirs();
					}
					String filename = "base_scenarios/" + f;
					InputStream in = mgr.open(filename);
					OutputStream out = new FileOutputStream(folder + "/" + f);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
					}
					in.close();
					out.close();
				}catch (Exception ex){
					Log.d("Setup", "Problem loading image assets");
					return -1;
				}
			}
		}
		return ret_val;
	}

	/**
	 * Imports .scn files from WCS/Downloads, replacing stored rows that share an ID. A missing
	 * folder makes listFiles return null, so nothing happens; an IOException returns -1 and
	 * abandons the rest.
	 */
	private long LoadDownloadedScenarios(){
		long ret_val = 0;
		String dirPath = Environment.getExternalStorageDirectory() + "/WCS/Downloads";
        try{
            File folder = new File(dirPath);
            List<File> fileList = new ArrayList<File>();
            File[] arrFiles = folder.listFiles();
            if (arrFiles != null && arrFiles.length > 0) {
                for (File aFile : arrFiles) {
                    if (aFile.getName().endsWith(".scn")){
                    	FileInputStream in = new FileInputStream(aFile);
						byte[] fileBytes = new byte[in.available()];
						in.read(fileBytes);
						in.close();
						Scenario scn = new Scenario();
						scn = (Scenario)Serializer.deserializeObject(fileBytes);
						scn.Deserialize();
						addScenario(scn, false, true);
						// Deleting the imported file keeps the next getAllScenarios from importing
						// it again.
						if (aFile.exists()){
							aFile.delete();
						}
                    }
                }
            }
        }catch (IOException e){
        	Log.d("Setup", "Cannot Access files in Assets");
			return -1;
        }
		return ret_val;
	}
	
	/**
	 * Exports into wargame_constructor on external storage, named after the scenario; slashes
	 * become underscores so the name cannot reach into a subfolder, e.g. "Day 1/North" is written
	 * as "Day 1_North.scn". Failures are only logged.
	 */
	private void SaveToFile(final Scenario scn){
		File folder = new File(Environment.getExternalStorageDirectory() + "/wargame_constructor");

		boolean retVal = true;
		if (!folder.exists()) {
			retVal = folder.mkdir();
		}
		if (retVal){
			String fileName = scn.getName()+".scn";
			fileName = fileName.replaceAll("/", "_");

			final File file = new File(folder, fileName);

			fileName = file.getAbsolutePath();
            try {
            	FileOutputStream out = new FileOutputStream(fileName);
            	byte[] bytes = Serializer.serializeObject(scn);
            	out.write(bytes);
	            out.close();
            } catch (Exception ex) {
            	Log.e("INOUT", "Could not Export: " + ex.getMessage());
            }
		}
	}
	
	public void addBaseScenario(Scenario scenario) {
		if (!scenarioExists(scenario)){
			SQLiteDatabase db = this.getWritableDatabase();
	
			ContentValues values = new ContentValues();
			values.put(SCENARIO_ID, scenario.ID);
	
			byte[] b = Serializer.serializeObject(scenario);
			values.put(SCENARIO_BLOB, b);
	
			// Insert data
			db.insert(TABLE_SCENARIOS, null, values);
			db.close();
		}
	}
	
	/**
	 * With updateIfExists false an existing row is left untouched; the file export happens in
	 * either case whenever writeToFile is true.
	 */
	public void addScenario(Scenario scenario, boolean writeToFile, boolean updateIfExists) {
        if (scenarioExists(scenario)){
        	if (updateIfExists){
        		updateScenario(scenario);
        	}
        }else{
    		SQLiteDatabase db = this.getWritableDatabase();

    		ContentValues values = new ContentValues();
    		values.put(SCENARIO_ID, scenario.ID);

    		byte[] b = Serializer.serializeObject(scenario);
    		values.put(SCENARIO_BLOB, b);

    		// Insert data
    		db.insert(TABLE_SCENARIOS, null, values);
    		db.close();
        }
		if (writeToFile){
			SaveToFile(scenario);
		}
	}
	
	/**
	 * The ID is passed as a bound parameter; true when at least one row matches.
	 */
	public boolean scenarioExists(Scenario scenario) {
	    String selectQuery = "SELECT  * FROM " + TABLE_SCENARIOS + " WHERE " + SCENARIO_ID + "=?";
	    String[] data = {scenario.ID};
	 
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, data);
	    int count = cursor.getCount();
	    cursor.close();
	    
	    boolean retVal = false;
		if (count > 0)
		{
			retVal = true;
		}
		
	    return retVal;
	}

	/**
	 * Returns the number of rows changed, 0 when no row has this ID; it never inserts.
	 */
	public int updateScenario(Scenario scenario) {
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(SCENARIO_ID, scenario.ID);
		byte[] b = Serializer.serializeObject(scenario);
		values.put(SCENARIO_BLOB, b);

		// updating row
		int retVal = db.update(TABLE_SCENARIOS, values, SCENARIO_ID + " = ?",
				new String[] { String.valueOf(scenario.ID) });
		db.close();
		return retVal;
	}

	public boolean deleteScenario(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Returns true whether or not any row matched.
		db.delete(TABLE_SCENARIOS, SCENARIO_ID + " = ?", new String[] { id });
		db.close();
		return true;
	}

	public int getScenarioCount() {
		String countQuery = "SELECT  * FROM " + TABLE_SCENARIOS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Runs both imports before querying, so every call reads assets and storage; their return
	 * codes are ignored, so a failed import still lists whatever the table already holds.
	 */
	public List<Scenario> getAllScenarios() {
		LoadBaseScenarios();
		LoadDownloadedScenarios();
		List<Scenario> scenarioList = new ArrayList<Scenario>();
		String selectQuery = "SELECT  * FROM " + TABLE_SCENARIOS;

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Scenario scenario = new Scenario();
				scenario.ID = cursor.getString(0);
				scenario = (Scenario) Serializer.deserializeObject(cursor
						.getBlob(1));
				scenario.Deserialize();
				scenarioList.add(scenario);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return scenarioList;
	}	
	
	/**
	 * Returns null when no row has this ID; otherwise the scenario rebuilt from the blob in column
	 * 1.
	 */
	public Scenario getScenario(String id) {
	    String selectQuery = "SELECT  * FROM " + TABLE_SCENARIOS + " WHERE " + SCENARIO_ID + "=?";
	    String[] data = {id};
	 
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, data);
	 
	    Scenario scenario = null;
	    if (cursor.moveToFirst()) {
            scenario = new Scenario();
            scenario = (Scenario)Serializer.deserializeObject(cursor.getBlob(1));
            scenario.Deserialize();
		}
	    cursor.close();
	    return scenario;
	}

}
