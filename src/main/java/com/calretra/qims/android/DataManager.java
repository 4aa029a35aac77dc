/*
 * Stores and reads the app's local records in one SQLite file. The records are sync entries and
 * sync logs, server login details, timesheets, and forms kept as a master copy and a working copy,
 * each with components. Each data method runs the same cycle. openDataBase opens the file
 * read-write into the shared myDataBase field, one or more statements run, and close releases the
 * connection before the method returns, so no connection is held between calls. Reads copy cursor
 * columns by position into lists of SyncStructure, ServerStructure, TimesheetStructure,
 * FormStructure or FormComponentStructure. Inserts stamp createdatetime and modifydatetime with
 * the current local time as text, and most updates refresh modifydatetime.
 */
package com.calretra.qims.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Extends SQLiteOpenHelper for its name, version and close wiring. Every read and write here goes
 * through a connection opened by file path in openDataBase, not through the helper's own database
 * getters.
 */
public class DataManager extends SQLiteOpenHelper{
	
	//The Android's default system path of your application database.
    private static String DB_PATH = "/data/data/com.calretra.qims.android/databases/";
 
    /**
     * The helper constructor and openDataBase both use this name, so changing it affects both.
     */
    private static String DB_NAME = "quickimsdb";
    
    /**
     * Connection for the current call. openDataBase sets it and close releases it, so it is only
     * usable between those two calls inside a method.
     */
    private SQLiteDatabase myDataBase; 
    
    private final Context myContext;
 
    public DataManager(Context context) {
    	
    	// Gives the helper the file name, no cursor factory and schema version 1.
    	super(context, DB_NAME, null, 1);
        this.myContext = context;
    }	
 
    	@Override
        public void onCreate(SQLiteDatabase db) {
 
    }
 
    /**
     * Opens DB_PATH + DB_NAME read-write. Without the create flag SQLite reports a missing file as
     * an exception instead of making an empty database. That exception is a subclass of
     * android.database.SQLException, which matches the throws clause.
     */
    public void openDataBase() throws SQLException{
    	//Open the database
        String myPath = DB_PATH + DB_NAME;
    	myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
  
    }
 
    /**
     * Closes the connection from openDataBase, then lets the helper close any connection it opened
     * itself. The null check covers a close that comes before any open.
     */
    @Override
	public synchronized void close() {
 
    	    if(myDataBase != null)
    		    myDataBase.close();
    	    
    	    // The helper's close only acts on a database the helper opened, so this step is
    	    // separate from closing myDataBase.
    	    super.close();
 
	}
    
