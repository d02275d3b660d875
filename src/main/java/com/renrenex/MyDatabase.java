/*
 * Stores and queries an app's local SQLite data: posts, notifications, chat messages, map users,
 * group memberships and per-user sync timers, each in its own table of text columns. A caller
 * builds the object with a Context, calls open() to get the writable handle that every other
 * method uses through db, and calls close() when done. Many methods first run a "create table if
 * not exists" statement, so tables that onCreate does not make, or that dropTables removed, appear
 * on first use. Methods returning a Cursor leave closing it to the caller, while the counting
 * methods close their own.
 */
package com.renrenex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDatabase {
    /**
     * Sort clause used by most list queries; time is a text column, so rows sort by string
     * comparison of the stored time values and come out newest first only when those strings sort
     * that way as text.
     */
    public static String ORDER_BY = "time DESC";
    /**
     * Sorts by the autoincrement key, which grows with each insert, so rows come out
     * newest-inserted first regardless of their time value.
     */
    public static String ORDER_BY_AUTOID = "autoid DESC";
    public static int LIMIT = 30;
    /**
     * Column names shared by several tables; KEY_ID, GROUP_USERID and SYNC_KEY_ID all resolve to
     * the column name "id", and KEY_MID is a separate text column called "_id", not the integer
     * row key autoid.
     */
    static final String KEY_ID = "id";
    static final String KEY_AUTOID = "autoid";
    static final String KEY_NAME = "name";
    static final String KEY_POST = "post";
    static final String KEY_PIC = "pic";
    static final String KEY_IMG = "img";
    static final String KEY_TIME = "time";
    static final String KEY_MID = "_id";
    static final String KEY_CHAT = "chatkey";
    static final String KEY_IO = "io";
    static final String KEY_JID = "jid";
    static final String KEY_ANONNAME = "anonname";
    /**
     * status is not part of MESSAGE_DATABASE_CREATE; insertMessage and getSMSByStatus add it to
     * messagetable with ALTER TABLE when it is missing.
     */
    static final String KEY_STATUS = "status";


    /**
     * Group membership columns; GROUP_USERID reuses the name "id", so a grouptable row holds a
     * user id, a group id and a role.
     */
    static final String GROUP_ID = "groupid";
    static final String GROUP_ROLE = "role";
    static final String GROUP_USERID = "id";

    /* for sync users */
    static final String SYNCTABLE = "synctable";
    static final String SYNC_KEY_ID = "id";
    static final String SYNC_KEY_LASTSYNCBYUSER = "lastsyncbyuser";
    static final String SYNC_KEY_TIMER = "timer";
    static final String SYNC_LASTSENT = "lastsent";
    static final String SYNC_ACCEPTTIME = "accepttime";
    /**
     * Created only on demand by the sync methods, because onCreate does not run this statement.
     */
    private static final String SYNCTABLE_CREATE = "create table if not exists synctable (autoid integer primary key autoincrement,  "
            + KEY_ID + " text not null, "
            + SYNC_KEY_TIMER + " text not null,  "
            + SYNC_KEY_LASTSYNCBYUSER + " text not null, "
            + SYNC_LASTSENT + " text not null, "
            + SYNC_ACCEPTTIME + " text not null);";


    /**
     * smsleft is stored as text in both messagetable and mapusertable, like every other value in
     * these tables.
     */
    static final String KEY_SMSLEFT = "smsleft";
    static final String TAG = "DBAdapter";
    static final String DATABASE_NAME = "WemapDB";
    static final String DATABASE_TABLE = "geoposts";
    static final String MESSAGE_TABLE = "messagetable";
    static final String MAPUSER_TABLE = "mapusertable";
    static final String NOTIFICATION_TABLE = "notificationtable";
    static final String GROUP_TABLE = "grouptable";
    /**
     * Version passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade on the next
     * open of an existing file.
     */
    static final int DATABASE_VERSION = 1;
    /**
     * Unlike the other create statements this one has no "if not exists", so it succeeds only when
     * geoposts is absent, which holds inside onCreate for a new file.
     */
    static final String DATABASE_CREATE =
            "create table geoposts (autoid integer primary key autoincrement,  "
                    + KEY_ID + " text not null, "
                    + KEY_NAME + " text not null,  "
                    + KEY_PIC + " text not null, "
                    + KEY_POST + " text not null, "
                    + KEY_IMG + " text not null, "
                    + KEY_TIME + " text not null, "
                    + KEY_MID + " text not null);";
    /**
     * Same columns as geoposts; insertNotification and getLastNotificationLimit run this before
     * touching the table.
     */
    static final String NOTIFICATION_TABLE_CREATE =
            "create table if not exists notificationtable (autoid integer primary key autoincrement,  "
                    + KEY_ID + " text not null, "
                    + KEY_NAME + " text not null,  "
                    + KEY_PIC + " text not null, "
                    + KEY_POST + " text not null, "
                    + KEY_IMG + " text not null, "
                    + KEY_TIME + " text not null, "
                    + KEY_MID + " text not null);";
    /**
     * Message rows add the chat key, the io direction flag, smsleft and anonname to the post
     * columns; the status column is added later by ALTER TABLE.
     */
    static final String MESSAGE_DATABASE_CREATE =
            "create table if not exists messagetable (autoid integer primary key autoincrement,  "
                    + KEY_ID + " text not null, "
                    + KEY_NAME + " text not null,  "
                    + KEY_PIC + " text not null, "
                    + KEY_POST + " text not null, "
                    + KEY_IMG + " text not null, "
                    + KEY_TIME + " text not null, "
                    + KEY_MID + " text not null, "
                    + KEY_CHAT + " text not null, "
                    + KEY_IO + " text not null, "
                    + KEY_SMSLEFT + " text not null, "
                    + KEY_ANONNAME + " text not null);";
    /**
     * Map user rows carry the post columns plus anonname, smsleft and chatkey; a non-startchat
     * insertMapuser call leaves exactly one row for its id by deleting before inserting.
     */
    static final String MAPUSER_DATABASE_CREATE =
            "create table if not exists mapusertable (autoid integer primary key autoincrement,  "
                    + KEY_ID + " text not null, "
                    + KEY_NAME + " text not null,  "
                    + KEY_PIC + " text not null, "
                    + KEY_POST + " text not null, "
                    + KEY_IMG + " text not null, "
                    + KEY_TIME + " text not null, "
                    + KEY_MID + " text not null, "
                    + KEY_ANONNAME + " text not null, "
                    + KEY_SMSLEFT + " text not null, "
                    + KEY_CHAT + " text not null);";

    /**
     * Group membership table, created lazily by the group methods that run this statement.
     */
    static final String GROUP_DATABASE_CREATE =
            "create table if not exists grouptable (autoid integer primary key autoincrement,  "
                    + KEY_ID + " text not null, "
                    + GROUP_ID + " text not null,  "
                    + GROUP_ROLE + " text not null);";
    /**
     * Kept for the helper and for newChatKey, which passes it to ExtraClass.getMyId.
     */
    final Context context;
    DatabaseHelper DBHelper;
    /**
     * Null until open() assigns it, so calling any other method before open() fails with a
     * NullPointerException.
     */
    SQLiteDatabase db;

    /**
     * Builds only the helper; no file is opened or created until open().
     */
    public MyDatabase(Context ctx) {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    // ---opens the database---
    public MyDatabase open() throws SQLException {
        // getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade
        // when the stored version is lower than DATABASE_VERSION.
        db = DBHelper.getWritableDatabase();

        if (db.getVersion() == 1) {
        }
        // Returns this so a caller can chain, for example new MyDatabase(ctx).open().
        return this;
    }

    // ---closes the database---
    public void close() {
        // Closing the helper closes the shared handle, so db must not be used again until open()
        // is called once more.
        DBHelper.close();
    }


    // ---insert a contact into the database---
    public long insertContact(String id, String name, String pic, String post, String img, String time, String _id) {
        // Returns the new row's autoid from SQLiteDatabase.insert, or -1 when the insert fails, as
        // it does when any argument is null and breaks a not-null column.
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    // ---insert a notification into the database---
    public long insertNotification(String id, String name, String pic, String post, String img, String time, String _id) {
        // Ensures notificationtable exists, since onCreate does not create it.
        db.execSQL(NOTIFICATION_TABLE_CREATE);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        return db.insert(NOTIFICATION_TABLE, null, initialValues);
    }

    // ---insert a message into the database---
    public long insertMessage(String id, String name, String pic, String post, String img, String time, String _id, String chatkey, String io, String smsleft, String anon_name) {
        // Ensures messagetable exists before the column check and the insert below.
        db.execSQL(MESSAGE_DATABASE_CREATE);

        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ID, id);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_PIC, pic);
        initialValues.put(KEY_POST, post);
        initialValues.put(KEY_IMG, img);
        initialValues.put(KEY_TIME, time);
        initialValues.put(KEY_MID, _id);
        initialValues.put(KEY_CHAT, chatkey);
        initialValues.put(KEY_IO, io);
        initialValues.put(KEY_SMSLEFT, smsleft);
        initialValues.put(KEY_ANONNAME, anon_name);

        // add the status column if the table does not have it yet
        String selectTable = "PRAGMA table_info(messagetable)";
        Cursor tableInfoCursor = db.rawQuery(selectTable, null);
        boolean tabletoalter = true;
        while (tableInfoCursor.moveToNext()) {
            ExtraClass.console("cursor => " + tableInfoCursor.getString(1));
            if (tableInfoCursor.getString(1).equals("status")) {
                tabletoalter = false;
            }
        }
        tableInfoCursor.close();
        if (tabletoalter) {

            // Adds the status column to tables made from MESSAGE_DATABASE_CREATE; without it the
            // insert would fail whenever KEY_STATUS is put below. Example: a fresh messagetable
            // has twelve columns, none named status, so the first insert alters it and later
            // inserts skip the ALTER.
            db.execSQL("ALTER TABLE messagetable ADD status text");
        }



        // Only a message whose _id is "0" is marked pending; any other message keeps a NULL
        // status, so getSMSByStatus("pending") finds just the former.
        if (_id.equals("0")) {
            initialValues.put(KEY_STATUS, "pending");
        }

        // Returns the new autoid, or -1 on failure.
        return db.insert(MESSAGE_TABLE, null, initialValues);
    }

    // ---insert a group member into the database---
    public long insertGroupMember(String groupid, String id, String role) {
        // grouptable is created here on demand before the insert.
        db.execSQL(GROUP_DATABASE_CREATE);
        ContentValues initialValues = new ContentValues();
        initialValues.put(GROUP_ID, groupid);
        initialValues.put(GROUP_USERID, id);
        initialValues.put(GROUP_ROLE, role);

        // Nothing here prevents a second row for the same group and user; isGroupMember can be
        // called first to check.
        return db.insert(GROUP_TABLE, null, initialValues);

    }

    // ---delete group member based on userid---
    public void deleteGroupMember(String groupid, String userid) {
        // Removes every row matching both the user id and the group id; the same user's rows in
        // other groups stay.
        db.delete(GROUP_TABLE, GROUP_USERID + " = ? and " + GROUP_ID + " = ?", new String[]{userid, groupid});
    }

    // ---delete all group member for groupid---
    public void deleteAllGroupMember(String groupid) {
        db.execSQL(GROUP_DATABASE_CREATE);
        // Deletes every member row of the group, whatever the role.
        db.delete(GROUP_TABLE, GROUP_ID + " = ?", new String[]{groupid});
    }

    // ---check if group member with groupid and id exist ---
    public int isGroupMember(String groupid, String id) {
        db.execSQL(GROUP_DATABASE_CREATE);
        // Returns the number of matching rows, so 0 means not a member and a value above 1 means
        // duplicate rows exist.
        Cursor mCursor = db.rawQuery("SELECT groupid,id FROM grouptable" + " where groupid = ? and id = ?", new String[]{groupid, id});
        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    // ---gets all group members for groupid ---
    public Cursor getGroupMembers(String groupid) {
        db.execSQL(GROUP_DATABASE_CREATE);
        // Returns group id, user id and role for each member in table order, with no sorting.
        return db.query(GROUP_TABLE, new String[]{
                        GROUP_ID,
                        GROUP_USERID,
                        GROUP_ROLE},
                GROUP_ID + " = ?", new String[]{groupid}, null, null, null);
    }

    public void deleteAllMessages(String profileId) {
        // Deletes every message whose id column equals profileId, across all chat keys.
        db.delete(MESSAGE_TABLE, KEY_ID + " = ?", new String[]{profileId});

    }

    public void dropTables() {
        // Drops message, map user and group data; the first two tables are recreated right away,
        // grouptable returns only when a group method runs its create statement, and the new
        // messagetable lacks status until insertMessage or getSMSByStatus adds it.
        db.execSQL("DROP TABLE IF EXISTS 'messagetable'");
        db.execSQL("DROP TABLE IF EXISTS 'mapusertable'");
        db.execSQL("DROP TABLE IF EXISTS 'grouptable'");
        db.execSQL(MESSAGE_DATABASE_CREATE);
        db.execSQL(MAPUSER_DATABASE_CREATE);
    }

    /**
     * Merges new values for a map user with those already stored and then either updates two
     * fields or rewrites the whole row.
     */
    public void insertMapuser(String id, String name, String pic, String post, String anonname, String smsleft, String img, String time, String _id, String chat_key, String insertType) {
        db.execSQL(MAPUSER_DATABASE_CREATE);
        Cursor c = getMapUser(id);
        // Each empty argument takes the stored value from the first row whose column is not empty.
        // Example: stored name "Ana", a call with name "" and post "hi" keeps name "Ana" and uses
        // post "hi"; img and _id are never filled from storage.
        if (c.moveToFirst()) {
            do {
                if (name.isEmpty()) {
                    name = c.getString(1);
                }

                if (anonname.isEmpty()) {
                    anonname = c.getString(2);
                }
                if (smsleft.isEmpty()) {
                    smsleft = c.getString(3);
                }
                if (post.isEmpty()) {
                    post = c.getString(4);
                }
                if (time.isEmpty()) {
                    time = c.getString(5);
                }
                if (pic.isEmpty()) {
                    pic = c.getString(6);
                }
                if (chat_key.isEmpty()) {
                    chat_key = c.getString(7);
                }


            } while (c.moveToNext());
        }
        c.close();
        // startchat changes only smsleft and anonname on existing rows for the id and inserts
        // nothing, so it has no effect when the user is not stored yet.
        if (insertType.equals("startchat")) {
            db.execSQL("update mapusertable set smsleft=? , anonname=? where id=?", new Object[]{smsleft, anonname, id});
        } else {
            // Any other insertType deletes all rows for the id and inserts one merged row, which
            // gets a new, higher autoid and so moves to the end of getLastMapUserLimit's ascending
            // order.
            deleteMapUser(id);
            ContentValues initialValues = new ContentValues();
            initialValues.put(KEY_ID, id);
            initialValues.put(KEY_NAME, name);
            initialValues.put(KEY_PIC, pic);
            initialValues.put(KEY_POST, post);
            initialValues.put(KEY_ANONNAME, anonname);
            initialValues.put(KEY_SMSLEFT, smsleft);
            initialValues.put(KEY_IMG, img);
            initialValues.put(KEY_TIME, time);
            initialValues.put(KEY_MID, _id);
            initialValues.put(KEY_CHAT, chat_key);
            db.insert(MAPUSER_TABLE, null, initialValues);

        }
    }

    // ---deletes a particular contact---
    public boolean deleteContact(long rowId) {
        // Returns true when at least one geoposts row with that id was deleted.
        return db.delete(DATABASE_TABLE, KEY_ID + "=" + rowId, null) > 0;
    }

    // ---deletes a particular map user---
    public boolean deleteMapUser(String rowId) {
        // Removes every row with that id and reports whether any existed.
        return db.delete(MAPUSER_TABLE, KEY_ID + " = ?", new String[]{rowId}) > 0;
    }

    // ---deletes syncTime for user---
    public boolean deleteSyncUser(String rowId) {
        // Ensures the sync table exists so the delete works on a fresh database.
        db.execSQL(SYNCTABLE_CREATE);
        return db.delete(SYNCTABLE, KEY_ID + " = ?", new String[]{rowId}) > 0;
    }

    // ---retrieves all the contacts---
    public Cursor getAllContacts() {
        // Returns all posts sorted by ORDER_BY, with columns in the order listed here.
        return db.query(DATABASE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID},
                null,
                null,
                null, null, ORDER_BY);
    }

    // ---retrieves all the sync users---
    public Cursor getAllSyncUsers() {
        // Columns come back as id, timer, lastsyncbyuser, lastsent, accepttime, autoid,
        // newest-inserted row first.
        db.execSQL(SYNCTABLE_CREATE);
        return db.query(SYNCTABLE, new String[] {
                        KEY_ID,
                        SYNC_KEY_TIMER,
                        SYNC_KEY_LASTSYNCBYUSER,
                        SYNC_LASTSENT,
                        SYNC_ACCEPTTIME,
                        KEY_AUTOID},
                null,
                null,
                null, null, ORDER_BY_AUTOID);
    }

    // ---retrieves the latest posts---
    public Cursor getLastPostLimit(String LIMIT) {
        // LIMIT is used as the text of SQLite's LIMIT clause, so "30" returns the first thirty
        // rows and "30,10" skips thirty and returns ten.
        return db.query(DATABASE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID},
                null,
                null,
                null, null, ORDER_BY, LIMIT);
    }

    // ---retrieves the latest notifications---
    public Cursor getLastNotificationLimit(String LIMIT) {
        // Creates the notification table if needed so a fresh install yields an empty cursor
        // instead of an error.
        db.execSQL(NOTIFICATION_TABLE_CREATE);
        return db.query(NOTIFICATION_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID},
                null,
                null,
                null, null, ORDER_BY, LIMIT);
    }
    // ---retrieves 40 older notifications after SKIPROW rows---
    public Cursor getOldNotifications(int SKIPROW) {
        // SQLite reads LIMIT a,b as skip a rows and return b, so SKIPROW 40 returns rows 41 to 80
        // by time, newest first.
        return db.rawQuery("SELECT id,name,pic,post,img,time,_id FROM notificationtable ORDER BY time DESC LIMIT " + SKIPROW + ",40", null);
    }
    // ---retrieves the latest messages---
    public Cursor getLastMessageLimit(String LIMIT) {
        // Returns the newest messages across all chats, eleven columns in the order listed.
        db.execSQL(MESSAGE_DATABASE_CREATE);
        return db.query(MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                null,
                null,
                null, null, ORDER_BY, LIMIT);
    }
    // ---retrieves the messages before particular time---
    public Cursor getLastMessageTime(String TIME) {
        // Rows whose time equals TIME are excluded; passing the time of the oldest row already
        // shown loads the next 40 older ones.
        db.execSQL(MESSAGE_DATABASE_CREATE);
        return db.query(MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_TIME + " < ?",
                new String[]{TIME},
                null, null, ORDER_BY, "40");
    }
    // ---retrieves the latest messages grouped by user id---
    public Cursor getDistinctLastMessageLimit(String LIMIT) {
        // Grouping by id yields one row per user; no aggregate is used, so SQLite picks which
        // message of each group fills the other columns, and groups are then sorted by that row's
        // time.
        db.execSQL(MESSAGE_DATABASE_CREATE);
        return db.query(true, MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                null,
                null,
                KEY_ID, null, ORDER_BY, LIMIT);
    }

    // ---retrieves incoming messages grouped by chatkey---
    public Cursor getIncomingMessages(String LIMIT) {
        // Only rows with io 1 are considered, one per chat key, then sorted and limited as in
        // getDistinctLastMessageLimit.
        db.execSQL(MESSAGE_DATABASE_CREATE);
        return db.query(true, MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_IO + " = 1",
                null,
                KEY_CHAT, null, ORDER_BY, LIMIT);
    }

    /**
     * Same grouping as getIncomingMessages but keeps only rows whose io flag is 3.
     */
    public Cursor getGroups(String LIMIT) {
        db.execSQL(MESSAGE_DATABASE_CREATE);
        return db.query(true, MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_IO + " = 3",
                null,
                KEY_CHAT, null, ORDER_BY, LIMIT);
    }

    // ---retrieves outgoing messages (io flag 0) grouped by chatkey---
    public Cursor getOutgoingMessages(String LIMIT) {
        // Grouped one row per chat key and sorted newest first by the chosen row's time, as in
        // getIncomingMessages.
        db.execSQL(MESSAGE_DATABASE_CREATE);
        return db.query(true, MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_IO + " = 0",
                null,
                KEY_CHAT, null, ORDER_BY, LIMIT);
    }

    // ---retrieves search results for mapusers---
    public Cursor textSearch(String searchTerm) {
        db.execSQL(MESSAGE_DATABASE_CREATE);
        db.execSQL(MAPUSER_DATABASE_CREATE);
        // The term is wrapped in %, so "an" matches names containing it anywhere such as "Dana";
        // SQLite's LIKE ignores ASCII case, and a % or _ inside the term acts as a wildcard.
        return db.rawQuery("SELECT id,name,pic,post,img,time,_id,chatkey,smsleft,anonname FROM mapusertable where name LIKE ?", new String[]{"%" + searchTerm + "%"});
    }

    // ---retrieves the messages of a chat---
    public Cursor getChatKeySMS(String LIMIT, String chatkey) {
        db.execSQL(MESSAGE_DATABASE_CREATE);
        // Messages of one chat ordered by autoid, newest inserted first, ignoring their time
        // values; LIMIT works as in getLastPostLimit.
        return db.query(MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_CHAT + " = ?",
                new String[]{chatkey},
                null, null, ORDER_BY_AUTOID, LIMIT);
    }
    /**
     * Returns messages with the given status in no set order, first adding the status column when
     * messagetable lacks it so the query can name KEY_STATUS.
     */
    public Cursor getSMSByStatus(String status) {



        db.execSQL(MESSAGE_DATABASE_CREATE);

        // add the status column if the table does not have it yet
        String selectTable = "PRAGMA table_info(messagetable)";
        Cursor tableInfoCursor = db.rawQuery(selectTable, null);
        boolean tabletoalter = true;
        while (tableInfoCursor.moveToNext()) {

            if (tableInfoCursor.getString(1).equals("status")) {
                tabletoalter = false;
            }
        }
        tableInfoCursor.close();
        if (tabletoalter) {

            // Same check as in insertMessage; rows written before the column existed hold NULL
            // status, which no "= ?" comparison matches.
            db.execSQL("ALTER TABLE messagetable ADD status text");
        }



        // Unlike the other message queries, the result includes status as its twelfth column.
        return db.query(MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME,
                        KEY_STATUS},
                KEY_STATUS + " = ?",
                new String[]{status},
                null, null, null, null);
    }
    // ---retrieves 20 messages of a chat after SKIPROW rows---
    public Cursor getChatKeySMSSkip(String SKIPROW, String chatkey) {
        db.execSQL(MESSAGE_DATABASE_CREATE);
        // Both the chat key and the offset are bound as parameters; SKIPROW "20" returns rows 21
        // to 40 of the chat, newest-inserted first.
        return db.rawQuery("SELECT id,name,pic,post,img,time,_id,chatkey,io,smsleft,anonname FROM messagetable WHERE chatkey=? ORDER BY autoid DESC LIMIT ?,20", new String[]{chatkey, SKIPROW});
    }
    // ---retrieves the messages of a user before particular time---
    @Deprecated
    public Cursor getIndividualSMSTime(String TIME, String id) {
        db.execSQL(MESSAGE_DATABASE_CREATE);
        // Same paging as getLastMessageTime but only for messages whose id equals the given id.
        return db.query(MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_TIME + " < ? and " + KEY_ID + " = ?",
                new String[]{TIME, id},
                null, null, ORDER_BY, "40");
    }

    // ---retrieves all the distinct messages before particular time---
    public Cursor getDistinctLastMessageTime(String TIME) {

        db.execSQL(MESSAGE_DATABASE_CREATE);
        // One row per id among messages older than TIME, at most 40 groups, chosen and sorted as
        // in getDistinctLastMessageLimit.
        return db.query(true, MESSAGE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_CHAT,
                        KEY_IO,
                        KEY_SMSLEFT,
                        KEY_ANONNAME},
                KEY_TIME + " < ?",
                new String[]{TIME},
                KEY_ID, null, ORDER_BY, "40");
    }

    // ---retrieves the map users---
    public Cursor getLastMapUserLimit(String LIMIT) {
        db.execSQL(MAPUSER_DATABASE_CREATE);
        // Sorted by autoid ascending, so the map user inserted or rewritten longest ago comes
        // first.
        return db.query(MAPUSER_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID,
                        KEY_ANONNAME,
                        KEY_SMSLEFT,
                        KEY_CHAT},
                null,
                null,
                null, null, KEY_AUTOID + " ASC", LIMIT);
    }
    // ---retrieves one map user after SKIPROW rows---
    public Cursor getOldLastMapUserLimit(int SKIPROW) {
        // Returns a single row, the map user at position SKIPROW+1 when sorted by time newest
        // first; SKIPROW 0 gives the newest.
        return db.rawQuery("SELECT id,name,pic,post,img,time,_id FROM mapusertable ORDER BY time DESC LIMIT " + SKIPROW + ",1", null);
    }


    // ---counts the close group members---
    public int closeGroupNumber() {

        // Counts map-user rows whose _id column equals 15; the cursor is closed here and only the
        // count is returned.
        Cursor mCursor = db.rawQuery("SELECT _id FROM mapusertable" + " where _id = 15", null);


        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    // ---counts messages of a user with the same time---
    public int duplicateMessageCheck(String userid, String posttime) {

        // A result above 0 means a message from that user with exactly that time string is already
        // stored.
        Cursor mCursor = db.rawQuery("SELECT id,time FROM messagetable" + " where id = ? and time = ?", new String[]{userid, posttime});


        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    // ---checks whether a user is in the close group---
    public int isIncloseGroup(String id) {

        // Returns 1 or more when the user has a row with _id 15, and 0 otherwise.
        Cursor mCursor = db.rawQuery("SELECT _id FROM mapusertable" + " where _id = 15 and id = ?", new String[]{id});


        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    public Cursor getMapUser(String id) {
        // Creates the table if needed before the lookup.
        db.execSQL(MAPUSER_DATABASE_CREATE);

        // This column order (id, name, anonname, smsleft, post, time, pic, chatkey) is what
        // insertMapuser's indices 1 to 7 rely on; the caller closes the cursor.
        Cursor mCursor = db.rawQuery("SELECT id,name,anonname,smsleft,post,time,pic,chatkey FROM mapusertable" + " where id = ?", new String[]{id});


        return mCursor;
    }

    // ---get chatkey user information if any blank get message info---
    public JSONObject getChatKeyUserData(String chatkey) {
        // Looks up the chat key in mapusertable first and falls back to messagetable only when no
        // map user has it; an unknown key yields an empty object.
        JSONObject jsonObject = new JSONObject();

        Cursor c = db.rawQuery("SELECT id,name,anonname,smsleft,post,time,pic,chatkey FROM mapusertable where chatkey = ?", new String[]{chatkey});
        if (c.moveToFirst()) {
            // With several rows each pass overwrites the same keys, so the last row read supplies
            // the values; a null column removes its key, since JSONObject.put drops a name mapped
            // to null.
            do {

                ExtraClass.console(c.getString(0) + c.getString(2) + c.getString(3) + c.getString(4));
                try {
                    // Keys are filled by cursor index: 0 id, 1 name, 6 pic, 2 anonname, 3 smsleft.
                    jsonObject.put("id", c.getString(0));
                    jsonObject.put("name", c.getString(1));
                    jsonObject.put("pic", c.getString(6));
                    jsonObject.put("anonname", c.getString(2));
                    jsonObject.put("smsleft", c.getString(3));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while (c.moveToNext());
        } else {
            Cursor previousChat = db.rawQuery("SELECT id,name,anonname,smsleft,post,time,pic,chatkey FROM messagetable where chatkey = ?", new String[]{chatkey});
            if (previousChat.moveToFirst()) {
                do {

                    ExtraClass.console(previousChat.getString(0) + previousChat.getString(2) + previousChat.getString(3) + previousChat.getString(4));
                    try {
                        jsonObject.put("id", previousChat.getString(0));
                        jsonObject.put("name", previousChat.getString(1));
                        jsonObject.put("pic", previousChat.getString(6));
                        jsonObject.put("anonname", previousChat.getString(2));
                        jsonObject.put("smsleft", previousChat.getString(3));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } while (previousChat.moveToNext());
            }
            previousChat.close();
        }
        // c stays open through the fallback branch and is closed here in both cases.
        c.close();

        return jsonObject;
    }

    public void updateSMSLeft(String chatKey, String smsLeft) {
        // Changes smsleft on every map user sharing the chat key.
        db.execSQL("update mapusertable set smsleft=? where chatkey=?", new Object[]{smsLeft, chatKey});
    }
    public void updatePendingMessage(String chatKey, String status) {
        // Sets the status of every message in the chat, whatever its current status.
        db.execSQL("update messagetable set status=? where chatkey=?", new Object[]{status, chatKey});
    }

    public void newChatKey(String mobileno) {
        // The key joins the ExtraClass.getMyId value, the mobile number and the
        // ExtraClass.timestamp() value with underscores, so repeated calls give the same contact a
        // new key; smsleft and anonname are reset to empty strings on rows whose id is mobileno.
        String newChatKey = ExtraClass.getMyId(context) + "_" + mobileno + "_"
                + ExtraClass.timestamp();
        db.execSQL("update mapusertable set chatkey=?,smsleft='',anonname='' where id=?", new Object[]{newChatKey, mobileno});
    }
    // ---retrieves search results for mapusers---
    public Cursor mapUserTextSearch(String text)

    {
        // Returns nine columns ending with anonname and smsleft for names containing the text
        // anywhere; the caller closes the cursor.
        return db.rawQuery("SELECT id,name,pic,post,img,time,_id,anonname,smsleft FROM mapusertable where name LIKE ?", new String[]{"%" + text + "%"});

    }
    // ---retrieves search results for mapusers---
    public Cursor mapUserTextSearchSkip(int SKIPROW, String text)

    {
        // Returns at most one match, the one at offset SKIPROW; with no ORDER BY the order is
        // whatever SQLite yields, so paging relies on that order staying the same between calls.
        return db.rawQuery("SELECT id,name,pic,post,img,time,_id,anonname,smsleft FROM mapusertable where name LIKE ? LIMIT " + SKIPROW + ",1", new String[]{"%" + text + "%"});

    }

    public Cursor getSyncUser(String id) {
        // Creates synctable if missing, then returns the sync rows for that id.
        db.execSQL(SYNCTABLE_CREATE);
        return db.rawQuery("SELECT id,timer,lastsyncbyuser,lastsent,accepttime FROM synctable" + " where id = ?", new String[]{id});
    }


    public Cursor closeGroupMembers() {

        // Returns every column, so indices follow mapusertable's declared order starting with
        // autoid at 0.
        return db.rawQuery("SELECT * FROM mapusertable where _id = 15", null);

    }

    public Cursor getLastTime(String TIME) {
        // Posts strictly older than TIME, up to 40, newest first, for paging the geoposts list.
        return db.query(DATABASE_TABLE, new String[] {
                        KEY_ID,
                        KEY_NAME,
                        KEY_PIC,
                        KEY_POST,
                        KEY_IMG,
                        KEY_TIME,
                        KEY_MID},
                KEY_TIME + " < ?",
                new String[]{TIME},
                null, null, ORDER_BY, "40");
    }

    // ---retrieves a particular contact---
    public Cursor getContact(long rowId) throws SQLException {
        // The id column is compared with rowId written into the clause as a number, and only id
        // and name are returned.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {
                                KEY_ID,
                                KEY_NAME},
                        KEY_ID + "=" + rowId,
                        null,
                        null, null, null, null);
        if (mCursor != null) {
            // Positions the cursor on its first row; for an empty result moveToFirst returns false
            // and the caller must check before reading.
            mCursor.moveToFirst();
        }
        return mCursor;
    }

    // ---updates a contact---
    public boolean updateContact(long rowId, String name,
                                 String email) {
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, name);
        // Only name changes; returns true when at least one row with that id was updated.
        return db.update(DATABASE_TABLE, args,
                KEY_ID + "=" + rowId, null) > 0;
    }


    /**
     * Opens the database file by name and version and creates the starting tables; the
     * notification, group and sync tables are left to the methods that use them.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Any SQLException is printed and not rethrown; statements after the failing one in
            // this block do not run.
            try {
                db.execSQL(DATABASE_CREATE);
                db.execSQL(MESSAGE_DATABASE_CREATE);
                db.execSQL(MAPUSER_DATABASE_CREATE);

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                              int newVersion) {
            // Logs the version change and reruns onCreate on the existing file.
            Log.w(TAG, "Upgrading database from version " + oldVersion
                    + " to "
                    + newVersion + ", which will destroy all old data");


            onCreate(db);
        }



    }
}
