/*
 * Stores requests and their chat messages in a SQLite database with two tables, requests and msgs,
 * where a message links to its request only through the request's accessHash text. Requests are
 * turned into rows by requestValues and back by cursorToRequest, and messages by messageValues and
 * cursorToMessage. Both readers go by column position, so the CREATE statements and the ALTER
 * steps in onUpgrade fix the column order. Every write method closes the database after its
 * statement. A conversation counts as closed once it holds the "Conversation closed." message or
 * has been silent for two days; isClosed decides this and getActiveRequests uses it, while
 * getMessages and countUnreadMessages leave that marker message out.
 */
package cz.melletro.flowerchecker.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cz.melletro.flowerchecker.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.ListIterator;
import java.util.List;

public class RequestDatabase extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade on existing installs; a new column needs both an entry in the
     * CREATE statement and a matching ALTER step there.
     */
    private final static int DATABASE_VERSION = 7;

    /**
     * ALTER TABLE ADD COLUMN appends at the end, and onUpgrade adds the columns in the same order
     * they have here, so upgraded and fresh tables end up with the same positions that
     * cursorToRequest reads.
     */
    private static final String CREATE_REQUEST_TABLE = "CREATE TABLE requests ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "server_id INT, "
            + "question TEXT, "
            + "images TEXT, "
            + "gps VARCHAR(50), "
            + "created LONG, "
            + "updated LONG, "
            + "answer VARCHAR(255), "
            + "url VARCHAR(255), "
            + "note TEXT, "
            + "state int NOT NULL DEFAULT '0', "
            + "accessHash VARCHAR(255), "
            + "answerHash VARCHAR(255), "
            + "structuredanswer TEXT, "
            + "sureness INT, "
            + "botanistname VARCHAR(255),"
            + "plant_type INT, "
            + "seencount INT"
            + ");";
    /**
     * Column positions 0 to 5 are what cursorToMessage reads; readed holds 0 or 1.
     */
    private static final String CREATE_MSG_TABLE = "CREATE TABLE msgs ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + "requestAccessHash VARCHAR(255), "
            + "timestamp LONG, "
            + "text TEXT, "
            + "who VARCHAR(255), "
            + "readed INT "
            + ");";

    public RequestDatabase(Context context) {
        super(context, "flower_checker", null, DATABASE_VERSION);
    }

    /**
     * Indices follow CREATE_MSG_TABLE, so the query must select all columns, which the null
     * projection in the callers does.
     */
    private Message cursorToMessage(Cursor cursor) {
        Message msg = new Message();
        msg.setId(cursor.getInt(0));
        msg.setRequestAccessHash(cursor.getString(1));
        msg.setTimestamp(cursor.getLong(2));
        msg.setText(cursor.getString(3));
        msg.setWho(cursor.getString(4));
        msg.setReaded(cursor.getInt(5));
        return msg;
    }

    /**
     * Indices 0..17 follow the column order of CREATE_REQUEST_TABLE, and the query must select
     * all columns. Images are stored as one ';'-joined string, so a path containing ';' comes back
     * split in two.
     */
    private Request cursorToRequest(Cursor cursor) {
        // A request saved with no images stores an empty string, and TextUtils.split returns an
        // empty array for it, so the list comes back empty.
        String[] images = TextUtils.split(cursor.getString(3), ";");
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, images);
        // gpsPrecision has no column, so a request read back here always has it null, and gps
        // holds the joined "lat lon" text.
        Request request = new Request(cursor.getString(2),
                cursor.getString(4),
                list);
        request.setServerId(cursor.getInt(1));
        request.setId(cursor.getInt(0));
        request.setCreated(cursor.getLong(5));
        request.setUpdated(cursor.getInt(6));
        request.setAnswer(cursor.getString(7));
        request.setUrl(cursor.getString(8));
        // setNote turns a stored empty string or "null" text back into null.
        request.setNote(cursor.getString(9));
        request.setState(cursor.getInt(10));
        request.setAccessHash(cursor.getString(11));
        request.setAnswerHash(cursor.getString(12));
        request.setStructuredAnswer(cursor.getString(13));
        request.setSureness(cursor.getInt(14));
        request.setBotanistName(cursor.getString(15));
        request.setPlantType(cursor.getInt(16));
        request.setSeenCount(cursor.getInt(17));
        return request;
    }

    /**
     * id is left out so that SQLite assigns the AUTOINCREMENT key on insert.
     */
    private ContentValues messageValues(Message msg) {
        ContentValues values = new ContentValues();
        values.put("requestAccessHash", msg.getRequestAccessHash());
        values.put("timestamp", msg.getTimestamp());
        values.put("text", msg.getText());
        values.put("who", msg.getWho());
        values.put("readed", msg.getReaded());
        return values;
    }

    /**
     * Used for both insert and update; id is left out so an update never changes the key, and
     * gpsPrecision is not written.
     */
    private ContentValues requestValues(Request request) {
        ContentValues values = new ContentValues();
        values.put("server_id", request.getServerId());
        values.put("question", request.getQuestion());
        // Paths are joined with ';', which cursorToRequest splits apart again.
        values.put("images", TextUtils.join(";", request.getImages()));
        values.put("gps", request.getGps());
        values.put("created", request.getCreated());
        values.put("updated", request.getUpdated());
        values.put("answer", request.getAnswer());
        values.put("url", request.getUrl());
        values.put("note", request.getNote());
        values.put("state", request.getState());
        values.put("accessHash", request.getAccessHash());
        values.put("answerHash", request.getAnswerHash());
        values.put("structuredanswer", request.getStructuredAnswer());
        values.put("sureness", request.getSureness());
        values.put("botanistname", request.getBotanistName());
        values.put("plant_type", request.getPlantType());
        values.put("seencount", request.getSeenCount());
        return values;
    }

    public void updateRequest(Request request) {
        // An unsaved request is first inserted, which sets its id; the update below then writes
        // the same values to that new row.
        if (request.getId() == 0) {
            this.insertRequest(request);
        }
        ContentValues values = requestValues(request);
        SQLiteDatabase db = this.getWritableDatabase();
        db.update("requests", values, "id=" + String.valueOf(request.getId()), null);
        db.close();
    }

    public boolean allAccepted() {
        // With limit 1 the list holds at most the first row in queryRequests order, so the result
        // depends on that request alone; an empty table gives false.
        List<Request> requests = queryRequests(1, "");
        if (requests.size() < 1) return false;
        for (Request item : requests) {
            if (item.getState() != Request.STATE_ACCEPTED) return false;
        }
        return true;
    }

    public void deleteRequest(Request request) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Only the request row is removed; its messages in msgs, which are linked by access hash,
        // stay.
        db.delete("requests", "id=" + String.valueOf(request.getId()), null);
        db.close();
    }

    public Message getLastMessage(Request request) {
        String whereClause = "requestAccessHash=?";
        SQLiteDatabase db = this.getReadableDatabase();
        // Newest message by timestamp, limited to one row. A null access hash becomes the text
        // "null" through String.valueOf.
        Cursor cursor = db.query("msgs", null, whereClause, new String[]{String.valueOf(request.getAccessHash())}, "", null,
                "timestamp DESC", "1");
        // A new cursor sits before the first row, so isAfterLast is true here only when the result
        // is empty.
        if (cursor.isAfterLast()) {
            cursor.close();
            return null;
        } else {
            cursor.moveToFirst();
        }
        Message msg = this.cursorToMessage(cursor);
        cursor.close();
        return msg;
    }

    public Message findMessageByTimestamp(long timestamp) {
        // Timestamp works as the message identity across all requests; insertMessage uses this
        // lookup to skip duplicates. If several rows match, the highest id wins.
        String whereClause = "timestamp=" + timestamp;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("msgs", null, whereClause, null, "", null,
                "id DESC");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Message msg = this.cursorToMessage(cursor);
        cursor.close();
        return msg;
    }

    public List<Message> getMessages(Request request) {
        List<Message> messages = new ArrayList<Message>();

        // Oldest first, since ascending timestamp order is used; the closing marker message is
        // left out.
        String whereClause = "requestAccessHash=? and text!='Conversation closed.'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("msgs", null, whereClause, new String[]{String.valueOf(request.getAccessHash())}, "", null,
                "timestamp", "");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Message msg = this.cursorToMessage(cursor);
            messages.add(msg);
            cursor.moveToNext();
        }
        cursor.close();

        return messages;
    }

    public int countUnreadMessages(Request request) {
        // Counts unread messages, leaving out the closing marker just as getMessages does.
        String whereClause = "requestAccessHash=? and readed=0 and text!='Conversation closed.'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from msgs where " + whereClause,
                new String[]{String.valueOf(request.getAccessHash())});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public Request getRequestById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("requests", null, "id=" + String.valueOf(id), null, "", null,
                "id DESC");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Request request = this.cursorToRequest(cursor);
        cursor.close();
        return request;
    }

    public Request getRequestByServerId(int server_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Several rows may share a server_id; id DESC returns the one inserted last, and null
        // comes back when none match.
        Cursor cursor = db.query("requests", null, "server_id=" + String.valueOf(server_id), null, "", null,
                "id DESC");
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();

        Request request = this.cursorToRequest(cursor);
        cursor.close();
        return request;

    }

    public Request getRequestByServerIdText(String server_id) {
        // Integer.valueOf throws NumberFormatException for text that is not a whole number.
        return this.getRequestByServerId(Integer.valueOf(server_id));
    }

    public int countRequestsInState(int state) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Used with the STATE_ constants of Request.
        Cursor cursor = db.rawQuery("select count(*) from requests where state=" + state, null);
        cursor.moveToFirst();

        int total = cursor.getInt(0);
        cursor.close();
        return total;
    }

    public List<Request> getAllRequests() {
        // A limit of 0 means no LIMIT clause, and an empty where means every row.
        return queryRequests(0, "");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets both tables at the current schema, and onUpgrade does not run.
        db.execSQL(CREATE_REQUEST_TABLE);
        db.execSQL(CREATE_MSG_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: each block runs for every older version. From version 4, for example,
        // the msgs table is created and plant_type and seencount are added; from version 1 every
        // step runs.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE requests ADD COLUMN accessHash VARCHAR;");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE requests ADD COLUMN answerHash VARCHAR;");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE requests ADD COLUMN structuredanswer TEXT;");
            db.execSQL("ALTER TABLE requests ADD COLUMN sureness INT;");
            db.execSQL("ALTER TABLE requests ADD COLUMN botanistname VARCHAR;");
        }
        if (oldVersion < 5) {
            db.execSQL(CREATE_MSG_TABLE);
        }
        if (oldVersion < 6) {
            db.execSQL("ALTER TABLE requests ADD COLUMN plant_type INT;");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE requests ADD COLUMN seencount INT;");
        }
    }

    /**
     * where is inserted into the SQL as it stands. Rows with created 0 come first, then the others
     * by created newest first, with ties broken by id newest first; for created values 0, 5000 and
     * 9000 the order is 0, 9000, 5000.
     */
    public List<Request> queryRequests(int limit, String where) {
        List<Request> requests = new ArrayList<Request>();
        SQLiteDatabase db = this.getReadableDatabase();
        String limitRows = "";
        if (limit > 0) {
            limitRows = String.valueOf(limit);
        }

        Cursor cursor = db.query("requests", null, where, null, "", null,
                                 "(CASE WHEN created = 0 THEN 0 ELSE 1 END), created DESC, id DESC", limitRows);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            requests.add(this.cursorToRequest(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return requests;
    }

    public List<Request> getActiveRequests() {
        // 1, 2, 3 and 5 are WAIT_FOR_PROCESSING, RESOLVED, ACCEPTED and UNRESOLVED, which leaves
        // out requests that are waiting for upload or uploading.
        List<Request> requests = queryRequests(0, "(state=1 OR state=2 OR state=3 OR state=5)");
        // drop requests that are not pending and whose conversation is closed
        ListIterator<Request> iter = requests.listIterator();
        while (iter.hasNext()) {
            Request request = iter.next();
            // Requests waiting for processing stay in the list even when isClosed holds for them.
            if (request.getState() != Request.STATE_WAIT_FOR_PROCESSING && this.isClosed(request)) {
                iter.remove();
            }
        }
        return requests;
    }

    public boolean insertMessage(Message message) {
        // Any stored message with the same timestamp, in any conversation, makes this return false
        // without writing or setting an id.
        if (this.findMessageByTimestamp(message.getTimestamp()) != null) {
            return false;
        }
        ContentValues values = this.messageValues(message);
        SQLiteDatabase db = this.getWritableDatabase();
        // db.insert returns -1 when no row is written, and that value becomes the message id while
        // true is still returned.
        int id = (int) db.insert("msgs", null, values);
        db.close();
        message.setId(id);
        return true;
    }

    public int insertRequest(Request request) {
        ContentValues values = this.requestValues(request);
        SQLiteDatabase db = this.getWritableDatabase();
        // As in insertMessage, a failed insert gives -1, which becomes the request id and is
        // returned.
        int id = (int) db.insert("requests", null, values);
        db.close();
        request.setId(id);
        return id;
    }

    /**
     * The closing marker message closes a conversation at once. Otherwise the newest message, or
     * without messages the request's updated time, must be older than the cutoff. Updated times of
     * 0 or less never count as closed.
     */
    public boolean isClosed(Request request) {
        String whereClause = "requestAccessHash=? and text='Conversation closed.'";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select count(*) from msgs where " + whereClause,
                new String[]{String.valueOf(request.getAccessHash())});
        cursor.moveToFirst();

        int count = cursor.getInt(0);
        cursor.close();
        if (count > 0) return true;

        Message last = this.getLastMessage(request);
        // Current time in seconds, so message timestamps and updated are compared as seconds. For
        // example, with now at 1,000,000 s the cutoff is 827,200, and a last message at 800,000
        // means closed.
        long cutoff = new Date().getTime() / 1000;
        cutoff -= 60 * 60 * 24 * 2; // two days
        if (last != null) {
            return cutoff > last.getTimestamp();
        }
        return cutoff > request.getUpdated() && request.getUpdated() > 0;
    }

    public boolean canViewRequest(Request request, Context context) {
        // Any one condition is enough, checked in order: the request has at least one message, it
        // is accepted, the "payed" flag in the "user" preferences is set, or AppUtils.isPro()
        // returns true.
        return this.getLastMessage(request) != null
                || request.getState() == Request.STATE_ACCEPTED
                || context.getSharedPreferences("user", 0).getBoolean("payed", false)
                || AppUtils.isPro();
    }

    public void markMessagesRead(Request request) {
        ContentValues values = new ContentValues();
        values.put("readed", 1);
        SQLiteDatabase db = this.getWritableDatabase();
        // Marks every message with this access hash as read, including the closing marker.
        db.update("msgs", values, "requestAccessHash=?", new String[]{String.valueOf(request.getAccessHash())});
        db.close();
    }
}
