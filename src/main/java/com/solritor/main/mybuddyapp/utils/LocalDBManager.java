/*
 * Keeps the app's local data in one SQLite database: devices, a tablet record, users,
 * organisations, Agora accounts, logs, predefined messages and a lazily created GenericBis table,
 * each mapped to and from its model class. Most methods use the shared `db` field without opening
 * anything. open(), isTabletEmpty(), isAgoraAccountEmpty() or checkBiTableAndOpen() must run first
 * to assign it, or those calls throw NullPointerException. updateTablet, updateLoginDate,
 * updateAgoraAccount, countLogs and getLogs fetch their own handle from the helper and close it
 * only when it is not the one held in the field. onCreate seeds ten predefined messages from
 * string resources resolved in the constructor.
 */
package com.solritor.main.mybuddyapp.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.solritor.main.mybuddyapp.R;
import com.solritor.main.mybuddyapp.models.AgoraAccount;
import com.solritor.main.mybuddyapp.models.Bi;
import com.solritor.main.mybuddyapp.models.Device;
import com.solritor.main.mybuddyapp.models.LogTablette;
import com.solritor.main.mybuddyapp.models.MessagePre;
import com.solritor.main.mybuddyapp.models.Organisme;
import com.solritor.main.mybuddyapp.models.Tablette;
import com.solritor.main.mybuddyapp.models.User;

import java.util.ArrayList;
import java.util.List;

