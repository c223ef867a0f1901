/*
 * Request holds one plant-identification request: the user's question, location, image list,
 * upload state, server identifiers and the botanist's answer, which includes a JSON string of name
 * parts. Several setters normalize their input: GPS arrives as an array and is split into position
 * and precision, small creation timestamps are scaled to milliseconds, and blank notes become
 * null. The methods that take a Context turn this state into localized display text from string
 * resources, with name parts wrapped in HTML bold tags. Equality and hashing use only the local
 * id, so a request's id must not change while it sits in a hash-based collection.
 */
package cz.melletro.flowerchecker.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cz.melletro.flowerchecker.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Request {
    /**
     * State codes kept in the state field; getStateTitle and getStateText map each one to text,
     * and any other value makes both return null.
     */
    public static final int NOT_UPLOADED = 0;
    public static final int PENDING = 1;
    public static final int RESOLVED = 2;
    public static final int ACCEPTED = 3;
    public static final int UPLOADING = 4;
    public static final int UNRESOLVED = 5;

    /**
     * Keys looked up in the structured-answer JSON, in the order getHtmlAnswerPartNames lists
     * them; getPartName maps each key to its localized label.
     */
    public static String[] parts =  { "genus", "species", "subsp", "variete", "cultivar", "form", "commonname" };
    private String question;
    private String gps;
    private String gpsPrecision;
    private List<String> images;
    /**
     * A new request starts not uploaded, with local and server ids of 0 until they are assigned.
     */
    private int state = NOT_UPLOADED;
    private int id = 0;
    private int serverId = 0;
    private String accessHash = null;
    private String answerHash = null;
    private long created = 0;
    private long updated = 0;
    private String answer = null;
    private String url = null;
    private String note = null;
    private Bitmap thumb = null;
    private int sureness = 0;
    private String structuredAnswer = null;
    private String botanistName = null;
	private int plantType = 0;
	/**
	 * Starts at 1, so getHtmlSeenReport appends the count sentence unless this is set to 0 or
	 * below.
	 */
	private int seenCount = 1;

    public Request(String question, String gps, List<String> images) {
        this.question = question;
        this.gps = gps;
        this.images = images;
    }

    @Override
    public int hashCode() {
        // The result is 31 + id, e.g. id 5 gives 36; this matches equals, which also compares only
        // id.
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Request other = (Request) obj;
        // Only the id is compared, so two unsaved requests that both have id 0 are equal whatever
        // their other fields hold.
        if (id != other.id) {
            return false;
        }
        return true;
    }

	public void setPlantType(int plant_type) {
		this.plantType = plant_type;
	}

	public int getPlantType() {
		return this.plantType;
	}

    public String getGps() {
        return gps;
    }

    /**
     * Expects at least three elements: {"50.08", "14.42", "10"} stores gps "50.08 14.42" and
     * precision "10", and any further elements are ignored. A null or shorter array clears both
     * fields.
     */
    public void setGps(String[] gps) {
        if(gps != null && gps.length >= 3) {
            this.gps = gps[0] + " " + gps[1];
            gpsPrecision = gps[2];
        } else {
            this.gps = null;
            gpsPrecision = null;
        }
    }

    public String getGpsPrecision() {
        return gpsPrecision;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Removes by index, so images must be non-null and location must lie within 0..size-1, or
     * List.remove throws.
     */
    public void removeImage(int location) {
        images.remove(location);
    }

    public int getServer_id() {
        return serverId;
    }

    public void setServerId(int server_id) {
        this.serverId = server_id;
    }

    public String getAccessHash() {
        return accessHash;
    }

    public void setAccessHash(String accessHash) {
        this.accessHash = accessHash;
    }

    public String getAnswerHash() {
        return answerHash;
    }

    public void setAnswerHash(String answerHash) {
        this.answerHash = answerHash;
    }

    public long getCreated() {
        return created;
    }

    public void setCreated(long created) {
        // A positive value below 10^11 is treated as seconds and multiplied by 1000, e.g.
        // 1400000000 becomes 1400000000000; larger values are kept as milliseconds, and zero or
        // negative values are stored unchanged. setUpdated does no such scaling.
        if(created > 0 && created < Math.pow(10, 11))
            this.created = created * 1000;
        else
            this.created = created;
    }

    public long getUpdated() {
        return updated;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        // An empty string and the literal text "null" both become null, so getNote returns either
        // null or a non-empty string.
        if(note == null || note.equals("") || note.equals("null"))
            this.note = null;
        else
            this.note = note;
    }

    public Bitmap getThumb() {
        return thumb;
    }

    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    public int getSureness() {
        return sureness;
    }

    public void setSureness(int sureness) {
        this.sureness = sureness;
    }

    public String getStructuredAnswer() {
        return structuredAnswer;
    }

    public void setStructuredAnswer(String structuredAnswer) {
        this.structuredAnswer = structuredAnswer;
    }

    public String getBotanistName() {
        return botanistName;
    }

    public void setBotanistName(String botanistName) {
        this.botanistName = botanistName;
    }

	public void setSeenCount(int c) {
		this.seenCount = c;
	}

	public int getSeenCount() {
		return seenCount;
	}

    /**
     * Parses structuredAnswer again on every call. A missing key makes getString throw
     * JSONException, and both that case and an empty value return null.
     */
    public String getNamePart(String part) {
        if(structuredAnswer == null || structuredAnswer.isEmpty()) {
            return null;
        }
        try {
            JSONObject s = new JSONObject(new JSONTokener(structuredAnswer));
            String str = s.getString(part);
            if(str.isEmpty()) {
                return null;
            }
            return str;
        } catch(JSONException e) {
            return null;
        }
    }

    /**
     * True when no structured answer has been set; an empty string still counts as set.
     */
    public boolean isOld() {
        return structuredAnswer == null;
    }

    /**
     * Builds the prefix text followed by bold labels for every part whose value is present. With
     * genus and species present the result is the prefix, then "<b>genus label</b>", the "and"
     * text, "<b>species label</b>" and ".". With none present, the "nothing" text follows the
     * prefix instead.
     */
    public String getHtmlAnswerPartNames(Context context) {
        String ret = context.getText(R.string.you_will_get_text).toString() + " ";
        List<String> ps = new ArrayList<String>();
        for(String p : parts) {
            String v = getNamePart(p);
            if(v == null || v.equals("")) {
                continue;
            }
            ps.add(String.format("<b>%s</b>", getPartName(p, context)));
        }
        if(ps.size() == 0) {
            ret += context.getText(R.string.nothing);
        } else if(ps.size() == 1) {
            ret += ps.get(0);
        } else if(ps.size() > 1) {
            // All labels except the last are joined with ", ", and the last is attached after the
            // localized "and", e.g. "A, B and C".
            String psStr = ret + TextUtils.join(", ", ps.subList(0, ps.size() - 1));
            ret = psStr + " " + context.getText(R.string.and) + " " + ps.get(ps.size() - 1);
        }
        return ret + ".";
    }

    public String getHtmlSeenReport(Context context) {
        // If the botanist name is null, String.format writes the text "null" into the sentence.
        String ret = String.format(context.getText(R.string.identified_by_text).toString(), getBotanistName());
        if(getSeenCount() > 0) {
            ret += " " + String.format(context.getText(R.string.other_botanists_count_text).toString(), getSeenCount());
        } else {
            ret += ".";
        }
        return ret;
    }

    /**
     * Inserts the integer sureness into the localized certainty format string.
     */
    public String getHtmlCertainty(Context context) {
        return String.format(context.getText(R.string.certainty_text).toString(), getSureness());
    }

    /**
     * An unrecognized key yields an empty string rather than null.
     */
    public static String getPartName(String part, Context context) {
        String s = "";
        if(part.equals("commonname")) {
            s = context.getText(R.string.commonname).toString();
        } else if(part.equals("form")) {
            s = context.getText(R.string.form).toString();
        } else if(part.equals("cultivar")) {
            s = context.getText(R.string.cultivar).toString();
        } else if(part.equals("genus")) {
            s = context.getText(R.string.genus).toString();
        } else if(part.equals("species")) {
            s = context.getText(R.string.species).toString();
        } else if(part.equals("subsp")) {
            s = context.getText(R.string.subsp).toString();
        } else if(part.equals("variete")) {
            s = context.getText(R.string.variete).toString();
        }
        return s;
    }

    public int getConversationNewCount(Context context) {
        // Opens a new DBManager on each call and closes it once the count for this request has
        // been read, so each call costs one open and close.
        DBManager db = new DBManager(context);
        int unread = db.getNewMessagesCount(this);
        db.close();
        return unread;
    }

	/**
	 * The title is looked up fresh on every call; a state outside the six constants leaves ret
	 * null.
	 */
	public String getStateTitle(Context context) {
		String ret = null;
		switch(getState()) {
			case Request.NOT_UPLOADED: {
				ret = context.getText(R.string.state_not_uploaded).toString();
				break;
			}
			case Request.PENDING: {
				ret = context.getText(R.string.state_pending).toString();
				break;
			}
			case Request.RESOLVED: {
				ret = context.getText(R.string.state_resolved).toString();
				break;
			}
			case Request.ACCEPTED: {
				ret = context.getText(R.string.state_accepted).toString();
				break;
			}
			case Request.UPLOADING: {
				ret = context.getText(R.string.state_uploading).toString();
				break;
			}
			case Request.UNRESOLVED: {
				ret = context.getText(R.string.state_unresolved).toString();
				break;
			}
		}
		return ret;
	}

	public String getStateText(Context context) {
		String ret = null;
		switch(getState()) {
			case Request.NOT_UPLOADED: {
				ret = context.getText(R.string.state_not_uploaded_text).toString();
				break;
			}
			case Request.PENDING: {
				ret = context.getText(R.string.state_pending_text).toString();
				break;
			}
			case Request.RESOLVED: {
				// Only the resolved text takes an argument: the botanist name.
				ret = String.format(context.getText(R.string.state_resolved_text).toString(), getBotanistName());
				break;
			}
			case Request.ACCEPTED: {
				// An accepted request shows the answer itself rather than a resource string, so
				// this is null when no answer has been stored.
				ret = getAnswer();
				break;
			}
			case Request.UPLOADING: {
				ret = context.getText(R.string.state_uploading_text).toString();
				break;
			}
			case Request.UNRESOLVED: {
				ret = context.getText(R.string.state_unresolved_text).toString();
				break;
			}
		}
		return ret;
	}
}
