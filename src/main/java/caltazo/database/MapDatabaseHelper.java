/*
 * Opens the app's SQLite map database at schema version 14, creates its tables on first use and,
 * on a schema upgrade, brings stored countries, provinces and links in line with the country and
 * province typed-array resources. onUpgrade creates any missing tables and reads the data version
 * from the version row. When that version is not 14 it starts UpgradeTask, which shows a spinner
 * dialog, runs the data migration in the background and publishes percentages to the dialog
 * through ProgressReporter. Create, open and reset events go to the optional LoadListener, and a
 * finished migration posts a status message to the optional Handler. Steps and errors are written
 * as LogEntry rows through HintTable.
 */
package caltazo.database;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.settings.Preferences;
import app.util.DatabaseQueries;
import eu.valriza.game.caltazo.MapLoader;
import eu.valriza.game.caltazo.R;
import eu.valriza.game.caltazo.TMApplication;

import java.util.List;

import static app.util.AppUtils.getResourceString;
import static app.util.AppUtils.longToString;
import static app.util.AppUtils.formatNumber;
import static app.util.AppUtils.parseInt;
import static app.util.DateUtils.currentTimeMillis;

public class MapDatabaseHelper extends SQLiteOpenHelper {

    private Context context;
    private boolean upgrading = false;
    /**
     * Holds the task most recently started by startUpgradeTask; being static, it is shared by all
     * helper instances.
     */
    private static UpgradeTask upgradeTask;
    private Handler handler;
    private MapLoader.LoadListener listener;
    
    /**
     * The name and version 14 passed to SQLiteOpenHelper decide which callback runs: with no
     * database file onCreate runs, and with a stored version below 14 onUpgrade runs. Handler and
     * listener may be null; every use checks them first.
     */
    MapDatabaseHelper(Context context, Handler handler, MapLoader.LoadListener listener) {
        super(context, "africamapdb", null, 14);
    	this.context = context;
    	this.handler = handler;
    	this.listener = listener;
    }

    /**
     * Sends request as what and message as arg1, with arg2 zeroed, to the handler; with no handler
     * it returns without sending. migrate calls it with 201 and 1 once every step has succeeded.
     */
    private void postStatus(int request, int message) {
        if (handler == null) return;
        
        Message m = handler.obtainMessage();
        
        m.what = request;
        m.arg1 = message;
        m.arg2 = 0;
        
        handler.sendMessage(m);
    }
    
    /**
     * Enables the foreign key constraints on a writable database.
     * @param db - database instance.
     */
    @Override
    public void  onConfigure (SQLiteDatabase db)  {
        // Read-only connections are skipped, so constraints are switched on only where writes can
        // happen.
        if (!db.isReadOnly()) 
        {
        	setForeignKeys(db, true);
        }
    }
    
    /**
     * Makes the same call that onConfigure uses, so other code can turn constraint checking on or
     * off for a given connection.
     */
    public static void  setForeignKeys(SQLiteDatabase db, boolean foreignKeys)
    {
    	db.setForeignKeyConstraintsEnabled(foreignKeys);
    }
    