public class LocalDBManager extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the file. Raising it sends
     * existing installs through onUpgrade rather than onCreate, so tables added to onCreate are
     * not built there.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "MyBuddyAppDB";

    /**
     * The shared handle used by most methods. It stays null until one of the opener methods
     * assigns it from getWritableDatabase().
     */
    SQLiteDatabase db;

    //Table MsgPre
    int bonjourId, merciId, pardonId, repeterId, auRevoirId, editerId;
    /**
     * Texts for the ten seed rows at positions 0 to 9. msg5 through msg9 are all loaded from the
     * same editer string.
     */
    String msg0, msg1, msg2, msg3, msg4, msg5, msg6, msg7, msg8, msg9;
    /**
     * position is the key that getMsgPre and setMessagePre search on; the autoincrement id is
     * never read back.
     */
    String sqlTableMsgPre = "create table msgPre (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "position INTEGER," +
            "message TEXT," +
            "resId INTEGER)";
    //table log
    String sqlTableLog = "create table log (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "uuidDevice TEXT," +
            "date TEXT," +
            "libelle TEXT," +
            "severite TEXT," +
            "type TEXT," +
            "version_os TEXT," +
            "tag TEXT)";
    //table user
    String sqlTableUser = "create table user (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "idUser INTEGER," +
            "identifiant TEXT," +
            "email TEXT ," +
            "mot_de_passe TEXT , " +
            "nom TEXT , " +
            "prenom TEXT ," +
            "login_date TEXT NOT NULL)";

    //table Organisme
    String sqlTableOrganisme = "create table organisme (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "ID_Organisme TEXT , " +
            "nom TEXT)";

    //Table agora_compte (Compte Agora)
    String sqlTableAgoraAccount = "create table agora_compte (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "ID_agoraAccount TEXT ," +
            "appID TEXT, " +
            "appCERTIFICATE TEXT , nom TEXT)";

    //Table devices
    String sqlTableDevice = "create table device (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "uid TEXT , " +
            "nom TEXT," +
            "organisme TEXT," +
            "statut TEXT," +
            "channel TEXT," +
            "rtc_token TEXT, " +
            "liaison_RTM TEXT, " +
            "liaison_channel TEXT , " +
            "Type_Streaming_device TEXT )";

    //Table tablette
    String sqlTableTablette = "create table tablette (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "ID_tablette TEXT ," +
            "nom TEXT , " +
            "prenom TEXT ," +
            "uid TEXT, " +
            "etat TEXT)";

    /**
     * Only records the name and version; SQLiteOpenHelper opens or creates the file later, on the
     * first getWritableDatabase or getReadableDatabase call. The message resources are resolved
     * here because onCreate receives only a database and has no Context.
     */
    public LocalDBManager(Context context)
    {
        // The null CursorFactory makes queries return the platform's default cursors.
        super(context, DB_NAME, null, DB_VERSION);

        Resources r = context.getResources();
        // getIdentifier looks a string resource up by name and returns 0 when none exists. These
        // ids are stored in the resId column so each seeded row can be tied back to its resource.
        bonjourId  = r.getIdentifier("msgpre_bonjour", "string", context.getPackageName());
        merciId    = r.getIdentifier("msgpre_merci", "string", context.getPackageName());
        pardonId   = r.getIdentifier("msgpre_pardon", "string", context.getPackageName());
        repeterId  = r.getIdentifier("msgpre_repeter", "string", context.getPackageName());
        auRevoirId = r.getIdentifier("msgpre_au_revoir", "string", context.getPackageName());
        editerId   = r.getIdentifier("msgpre_editer", "string", context.getPackageName());

        // Loads the localized texts through the generated R constants, so they follow the device
        // locale at the moment the database is first created.
        msg0 = context.getResources().getString(R.string.msgpre_bonjour);
        msg1 = context.getResources().getString(R.string.msgpre_merci);
        msg2 = context.getResources().getString(R.string.msgpre_pardon);
        msg3 = context.getResources().getString(R.string.msgpre_repeter);
        msg4 = context.getResources().getString(R.string.msgpre_au_revoir);
        msg5 = context.getResources().getString(R.string.msgpre_editer);
        msg6 = context.getResources().getString(R.string.msgpre_editer);
        msg7 = context.getResources().getString(R.string.msgpre_editer);
        msg8 = context.getResources().getString(R.string.msgpre_editer);
        msg9 = context.getResources().getString(R.string.msgpre_editer);
    }

    /**
     * Runs once, inside the first getWritableDatabase() call on a device with no database file.
     * GenericBis is not created here; checkBiTableAndOpen() adds it when needed.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(sqlTableDevice);
        db.execSQL(sqlTableTablette);
        db.execSQL(sqlTableUser);
        db.execSQL(sqlTableOrganisme);
        db.execSQL(sqlTableAgoraAccount);
        db.execSQL(sqlTableLog);

        //Creation et iniialisation des messages prédefinis
        db.execSQL(sqlTableMsgPre);
        // A single multi-row INSERT seeds the slots. For example, slot 0 becomes (0, msg0,
        // bonjourId), and slots 5 to 9 all get editerId.
        db.execSQL("INSERT INTO msgPre (position,message,resId) VALUES (0, \""+msg0+"\", "+bonjourId+"),(1, \""+msg1+"\", "+merciId+"),(2, \""+msg2+"\", "+pardonId+"),(3, \""+msg3+"\", "+repeterId+"),(4, \""+msg4+"\", "+auRevoirId+"),(5, \""+msg5+"\", "+editerId+"),(6, \""+msg6+"\", "+editerId+"),(7, \""+msg7+"\", "+editerId+"),(8, \""+msg8+"\", "+editerId+"),(9, \""+msg9+"\", "+editerId+")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * Assigns the shared handle and then counts users. The result is true when the user table has
     * no rows: on a fresh install the count is 0, so it returns true.
     */
    public Boolean open()
    {
        // This start value never survives, because both branches below overwrite it.
        Boolean Empty=false ;
        db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM user",null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        if(icount > 0) Empty = false;
        else Empty = true;
        return Empty;
    }

    /**
     * Reads the projected columns by index 0 to 2, in the order position, message, resId. It
     * returns null when no row has that position, for example position 10 after the seeding of 0
     * to 9.
     */
    public MessagePre getMsgPre(int position)
    {
        MessagePre messagePre;
        Cursor c = db.query("msgPre",new String[]{"position","message","resId"},"position=?",new String[]{String.valueOf(position)},null,null,null,null);

        if (c != null && c.getCount()>0)
        {
            c.moveToFirst();
            messagePre = new MessagePre();
            messagePre.setPosition(c.getInt(0));
            messagePre.setMessage(c.getString(1));
            messagePre.setResId(c.getInt(2));
            c.close();
        }
        else messagePre = null;

        return messagePre;
    }

    /**
     * Rewrites message and resId for every row with that position; the position itself is never
     * changed. It returns the number of rows updated, which is 0 for an unknown position.
     */
    public long setMessagePre(MessagePre messagePre)
    {
        ContentValues values = new ContentValues();
        values.put("message", messagePre.getMessage());
        values.put("resId", messagePre.getResId());
        return db.update("msgPre",values, "position= ?",new String[]{String.valueOf(messagePre.getPosition())});
    }

    /**
     * Also reassigns the shared handle, so it can act as the opener. It returns true only when the
     * tablette table has zero rows.
     */
    public boolean isTabletEmpty()
    {
        db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM tablette",null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        Log.i("TABLETTE-FLEET-V3","----icount---"+icount);
        if(icount>0) return false;
        else return true;
    }

    /**
     * Same pattern for agora_compte: it assigns the shared handle and returns true when there are
     * no rows.
     */
    public boolean isAgoraAccountEmpty()
    {
        db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT count(*) FROM agora_compte",null);
        cursor.moveToFirst();
        int icount = cursor.getInt(0);
        Log.i("TABLETTE-FLEET-V3","----icount---"+icount);

        if(icount>0) return false;
        else return true;
    }

    /**
     * Walks every device row. Index 0 (id) is skipped, and indexes 1 to 9 follow the column order
     * of sqlTableDevice from uid to Type_Streaming_device, so reordering or inserting columns
     * there shifts every getter. An empty table gives an empty list, not null.
     */
    public List<Device> getDevices()
    {
        String sqlQuery = "SELECT * FROM device";
        Cursor cursor = db.rawQuery(sqlQuery, null);
        List<Device> deviceList = new ArrayList<Device>();
        if (cursor.moveToFirst())
        {
            do
            {
                Device device = new Device();

                device.setUid(cursor.getString(1));
                device.setName(cursor.getString(2));
                device.setOrganisme(cursor.getString(3));
                device.setStatusConnexion(cursor.getString(4));
                device.setChannel(cursor.getString(5));
                device.setRtc_token(cursor.getString(6));
                device.setLiaison_RTM(cursor.getString(7));
                device.setLiaison_channel(cursor.getString(8));
                device.setTypeStreaming(cursor.getString(9));

                deviceList.add(device);
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return deviceList;
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 when the insert fails. uid has no
     * uniqueness constraint, so the same device can be stored twice.
     */
    public long addDevice(Device device)
    {
        ContentValues values = new ContentValues();

        values.put("uid", device.getUid());
        values.put("nom", device.getName());
        values.put("organisme", device.getOrganisme());
        values.put("statut", device.getStatusConnexion() );
        values.put("channel", device.getChannel());
        values.put("rtc_token", device.getRtc_token());
        values.put("liaison_RTM", device.getLiaison_RTM());
        values.put("liaison_channel", device.getLiaison_channel());
        values.put("Type_Streaming_device", device.getTypeStreaming());

        return  db.insert("device",null, values);
    }

    /**
     * Appends a tablet row and returns its row id, or -1 on failure.
     */
    public long addTablette(Tablette tablette)
    {
        ContentValues values = new ContentValues();
        values.put("ID_tablette",tablette.getID_tablette());
        values.put("nom",tablette.getNom());
        values.put("prenom",tablette.getPrenom());
        values.put("uid",tablette.getUid());
        values.put("etat",tablette.getEtat());
        return db.insert("tablette", null, values);
    }

    /**
     * Takes only the first row in table order. With an empty table it returns a Tablette whose
     * fields were never set, never null.
     */
    public Tablette getTablette()
    {
        String sqlQuery = "SELECT * FROM tablette";
        Cursor cursor = db.rawQuery(sqlQuery,null);

        Tablette tablette = new Tablette();

        if(cursor.moveToFirst())
        {
            tablette.setID_tablette(cursor.getString(1));
            tablette.setNom(cursor.getString(2));
            tablette.setPrenom(cursor.getString(3));
            tablette.setUid(cursor.getString(4));
            tablette.setEtat(cursor.getString(5));
        }
        cursor.close();
        return tablette;
    }

    /**
     * Sets nom and prenom on every row whose ID_tablette matches. The result is true however many
     * rows changed, including none.
     */
    public boolean updateTablet(String nomTab, String prenomTab, String ID_tablette)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv= new ContentValues();
        cv.put("nom",nomTab);
        cv.put("prenom",prenomTab);
        db.update("tablette",cv,"ID_tablette=? ",new String[]{ID_tablette});
        // The helper hands out one shared handle: it is closed only when open() did not set it.
        if (db != this.db) db.close();
        return true;
    }

    /**
     * Because setUser appends a row on each call, the highest id is the latest user. An empty
     * table yields an unfilled User.
     */
    public User getUser()
    {
        String sqlQuery = "SELECT * FROM user ORDER BY id DESC LIMIT 1"; //Get last user
        Cursor cursor = db.rawQuery(sqlQuery,null);

        User user = new User();
        if(cursor.moveToFirst())
        {
            user.setIdUser(cursor.getInt(1));
            user.setIdentifier(cursor.getString(2));
            user.setEmail(cursor.getString(3));
            user.setPassword(cursor.getString(4));
            user.setNom(cursor.getString(5));
            user.setPrenom(cursor.getString(6));
            // Column 7 is login_date; columns 1 to 7 follow the order of sqlTableUser.
            user.setLoginDate(cursor.getString(7));

        }
        cursor.close();
        return user;
    }

    /**
     * Appends instead of replacing, so earlier users stay in the table. login_date is NOT NULL, so
     * a null login date makes insert fail and return -1.
     */
    public long setUser(User user)
    {
        ContentValues values = new ContentValues();
        values.put("idUser", user.getIdUser());
        values.put("identifiant", user.getIdentifier());
        values.put("mot_de_passe", user.getPassword());
        values.put("email",user.getEmail());
        values.put("nom",user.getNom());
        values.put("prenom",user.getPrenom());
        values.put("login_date",user.getLoginDate() );

        return db.insert("user",null, values);
    }

    /**
     * There is no WHERE clause, so every user row gets the new date. String.valueOf turns a null
     * argument into the text "null", which still passes the NOT NULL rule.
     */
    public void updateLoginDate(String loginDate)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("UPDATE user SET login_date = ?", new Object[]{String.valueOf(loginDate)});
        if (db != this.db) db.close();
    }

    /**
     * Appends a row; getOrganisme later reads only the newest one.
     */
    public long setOrganisme(Organisme organisme)
    {
        ContentValues values = new ContentValues();
        values.put("ID_Organisme", organisme.getID());
        values.put("nom", organisme.getNom());

        return db.insert("organisme",null, values);
    }

    /**
     * Returns the most recently inserted organisation, or an empty Organisme when the table has no
     * rows.
     */
    public Organisme getOrganisme()
    {
        String sqlQuery = "SELECT * FROM organisme ORDER BY id DESC LIMIT 1";
        Cursor cursor = db.rawQuery(sqlQuery,null);
        Organisme organisme = new Organisme();
        if(cursor.moveToFirst())
        {
            organisme.setID(cursor.getString(1));
            organisme.setNom(cursor.getString(2));
        }
        cursor.close();

        return organisme;
    }

    /**
     * Appends an account row and returns its id, or -1; getAgoraAccount reads only the newest row.
     */
    public long setAgoraAccount(AgoraAccount agoraAccount)
    {
        ContentValues values = new ContentValues();
        values.put("ID_agoraAccount", agoraAccount.getAgoraAccount_ID());
        values.put("appID", agoraAccount.getAppID());
        values.put("appCERTIFICATE", agoraAccount.getAppCERTIFICATE());
        values.put("nom",agoraAccount.getNom());

        return db.insert("agora_compte",null, values);
    }

    /**
     * Columns 1 to 4 map to ID_agoraAccount, appID, appCERTIFICATE and nom. An empty table gives
     * an unfilled AgoraAccount.
     */
    public AgoraAccount getAgoraAccount()
    {
        String sqlQuery = "SELECT * FROM agora_compte ORDER BY id DESC LIMIT 1";
        Cursor cursor = db.rawQuery(sqlQuery,null);

        AgoraAccount agoraAccount = new AgoraAccount();
        if(cursor.moveToFirst())
        {
            agoraAccount.setAgoraAccount_ID(cursor.getString(1));
            agoraAccount.setAppID(cursor.getString(2));
            agoraAccount.setAppCERTIFICATE(cursor.getString(3));
            agoraAccount.setNom(cursor.getString(4));
        }
        cursor.close();

        return agoraAccount;
    }


    /**
     * Changes appID and appCERTIFICATE on rows matching ID_agoraAccount and leaves nom as it is.
     * It returns true whether or not any row matched.
     */
    public boolean updateAgoraAccount(String appID, String appCERTIFICATE, String ID_agoraAccount)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv= new ContentValues();
        cv.put("appID",appID);
        cv.put("appCERTIFICATE",appCERTIFICATE);
        db.update("agora_compte",cv,"ID_agoraAccount=? ",new String[]{ID_agoraAccount});
        if (db != this.db) db.close();
        return true;
    }


    /**
     * Closes the handle held in the field, so one of the opener methods must have run before this
     * is called.
     */
    @Override
    public void close()
    {
        db.close();
    }

    /**
     * Returns the first device whose uid matches, or an empty Device when none does. Column
     * indexes match getDevices.
     */
    public Device getDevice(String uidDevice)
    {
        String sqlQuery = "SELECT * FROM device WHERE uid = ?";
        Cursor cursor = db.rawQuery(sqlQuery,new String[]{String.valueOf(uidDevice)});

        Device device = new Device();
        if(cursor.moveToFirst())
        {
            device.setUid(cursor.getString(1));
            device.setName(cursor.getString(2));
            device.setOrganisme(cursor.getString(3));
            device.setStatusConnexion(cursor.getString(4));
            device.setChannel(cursor.getString(5));
            device.setRtc_token(cursor.getString(6));
            device.setLiaison_RTM(cursor.getString(7));
            device.setLiaison_channel(cursor.getString(8));
            device.setTypeStreaming(cursor.getString(9));
        }
        cursor.close();
        return device;
    }

    /**
     * Same lookup as getDevice, keyed on the channel column. Only the first matching row is used
     * when several devices share a channel.
     */
    public Device getDeviceUsingChannel(String channelName)
    {
        String sqlQuery = "SELECT * FROM device WHERE channel = ?";
        Cursor cursor = db.rawQuery(sqlQuery,new String[]{String.valueOf(channelName)});

        Device device = new Device();
        if(cursor.moveToFirst())
        {
            device.setUid(cursor.getString(1));
            device.setName(cursor.getString(2));
            device.setOrganisme(cursor.getString(3));
            device.setStatusConnexion(cursor.getString(4));
            device.setChannel(cursor.getString(5));
            device.setRtc_token(cursor.getString(6));
            device.setLiaison_RTM(cursor.getString(7));
            device.setLiaison_channel(cursor.getString(8));
            device.setTypeStreaming(cursor.getString(9));
        }
        cursor.close();
        return device;
    }

    /**
     * Empties the named table but keeps its schema. The name is placed straight into the
     * statement, so it must be an existing table such as "device".
     */
    public void deleteData(String tableName){
        db.execSQL("delete from "+ tableName);

    }


    //DB Logs from here
    public long countLogs(){
        // Closes the helper's handle after counting, unless the shared field holds it, as the Bi
        // count does.
        SQLiteDatabase database = this.getReadableDatabase();
        // queryNumEntries runs a SELECT COUNT(*) on the log table.
        long count = DatabaseUtils.queryNumEntries(database, "log");
        if (database != db) database.close();
        return count;
    }

    /**
     * The argument is placed verbatim between the parentheses of IN. It must be a comma-separated
     * id list: for example "3,7,9" deletes those three rows.
     */
    public void deleteSpecifiedLogs(String resultOfGettingIdsToDelete){
        db.execSQL("DELETE FROM log WHERE id IN ("+resultOfGettingIdsToDelete+")");
    }

    /**
     * The row id returned by insert is dropped, so a failed insert goes unnoticed by the caller.
     */
    public void addLog(LogTablette log){
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuidDevice",log.getUuidDevice());
        contentValues.put("date",log.getDate());
        contentValues.put("libelle",log.getLibelle());
        contentValues.put("severite",log.getSeverite());
        contentValues.put("type",log.getType());
        contentValues.put("version_os",log.getVersion_os());
        contentValues.put("tag",log.getTag());

        db.insert("log",null,contentValues);
    }

    /**
     * Runs whatever query the caller passes, so its columns must come back in log table order with
     * id first, as in "SELECT * FROM log". Indexes 0 to 7 are read into the LogTablette. The
     * nested finally blocks close the cursor and then the handle even if mapping throws.
     */
    public ArrayList<LogTablette> getLogs(String sqlQuery){
        ArrayList<LogTablette> listOfLog = new ArrayList<>();
        SQLiteDatabase database = this.getReadableDatabase();
        try{
            Cursor cursorLog = database.rawQuery(sqlQuery, null);
            try{
                if(cursorLog.moveToFirst()){
                    do{
                        LogTablette logTablette = new LogTablette();
                        logTablette.setId(cursorLog.getInt(0));
                        logTablette.setUuidDevice(cursorLog.getString(1));
                        logTablette.setDate(cursorLog.getString(2));
                        logTablette.setLibelle(cursorLog.getString(3));
                        logTablette.setSeverite(cursorLog.getString(4));
                        logTablette.setType(cursorLog.getString(5));
                        logTablette.setVersion_os(cursorLog.getString(6));
                        logTablette.setTag(cursorLog.getString(7));

                        listOfLog.add(logTablette);
                    } while (cursorLog.moveToNext());
                }
            } finally {
                try {
                    // Errors from closing are swallowed so that they cannot hide an exception
                    // thrown while reading rows.
                    cursorLog.close();
                } catch (Exception e){
                    // closing errors are ignored
                }
            }
        } finally {
            try {
                // Closes the handle only when it differs from the shared field, so an open shared
                // handle stays usable.
                if (database != db) database.close();
            } catch (Exception e){}
        }
        return listOfLog;
    }

    /**
     * Looks the name up in sqlite_master. Indexes and triggers carry their table's tbl_name, so
     * any entry for that table gives true. Try-with-resources closes the cursor on every path.
     */
    public boolean isTableExists(String tableName){
        String sqlQueryTableExists = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        try(Cursor cursorTable = db.rawQuery(sqlQueryTableExists,new String[]{String.valueOf(tableName)})){
            if (cursorTable!=null){
                if (cursorTable.getCount()>0){
                    cursorTable.close();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Assigns the shared handle and creates GenericBis when it is missing. It returns false when
     * the table was just created and true when it already existed. It must run before the Bi
     * methods, because onCreate does not build this table.
     */
    public boolean checkBiTableAndOpen(){
        db = this.getWritableDatabase();
        if (!isTableExists("GenericBis")){
            Log.i("TAG_BI_DEBUG","create table (GenericBis) ");
            db.execSQL(sqlTableGenericBis);
            return false;
        }
        return true;
    }

    //table of bis
    String sqlTableGenericBis = "create table GenericBis (id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "number TEXT," +
            "category TEXT," +
            "fullName TEXT UNIQUE," +
            "label TEXT," +
            "visibility TEXT," +
            "position TEXT)";

    /**
     * fullName is UNIQUE, so adding a second Bi with the same fullName makes insert return -1 and
     * nothing is logged. The position column is not written here and stays NULL until
     * updatePosition sets it.
     */
    public long addBi(Bi bi) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("number", bi.getNumber());
        contentValues.put("category", bi.getCategory());
        contentValues.put("fullName", bi.getFullName());
        contentValues.put("label", bi.getLabel());
        contentValues.put("visibility", bi.getVisibility());

        long id = db.insert("GenericBis", null, contentValues);
        if (id != -1) Log.i("TAG_BI_DEBUG", "addBi() : " + bi.toString());

        return id;
    }

    /**
     * The Bi constructor takes number, category and fullName from indexes 1 to 3; label,
     * visibility and position are set afterward. The whole list is logged on each call.
     */
    public List<Bi> getAllBis() {
        String sqlQuery = "SELECT * FROM GenericBis";

        Cursor cursorBis = db.rawQuery(sqlQuery, null);

        List<Bi> listOfBis = new ArrayList<>();

        if (cursorBis.moveToFirst()){
            do{
                Bi bi = new Bi(cursorBis.getString(1), cursorBis.getString(2), cursorBis.getString(3));
                bi.setLabel(cursorBis.getString(4));
                bi.setVisibility(cursorBis.getString(5));
                bi.setPosition(cursorBis.getString(6));
                listOfBis.add(bi);
            } while (cursorBis.moveToNext());
        }
        cursorBis.close();
        Log.i("TAG_BI_DEBUG", "getAllBis() ["+listOfBis.size()+"] : "+listOfBis.toString());
        return listOfBis;
    }

    /**
     * Keyed on fullName, which is UNIQUE, so at most one row changes.
     */
    public void updateLabel(Bi bi, String updatedLabel) {
        String sqlQuery = "UPDATE GenericBis SET label= ? WHERE fullName= ?";
        db.execSQL(sqlQuery, new Object[]{updatedLabel, String.valueOf(bi.getFullName())});
    }
    /**
     * Same fullName match as updateLabel. A null visibility is stored as the text "null" through
     * String.valueOf.
     */
    public void updateVisibility(Bi bi, String updatedVisibility) {
        String sqlQuery = "UPDATE GenericBis SET visibility= ? WHERE fullName= ?";
        db.execSQL(sqlQuery, new Object[]{String.valueOf(updatedVisibility), String.valueOf(bi.getFullName())});
    }
    /**
     * Counts rows through the shared handle and leaves it open, unlike countLogs.
     */
    public long countBis(){
        return DatabaseUtils.queryNumEntries(db, "GenericBis");
    }

    /**
     * to update position of a bi
     */
    public void updatePosition(Bi bi, String position) {
        // position is a TEXT column, so any SQL ordering on it compares strings: "10" sorts before
        // "9".
        String sqlQuery = "UPDATE GenericBis SET position= ? WHERE fullName= ?";
        db.execSQL(sqlQuery, new Object[]{String.valueOf(position), String.valueOf(bi.getFullName())});
    }

}
