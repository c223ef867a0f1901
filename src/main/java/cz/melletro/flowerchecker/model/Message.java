/*
 * Holds one chat message and is mapped to and from the msgs table by DBManager. Identity rests
 * only on the database id, so all unsaved messages (id 0) are equal to each other. The seen flag
 * is kept as a boolean but exchanged with the database as 1 or 0.
 */
package cz.melletro.flowerchecker.model;

public class Message
{
  private int id = 0;

  private long timestamp = 0;
  private String text = null;
  private String requestAccessHash = null;

  private String who = null;

  private boolean seen = false;

  /**
   * DBManager's queries match this text literally to find or exclude the closing message.
   */
  public static final String CLOSEING_MSG = "Conversation closed.";

  public int hashCode()
  {
    // Uses only the id, which keeps it consistent with equals.
    return id + 31;
  }

  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Message other = (Message) obj;
    if (this.id != other.id)
      return false;
    return true;
  }

  public int getId()
  {
    return this.id;
  }

  public void setId(int id)
  {
    this.id = id;
  }

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public String getText()
  {
    return this.text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public String getWho()
  {
    return this.who;
  }

  public void setWho(String who)
  {
    this.who = who;
  }

  public int getSeen()
  {
    // Returns an int because this value is written to the integer readed column.
    return (this.seen == true) ? 1 : 0;
  }

  public boolean isSeen()
  {
    return this.seen;
  }

  public void setSeen(boolean seen)
  {
    this.seen = seen;
  }

  public void setSeen(int seen)
  {
    // Only exactly 1 counts as seen. Any other value, such as 0 or 2, counts as unseen.
    this.seen = (seen == 1);
  }

  public String getRequestAccessHash()
  {
    return this.requestAccessHash;
  }

  public void setRequestAccessHash(String requestAccessHash)
  {
    this.requestAccessHash = requestAccessHash;
  }
}
