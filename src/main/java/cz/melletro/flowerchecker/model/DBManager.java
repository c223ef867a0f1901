/*
 * Stores Request objects in a "requests" table and Message objects in a "msgs" table, linking each
 * message to its request through the request's access hash kept in the message's requestAccessHash
 * column. Rows and objects are converted by paired mappers: the readers use column positions and
 * the writers use column names. Whether a conversation is closed is derived, not stored: a
 * "Conversation closed." message closes it, and otherwise 172800 seconds without activity does.
 * Write methods close the database after each call, while read methods close only their cursor.
 */
package cz.melletro.flowerchecker.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cz.melletro.flowerchecker.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class DBManager extends SQLiteOpenHelper
{

  private final int dataVersion = 2;

  public DBManager(Context context)
  {
    // Schema version 7 is the version that onUpgrade brings older databases up to.
    super(context, "flower_checker", null, 7);
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    // cursorToRequest reads these columns by index 0 to 17 in this exact order, so a new column
    // must be appended here, added to both mappers and given an onUpgrade step.
    db.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, server_id INT, question TEXT, images TEXT, gps VARCHAR(50), created LONG, updated LONG, answer VARCHAR(255), url VARCHAR(255), note TEXT, state int NOT NULL DEFAULT '0', accessHash VARCHAR(255), answerHash VARCHAR(255), structuredanswer TEXT, sureness INT, botanistname VARCHAR(255),plant_type INT, seencount INT);");
    // cursorToMessage reads these columns by index 0 to 5 in this order.
    db.execSQL("CREATE TABLE msgs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, requestAccessHash VARCHAR(255), timestamp LONG, text TEXT, who VARCHAR(255), readed INT );");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    // The blocks are cumulative, so a database at version 1 runs every block in turn. ADD COLUMN
    // appends at the end, so the blocks must keep this order for the added columns to land in the
    // positions cursorToRequest reads.
    if (oldVersion == 1)
    {
      db.execSQL("ALTER TABLE requests ADD COLUMN accessHash VARCHAR;");
    }

    if (oldVersion < 3)
    {
      db.execSQL("ALTER TABLE requests ADD COLUMN answerHash VARCHAR;");
    }

    if (oldVersion < 4)
    {
      db.execSQL("ALTER TABLE requests ADD COLUMN structuredanswer TEXT;");
      db.execSQL("ALTER TABLE requests ADD COLUMN sureness INT;");
      db.execSQL("ALTER TABLE requests ADD COLUMN botanistname VARCHAR;");
    }
    if (oldVersion < 5)
    {
      // The definition is identical to the one in onCreate, so upgraded and fresh databases share
      // the same msgs layout.
      db.execSQL("CREATE TABLE msgs (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, requestAccessHash VARCHAR(255), timestamp LONG, text TEXT, who VARCHAR(255), readed INT );");
    }

    if (oldVersion < 6)
    {
      db.execSQL("ALTER TABLE requests ADD COLUMN plant_type INT;");
    }
    if (oldVersion < 7)
    {
      db.execSQL("ALTER TABLE requests ADD COLUMN seencount INT;");
    }
  }


  /**
   * A limit of 0 and an empty condition mean every request, in the order getRequests(int, String)
   * sorts them.
   */
  public List<Request> getRequests()
  {
    return getRequests(0, "");
  }

  public List<Request> getRequests(int limit)
  {
    return getRequests(limit, "");
  }

  public List<Request> getRequestsToUpdate()
  {
    // Only states 1, 2, 3 and 5 are candidates for a refresh.
    List<Request> requests = getRequests(0, "(state=1 OR state=2 OR state=3 OR state=5)");
    for (Iterator<Request> iterator = requests.listIterator(); iterator.hasNext();)
    {
      Request request = iterator.next();

      // A state-1 request is always kept. Any other candidate is dropped once its conversation
      // counts as closed, which costs one or two extra queries per request.
      if ((request.getState() != 1) && (isConversationClosed(request)))
      {
        iterator.remove();
      }
    }
    return requests;
  }

  private Request cursorToRequest(Cursor cursor)
  {
    // The images list is stored as one ';'-joined string, so no single image entry may contain
    // ';'.
    String[] tmp = TextUtils.split(cursor.getString(3), ";");
    List<String> list = new ArrayList<String>();
    Collections.addAll(list, tmp);

    Request request = new Request(cursor.getString(2), cursor.getString(4), list);
    request.setServerId(cursor.getInt(1));
    request.setId(cursor.getInt(0));
    request.setCreated(cursor.getLong(5));
    request.setUpdated(cursor.getInt(6));
    request.setAnswer(cursor.getString(7));
    request.setUrl(cursor.getString(8));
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
   * The id is left out, so an insert receives a fresh autoincrement id and an update keeps the
   * row's existing id.
   */
  private ContentValues requestToValues(Request request)
  {
    ContentValues values = new ContentValues();
    values.put("server_id", request.getServer_id());
    values.put("question", request.getQuestion());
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

  public int insertRequest(Request request)
  {
    ContentValues values = requestToValues(request);

    SQLiteDatabase db = this.getWritableDatabase();

    // SQLiteDatabase.insert returns -1 on failure, and that value is then stored on the request as
    // its id.
    int id = (int) db.insert("requests", null, values);
    db.close();
    request.setId(id);
    return id;

  }

  /**
   * A limit of 0 or less leaves the limit clause empty, which means no limit. The CASE sorts rows
   * with created = 0 first, then newest created, then highest id; for example, created values 500,
   * 0 and 900 come back as 0, 900, 500.
   */
  public List<Request> getRequests(int limit, String condition)
  {
    List<Request> items = new ArrayList<Request>();

    String clause = "";
    if (limit > 0)
      clause = String.valueOf(limit);
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor =
        db.query("requests", null, condition, null, "", null, "(CASE WHEN created = 0 THEN 0 ELSE 1 END), created DESC, id DESC", clause);

    // On an empty result isAfterLast is already true, so the loop is skipped and an empty list is
    // returned.
    cursor.moveToFirst();
    while (!cursor.isAfterLast())
    {
      items.add(cursorToRequest(cursor));
      cursor.moveToNext();
    }
    cursor.close();

    return items;
  }


  public Request getRequest(String id)
  {
    // Integer.valueOf throws NumberFormatException for text that is not an integer.
    return getRequest(Integer.valueOf(id));
  }

  /**
   * Returns null when no row has this id.
   */
  public Request getRequest(int id)
  {
    Request request = null;

    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor = db.query("requests", null, "id=" + id, null, "", null, "id DESC");
    if (cursor.getCount() != 0)
    {
      cursor.moveToFirst();
      request = cursorToRequest(cursor);
    }
    cursor.close();

    return request;
  }


  public Request getRequestByServerId(String id)
  {
    return getRequestByServerId(Integer.valueOf(id));
  }

  public Request getRequestByServerId(int id)
  {
    Request request = null;

    SQLiteDatabase db = this.getReadableDatabase();

    // Several rows can share a server_id. Ordering by id DESC makes the most recently inserted row
    // win.
    Cursor cursor = db.query("requests", null, "server_id=" + id, null, "", null, "id DESC");
    if (cursor.getCount() != 0)
    {
      cursor.moveToFirst();
      request = cursorToRequest(cursor);
    }
    cursor.close();

    return request;
  }

  public int getRequestCount(int state)
  {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor = db.rawQuery("select count(*) from requests where state=" + state, null);
    cursor.moveToFirst();
    int count = cursor.getInt(0);
    cursor.close();

    return count;
  }

  public int getRequestCount()
  {
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor = db.rawQuery("select count(*) from requests", null);
    cursor.moveToFirst();
    int count = cursor.getInt(0);
    cursor.close();

    return count;
  }

  public void updateRequest(Request request)
  {
    // An unsaved request (id 0) is inserted first, which assigns its id. The update below then
    // writes the same values to the new row again.
    if (request.getId() == 0)
      insertRequest(request);

    ContentValues values = requestToValues(request);

    SQLiteDatabase db = this.getWritableDatabase();

    db.update("requests", values, "id=" + String.valueOf(request.getId()), null);
    db.close();
  }

  public void deleteAll()
  {
    SQLiteDatabase db = this.getWritableDatabase();

    // The empty where clause deletes every request, while the msgs table is left untouched.
    db.delete("requests", "", null);
    db.close();
  }

  public void delete(Request request)
  {
    SQLiteDatabase db = this.getWritableDatabase();
    db.delete("requests", "id=" + String.valueOf(request.getId()), null);
    db.close();
  }

  public void cleanUnuploaded()
  {
    SQLiteDatabase db = this.getWritableDatabase();
    // Deletes every request in state 0.
    db.delete("requests", "state=0", null);
    db.close();
  }

  public boolean checkForRate()
  {
    // Uses the first row in getRequests order, so a request with created = 0 is picked before
    // newer ones. Returns false when there are no requests or when that row is in state 3, and
    // true otherwise; for example, state 2 gives true.
    List<Request> requests = getRequests(1, ""); //get last request
    if (requests.size() >= 1)
    {
      for (Request req : requests)
      {
        switch (req.getState())
        {
          case 3:
            return false;
        }
      }
      return true;
    }
    else
      return false;
  }


  public boolean insertMessage(Message msg)
  {
    // Messages are deduplicated only by timestamp, across all requests. A second message with an
    // existing timestamp is not stored and false is returned, even if it belongs to another
    // request.
    if (getMessage(msg.getTimestamp()) != null)
    {
      return false;
    }
    ContentValues values = messageToValues(msg);

    SQLiteDatabase db = this.getWritableDatabase();

    int id = (int) db.insert("msgs", null, values);
    db.close();
    msg.setId(id);
    return true;
  }

  public Message getMessage(long timestamp)
  {
    Message msg = null;

    SQLiteDatabase db = this.getReadableDatabase();

    // If several messages share the timestamp, the one with the highest id is returned. Null is
    // returned when none match.
    Cursor cursor = db.query("msgs", null, "timestamp=" + timestamp, null, "", null, "id DESC");
    if (cursor.getCount() != 0)
    {
      cursor.moveToFirst();
      msg = cursorToMessage(cursor);
    }
    cursor.close();
    return msg;
  }

  private ContentValues messageToValues(Message message)
  {
    ContentValues values = new ContentValues();
    values.put("requestAccessHash", message.getRequestAccessHash());
    values.put("timestamp", message.getTimestamp());
    values.put("text", message.getText());
    values.put("who", message.getWho());
    // The seen flag is stored as 1 or 0 in the readed column.
    values.put("readed", message.getSeen());
    return values;
  }

  private Message cursorToMessage(Cursor cursor)
  {
    Message message = new Message();
    message.setId(cursor.getInt(0));
    message.setRequestAccessHash(cursor.getString(1));
    message.setTimestamp(cursor.getLong(2));
    message.setText(cursor.getString(3));
    message.setWho(cursor.getString(4));
    message.setSeen(cursor.getInt(5));

    return message;
  }

  public List<Message> getMessages(Request request)
  {
    List<Message> items = new ArrayList<Message>();

    // The conversation-closed marker is stored as an ordinary message but is filtered out here.
    // Results are sorted oldest first by timestamp, and the empty limit means no limit.
    String clause = "requestAccessHash=? and text!='Conversation closed.'";
    String[] args = new String[] { String.valueOf(request.getAccessHash()) };
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor =
        db.query("msgs", null, clause, args, "", null, "timestamp", "");

    cursor.moveToFirst();
    while (!cursor.isAfterLast())
    {
      items.add(cursorToMessage(cursor));
      cursor.moveToNext();
    }
    cursor.close();

    return items;
  }

  public Message getLastMessage(Request request)
  {
    Message msg = null;

    // Unlike getMessages, this query does not exclude the closed marker, so the marker itself can
    // be the last message.
    String clause = "requestAccessHash=?";
    String[] args = new String[] { String.valueOf(request.getAccessHash()) };
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor =
        db.query("msgs", null, clause, args, "", null, "timestamp DESC", "1");

    // A fresh cursor is after the last row only when it is empty, so this check acts as an
    // emptiness test.
    if (!cursor.isAfterLast())
    {
      cursor.moveToFirst();
      msg = cursorToMessage(cursor);
    }
    cursor.close();
    return msg;
  }

  public int getNewMessagesCount(Request request)
  {
    SQLiteDatabase db = this.getReadableDatabase();

    // Counts unread messages, not counting the closed marker.
    Cursor cursor = db.rawQuery("select count(*) from msgs where requestAccessHash=? and readed=0 and text!='Conversation closed.'", new String[] { String.valueOf(request.getAccessHash()) });
    cursor.moveToFirst();
    int count = cursor.getInt(0);
    cursor.close();
    return count;
  }

  public boolean isConversationClosed(Request request)
  {
    boolean isClosed = false;
    SQLiteDatabase db = this.getReadableDatabase();

    Cursor cursor = db.rawQuery("select count(*) from msgs where requestAccessHash=? and text='Conversation closed.'", new String[] { String.valueOf(request.getAccessHash()) });
    cursor.moveToFirst();
    int count = cursor.getInt(0);
    cursor.close();
    // Without a marker, closing depends on time, with timestamps compared in seconds. For example,
    // now = 1,000,000 gives a cutoff of 827,200: a last message at 800,000 is closed, while one at
    // 900,000 is still open.
    if (count <= 0)
    {
      Message lastMessage = getLastMessage(request);
      long currentTime = new Date().getTime() / 1000; //seconds
      // conversations close two days after the last activity
      long closingTime = currentTime - 172800L;

      if (lastMessage != null)
      {
        if (closingTime > lastMessage.getTimestamp())
          isClosed = true;
      }
      else
      {
        // With no messages, the request's updated time is used instead. An updated value of 0
        // never closes the conversation.
        if (closingTime > request.getUpdated() && request.getUpdated() > 0)
          isClosed = true;
      }
    }

    return isClosed;
  }

  public boolean isConversationOpened(Request request, Context context)
  {
    // Any one condition is enough: an existing message, state 3, the "payed" flag in the "user"
    // preferences, or Utils.paidVersion(). This check does not consult isConversationClosed.
    return (getLastMessage(request) != null
        || request.getState() == 3
        || context.getSharedPreferences("user", 0).getBoolean("payed", false)
        || Utils.paidVersion());

  }


  public void markMessagesAsSeen(Request request)
  {
    ContentValues values = new ContentValues();
    values.put("readed", 1);

    SQLiteDatabase db = this.getWritableDatabase();

    // Marks every message of the request as read, including the closed marker.
    db.update("msgs", values, "requestAccessHash=?", new String[] { String.valueOf(request.getAccessHash()) });
    db.close();
  }


}
