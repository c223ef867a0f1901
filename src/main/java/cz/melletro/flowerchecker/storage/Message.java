/*
 * Holds one conversation message, tied to a request through the request's access hash, with its
 * timestamp, text, sender and read flag. The read flag is kept as a boolean but goes to and from
 * storage as 0/1 through getReaded and setReaded, while setReadFlag sets it directly. Equality and
 * hash code use only id, so two messages with the same id are equal whatever their other fields
 * hold.
 */
package cz.melletro.flowerchecker.storage;

public class Message {

    /**
     * Stays 0 until the database assigns a row id on insert.
     */
    private int id = 0;
    private long timestamp = 0;
    private String text = null;
    private String requestAccessHash = null;
    private String who = null;
    private boolean readed = false;

    public String getRequestAccessHash() {
        return requestAccessHash;
    }

    public int getReaded() {
        return readed ? 1 : 0;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getWho() {
        return who;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (Message.class != obj.getClass())
            return false;
        Message other = (Message) obj;
        if (this.id != other.id)
            return false;
        return true;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRequestAccessHash(String requestAccessHash) {
        this.requestAccessHash = requestAccessHash;
    }

    public void setReaded(int r) {
        // Only exactly 1 sets the flag; 0, 2 or -1 all clear it.
        this.readed = r == 1;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.id;
        return result;
    }

    public void setReadFlag(boolean readed) {
        this.readed = readed;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWho(String who) {
        this.who = who;
    }

}