    /**
     * Create Table.
     * @param db
     */
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
		// Tables are created in this order, and the listener gets onUpdated only after all eight
		// succeed; any exception stops the sequence and is swallowed, so later tables are not
		// created and the listener is not called.
		try 
		{
			CountryTable.createTable(db);
			ProvinceTable.createTable(db);
			CitySchema.createTable(db);
			MapSchema.createTable(db);
			RegionSchema.createTable(db);
			VersionSchema.createTable(db);
			SettingsSchema.createTable(db);
			ScoreSchema.createTable(db);
			
			if (listener != null)
			{
				listener.onUpdated();
			}
		} 
		catch (Exception e) 
		{
		}	
    }
    
    /**
     * Open database.
     * @param db - read & write database instance.
     */
    @Override
    public void onOpen(SQLiteDatabase db) 
    {
        // The base class work runs first; then, on API 28 or later, write-ahead logging is turned
        // off for this connection before the listener is told the database is ready. Exceptions
        // are swallowed, so onReady is skipped if disabling fails.
        super.onOpen(db);

        try
        {
	        if(Build.VERSION.SDK_INT >= 28) 
	        {
	        	db.disableWriteAheadLogging();
	        }
			
	        if (listener != null)
	        {
	        	listener.onReady();
	        }
        } 
        catch(Exception e)
        {
        }
    }

    /**
     * Upgrade database.
     * @param db - read & write database instance.
     * @param oldVersion - old version.
     * @param newVersion - new version.
     */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		try
		{
			upgrading = true;

			// Stores at schema 5 or below get the version table here, before every other step.
			if (oldVersion <= 5) 
			{
	            VersionSchema.createTable(db);
	        }

			HintTable hintTable = new HintTable(db);
			LogEntry logEntry = new LogEntry("onUpgrade old dbv=" + formatNumber(oldVersion)
			 + " new dbv=" + formatNumber(newVersion), currentTimeMillis()); 
			hintTable.log(logEntry);

			// Stores at schema 8 or below get the score table, and stores at 5 or below the
			// settings table, before the per-table upgrades run.
			if (oldVersion <= 8) 
			{
				ScoreSchema.createTable(db);
			}
			if (oldVersion <= 5)
        	{
        		SettingsSchema.createTable(db);
        	}

			VersionDao versionDao = new VersionDao(db);

			// Each table's own upgradeTable receives both versions, so version-specific steps live
			// in those classes; this block runs only when moving from below 14 to exactly 14.
			if (oldVersion < 14 && newVersion == 14) 
			{
	            CountryTable.upgradeTable(db, oldVersion, newVersion);
	            ProvinceTable.upgradeTable(db, oldVersion, newVersion);
	            CitySchema.upgradeTable(db, oldVersion, newVersion);
	            MapSchema.upgradeTable (db, oldVersion, newVersion);
	            RegionSchema.upgradeTable (db, oldVersion, newVersion);
	            VersionSchema.upgradeTable (db, oldVersion, newVersion);
	            SettingsSchema.upgradeTable (db, oldVersion, newVersion);
	            ScoreSchema.upgradeTable (db, oldVersion, newVersion);
	        }
			
			Preferences preferences = new Preferences(context);
			// The preference supplies the data version used to seed the version row when none is
			// stored.
			int databaseVersionPref = preferences.getInt(Preferences.DB_VERSION_KEY);
			
			long currentTime = currentTimeMillis();

			//check database data version
			Setting bundle = versionDao.findByKey("VERSION_DATA_DB");
			// A missing row is seeded from the preference and then read back, so bundle holds the
			// stored row in both branches. Example: with no row and a preference of 11 the data
			// version is 11, which differs from 14 and starts the migration.
			if (bundle == null) 
			{
				bundle = new Setting("VERSION_DATA_DB", currentTime, currentTime, formatNumber(databaseVersionPref));
				versionDao.insert(bundle);
				bundle = versionDao.findByKey("VERSION_DATA_DB");
			}

			int databaseDataVersion = parseInt(bundle.getValue());
			LogEntry entry = new LogEntry("onUpgrade old dbdv=" + formatNumber(databaseDataVersion)
			 + " new dbdv=" + formatNumber(14), currentTimeMillis()); 
			hintTable.log(entry);

			// Only a data version other than 14 starts UpgradeTask in mode 2; the migration writes
			// 14 when it finishes, so a store whose row already reads 14 skips it.
			if (databaseDataVersion != 14) 
			{
        		// execute returns as soon as the task is queued and the migration runs on another
        		// thread, so onReset below fires before the data work completes.
        		startUpgradeTask(context, db, 2);
			}

			if (listener != null)
			{
				listener.onReset();
			}
		} 
		catch (Exception e) 
		{
		}	
    }

	/**
	 * Starts the data migration task.
	 * @param context
	 * @param db
	 * @param mode - mode.
	 */
	private void startUpgradeTask(Context context, SQLiteDatabase db, int mode)
	{
		// Any exception while creating or starting the task is swallowed and the upgrade goes on
		// without a migration; each new task replaces the one held in upgradeTask.
		try 
 		{
 			upgradeTask = new UpgradeTask(context, db, mode);
			upgradeTask.execute();
 		} 
 		catch (Exception e) 
 		{
 			
 		}
	}
	
	/**
	 * Migrates the database data in the background while showing a progress dialog.
	 */
	public class UpgradeTask extends AsyncTask<Void, Object, Void> 
	{
        /**
         * context drives the dialog and resource lookups, db is the connection handed over from
         * onUpgrade, and reporter lets helper methods publish progress through this task.
         */
        private Context context;
        private SQLiteDatabase db;
        private ProgressReporter reporter;
 
		private ProgressDialog dialog = null;

		/**
		 * mode selects the work in migrate: 2 runs the country and province passes, and any other
		 * value goes straight to updateCountries, updateProvinces and the version write.
		 */
		private int mode;
		
		/**
		 * Chooses which suffix string updateProgress adds to each dialog message; migrate sets it
		 * before the first publish.
		 */
		private boolean licensed;
		
        /**
         * Only stores its arguments; the dialog is built later in onPreExecute on the UI thread.
         */
        public UpgradeTask(Context context, SQLiteDatabase db, int mode) 
        {
 		    this.context = context;
            this.reporter = new ProgressReporter(this);
 		    this.db = db;
 		    this.mode = mode;
 		}
 
 		/**
 		 * The spinner cannot be cancelled, so the user cannot dismiss it during the migration. A
 		 * failure to build or show it is swallowed and can leave dialog null; later calls catch
 		 * the resulting exceptions.
 		 */
 		@Override
 		protected void onPreExecute() 
 		{
 			try
 			{
				 dialog = new ProgressDialog(context);
 			     dialog.setMessage("Please wait");
 			     dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 			     dialog.setCancelable(false);
 			     dialog.show();
			} 
 			catch (Exception e) 
 			{
 				
 			}
 		}
 		
 		/**
 		 * Runs the whole migration off the UI thread and always returns null.
 		 */
 		@Override
 		protected Void doInBackground(Void... params) 
 		{ 
 	       return migrate(params);
 		}
 		
 		/**
 		 * publishProgress is reached only through ProgressReporter with String arguments, so the
 		 * varargs array arrives as a String[] and the cast holds.
 		 */
 		@Override
 		protected void onProgressUpdate( Object[] param ){
 			String[] newParams = (String[]) param;
 			updateProgress(newParams);
 		}    
 		
 		/**
 		 * Expects params[0] as a number string and params[1] as message text. The percent is
 		 * clamped to 0..100 and appended after the suffix. For example, "150" and "Step" give
 		 * "Step ." followed by the suffix string and " 100%...". Any parse or dialog failure is
 		 * swallowed and the dialog keeps its previous text.
 		 */
 		protected void updateProgress(String... params){
 			 super.onProgressUpdate(params);
 			 try
 			 {
	 			 Integer progress = parseInt(params[0]);
	 			 String msg =  params[1];
	 			 if (progress < 0) progress = 0;
	 			 if (progress > 100) progress = 100;
	 			 
	 			 String message = msg;
	 		     if (licensed) message += " ." + context.getResources().getString(R.string.licensed);
	 			 else message += " ." + context.getResources().getString(R.string.test);
	 			 message += " " + formatNumber(progress) + "%...";
	 			 
	 			 dialog.setMessage(message);
	 			 dialog.setProgress(progress);
 			 } 
 			 catch(Exception e)
 			 {
 				 
 			 }
 		}     
 		
 		/**
 		 * Mode 2 runs two country passes, the version-gated province removals and flag changes,
 		 * three province passes and the map-country cleanup. Then, for every mode, updateCountries
 		 * and updateProvinces run and the version row is set to 14. Each pass has its own
 		 * transaction, so an exception rolls back only the open pass, earlier passes stay
 		 * committed and the version row keeps its old value.
 		 */
 		protected Void migrate(Void... params) 
 		{
			try
			{
				if(DatabaseQueries.isVersionUnset((TMApplication)context.getApplicationContext()))
		        {
					licensed = true;
		        }
				else
				{
					licensed = false;
				}

				String startMessage = MapDatabaseHelper.this.context.getResources().getString(R.string.licensed);
				// The first publish shows 0 percent before any database work.
				reporter.publish(formatNumber(0), startMessage);
				
				Resources res = context.getResources();
				TypedArray countryArray = res.obtainTypedArray(R.array.country_array);
				TypedArray provinceArray = res.obtainTypedArray(R.array.province_array);
				TypedArray countryItem;
				TypedArray provinceItem;
				
		        CountryDao countryDao = new CountryDao(db);
		        ChapterTable chapterTable = new ChapterTable(db);
		        
		        MapCountryDao mapCountriesDao = new MapCountryDao(db);
		        MapDao mapDao = new MapDao(db);
		        
		        LinkDao linkDao = new LinkDao(db);
		        HintTable hintTable = new HintTable(db);
		        VersionDao versionDao = new VersionDao(db);
		        
		        ProvinceLinkDao scoreDao = new ProvinceLinkDao(db);
		        
		        long currentTime = 0;
		        int total;		        

				String startMsg = "[DB] start executeMyAsync Task mode=" + formatNumber(mode);
				hintTable.log(new LogEntry(startMsg, currentTimeMillis()));
		        
				if (mode == 2)
				{
					// total is the sum of both array lengths, and every pass divides its own index
					// by it, so each pass restarts near 0 and stays below 100. Example: 40
					// countries and 160 provinces give total 200, and country index 20 publishes
					// 20*100/200 = 10. If both arrays are empty no loop runs, so nothing is
					// divided by zero.
					total = countryArray.length() + provinceArray.length();
					
					db.beginTransaction();

					// First country pass: each resource code is stripped of "L_" and looked up
					// with findMatching, and only a single match counts. When the full resource
					// code is not stored yet but such a match exists, that row's custom code
					// becomes "X" plus the stripped code.
					for (int i = 0; i < countryArray.length(); i++)
					{ 
						int id = countryArray.getResourceId(i, 0);
					
						countryItem = res.obtainTypedArray(id);
						
						String oldCode = countryItem.getString(0);
						String newCode = new String(oldCode);
						newCode = newCode.replace("L_", "");

						String[] selectionArgs = new String[3];
						selectionArgs[0] = "00";
						selectionArgs[1] = "06";
						selectionArgs[2] = newCode;
						
						Country entity = null;			
						List<Country> list = countryDao.findMatching(selectionArgs);
						if (list.size() == 1)
						{
							entity = list.get(0);
						}
						
					  if (countryDao.findByCode(oldCode) == null && entity != null)
					  {
						  entity.setCustomCode("X" + newCode);
						  
						  countryDao.update(entity);
					  }

					  // Each item array is recycled once it has been read, before the next one is
					  // obtained.
					  countryItem.recycle();
						
					  reporter.publish(formatNumber(i * 100 / total), "");
					}
					db.setTransactionSuccessful();
					db.endTransaction();

					startMsg = "[DB] countries 1 count=" + formatNumber(countryArray.length());
					hintTable.log(new LogEntry(startMsg, currentTimeMillis()));

					db.beginTransaction();

					// Second country pass: a code not stored yet is inserted with id 0 and a name
					// made of the fixed prefix followed by the code. For a stored code, the flag,
					// continent, neighbors, central province, resource name, flag drawable name,
					// capital and capital name are copied from the item.
					for (int i = 0; i < countryArray.length(); i++)
					{ 
						int id = countryArray.getResourceId(i, 0);
					
						countryItem = res.obtainTypedArray(id);
						
						// the resource name is kept only when it can be decoded
						String resName = countryItem.getString(9);
						String decoded;
						if (!resName.equals("")) {
							decoded = getResourceString(context, resName);
						}
						else 
						{
							decoded = "";
						}
						if (decoded.equals("")) resName = "";
						
					  String code = countryItem.getString(0);
					  int countryMode = countryItem.getInt(1, 0);
					  int flag = countryItem.getResourceId(5, 0);
					  String color = countryItem.getString(2);
					  
					  String newCode = code.replace("L_", "");
					  
					  String centralProvince = countryItem.getString(8);
					  String neighbors = countryItem.getString(7);
					  
					  int continent = countryItem.getInt(10, 0);
					  String resFlagName = countryItem.getString(11);
					  String capital = countryItem.getString(12);
					  String nameCapital = countryItem.getString(13);
					  
					  Country entity = countryDao.findByCode(code);
					  
					  if (entity == null)
					  {
				        String preFix = "<@$%*%$@>";
					    String name = preFix + countryItem.getString(0);
					    
						  entity = new Country(0L, code, countryMode, resName, 0, 
							     flag, 
							     name, 
							     "",
							     color, newCode, 
							     neighbors, centralProvince, continent,  null, capital, nameCapital, "", null, null, "", resFlagName, 0L, 0);
						  countryDao.insert(entity);	
					  }
					else
					{					  
						  // toSave gathers the changes so that one update covers them all and
						  // unchanged rows are not written.
						  boolean toSave = false;
						  if (entity.getResFlag() != flag)
						  {
							  entity.setResFlag(flag);
							  toSave = true;
						  }
						  // As in the insert above, the continent comes from index 10 of the item
						  // (index 1 is the mode), the neighbors from index 7 and the central
						  // province from index 8, the same way updateCountries stores them.
						  if (entity.getContinent() != continent)
						  {
							  entity.setContinent(continent);
							  toSave = true;
						  }
						  if (!entity.getNeighbors().equals(neighbors))
						  {
							  entity.setNeighbors(neighbors);
							  toSave = true;
						  }
						  if (!entity.getProvinceCentral().equals(centralProvince))
						  {
							  entity.setProvinceCentral(centralProvince);
							  toSave = true;
						  }

						  if (!entity.getResName().equals(resName))
						  {
							  entity.setResName(resName);
							  toSave = true;
						  }
						  if (!entity.getResDrawFlagName().equals(resFlagName))
						  {
							  entity.setResDrawFlagName(resFlagName);
							  toSave = true;
						  }

						  if (!entity.getCapital().equals(capital))
						  {
							  entity.setCapital(capital);
							  toSave = true;
						  }
						  if (!entity.getNameCapital().equals(nameCapital))
						  {
							  entity.setNameCapital(nameCapital);
							  toSave = true;
						  }
						  
						  if (toSave) countryDao.update(entity);

					  }
					  
					  countryItem.recycle();
					
					  reporter.publish(formatNumber(i * 100 / total), "");
					}
					
					db.setTransactionSuccessful();
					db.endTransaction();
		        
					startMsg = "[DB] countries 2 count=" + formatNumber(countryArray.length());
					hintTable.log(new LogEntry(startMsg, currentTimeMillis()));

					int dbv = 0;
					// The data version read here is still the value from before the migration,
					// since the row is set to 14 only at the end; it gates the one-time removals
					// and flag changes below. A missing row leaves dbv at 0, so every gated block
					// runs.
					Setting setting = versionDao.findByKey("VERSION_DATA_DB");
					if (setting != null)
					{
						dbv = parseInt(setting.getValue());
					}
					
					String msg = "[DB] delete 1="; 		          		    
					hintTable.log(new LogEntry(msg, currentTimeMillis()));
			          
		  	        if (dbv <= 8)
		  	        {
		  	        	// Codes are joined by "#", and split drops the trailing empty entry, so
		  	        	// the array holds exactly the listed codes. removeProvince deletes each
		  	        	// stored one with its links and skips unknown codes.
		  	        	String firstStart = "L_AF06#L_AF07#L_AF11#L_TM03#L_PK01#L_ES12#" +
		  	        			"L_TR07#";
		  	    		String[] firstList = firstStart.split("#");
		  	    		if (firstList.length > 0)
		  	    		{
		  	    			int i = 0;
		  	    			while (i < firstList.length)
		  	    			{
	    		    			removeProvince(chapterTable, linkDao, scoreDao, firstList[i]);
		  	    				i++;
		  	    			}
		  	    		}
		  	        }
		  	        
					if (dbv <= 11)
		  	        {
	    		    	// Same pattern for data versions up to 11; a store at 8 or below runs both
	    		    	// lists.
	    		    	String action = "L_PT08#L_PT09#L_PT10#L_PT11#L_PT12#L_PT13#L_PT14#L_PT15#L_PT18#";
						String[] list = action.split("#");
						if (list.length > 0)
						{
							int i = 0;
							while (i < list.length)
							{
	    		    			removeProvince(chapterTable, linkDao, scoreDao, list[i]);
	    		    			i++;
							}
						}
		  	        }
					
					if (dbv <= 7)
		  	        {
	    		    	// entries are "old code%new code"
	    		    	String action = "L_TM01" + "%" + "L_TM14" + "#" + "L_TM02" + "%" + "L_TM01" + "#";
	    		    	// Each "#" entry splits on "%" into an old and a new code, and entries
	    		    	// without exactly two parts are skipped. The stored province with the old
	    		    	// code gets the new code as its custom flag, in list order.
	    		    	String[] actionList = action.split("#");
	    		    	if (actionList.length > 0)
	    		    	{
		    		    	int i = 0;
		    		    	while (i < actionList.length)
		    		    	{
		    		    		String[] item = actionList[i].split("%");
		    		    		if (item.length == 2)
		    		    		{
			    		    		String oldProvinceCode = item[0];
			    		    		String newProvinceCode = item[1];
		    		    		
			    		    		Province province = chapterTable.find(oldProvinceCode);
			    		    		if (province != null)
			    		    		{
			    		    			province.setCustomFlag(newProvinceCode);
			    		    			chapterTable.update(province);
			    		    		}
		    		    		}
		    		    		i++;
		    		    	}
	    		    	}
		  	        }
					
					currentTime = currentTimeMillis();
					msg = "[DB] migrate 1="; 		          		    
					hintTable.log(new LogEntry(msg, currentTime));

					db.beginTransaction();
				            
			        // First province pass: an item whose code is not stored and whose predecessor
			        // code at index 13 is non-empty is inserted under its country's id, then read
			        // back for its generated id. If the predecessor is stored, linkDao clears rows
			        // matched by "05", the new id and the predecessor id. Items with an unknown
			        // country are left for later passes.
			        for (int i = 0; i < provinceArray.length(); i++)
			        { 
			        	int id = provinceArray.getResourceId(i, 0);
			        
			        	provinceItem = res.obtainTypedArray(id);
			        	
			          	String newCode = provinceItem.getString(0);
			          	Province entity = chapterTable.find(newCode);
			          	String predecessorCode = provinceItem.getString(13);
		        		  
			          	if (entity == null && predecessorCode.length() > 0)
			          	{
				          	String countryCode = provinceItem.getString(4);
				          		
				          	Entity country = countryDao.findByCode(countryCode);
			          		if (country != null)
			          		{
			          			long fk = country.getId();	          			
			          			int provinceType = parseInt(provinceItem.getString(3));
			          				
				          		String name = provinceItem.getString(2);
			          			int continent = provinceItem.getInt(15, 0);

			          			Province entity3 = new Province(0L, newCode, 
			          					fk, 
			              				provinceType, name, continent, 
			              				"", "", "", 0, 0, "", "", "", null, null);
			          				
			          			chapterTable.insert(entity3);
			          				
			          			Province province = chapterTable.find(newCode);
			          	        if (province != null)
			          	        {
			          	        	Province predecessor = chapterTable.find(predecessorCode);
			          		  	    if (predecessor != null)
			          		  	    {
		          				        String[] selectionArgs = new String[3];
		          				        selectionArgs[0] = "05";
		          				        selectionArgs[1] = longToString(province.getId());	          					
		          				        selectionArgs[2] = longToString(predecessor.getId());
		          				        		
		          				        linkDao.clearWhere(selectionArgs);
		          	        		}
			          	        } 
			          		}
			          	}
			          		
			          	provinceItem.recycle();
			          		
			            reporter.publish(formatNumber(i * 100 / total), "");
			        }
			          
			        db.setTransactionSuccessful();
			        db.endTransaction();

		            startMsg = "[DB] provinces 1 count=" + formatNumber(provinceArray.length());
		            hintTable.log(new LogEntry(startMsg, currentTimeMillis()));

			        db.beginTransaction();
			         
		            // Repeats the first pass, taking the predecessor from index 14 instead, so a
		            // province can be linked through either column; a province already inserted by
		            // the first pass is found and skipped.
		            for (int i = 0; i < provinceArray.length(); i++)
			        { 
			         	provinceItem = res.obtainTypedArray(provinceArray.getResourceId(i, 0));
			        	 
			         	String newCode = provinceItem.getString(0);
			         	Province entity = chapterTable.find(newCode);	 

			         	String predecessorCode = provinceItem.getString(14);
			        	 		 
			        	if (entity == null && predecessorCode.length() > 0)
			         	{
		        			String countryCode = provinceItem.getString(4);
				          	Entity country = countryDao.findByCode(countryCode);
			          		if (country != null)
			          		{
			          			long fk = country.getId();	          			
			          			int provinceType = parseInt(provinceItem.getString(3));
		          			  
			              		String name = provinceItem.getString(2);
			              		int continent = provinceItem.getInt(15, 0);
			              		
			              		Province province = new Province(0L, newCode, 
			              				fk, 
			              				provinceType, name, continent, 
			              				"", "", "", 0, 0, "", "", "", null, null);
			              			 
			              		chapterTable.insert(province);
			              			 
			              		Province inserted = chapterTable.find(newCode);
	        			    	if (inserted != null)
	        			    	{
	        			    		Province predecessor = chapterTable.find(predecessorCode);
	        			    		if (predecessor != null)
	        			    		{
	        			    			String[] selectionArgs = new String[3];
	        			    			selectionArgs[0] = "05";
	        			    			selectionArgs[1] = longToString(inserted.getId()); 	          					
	        			    			selectionArgs[2] = longToString(predecessor.getId());

	        			    			linkDao.clearWhere(selectionArgs);
	        			    		}
	        			    	}		         
					    	}
			        	}
		        	 
			        	provinceItem.recycle();
		        	 
			        	reporter.publish(formatNumber(i * 100 / total), "");
			        }
		        	 
			        db.setTransactionSuccessful();
			        db.endTransaction();
		        	 
		            startMsg = "[DB] provinces 2 count=" + formatNumber(provinceArray.length());
		            hintTable.log(new LogEntry(startMsg, currentTimeMillis()));
		        	 
		        	db.beginTransaction();
		        
			        // Third province pass: every item is visited with no predecessor condition,
			        // and its country is looked up up front because both branches below use it.
			        for (int i = 0; i < provinceArray.length(); i++)
			        { 
			        	provinceItem = res.obtainTypedArray(provinceArray.getResourceId(i, 0));
			        	 
			        	String newCode = provinceItem.getString(0);
			        	Province entity = chapterTable.find(newCode);
		        	 		 
		        	 	int continent = provinceItem.getInt(15, 0);
		        	 	String name = provinceItem.getString(2);
		        	 	String countryCode = provinceItem.getString(4);
		        	 	Entity country = countryDao.findByCode(countryCode);
		        	 		 
		        	 	// Provinces still missing after both earlier passes are inserted here if
		        	 	// their country exists. A stored province takes the item's continent.
		        	 	if (entity == null)
		        	 	{
		        	 		if (country != null)
		        	 		{
			        	 		long fk = country.getId();
				              	 
			        	 		int provinceType = parseInt(provinceItem.getString(3));
				        				 
			        	 		Province province = new Province(0L, newCode, 
			        	 				fk, provinceType, name, 
			        	 				continent, "", "", "", 0, 0, "", "", "", null, null);
			        	 		chapterTable.insert(province);
		        	 		}
		        	 	}
		        	 	else
		        	 	{
			        	 	if (entity.getContinent() != continent)
			        	 	{
			        	 		entity.setContinent(continent);
			        	 		chapterTable.update(entity);
			        	 	}
			        	 	// A stored province whose country code is missing from the country table
			        	 	// keeps its country.
			        	 	long countryId = country != null ? country.getId() : entity.getCountryId();
			        	 		
			        	 	// Example: a stored province with country id 3 whose item names a
			        	 	// country with id 7 moves to 7, and linkDao clears rows matched by
			        	 	// "06", 7 and the province id.
			        	 	if(entity.getCountryId() != countryId) 
				        	{
			        	 		// move to new country
			        	 		entity.setCountryId(countryId);
			        	 		chapterTable.update(entity);
			        	 			
			        	 		String[] selectionArgs5 = new String[3];
			                    selectionArgs5[0] = "06";
			                    selectionArgs5[1] = longToString(countryId);  
			                    selectionArgs5[2] = longToString(entity.getId());  	          					

			                    linkDao.clearWhere(selectionArgs5);
				        	}

			        	 	// The name is compared after any continent or country writes, so one
			        	 	// row can be updated up to three times in a single iteration.
			        	 	if (!entity.getName().equals(name))
				        	{
				        		entity.setName(name);
				        				        			
				        		chapterTable.update(entity);
				        	}
		        	 	}	        	 
		        	 		 
		        	 	provinceItem.recycle();

	        	 		reporter.publish(formatNumber(i * 100 / total), "");
			        }
		        	 
		        	db.setTransactionSuccessful();
		        	db.endTransaction();
			        	 
			        startMsg = "[DB] provinces 3 count=" + formatNumber(provinceArray.length());
			        hintTable.log(new LogEntry(startMsg, currentTimeMillis()));

			        // Runs in its own transaction, after the province passes have committed.
			        updateMapCountries(mapCountriesDao, mapDao, linkDao, hintTable);
        	 
	  	        	// Only stores whose data version was 0 or 1, which includes a missing version
	  	        	// row, lose this province.
	  	        	if (dbv <= 1)
	  	        	{
	  	    			removeProvince(chapterTable, linkDao, scoreDao, "L_GR05");
	  	    		}
				}
		  	      	        
				String msg = "[DB] finish 1 count=" + formatNumber(provinceArray.length());
				hintTable.log(new LogEntry(msg, currentTimeMillis()));
				
				// Both outer arrays are released here; the helpers below obtain their own copies
				// of the resources.
				countryArray.recycle();
				provinceArray.recycle();
		        
				// These run for every mode and swallow their own exceptions, so a failure inside
				// them does not stop the version write below.
				updateCountries(MapDatabaseHelper.this.context, db);

				msg = "[DB] finish updateCountries"; 		          		    
				hintTable.log(new LogEntry(msg, currentTimeMillis()));

				updateProvinces(MapDatabaseHelper.this.context, db);

				msg = "[DB] finish updateProvinces"; 		          		    
				hintTable.log(new LogEntry(msg, currentTimeMillis()));

				currentTime = currentTimeMillis();
				// The version row is written last, so it reads 14 only when every earlier step ran
				// without throwing; a missing row is inserted, and an existing one gets a new
				// value and modified time.
				Setting bundle = versionDao.findByKey("VERSION_DATA_DB");
				if (bundle == null)
				{
					String name = "VERSION_DATA_DB";
					String version = formatNumber(14);
					bundle = new Setting(name, currentTime, currentTime, version);
		         
					versionDao.insert(bundle);	          				 
				}
				else
				{
					bundle.setValue(formatNumber(14));
		            bundle.setModifiedTime(currentTime);
		          
					versionDao.update(bundle);
				}
		          
			    msg =  "[DB] set DATABASE_DATA_VERSION v=" + formatNumber(14); 		          		    
			    hintTable.log(new LogEntry(msg, currentTimeMillis()));

			    reporter.publish(formatNumber(100), "");

                // Reached only on success, telling the handler that the migration finished.
                MapDatabaseHelper.this.postStatus(201, 1);
            } 
 	     	catch (SQLException e) 
			{
				// The pass that failed is rolled back, before the log line is written.
				if (db.inTransaction()) db.endTransaction();
				{
					HintTable hintTable = new HintTable(db);
					String str = "[DB] SQLException e=" + e.getMessage() + " ";
					hintTable.log(new LogEntry(str, currentTimeMillis()));
				}
			} 
	  	   catch (Exception e) 
	  	   {
	  		   if (db.inTransaction()) db.endTransaction();
	  		   {
	  				HintTable hintTable = new HintTable(db);
	  				String str = "[DB] Exception e=" + e.getMessage() + " ";
	  				hintTable.log(new LogEntry(str, currentTimeMillis()));
	  		   }
	  	   }  
				         
	        return null;
		}	 
        
 		@Override
 		protected void onPostExecute(Void result) {

 			// onPostExecute runs on the UI thread, where the dialog can be dismissed.
 			dismissDialog(result);
 		}
 	
 		protected void dismissDialog(Void result) {
 			
 			try
 			{
 				// Only a showing dialog is dismissed; a null dialog left by a failed onPreExecute
 				// throws here and the exception is swallowed.
 				if (dialog.isShowing()) {
 					dialog.dismiss();
 				}
 				
 				isCancelled();
 			} 
 			catch(Exception e)
 			{
 				
 			}
 		}

 		/**
 		 * Wraps the task so helper methods can publish progress: publish hands its strings
 		 * straight to publishProgress, which delivers them to onProgressUpdate on the UI thread.
 		 */
 		public class ProgressReporter {
 		    private UpgradeTask task;
 		    public ProgressReporter(UpgradeTask task) {
 		        this.task = task;
 		    }
 		    
 		    public void publish(String... objects) {
 		        task.publishProgress(objects);
 		    }
 		}

 	   /**
 	    * Acts only when the code is stored. It deletes scoreDao rows matched by "04" and the id,
 	    * then linkDao rows matched by "03" and the id, and finally the province itself, so
 	    * dependent rows are removed before the province row.
 	    */
 	   private void removeProvince(ChapterTable chapterTable, 
 				LinkDao linkDao, 
 				ProvinceLinkDao scoreDao, String code) {
		   Province entity = chapterTable.find(code);
 	  	   if (entity != null)
 	  	   {
 	  	   	scoreDao.removeWhere(new String[]{"04", longToString(entity.getId())});
 	  	   	linkDao.removeWhere(new String[]{"03", longToString(entity.getId())});

 	  	   	chapterTable.delete(entity);
 	  	   }
 		}

 	   /**
 	    * Lists map-country records matched by "00","00". For each one it clears mapDao rows
 	    * matched by "01" and its id, plus linkDao rows matched by "07" for type 1 or "08" for any
 	    * other type, all in one transaction. An exception leaves the transaction open for
 	    * migrate's handler to end. Progress is relative to this list's size, and an empty list
 	    * skips the loop, so count is never a zero divisor.
 	    */
 	   private void updateMapCountries(MapCountryDao mapCountriesDao, MapDao mapDao, LinkDao linkDao, HintTable hintTable) 
 	   {
 		   db.beginTransaction();
 		   
		   List<GameRecord> mapCountriesList = mapCountriesDao.list(new String[]{"00", "00"});

	       String msg = "[DB] mapscountriesDao 1 count=" + formatNumber(mapCountriesList.size());
	       hintTable.log(new LogEntry(msg, currentTimeMillis()));

	       int count = mapCountriesList.size();
	       for (int i = 0; i < mapCountriesList.size(); i++) {
	    	   String[] selectionArgs = new String[2];
	    	   selectionArgs[0] = "01";
	    	   GameRecord mapCountry = mapCountriesList.get(i);
	    	   selectionArgs[1] = longToString(mapCountry.getId());
               mapDao.clearWhere(selectionArgs);
               
               if (mapCountry.getType() == 1)
               {
                   String[] selectionArgs1 = new String[2];
                   selectionArgs1[0] = "07";
                   selectionArgs1[1] = longToString(mapCountry.getId());
                   
                   linkDao.clearWhere(selectionArgs1);
               } 
               else 
               {
                   String[] selectionArgs1 = new String[2];
                   selectionArgs1[0] = "08";
                   selectionArgs1[1] = longToString(mapCountry.getId());
                   
                   linkDao.clearWhere(selectionArgs1);
               }
               
           	   reporter.publish(formatNumber(i * 100 / count), "");
           }

		   db.setTransactionSuccessful();
		   db.endTransaction();
 		}
	}

	/**
	 * Runs after the migration in every mode, outside any transaction. It visits each country in
	 * country_array that is already stored and fills gaps rather than overwriting: the flag
	 * changes only for a positive resource id that differs, and neighbors and central province
	 * only for non-empty item values that differ. Countries that are not stored are skipped, and
	 * any exception silently ends the loop.
	 */
	private void updateCountries(Context context, SQLiteDatabase db) {
		
		 try
		 {
             Resources res = context.getResources();
    		 TypedArray countryArray = res.obtainTypedArray(R.array.country_array);

              CountryDao countryDao = new CountryDao(db);
		      ChapterTable chapterTable = new ChapterTable(db);
              int j = 0;
              while (j < countryArray.length())
              { 
		          int id = countryArray.getResourceId(j, 0);
		          TypedArray countryItem = res.obtainTypedArray(id);
		          
        		  String code = countryItem.getString(0);
        		  String color = countryItem.getString(2);
        		  int flag = countryItem.getResourceId(5, 0);

        		  String centralProvince = countryItem.getString(8);
        		  String neighbors = countryItem.getString(7);

        		  Country countryEntity = countryDao.findByCode(code);
		  		  if (countryEntity != null)
		  		  {
		  			  boolean needUpdate = false;
		  			  
				  	  if (flag > 0 && countryEntity.getResFlag() != flag)
				  	  {
				  		  countryEntity.setResFlag(flag);
				  		  
				  		  needUpdate = true;
				  	  }
		  			  // Only an empty stored color is filled; a non-empty stored color is kept
		  			  // even when it differs from the item.
		  			  if (!countryEntity.getCustomColor().equals(color) && countryEntity.getCustomColor().equals(""))
		  			  {
		  				  countryEntity.setCustomColor(color);
					  	  
		  				  needUpdate = true;
		  			  }

		  			  if (!neighbors.equals("") && !countryEntity.getNeighbors().equals(neighbors))
		  			  {
		  				  countryEntity.setNeighbors(neighbors);
		  				  
		  				  needUpdate = true;
		  			  }
		  			  if (!centralProvince.equals("") && !countryEntity.getProvinceCentral().equals(centralProvince))
		  			  {
		  				  countryEntity.setProvinceCentral(centralProvince);
		  				  
		  				  needUpdate = true;
			  	  	  }
		  			  
				  	  // Checked after the item's value may have been applied, so the fallback is
				  	  // used only when both are empty. For example, a country with code C gets the
				  	  // stored province coded C01, if there is one.
				  	  if (countryEntity.getProvinceCentral().equals(""))
				  	  {
				  		  Province central = chapterTable.find(code + "01");
				  		  if (central != null)
				  		  {
				  			  countryEntity.setProvinceCentral(central.getCode());
				  			  
					  	  	  needUpdate = true; 
					  	  }
				  	  }
				  	  
	        		  if(needUpdate) 
	        		  {
	        			  countryDao.update(countryEntity);
	        		  }
		  		  }
		  		  countryItem.recycle();
	        		  
	        	  j++;
              }
              countryArray.recycle();
		  }
		  catch (Exception e)
		  {
		  }
	}
	
	/**
	 * Walks province_array in order with one lookup per item and writes a name only under the
	 * condition below. Codes not stored are skipped. The loop runs outside any transaction, and an
	 * exception silently ends it, leaving provinceArray unrecycled.
	 */
	private void updateProvinces(Context context, SQLiteDatabase db) {
		
		try
		{
			Resources res = context.getResources();
	        TypedArray provinceArray = res.obtainTypedArray(R.array.province_array);

	        ChapterTable provinceDao = new ChapterTable(db);
	            
	        int j = 0;
	        while (j < provinceArray.length())
	        {
	            int id = provinceArray.getResourceId(j, 0);
	            
	            TypedArray provinceItem = res.obtainTypedArray(id);
	        	 
	            String code = provinceItem.getString(0);
	            String renamedName = provinceItem.getString(2);
	            Province province = provinceDao.find(code);
	            
	            // only provinces still named by their code get the resource name
	            if (province != null && province.getName().equals(province.getCode()))
	            {
	                province.setName(renamedName);
	                       
	                provinceDao.update(province);
	            }
	            
	            provinceItem.recycle();
        		
	            j++;
	        }
	        
	        provinceArray.recycle();
		}
		catch (Exception e)
		{
		}
	}    
}