    @Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
 
	}
    
	/**
	 * Returns every Sync row, highest id first. Indexes 0 to 7 follow the SELECT list, so adding
	 * or reordering columns there means shifting the getString indexes below. An empty table gives
	 * an empty list, and NULL columns come back as null strings.
	 */
	public ArrayList<SyncStructure> getSyncs() {
		ArrayList<SyncStructure> arrResult = new ArrayList<SyncStructure>();
		openDataBase();
        Cursor c = myDataBase.rawQuery("SELECT id,serverid,description,typecode,communicationdirection,status,createdatetime,modifydatetime FROM Sync ORDER BY id DESC",null);
        // moveToFirst is false for an empty result, which skips the do-while. Otherwise each pass
        // reads the current row before moveToNext advances.
        if (c.moveToFirst()) {
            do {
                    SyncStructure objForm = new SyncStructure();
                    objForm.formID = c.getString(0);
                    objForm.formServerID = c.getString(1);
                    objForm.formDescription = c.getString(2);
                    objForm.formTypeCode = c.getString(3);
                    objForm.formCommunicationDirection = c.getString(4);
                    objForm.formStatus = c.getString(5);
                    objForm.formCreateDateTime = c.getString(6);
                    objForm.formModifyDateTime = c.getString(7);
                    arrResult.add(objForm);                        
            } while (c.moveToNext());
        }
		c.close();
        close();
        return arrResult;
	}
	
	/**
	 * Inserts one Sync row and returns its new row id. If anything inside the try throws, id keeps
	 * its starting value of 0.
	 */
	public long setSync(String serverid,String description,String typecode,String communicationdirection,String status) {
        openDataBase();
        long id = 0;
        try {
                // The 24-hour HH and zero-padded fields make these strings sort as text in time
                // order. The device's default time zone applies.
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                ContentValues insertValues = new ContentValues();
                
                // ContentValues are bound as parameters, so the text is stored as given and a null
                // argument stores NULL. If insert itself fails, it returns -1.
                insertValues.put("serverid", serverid);
                insertValues.put("description", description);
                insertValues.put("typecode", typecode);
                insertValues.put("communicationdirection", communicationdirection);
                insertValues.put("status", status);
                // One Date object is formatted for both columns, so a fresh row has identical
                // create and modify times.
                insertValues.put("createdatetime", sdf.format(date));
                insertValues.put("modifydatetime", sdf.format(date));
                               
                id = myDataBase.insert("Sync", null, insertValues);
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Same mapping as getSyncs but reads SyncLog, so both tables must have these eight columns in
	 * this order.
	 */
	public ArrayList<SyncStructure> getSyncLogs() {
		ArrayList<SyncStructure> arrResult = new ArrayList<SyncStructure>();
		openDataBase();
        Cursor c = myDataBase.rawQuery("SELECT id,serverid,description,typecode,communicationdirection,status,createdatetime,modifydatetime FROM SyncLog ORDER BY id DESC",null);
        if (c.moveToFirst()) {
            do {
                    SyncStructure objForm = new SyncStructure();
                    objForm.formID = c.getString(0);
                    objForm.formServerID = c.getString(1);
                    objForm.formDescription = c.getString(2);
                    objForm.formTypeCode = c.getString(3);
                    objForm.formCommunicationDirection = c.getString(4);
                    objForm.formStatus = c.getString(5);
                    objForm.formCreateDateTime = c.getString(6);
                    objForm.formModifyDateTime = c.getString(7);
                    arrResult.add(objForm);                        
            } while (c.moveToNext());
        }
		c.close();
        close();
        return arrResult;
	}
	
	/**
	 * ORDER BY id DESC with LIMIT 1 picks the highest id. The list therefore has one element, or
	 * none when SyncLog is empty, and the shared loop runs at most once.
	 */
	public ArrayList<SyncStructure> getLatestSyncLog() {
		ArrayList<SyncStructure> arrResult = new ArrayList<SyncStructure>();
		openDataBase();
        Cursor c = myDataBase.rawQuery("SELECT id,serverid,description,typecode,communicationdirection,status,createdatetime,modifydatetime FROM SyncLog ORDER BY id DESC LIMIT 1",null);
        if (c.moveToFirst()) {
            do {
                    SyncStructure objForm = new SyncStructure();
                    objForm.formID = c.getString(0);
                    objForm.formServerID = c.getString(1);
                    objForm.formDescription = c.getString(2);
                    objForm.formTypeCode = c.getString(3);
                    objForm.formCommunicationDirection = c.getString(4);
                    objForm.formStatus = c.getString(5);
                    objForm.formCreateDateTime = c.getString(6);
                    objForm.formModifyDateTime = c.getString(7);
                    arrResult.add(objForm);                        
            } while (c.moveToNext());
        }
		c.close();
        close();
        return arrResult;
	}
	
	/**
	 * Counterpart of setSync for SyncLog. The row it adds is what getLatestSyncLog returns until a
	 * later insert gets a higher id.
	 */
	public long setSyncLog(String serverid,String description,String typecode,String communicationdirection,String status) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                ContentValues insertValues = new ContentValues();
                
                insertValues.put("serverid", serverid);
                insertValues.put("description", description);
                insertValues.put("typecode", typecode);
                insertValues.put("communicationdirection", communicationdirection);
                insertValues.put("status", status);
                insertValues.put("createdatetime", sdf.format(date));
                insertValues.put("modifydatetime", sdf.format(date));
                               
                id = myDataBase.insert("SyncLog", null, insertValues);
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
		
	/**
	 * Empties SyncLog entirely. Nothing is bound, so no argument or escaping is involved.
	 */
	public long deleteSyncLog() {
        openDataBase();
        long id = 0;
        try {
	         // rawQuery only prepares the statement, and Android executes it when the cursor is
	         // first moved. The moveToFirst call below is therefore what performs the delete. A
	         // DELETE yields no rows, so the empty loop body never runs.
	         Cursor c = myDataBase.rawQuery("delete from SyncLog", null);
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Marks a working form as deleted by setting its status to D instead of removing the row.
	 * getWorkingForms with D still lists it, its components stay in WorkingFormComponents, and
	 * modifydatetime is not changed.
	 */
	public long deleteWorkingFormByID(String formid) {
        openDataBase();
        long id = 0;
        try {
	         // formid is bound through the argument array, so it needs no escaping. As with the
	         // other rawQuery writes, the update only takes effect once moveToFirst steps the
	         // cursor.
	         Cursor c = myDataBase.rawQuery("update WorkingForms set status = ? where id = ?", new String[] { "D", formid });
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Permanently removes every component row whose formid matches. The WorkingForms row itself is
	 * not touched here.
	 */
	public long deleteWorkingFormComponentsByFormID(String formid) {
        openDataBase();
        long id = 0;
        try {
	         // The bound argument is passed as text, and the delete runs when the cursor is moved.
	         Cursor c = myDataBase.rawQuery("delete from WorkingFormComponents where formid = ?", new String[] { formid });
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Returns all Servers rows, highest id first. The eleven columns map by position into
	 * ServerStructure, including cookie and securitytoken as stored.
	 */
	public ArrayList<ServerStructure> getServers() {
		ArrayList<ServerStructure> arrResult = new ArrayList<ServerStructure>();
		openDataBase();
        Cursor c = myDataBase.rawQuery("SELECT id,server,client,clientdescription,userfullname,cookie,securitytoken,status,pollingfrequency,createdatetime,modifydatetime FROM Servers ORDER BY id DESC",null);
        if (c.moveToFirst()) {
            do {
                    ServerStructure objForm = new ServerStructure();
                    objForm.formID = c.getString(0);
                    objForm.formServer = c.getString(1);
                    objForm.formClient = c.getString(2);
                    objForm.formClientDescription = c.getString(3);
                    objForm.formUserFullName = c.getString(4);
                    objForm.formCookie = c.getString(5);
                    objForm.formSecurityToken = c.getString(6);
                    objForm.formStatus = c.getString(7);
                    objForm.formPollingFrequency = c.getString(8);
                    objForm.formCreateDateTime = c.getString(9);
                    objForm.formModifyDateTime = c.getString(10);
                    arrResult.add(objForm);                        
            } while (c.moveToNext());
        }
		c.close();
        close();
        return arrResult;
	}
	
	/**
	 * Walks every row in descending id order and overwrites result on each pass. The value left is
	 * therefore the token of the lowest id: with ids 3, 2 and 1 it returns row 1's token. An empty
	 * table gives the empty string, and a NULL column gives null.
	 */
	public String getSecurityToken() {
		String result = "";
		openDataBase();
        Cursor c = myDataBase.rawQuery("SELECT securitytoken FROM Servers ORDER BY id DESC",null);
        if (c.moveToFirst()) {
            do {
                   result = c.getString(0);
            } while (c.moveToNext());
        }
		c.close();
        close();
        return result;
	}
	
	/**
	 * Only creates a fresh random UUID string. Nothing is stored here; saving it is done
	 * separately, for example through setSecurityToken.
	 */
	public String startServerSession() {
		return UUID.randomUUID().toString();
	}
       
    /**
     * Clears the token by writing an empty string to every Servers row. setSecurityToken opens and
     * closes its own connection for this.
     */
    public void endServerSession() {
       setSecurityToken("");
    }

	/**
	 * Has no WHERE clause, so every Servers row gets the same token and modifydatetime. A null
	 * token makes escapeField throw inside the try, so nothing is written and the method still
	 * returns normally.
	 */
	public void setSecurityToken(String securityToken) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {	
               // The statement is built as text, so each value goes through escapeField before
               // being placed between single quotes.
               myDataBase.execSQL("UPDATE Servers SET securitytoken='"+ escapeField(securityToken) +"', modifydatetime='"+escapeField(sdf.format(date))+"'");
        } catch (Exception e) {}
        
        close();
	}
	
	/**
	 * Updates the description and full name on every Servers row at once, with one shared
	 * modifydatetime.
	 */
	public void setServerDetails(String clientDescription,String userFullName) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {	
               myDataBase.execSQL("UPDATE Servers SET clientdescription='"+ escapeField(clientDescription) +"', userfullname='"+escapeField(userFullName)+"',modifydatetime='"+escapeField(sdf.format(date))+"'");
        } catch (Exception e) {}
        
        close();
	}
    
    /**
     * Stores the polling frequency as text on every Servers row. setServer starts new rows at 0.
     */
    public void setServerPollingFrequency(String pollingFrequency) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {   
               myDataBase.execSQL("UPDATE Servers SET pollingfrequency='"+ escapeField(pollingFrequency) +"',modifydatetime='"+escapeField(sdf.format(date))+"'");
        } catch (Exception e) {}
        
        close();
    }
	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal. For example it's
	 * becomes it''s, which SQLite reads back as it's. Other characters pass through unchanged, and
	 * a null value throws NullPointerException from replace.
	 */
	private String escapeField(String value) {
		return value.replace("'", "''");
	}
	
	/**
	 * Inserts one server row with the given login details and returns its row id, or 0 if the try
	 * throws. pollingfrequency always starts as the text 0 and is changed later by
	 * setServerPollingFrequency.
	 */
	public long setServer(String server, String client, String clientDescription, String userFullName, String cookie, String securitytoken, String status) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                ContentValues insertValues = new ContentValues();
                
                insertValues.put("server", server);
                insertValues.put("client", client);
                insertValues.put("userfullname", userFullName);
                insertValues.put("clientdescription", clientDescription);
                insertValues.put("cookie", cookie);
                insertValues.put("securitytoken", securitytoken);
                insertValues.put("status", status);
                insertValues.put("pollingfrequency", "0");
                insertValues.put("createdatetime", sdf.format(date));
                insertValues.put("modifydatetime", sdf.format(date));
                               
                id = myDataBase.insert("Servers", null, insertValues);
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
			
	/**
	 * Empties Servers. Like the other rawQuery deletes, the statement executes when moveToFirst
	 * steps the cursor. Afterwards getSecurityToken returns the empty string.
	 */
	public long deleteServers() {
        openDataBase();
        long id = 0;
        try {
	         Cursor c = myDataBase.rawQuery("delete from Servers", null);
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Returns all timesheets, highest id first. The ten columns map by position into
	 * TimesheetStructure.
	 */
	public ArrayList<TimesheetStructure> getWorkingTimesheets() {
        ArrayList<TimesheetStructure> arrResult = new ArrayList<TimesheetStructure>();
        openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,guid,code,title,onduty,notes,status,synced,createdatetime,modifydatetime FROM WorkingTimesheets ORDER BY id DESC",null);
		if (c.moveToFirst()) {
		    do {
		            TimesheetStructure objForm = new TimesheetStructure();
		            objForm.formID = c.getString(0);
		            objForm.formGUID = c.getString(1);
		            objForm.formCode = c.getString(2);
		            objForm.formTitle = c.getString(3);
		            objForm.formOnDuty = c.getString(4);
		            objForm.formNotes = c.getString(5);
		            objForm.formStatus = c.getString(6);
		            objForm.formSynced = c.getString(7);
		            objForm.formCreateDateTime = c.getString(8);
		            objForm.formModifyDateTime = c.getString(9);
		            arrResult.add(objForm);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * Takes at most three rows whose synced value is not Y. A NULL synced value makes the
	 * comparison NULL, so such rows are left out. There is no ORDER BY, so which three come back,
	 * and in what order, is left to SQLite.
	 */
	public ArrayList<TimesheetStructure> getWorkingTimesheetsNotSynchedWithLimit() {
        ArrayList<TimesheetStructure> arrResult = new ArrayList<TimesheetStructure>();
        openDataBase();
        Cursor c = myDataBase.rawQuery("SELECT id,guid,code,title,onduty,notes,status,synced,createdatetime,modifydatetime FROM WorkingTimesheets where synced != 'Y' LIMIT 3",null);
        if (c.moveToFirst()) {
            do {
                    TimesheetStructure objForm = new TimesheetStructure();
                    objForm.formID = c.getString(0);
                    objForm.formGUID = c.getString(1);
                    objForm.formCode = c.getString(2);
                    objForm.formTitle = c.getString(3);
                    objForm.formOnDuty = c.getString(4);
                    objForm.formNotes = c.getString(5);
                    objForm.formStatus = c.getString(6);
                    objForm.formSynced = c.getString(7);
                    objForm.formCreateDateTime = c.getString(8);
                    objForm.formModifyDateTime = c.getString(9);
                    arrResult.add(objForm);                        
            } while (c.moveToNext());
        }
		c.close();
        close();
        return arrResult;
	}
	
	/**
	 * Counts by stepping through the result one row at a time. It uses the same synced != 'Y'
	 * filter as getWorkingTimesheetsNotSynchedWithLimit, so both treat the same rows as pending.
	 * An empty result gives 0.
	 */
	public int getWorkingTimesheetsNotSynchedCount() {
		openDataBase();
		Cursor c =  myDataBase.rawQuery("SELECT id FROM WorkingTimesheets where synced != 'Y'", null);
		int count = 0;
		if (c.moveToFirst()) {
		    do {
		    	count += 1;
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return count;
	}

	/**
	 * Removes every timesheet whose synced value equals the argument; SQLite accepts == as =. For
	 * example, passing Y removes the rows marked as synced.
	 */
	public long deleteTimesheets(String synched) {
        openDataBase();
        long id = 0;
        try {
	         // The value is escaped and quoted rather than bound. The delete runs once moveToFirst
	         // steps the cursor.
	         Cursor c = myDataBase.rawQuery("delete from WorkingTimesheets where synced == '"+escapeField(synched)+"'", null);
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Highest id only, so the list holds at most one element. SQLite accepts the trailing
	 * semicolon.
	 */
	public ArrayList<TimesheetStructure> getLatestWorkingTimesheet() {
        ArrayList<TimesheetStructure> arrResult = new ArrayList<TimesheetStructure>();
        openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,guid,code,title,onduty,notes,status,synced,createdatetime,modifydatetime FROM WorkingTimesheets ORDER BY id DESC LIMIT 1;",null);
		if (c.moveToFirst()) {
		    do {
		            TimesheetStructure objForm = new TimesheetStructure();
		            objForm.formID = c.getString(0);
		            objForm.formGUID = c.getString(1);
		            objForm.formCode = c.getString(2);
		            objForm.formTitle = c.getString(3);
		            objForm.formOnDuty = c.getString(4);
		            objForm.formNotes = c.getString(5);
		            objForm.formStatus = c.getString(6);
		            objForm.formSynced = c.getString(7);
		            objForm.formCreateDateTime = c.getString(8);
		            objForm.formModifyDateTime = c.getString(9);
		            arrResult.add(objForm);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
        return arrResult;
	}
	
	/**
	 * Inserts one timesheet and returns its row id, or 0 if the try throws. Unlike setWorkingForm,
	 * the synced value comes from the caller.
	 */
	public long setWorkingTimesheet(String code, String title, String onDuty, String notes, String status, String synced) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                ContentValues insertValues = new ContentValues();
                
                // The guid is created here, so two inserts with identical arguments still get
                // different guids.
                insertValues.put("guid", UUID.randomUUID().toString());
                insertValues.put("code", code);
                insertValues.put("title", title);
                insertValues.put("onduty", onDuty);
                insertValues.put("notes", notes);
                insertValues.put("status", status);
                insertValues.put("synced", synced);
                insertValues.put("createdatetime", sdf.format(date));
                insertValues.put("modifydatetime", sdf.format(date));
                               
                id = myDataBase.insert("WorkingTimesheets", null, insertValues);
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Writes the status argument into the synced column, not the status column, and refreshes
	 * modifydatetime for the row with that id. Returns timesheetid unchanged whether or not a row
	 * matched.
	 */
	public String setWorkingTimesheetBySynchedAndTimesheetId(String status,String timesheetid) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {	
               myDataBase.execSQL("UPDATE WorkingTimesheets SET synced='"+ escapeField(status) +"',modifydatetime='"+escapeField(sdf.format(date))+"' WHERE id='"+ escapeField(timesheetid) +"'");
        } catch (Exception e) {}
        
        close();
        
        return timesheetid;
	}

	
	/**
	 * A non-null formStatus filters to that status; null returns every working form. Both branches
	 * list the highest id first. This SELECT has no type column, so formType is not set here,
	 * unlike getWorkingFormsByID.
	 */
	public ArrayList<FormStructure> getWorkingForms(String formStatus) {
		ArrayList<FormStructure> arrResult = new ArrayList<FormStructure>();
		openDataBase();
		Cursor c;
		if(formStatus != null) {
			// The status is escaped and placed in quotes. The null check above keeps escapeField
			// from receiving null.
			c =  myDataBase.rawQuery("SELECT id,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM WorkingForms WHERE status = '"+escapeField(formStatus)+"' ORDER BY id DESC",null);
		} else {
			c = myDataBase.rawQuery("SELECT id,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM WorkingForms ORDER BY id DESC",null);
		}
		if (c.moveToFirst()) {
		    do {
		            FormStructure objForm = new FormStructure();
		            objForm.formID = c.getString(0);
		            objForm.formGUID = c.getString(1);
		            objForm.formCode = c.getString(2);
		            objForm.formTitle = c.getString(3);
		            objForm.formStatus = c.getString(4);
		            objForm.formReason = c.getString(5);
		            objForm.formSynced = c.getString(6);
		            objForm.formCreateDateTime = c.getString(7);
		            objForm.formModifyDateTime = c.getString(8);
		            arrResult.add(objForm);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * Returns up to two working forms that are not marked Y and have the given status. escapeField
	 * is called outside any try here, so a null formStatus throws to the caller. Rows with a NULL
	 * synced value are left out.
	 */
	public ArrayList<FormStructure> getWorkingFormsNotSynchedWithLimit(String formStatus) {
	   	 ArrayList<FormStructure> arrResult = new ArrayList<FormStructure>();
	        openDataBase();
	        Cursor c = myDataBase.rawQuery("SELECT id,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM WorkingForms where synced != 'Y' AND status = '"+ escapeField(formStatus) +"' LIMIT 2",null);
	        if (c.moveToFirst()) {
	            do {
	                    FormStructure objForm = new FormStructure();
	                    objForm.formID = c.getString(0);
	                    objForm.formGUID = c.getString(1);
	                    objForm.formCode = c.getString(2);
	                    objForm.formTitle = c.getString(3);
	                    objForm.formStatus = c.getString(4);
	                    objForm.formReason = c.getString(5);
	                    objForm.formSynced = c.getString(6);
	                    objForm.formCreateDateTime = c.getString(7);
	                    objForm.formModifyDateTime = c.getString(8);
	                    arrResult.add(objForm);                        
	            } while (c.moveToNext());
	        }
			c.close();
	        close();
	        return arrResult;
			
	}
	
	/**
	 * Counts the same pending rows that getWorkingFormsNotSynchedWithLimit draws from.
	 */
	public int getWorkingFormsNotSynchedCount(String formStatus) {
		openDataBase();
		// String.valueOf turns a null formStatus into the four-letter text null. A null argument
		// therefore matches only rows whose status is that word, and does not throw.
		Cursor c =  myDataBase.rawQuery("SELECT id FROM WorkingForms where synced != 'Y' AND status = '"+escapeField(String.valueOf(formStatus))+"'", null);
		int count = 0;
		if (c.moveToFirst()) {
		    do {
		    	count += 1;
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return count;
	}
	
	/**
	 * Sets synced and status together for one form by id and refreshes modifydatetime. Returns
	 * formid unchanged.
	 */
	public String setWorkingFormBySynchedFormStatusAndFormId(String synced,String formstatus,String formid) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {	
               myDataBase.execSQL("UPDATE WorkingForms SET synced='"+ escapeField(synced) +"',status='"+escapeField(formstatus)+"',modifydatetime='"+escapeField(sdf.format(date))+"' WHERE id='"+ escapeField(formid) +"'");
        } catch (Exception e) {}
        
        close();
        
        return formid;
	}
	
	/**
	 * Inserts a MasterForms row with a new guid and synced fixed at Y. The returned row id can be
	 * passed as formidtemp to setNewMasterFormComponents so that components point at this row. The
	 * result is 0 if the try throws.
	 */
	public long setMasterForm(String code, String title, String status, String reason) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                ContentValues insertValues = new ContentValues();
                
                insertValues.put("guid", UUID.randomUUID().toString());
                insertValues.put("code", code);
                insertValues.put("title", title);
                insertValues.put("status", status);
                insertValues.put("reason", reason);
                insertValues.put("synced", "Y");
                insertValues.put("createdatetime", sdf.format(date));
                insertValues.put("modifydatetime", sdf.format(date));
                               
                id = myDataBase.insert("MasterForms", null, insertValues);
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
			

	/**
	 * Empties MasterForms and then resets its id counter. If the first statement throws, the
	 * second is skipped.
	 */
	public long deleteAllMasterForms() {
        openDataBase();
        long id = 0;
        try {
	         Cursor c = myDataBase.rawQuery("delete from MasterForms", null);
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
	         
	         // sqlite_sequence is where SQLite keeps AUTOINCREMENT counters. Removing this table's
	         // entry makes the next insert number from 1 again instead of continuing after the old
	         // highest id.
	         Cursor d = myDataBase.rawQuery("delete from sqlite_sequence where name='MasterForms'", null);
	         if (d.moveToFirst()) {
	             do {
	                     
	             } while (d.moveToNext());
	         }
	         d.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Inserts a working form with a new guid and synced set to N, so it counts as pending for
	 * getWorkingFormsNotSynchedWithLimit and getWorkingFormsNotSynchedCount. Returns the row id
	 * for linking components, or 0 if the try throws.
	 */
	public long setWorkingForm(String code, String title, String status, String reason) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                ContentValues insertValues = new ContentValues();
                
                insertValues.put("guid", UUID.randomUUID().toString());
                insertValues.put("code", code);
                insertValues.put("title", title);
                insertValues.put("status", status);
                insertValues.put("reason", reason);
                insertValues.put("synced", "N");
                insertValues.put("createdatetime", sdf.format(date));
                insertValues.put("modifydatetime", sdf.format(date));
                               
                id = myDataBase.insert("WorkingForms", null, insertValues);
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
     
    /**
     * Finds the form by guid rather than id, sets reason and status, and refreshes modifydatetime.
     * Returns formGUID unchanged.
     */
    public String setWorkingFormReasonMessageAndStatusByFormGUID(String formGUID,String message,String formstatus) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {   
               myDataBase.execSQL("UPDATE WorkingForms SET reason='"+ escapeField(message) +"',status='"+escapeField(formstatus)+"',modifydatetime='"+escapeField(sdf.format(date))+"' WHERE guid='"+ escapeField(formGUID) +"'");
        } catch (Exception e) {}
        
        close();
        
        return formGUID;
    }
	
	/**
	 * formidtemp is written into each row's formid. getWorkingFormComponentsByFormId and
	 * deleteWorkingFormComponentsByFormID later match on that column. Any GUID already in an input
	 * object is not read.
	 */
	public long setNewWorkingFormComponents(ArrayList<FormComponentStructure> arrFormComponents, long formidtemp) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                // Rows go in one at a time with no transaction; a null field is stored as NULL and
                // the loop goes on to the next row. The return value is the row id of the
                // last insert, or 0 for an empty list. All components share one timestamp, and
                // each gets a new GUID.
                for(FormComponentStructure objFormComponents: arrFormComponents){
                    ContentValues insertValues = new ContentValues();
                    
                    insertValues.put("formid", formidtemp);
                    insertValues.put("formComponentType", objFormComponents.formComponentType);
                    insertValues.put("formComponentGuid", UUID.randomUUID().toString());
                    insertValues.put("formComponentCode", objFormComponents.formComponentCode);
                    insertValues.put("formComponentClass", objFormComponents.formComponentClass);
                    insertValues.put("formComponentTitle", objFormComponents.formComponentTitle);
                    insertValues.put("formComponentIn", objFormComponents.formComponentIn);
                    insertValues.put("formComponentOut", objFormComponents.formComponentOut);
                    insertValues.put("displayorder", objFormComponents.formComponentDisplayorder);
                    insertValues.put("valid", objFormComponents.formComponentValid);
                    insertValues.put("synced", objFormComponents.formComponentSynced);
                    insertValues.put("createdatetime", sdf.format(date));
                    insertValues.put("modifydatetime", sdf.format(date));
                               
                    id = myDataBase.insert("WorkingFormComponents", null, insertValues);
                }
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Same steps as setNewWorkingFormComponents, writing into MasterFormComponents. formidtemp
	 * ties the rows to the master form that getMasterFormComponentsByFormId later asks for.
	 */
	public long setNewMasterFormComponents(ArrayList<FormComponentStructure> arrFormComponents, long formidtemp) {
        openDataBase();
        long id = 0;
        try {
                String myFormat = "yyyy-MM-dd HH:mm:ss";
                SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
                
                Date date = new Date();
                
                for(FormComponentStructure objFormComponents: arrFormComponents){
                    ContentValues insertValues = new ContentValues();
                    
                    insertValues.put("formid", formidtemp);
                    insertValues.put("formComponentType", objFormComponents.formComponentType);
                    insertValues.put("formComponentGuid", UUID.randomUUID().toString());
                    insertValues.put("formComponentCode", objFormComponents.formComponentCode);
                    insertValues.put("formComponentClass", objFormComponents.formComponentClass);
                    insertValues.put("formComponentTitle", objFormComponents.formComponentTitle);
                    insertValues.put("formComponentIn", objFormComponents.formComponentIn);
                    insertValues.put("formComponentOut", objFormComponents.formComponentOut);
                    insertValues.put("displayorder", objFormComponents.formComponentDisplayorder);
                    insertValues.put("valid", objFormComponents.formComponentValid);
                    insertValues.put("synced", objFormComponents.formComponentSynced);
                    insertValues.put("createdatetime", sdf.format(date));
                    insertValues.put("modifydatetime", sdf.format(date));
                               
                    id = myDataBase.insert("MasterFormComponents", null, insertValues);
                }
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Empties MasterFormComponents and resets its sqlite_sequence counter, the same way
	 * deleteAllMasterForms does for MasterForms.
	 */
	public long deleteAllMasterFormComponents() {
        openDataBase();
        long id = 0;
        try {
	         Cursor c = myDataBase.rawQuery("delete from MasterFormComponents", null);
	         if (c.moveToFirst()) {
	             do {
	                     
	             } while (c.moveToNext());
	         }
	         c.close();
	         
	         Cursor d = myDataBase.rawQuery("delete from sqlite_sequence where name='MasterFormComponents'", null);
	         if (d.moveToFirst()) {
	             do {
	                     
	             } while (d.moveToNext());
	         }
	         d.close();
        } catch (Exception e) {}
        
        close();
        
        return id;
	}
	
	/**
	 * Sets the answer text and valid flag of one component by id, then stamps the parent form
	 * given by formid with the same time. A change to a component therefore also moves its form's
	 * modifydatetime. Returns formComponentID unchanged.
	 */
	public String setWorkingFormComponentFormComponentOutByFormComponentIDAndValid(String formComponentOut,String formComponentID,String formValid,String formid) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {	
               myDataBase.execSQL("UPDATE WorkingFormComponents SET formComponentOut='"+ escapeField(formComponentOut) +"', valid='"+escapeField(formValid)+"', modifydatetime='"+escapeField(sdf.format(date))+"' WHERE id='"+ escapeField(formComponentID) +"'");
               // Uses the same formatted time as the component update above, so the component and
               // its form show matching modify times.
               myDataBase.execSQL("UPDATE WorkingForms SET modifydatetime='"+escapeField(sdf.format(date))+"' WHERE id='"+ escapeField(formid) +"'");
        } catch (Exception e) {}
        
        close();
        
        return formComponentID;
	}
	
	/**
	 * Changes only status and modifydatetime for one form; synced is left as it was. Returns
	 * formid unchanged.
	 */
	public String setWorkingFormStatusByFormIDAndStatus(String status,String formid) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {   
               myDataBase.execSQL("UPDATE WorkingForms SET status='"+ escapeField(status) +"',modifydatetime='"+escapeField(sdf.format(date))+"' WHERE id='"+ escapeField(formid) +"'");
        } catch (Exception e) {}
        
        close();
        
        return formid;
    }
    
    /**
     * Has no WHERE clause, so every working form gets the same status, synced value and time.
     * Returns the status argument.
     */
    public String setWorkingFormStatusAndSynchedAll(String status,String synced) {
        openDataBase();
        String myFormat = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat);
        Date date = new Date();
        try {   
               myDataBase.execSQL("UPDATE WorkingForms SET status='"+ escapeField(status) +"',synced='"+ escapeField(synced) +"',modifydatetime='"+escapeField(sdf.format(date))+"'");
        } catch (Exception e) {}
        
        close();
        
        return status;
    }
	
	
	
	/**
	 * Master forms come back lowest id first, unlike working forms. A null formStatus returns
	 * every row.
	 */
	public ArrayList<FormStructure> getMasterForms(String formStatus) {
		ArrayList<FormStructure> arrResult = new ArrayList<FormStructure>();
		openDataBase();
		Cursor c;
		if(formStatus != null) {
			c =  myDataBase.rawQuery("SELECT id,type,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM MasterForms WHERE status = '"+escapeField(formStatus)+"' ORDER BY id ASC",null);
		} else {
			c = myDataBase.rawQuery("SELECT id,type,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM MasterForms ORDER BY id ASC",null);
		}
		if (c.moveToFirst()) {
		    do {
		            FormStructure objForm = new FormStructure();
		            objForm.formID = c.getString(0);
		            objForm.formType = c.getString(1);
		            objForm.formGUID = c.getString(2);
		            objForm.formCode = c.getString(3);
		            objForm.formTitle = c.getString(4);
		            objForm.formStatus = c.getString(5);
		            objForm.formReason = c.getString(6);
		            objForm.formSynced = c.getString(7);
		            objForm.formCreateDateTime = c.getString(8);
		            objForm.formModifyDateTime = c.getString(9);
		            arrResult.add(objForm);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * Looks up one working form by a bound id. Unlike getWorkingForms, this SELECT includes type,
	 * so formType is filled. The list is empty when nothing matches.
	 */
	public ArrayList<FormStructure> getWorkingFormsByID(String id) {
		ArrayList<FormStructure> arrResult = new ArrayList<FormStructure>();
		openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,type,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM WorkingForms WHERE id = ?", new String[] { id });
		if (c.moveToFirst()) {
		    do {
		            FormStructure objForm = new FormStructure();
		            objForm.formID = c.getString(0);
		            objForm.formType = c.getString(1);
		            objForm.formGUID = c.getString(2);
		            objForm.formCode = c.getString(3);
		            objForm.formTitle = c.getString(4);
		            objForm.formStatus = c.getString(5);
		            objForm.formReason = c.getString(6);
		            objForm.formSynced = c.getString(7);
		            objForm.formCreateDateTime = c.getString(8);
		            objForm.formModifyDateTime = c.getString(9);
		            arrResult.add(objForm);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * Same lookup as getWorkingFormsByID, run against MasterForms.
	 */
	public ArrayList<FormStructure> getMasterFormsByID(String id) {
		ArrayList<FormStructure> arrResult = new ArrayList<FormStructure>();
		openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,type,guid,code,title,status,reason,synced,createdatetime,modifydatetime FROM MasterForms WHERE id = ?", new String[] { id });
		if (c.moveToFirst()) {
		    do {
		            FormStructure objForm = new FormStructure();
		            objForm.formID = c.getString(0);
		            objForm.formType = c.getString(1);
		            objForm.formGUID = c.getString(2);
		            objForm.formCode = c.getString(3);
		            objForm.formTitle = c.getString(4);
		            objForm.formStatus = c.getString(5);
		            objForm.formReason = c.getString(6);
		            objForm.formSynced = c.getString(7);
		            objForm.formCreateDateTime = c.getString(8);
		            objForm.formModifyDateTime = c.getString(9);
		            arrResult.add(objForm);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * Here guid comes before type in the SELECT, and the index reads below follow that order: 1 is
	 * guid and 2 is type. Change the two together.
	 */
	public ArrayList<FormStructure> getMasterFormsByCode(String code) {
		ArrayList<FormStructure> arrResult = new ArrayList<FormStructure>();
		openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,guid,type,code,title,status,reason,synced,createdatetime,modifydatetime FROM MasterForms WHERE code = '"+ escapeField(code) +"'",null);
		if (c.moveToFirst()) {
		    do {
		        FormStructure objForm = new FormStructure();
		        objForm.formID = c.getString(0);
		        objForm.formGUID = c.getString(1);
		        objForm.formType = c.getString(2);
		        objForm.formCode = c.getString(3);
		        objForm.formTitle = c.getString(4);
		        objForm.formStatus = c.getString(5);
		        objForm.formReason = c.getString(6);
		        objForm.formSynced = c.getString(7);
		        objForm.formCreateDateTime = c.getString(8);
		        objForm.formModifyDateTime = c.getString(9);
		        arrResult.add(objForm);
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * Returns the components of one master form in ascending displayorder. The fourteen columns
	 * map by position into FormComponentStructure.
	 */
	public ArrayList<FormComponentStructure> getMasterFormComponentsByFormId(String formID) {
		ArrayList<FormComponentStructure> arrResult = new ArrayList<FormComponentStructure>();
		openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,formid,formComponentType,formComponentGuid,formComponentCode,formComponentClass,formComponentTitle,formComponentIn,formComponentOut,displayorder,valid,synced,createdatetime,modifydatetime FROM MasterFormComponents WHERE formid = '"+escapeField(formID)+"' ORDER BY displayorder ASC",null);
		if (c.moveToFirst()) {
		    do {
		            FormComponentStructure objFormComponent = new FormComponentStructure();
		            objFormComponent.formComponentID = c.getString(0);
		            objFormComponent.formComponentFormID = c.getString(1);
		            objFormComponent.formComponentType = c.getString(2);
		            objFormComponent.formComponentGUID = c.getString(3);
		            objFormComponent.formComponentCode = c.getString(4);
		            objFormComponent.formComponentClass = c.getString(5);
		            objFormComponent.formComponentTitle = c.getString(6);
		            objFormComponent.formComponentIn = c.getString(7);
		            objFormComponent.formComponentOut = c.getString(8);
		            objFormComponent.formComponentDisplayorder = c.getString(9);
		            objFormComponent.formComponentValid = c.getString(10);
		            objFormComponent.formComponentSynced = c.getString(11);
		            objFormComponent.formComponentCreatedatetime = c.getString(12);
		            objFormComponent.formComponentModifydatetime = c.getString(13);
		            arrResult.add(objFormComponent);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}
	
	/**
	 * With includeHeadersInResults true, every component of the form is returned; with false, only
	 * rows whose formComponentType is DATA. Both branches sort by displayorder and open and close
	 * their own connection.
	 */
	public ArrayList<FormComponentStructure> getWorkingFormComponentsByFormId(String formID, boolean includeHeadersInResults) {
		ArrayList<FormComponentStructure> arrResult = new ArrayList<FormComponentStructure>();
		if(includeHeadersInResults) {
			openDataBase();
			Cursor c = myDataBase.rawQuery("SELECT id,formid,formComponentType,formComponentGuid,formComponentCode,formComponentClass,formComponentTitle,formComponentIn,formComponentOut,displayorder,valid,synced,createdatetime,modifydatetime FROM WorkingFormComponents WHERE formid = '"+escapeField(formID)+"' ORDER BY displayorder ASC",null);
			if (c.moveToFirst()) {
			    do {
			            FormComponentStructure objFormComponent = new FormComponentStructure();
			            objFormComponent.formComponentID = c.getString(0);
			            objFormComponent.formComponentFormID = c.getString(1);
			            objFormComponent.formComponentType = c.getString(2);
			            objFormComponent.formComponentGUID = c.getString(3);
			            objFormComponent.formComponentCode = c.getString(4);
			            objFormComponent.formComponentClass = c.getString(5);
			            objFormComponent.formComponentTitle = c.getString(6);
			            objFormComponent.formComponentIn = c.getString(7);
			            objFormComponent.formComponentOut = c.getString(8);
			            objFormComponent.formComponentDisplayorder = c.getString(9);
			            objFormComponent.formComponentValid = c.getString(10);
			            objFormComponent.formComponentSynced = c.getString(11);
			            objFormComponent.formComponentCreatedatetime = c.getString(12);
			            objFormComponent.formComponentModifydatetime = c.getString(13);
			            arrResult.add(objFormComponent);                        
			    } while (c.moveToNext());
			}
			c.close();
			close();
		} else {
			openDataBase();
			// escapeField leaves the fixed text DATA unchanged, since it contains no quote.
			Cursor c = myDataBase.rawQuery("SELECT id,formid,formComponentType,formComponentGuid,formComponentCode,formComponentClass,formComponentTitle,formComponentIn,formComponentOut,displayorder,valid,synced,createdatetime,modifydatetime FROM WorkingFormComponents WHERE formid = '"+ escapeField(formID) +"' AND formComponentType = '"+ escapeField("DATA") +"' ORDER BY displayorder ASC",null);
			if (c.moveToFirst()) {
			    do {
			            FormComponentStructure objFormComponent = new FormComponentStructure();
			            objFormComponent.formComponentID = c.getString(0);
			            objFormComponent.formComponentFormID = c.getString(1);
			            objFormComponent.formComponentType = c.getString(2);
			            objFormComponent.formComponentGUID = c.getString(3);
			            objFormComponent.formComponentCode = c.getString(4);
			            objFormComponent.formComponentClass = c.getString(5);
			            objFormComponent.formComponentTitle = c.getString(6);
			            objFormComponent.formComponentIn = c.getString(7);
			            objFormComponent.formComponentOut = c.getString(8);
			            objFormComponent.formComponentDisplayorder = c.getString(9);
			            objFormComponent.formComponentValid = c.getString(10);
			            objFormComponent.formComponentSynced = c.getString(11);
			            objFormComponent.formComponentCreatedatetime = c.getString(12);
			            objFormComponent.formComponentModifydatetime = c.getString(13);
			            arrResult.add(objFormComponent);                        
			    } while (c.moveToNext());
			}
			c.close();
			close();
		}
		return arrResult;
	}
	
	/**
	 * Reads one component by its id and returns a list that is empty when no row matches. The
	 * ORDER BY only matters if several rows share the id.
	 */
	public ArrayList<FormComponentStructure> getWorkingFormComponentByFormComponentId(String formComponentID) {
		ArrayList<FormComponentStructure> arrResult = new ArrayList<FormComponentStructure>();
		openDataBase();
		Cursor c = myDataBase.rawQuery("SELECT id,formid,formComponentType,formComponentGuid,formComponentCode,formComponentClass,formComponentTitle,formComponentIn,formComponentOut,displayorder,valid,synced,createdatetime,modifydatetime FROM WorkingFormComponents WHERE id = '"+escapeField(formComponentID)+"' ORDER BY displayorder ASC",null);
		if (c.moveToFirst()) {
		    do {
		            FormComponentStructure objFormComponent = new FormComponentStructure();
		            objFormComponent.formComponentID = c.getString(0);
		            objFormComponent.formComponentFormID = c.getString(1);
		            objFormComponent.formComponentType = c.getString(2);
		            objFormComponent.formComponentGUID = c.getString(3);
		            objFormComponent.formComponentCode = c.getString(4);
		            objFormComponent.formComponentClass = c.getString(5);
		            objFormComponent.formComponentTitle = c.getString(6);
		            objFormComponent.formComponentIn = c.getString(7);
		            objFormComponent.formComponentOut = c.getString(8);
		            objFormComponent.formComponentDisplayorder = c.getString(9);
		            objFormComponent.formComponentValid = c.getString(10);
		            objFormComponent.formComponentSynced = c.getString(11);
		            objFormComponent.formComponentCreatedatetime = c.getString(12);
		            objFormComponent.formComponentModifydatetime = c.getString(13);
		            arrResult.add(objFormComponent);                        
		    } while (c.moveToNext());
		}
		c.close();
		close();
		return arrResult;
	}

}
