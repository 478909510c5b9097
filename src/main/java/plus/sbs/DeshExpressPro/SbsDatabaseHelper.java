/*
 * Keeps a local SQLite database of services, modes, rates, saved numbers and notices. onCreate
 * builds the five tables, and onUpgrade drops and rebuilds them all, so a schema version bump
 * erases every stored row, saved numbers and notices included. Insert methods return true unless
 * SQLite reports failure, and clear methods empty a whole table; together they let a table be
 * refilled from scratch. Query methods return an open Cursor that the caller must read and close.
 */
package plus.sbs.DeshExpressPro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SbsDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Database file sbs_pro at schema version 2; raising the version makes onUpgrade run on the
     * next open.
     */
    public SbsDatabaseHelper(Context context) {
        // Creating a database
        super(context, "sbs_pro", null, 2);
    }

    /**
     * Runs when the database file does not yet exist, or from onUpgrade. Each table has an
     * autoincrement ID. The integer columns receive text from the insert methods, which SQLite's
     * numeric affinity stores as integers when the text is a plain number.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Query for the creating Table
        // Services Table
        db.execSQL("create table services " + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,TITLE TEXT,TYPE INTEGER,STATUS INTEGER," +
                "MIN_AMOUNT INTEGER,MAX_AMOUNT INTEGER,REQUIRED_PIN INTEGER,REQUIRED_NID INTEGER,REQUIRED_NIDNAME INTEGER,CID INTEGER,CATID INTEGER,ASET TEXT,OPT_TYPE INTEGER,NSET TEXT)");
        // Modes Table
        db.execSQL("create table modes " + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,MODE_ID INTEGER,MODE_NAME TEXT,SERVICE_ID INTEGER)");
        // Rates Table
        db.execSQL("create table rates " + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,SERVICE_ID INTEGER,TYPE INTEGER,PREFIX TEXT,RATE REAL,COMMISSION REAL,CHARGE REAL,STATUS INTEGER,NAME TEXT,CID INTEGER,OID INTEGER,OP_NAME TEXT,TYPE_NAME TEXT)");
        // Saved Numbers Table
        db.execSQL("create table numbers " + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,NUMBER TEXT)");
        // Notice Table
        db.execSQL("create table notice " + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,TIME TEXT,SUBJECT TEXT,MESSAGE TEXT,NOTICE_ID TEXT,NOTICE_STATUS TEXT)");
    }

    @Override //Recreate The Table when needed to update
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS lets the upgrade proceed even if a table is missing. oldVersion and newVersion
        // are not read, so every upgrade path does the same full reset.
        db.execSQL("DROP TABLE IF EXISTS services");
        db.execSQL("DROP TABLE IF EXISTS modes");
        db.execSQL("DROP TABLE IF EXISTS rates");
        db.execSQL("DROP TABLE IF EXISTS numbers");
        db.execSQL("DROP TABLE IF EXISTS notice");
        onCreate(db);
    }

    // Inserting data to the Services Table
    public boolean insertService (String title,String type, String status,String minAmount, String maxAmount, String requiredPin,String requiredNid,String requiredNidName,String cid,String catid,String aset,String optType,String nset) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("TITLE", title);
        contentValues.put("TYPE", type);
        contentValues.put("STATUS", status);
        contentValues.put("MIN_AMOUNT", minAmount);
        contentValues.put("MAX_AMOUNT", maxAmount);
        contentValues.put("REQUIRED_PIN", requiredPin);
        contentValues.put("REQUIRED_NID", requiredNid);
        contentValues.put("REQUIRED_NIDNAME", requiredNidName);
        contentValues.put("CID", cid);
        contentValues.put("CATID", catid);
        contentValues.put("ASET", aset);
        contentValues.put("OPT_TYPE", optType);
        contentValues.put("NSET", nset);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long result = db.insert("services",null ,contentValues);
        db.close(); // Close the database connection
        // The boolean only tells -1 apart from a real row id; the id itself is not returned.
        if(result == -1) {
            return false;
        }
        else {
            return true;
        }
    }
    // Inserting data to the Modes Table
    public boolean insertMode (String modeId,String modeName, String serviceId) {
        // No foreign key links SERVICE_ID to services, so clearing one table leaves the other's
        // rows in place.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("MODE_ID", modeId);
        contentValues.put("MODE_NAME", modeName);
        contentValues.put("SERVICE_ID", serviceId);
        long result = db.insert("modes",null ,contentValues);
        db.close(); // Close the database connection
        if(result == -1) {
            return false;
        }
        else {
            return true;
        }
    }

    // Inserting data to the Rates Table
    public boolean insertRate (String serviceId , String type , String prefix , String rate, String commission, String charge,String status,String name,String cid,String oid,String opName,String typeName) {
        // RATE, COMMISSION and CHARGE go into REAL columns, so a string like "2.5" is stored as
        // the number 2.5.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("SERVICE_ID", serviceId);
        contentValues.put("TYPE", type);
        contentValues.put("PREFIX", prefix);
        contentValues.put("RATE", rate);
        contentValues.put("COMMISSION", commission);
        contentValues.put("CHARGE", charge);
        contentValues.put("STATUS", status);
        contentValues.put("NAME", name);
        contentValues.put("CID", cid);
        contentValues.put("OID", oid);
        contentValues.put("OP_NAME", opName);
        contentValues.put("TYPE_NAME", typeName);
        long result = db.insert("rates",null,contentValues);
        db.close(); // Close the database connection
        if(result == -1) {
            return false;
        }
        else {
            return true;
        }
    }
    // Inserting data to the notice Table
    public boolean insertNotice (String time,String subject, String message,String noticeid,String status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("TIME", time);
        contentValues.put("SUBJECT", subject);
        contentValues.put("MESSAGE", message);
        contentValues.put("NOTICE_ID", noticeid);
        contentValues.put("NOTICE_STATUS", status);
        long result = db.insert("notice",null ,contentValues);
        if(result == -1) {
            return false;
        }
        else {
            return true;
        }
    }
    // Query For Getting the Titles By Type
    public Cursor queryTitlesByType(String type) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // Values are bound through ? placeholders rather than spliced into the SQL text.
        String sql = "SELECT TITLE FROM " + "services" + " WHERE TYPE=?";
        // String.valueOf on a String resolves to the Object overload, so a null type becomes the
        // text "null" rather than a null binding.
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(type)});
        return cursor;
    }
    // Query For Getting the Modes
    public Cursor queryModes(String serviceId) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        String sql = "SELECT MODE_ID,MODE_NAME FROM modes WHERE SERVICE_ID=?";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(serviceId)});
        return cursor;
    }

    // Query For Getting Prefixes
    public Cursor queryPrefixes(String serviceId , String type) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // Rows whose TYPE is -1 apply to every type, so the requested type's prefixes come back
        // together with those wildcard rows; duplicate prefixes are not removed.
        String sql = "SELECT PREFIX FROM rates WHERE SERVICE_ID=? AND (TYPE=? OR TYPE='-1')";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(serviceId), String.valueOf(type)});
        return cursor;
    }
    // Query For Getting Rates
    public Cursor queryRates(String serviceId , String type , String prefix) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // Same -1 wildcard on TYPE, narrowed to one exact prefix.
        String sql = "SELECT RATE, COMMISSION, CHARGE, STATUS FROM rates WHERE SERVICE_ID=? AND (TYPE=? OR TYPE='-1') AND PREFIX=?";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(serviceId), String.valueOf(type), String.valueOf(prefix)});
        return cursor;
    }
    // Query For Getting All Rates
    public Cursor queryAllRates() {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        String sql = "SELECT SERVICE_ID, TYPE, PREFIX, RATE, COMMISSION, CHARGE, STATUS, NAME,OP_NAME,TYPE_NAME FROM rates";
        Cursor cursor = mainDB.rawQuery(sql, null);
        return cursor;
    }
    // Query For Getting All Services
    public Cursor queryAllServices() {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // There is no ORDER BY, so row order is whatever SQLite yields.
        String sql = "SELECT TITLE, TYPE, STATUS, CID, CATID, OPT_TYPE FROM services";
        Cursor cursor = mainDB.rawQuery(sql, null);
        return cursor;
    }

    // Query For Getting Rate Details (Rate, Commission, Charge, Status)
    public Cursor queryRateDetails(String serviceId , String type , String prefix, String countryId,String operatorId) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // TYPE and OID both accept -1 as a wildcard, and the ordering puts specific rows first.
        // For operator 5 with rows of OID 5 and OID -1, the OID 5 row sorts first. Within one OID,
        // a type above -1 sorts before type -1, so the first row is the most specific match.
        String sql = "SELECT RATE, COMMISSION, CHARGE, STATUS FROM rates WHERE SERVICE_ID=? AND (TYPE=? OR TYPE='-1') AND PREFIX=? AND CID=? AND (OID=? OR OID='-1') ORDER BY OID DESC,TYPE DESC";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(serviceId), String.valueOf(type), String.valueOf(prefix), String.valueOf(countryId), String.valueOf(operatorId)});
        return cursor;
    }
    // Query For Getting Requirements
    public Cursor queryRequirementsByType(String type) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // Returns one row per service of the given type, with its REQUIRED_PIN, REQUIRED_NID and
        // REQUIRED_NIDNAME values and its ASET text.
        String sql = "SELECT REQUIRED_PIN,REQUIRED_NID,REQUIRED_NIDNAME,ASET FROM services WHERE TYPE=?";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(type)});
        return cursor;
    }
    // Query For Getting Cid By Type
    public Cursor queryCidByType(String type) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // One CID per matching service; several services sharing a type give several rows.
        String sql = "SELECT CID FROM services WHERE TYPE=?";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(type)});
        return cursor;
    }
    // Query For Getting Nset By Type
    public Cursor queryNsetByType(String type) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        String sql = "SELECT NSET FROM services WHERE TYPE=?";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(type)});
        return cursor;
    }
    // Query For Getting TITLE BY CATID
    public Cursor queryServicesByCategory(String catId,String catId2) {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // Takes two category ids and returns services in either one; passing the same id twice
        // covers a single category.
        String sql = "SELECT TITLE, TYPE FROM services WHERE CATID=? OR CATID=?";
        Cursor cursor = mainDB.rawQuery(sql, new String[]{String.valueOf(catId), String.valueOf(catId2)});
        return cursor;
    }

    // Query For Getting Notice
    public Cursor queryNotices() {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        // Highest ID first, which is the most recently inserted notice.
        String sql = "SELECT * FROM notice ORDER BY ID DESC";
        Cursor cursor = mainDB.rawQuery(sql, null);
        return cursor;
    }

    // Query To save a number to the Contacts
    public boolean insertNumber (String number){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("NUMBER", number);
        long result = db.insert("numbers",null ,contentValues);
        db.close(); // Close the database connection
        if(result == -1) {
            return false;
        }
        else {
            return true;
        }
    }
    // Query to Get all the save numbers
    public Cursor queryNumbers() {
        SQLiteDatabase mainDB = this.getWritableDatabase();
        String sql = "SELECT NUMBER FROM numbers";
        // There is no ORDER BY, and duplicates come back as separate rows.
        Cursor cursor = mainDB.rawQuery(sql, null);
        return cursor;
    }


    /******************** deleteNumberRow ********************/
    public void deleteNumber(String deleteNumber) {
        SQLiteDatabase database = this.getWritableDatabase();
        // Removes every row holding that exact number, so duplicates all go at once.
        String sql = "DELETE FROM numbers WHERE NUMBER=?";
        database.execSQL(sql, new Object[]{String.valueOf(deleteNumber)});
        database.close();
    }
    /******************** deleteNumberRows ********************/
    public void clearNumbers() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "DELETE FROM numbers";
        database.execSQL(sql);
        database.close();
    }

    /******************** deleteNoticeRows ********************/
    public void clearNotices() {
        SQLiteDatabase database = this.getWritableDatabase();
        // Empties the table without dropping it. AUTOINCREMENT keeps its counter in
        // sqlite_sequence, so new notices still get higher IDs than deleted ones and ORDER BY ID
        // DESC stays newest-first.
        String sql = "DELETE FROM notice";
        database.execSQL(sql);
    }

    /******************** deleteModeRows ********************/
    public void clearModes() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "DELETE FROM modes";
        database.execSQL(sql);
        database.close();
    }

    /******************** delete All Services ********************/
    public void clearServices() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "DELETE FROM services";
        database.execSQL(sql);
        database.close();
    }

    /******************** delete All Rates ********************/
    public void clearRates() {
        SQLiteDatabase database = this.getWritableDatabase();
        String sql = "DELETE FROM rates";
        database.execSQL(sql);
        database.close();
    }
}
