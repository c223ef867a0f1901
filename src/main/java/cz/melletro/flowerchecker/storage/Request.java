/*
 * Models one plant identification request: its question, image paths, GPS, timestamps, workflow
 * state and the botanist's answer, both as plain text and as a JSON object keyed by the rank names
 * in RANK_KEYS. Helper methods turn these fields into localized strings through a Context: state
 * label and text, certainty, who identified the plant, and a sentence naming the ranks the
 * structured answer fills. describeExpectedResults reads each rank through getJsonValue, which
 * parses structuredAnswer again on every call. Equality and hashing use only the local id.
 */
package cz.melletro.flowerchecker.storage;

import android.content.Context;
import android.text.TextUtils;

import cz.melletro.flowerchecker.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Request {

    /**
     * The array order sets the order in which describeExpectedResults lists the ranks.
     */
    public static String[] RANK_KEYS = {"genus", "species", "subsp", "variete", "cultivar", "form", "commonname"};

    /**
     * Holds one of the STATE_ constants; the default 0 is STATE_WAIT_FOR_UPLOAD.
     */
    private int state = 0;
    /**
     * Local row id; 0 means the request has not been stored yet, which updateRequest uses to
     * decide whether to insert first.
     */
    private int id = 0;
    /**
     * Server-side id, separate from the local row id.
     */
    private int serverId = 0;
    private String question;
    private List<String> images;
    private String gps;
    private long created = 0;
    private long updated = 0;
    private String answer = null;
    /**
     * Set only by setGps(String[]); the constructor leaves it null.
     */
    private String gpsPrecision;
    private String url = null;
    private String note = null;
    private int sureness = 0;
    /**
     * JSON object text whose keys are the entries of RANK_KEYS; read through getJsonValue.
     */
    private String structuredAnswer = null;
    private String botanistName = null;
    private String accessHash = null;
    private String answerHash = null;
    private int plantType = 0;
    /**
     * Starts at 1; getIdentifiedByText adds the other-botanists sentence whenever this is above 0.
     */
    private int seenCount = 1;

    public Request(String question, String gps, List<String> images) {
        this.question = question;
        this.gps = gps;
        this.images = images;
    }

    /**
     * Maps a rank key to its localized label and returns an empty string for any other key; name
     * must not be null, since equals is called on it.
     */
    public static String getRankLabel(String name, Context context) {
        if (name.equals("commonname")) {
            return context.getText(R.string.commonname).toString();
        } else if (name.equals("form")) {
            return context.getText(R.string.form).toString();
        } else if (name.equals("cultivar")) {
            return context.getText(R.string.cultivar).toString();
        } else if (name.equals("genus")) {
            return context.getText(R.string.genus).toString();
        } else if (name.equals("species")) {
            return context.getText(R.string.species).toString();
        } else if (name.equals("subsp")) {
            return context.getText(R.string.subsp).toString();
        } else if (name.equals("variete")) {
            return context.getText(R.string.variete).toString();
        }
        return "";
    }

    public void setAccessHash(String accessHash) {
        this.accessHash = accessHash;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setAnswerHash(String answerHash) {
        this.answerHash = answerHash;
    }

    public void setBotanistName(String botanistName) {
        this.botanistName = botanistName;
    }

    public void setCreated(long created) {
        // values below 10^11 are taken as seconds and stored as milliseconds
        if (created > 0 && created < Math.pow(10, 11)) {
            // For example, 1,400,000,000 seconds is stored as 1,400,000,000,000 ms, while 0 and
            // negative values take the else branch unchanged.
            this.created = created * 1000;
        } else {
            this.created = created;
        }
    }

    /**
     * With fewer than three parts, or null, both gps and gpsPrecision are cleared. Otherwise gps
     * becomes parts[0] and parts[1] joined by a space, and gpsPrecision becomes parts[2]. Parts
     * beyond the third are ignored.
     */
    public void setGps(String[] parts) {
        if (parts == null || parts.length < 3) {
            this.gps = null;
            this.gpsPrecision = null;
        } else {
            this.gps = parts[0] + " " + parts[1];
            this.gpsPrecision = parts[2];
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNote(String note) {
        // An empty string and the literal text "null" are both turned into null, so either one
        // read from storage means no note.
        if (note == null || note.equals("") || note.equals("null")) {
            this.note = null;
        } else {
            this.note = note;
        }
    }

    public void setPlantType(int plantType) {
        this.plantType = plantType;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setSeenCount(int seenCount) {
        this.seenCount = seenCount;
    }

    public void setServerId(int sid) {
        this.serverId = sid;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStructuredAnswer(String structuredAnswer) {
        this.structuredAnswer = structuredAnswer;
    }

    public void setSureness(int sureness) {
        this.sureness = sureness;
    }

    public void setUpdated(long updated) {
        this.updated = updated;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAccessHash() {
        return this.accessHash;
    }

    public String getAnswer() {
        return this.answer;
    }

    public String getAnswerHash() {
        return this.answerHash;
    }

    public String getBotanistName() {
        return this.botanistName;
    }

    public long getCreated() {
        return this.created;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (Request.class != obj.getClass())
            return false;
        Request other = (Request) obj;
        if (this.id != other.id)
            return false;
        return true;
    }

    public String getGps() {
        return gps;
    }

    public String getGpsPrecision() {
        return gpsPrecision;
    }

    public String describeExpectedResults(Context context) {
        // Builds a sentence naming the ranks the structured answer holds a non-empty value for,
        // each label wrapped in <b> markup and in RANK_KEYS order. For example, with genus,
        // species and commonname filled, the text after the prefix is "<b>genus label</b>,
        // <b>species label</b> and <b>commonname label</b>.", using the localized "and" word.
        String out = context.getText(R.string.you_will_get_text).toString() + " ";
        List<String> keysWithVal = new ArrayList<String>();
        for (String key : Request.RANK_KEYS) {
            String val = this.getJsonValue(key);
            if (val != null && !val.equals("")) {
                keysWithVal.add(String.format("<b>%s</b>", Request.getRankLabel(key, context)));
            }
        }
        if (keysWithVal.size() == 0) {
            // With no filled rank the localized "nothing" text is used, and the final period is
            // still added.
            out += context.getText(R.string.nothing);
        } else if (keysWithVal.size() == 1) {
            out += keysWithVal.get(0);
        } else if (keysWithVal.size() > 1) {
            // Every label except the last is joined by commas, and the last one is attached after
            // the "and" word.
            out += TextUtils.join(", ", keysWithVal.subList(0, keysWithVal.size() - 1));
            out += " " + context.getText(R.string.and) + " ";
            out += keysWithVal.get(keysWithVal.size() - 1);
        }
        return out + ".";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.id;
        return result;
    }

    public String getCertaintyText(Context context) {
        // The certainty_text resource is used as a format string, with sureness as its single
        // argument.
        return String.format(context.getText(R.string.certainty_text).toString(), this.getSureness());
    }

    public String getIdentifiedByText(Context context) {
        // The botanist name is formatted into identified_by_text; a null name is passed to
        // String.format as it is.
        String txt = String.format(context.getText(R.string.identified_by_text).toString(), this.getBotanistName());
        if (this.getSeenCount() > 0) {
            // The count sentence is appended after a space; only when seenCount is 0 or less does
            // a period end the text instead.
            txt += " " + String.format(context.getText(R.string.other_botanists_count_text).toString(), this.getSeenCount());
        } else {
            txt += ".";
        }
        return txt;
    }

    public int getId() {
        return id;
    }

    public List<String> getImages() {
        return images;
    }

    /**
     * Parses structuredAnswer on each call. A null or empty answer, unparsable JSON, a missing key
     * (getString throws JSONException) or an empty value all give null.
     */
    public String getJsonValue(String key) {
        if (this.structuredAnswer != null && !this.structuredAnswer.isEmpty()) {
            try {
                String val = new JSONObject(new JSONTokener(this.structuredAnswer)).getString(key);
                if (!val.isEmpty()) return val;
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public String getNote() {
        return note;
    }

    public int getPlantType() {
        return plantType;
    }

    public String getQuestion() {
        return question;
    }

    public int getSeenCount() {
        return seenCount;
    }

    public int getServerId() {
        return serverId;
    }

    public int getState() {
        return state;
    }

    public String getStateText(Context context) {
        switch (this.getState()) {
            case Request.STATE_ACCEPTED:
                // For an accepted request the state text is the answer itself, which can be null.
                return this.getAnswer();
            case Request.STATE_WAIT_FOR_PROCESSING:
                return context.getText(R.string.state_pending_text).toString();
            case Request.STATE_WAIT_FOR_UPLOAD:
                return context.getText(R.string.state_not_uploaded_text).toString();
            case Request.STATE_UNRESOLVED:
                return context.getText(R.string.state_unresolved_text).toString();
            case Request.STATE_RESOLVED:
                // The botanist name is formatted into the resolved text.
                return String.format(context.getText(R.string.state_resolved_text).toString(), this.getBotanistName());
            case Request.STATE_UPLOADING:
                return context.getText(R.string.state_uploading_text).toString();
        }
        // A state value outside the six constants gives null.
        return null;
    }

    public String getStateLabel(Context context) {
        switch (this.getState()) {
            case Request.STATE_ACCEPTED:
                return context.getText(R.string.state_accepted).toString();
            case Request.STATE_WAIT_FOR_PROCESSING:
                return context.getText(R.string.state_pending).toString();
            case Request.STATE_WAIT_FOR_UPLOAD:
                return context.getText(R.string.state_not_uploaded).toString();
            case Request.STATE_UNRESOLVED:
                return context.getText(R.string.state_unresolved).toString();
            case Request.STATE_RESOLVED:
                return context.getText(R.string.state_resolved).toString();
            case Request.STATE_UPLOADING:
                return context.getText(R.string.state_uploading).toString();
        }
        // As in getStateText, an unknown state value gives null.
        return null;
    }

    public String getStructuredAnswer() {
        return structuredAnswer;
    }

    public int getSureness() {
        return sureness;
    }

    public long getUpdated() {
        return updated;
    }

    public String getUrl() {
        return url;
    }

    /**
     * These values are what the state column stores; getActiveRequests filters on the raw numbers
     * 1, 2, 3 and 5, so changing a value here also means changing that query.
     */
    public final static int STATE_WAIT_FOR_UPLOAD = 0;
    public final static int STATE_WAIT_FOR_PROCESSING = 1;
    public final static int STATE_RESOLVED = 2;
    public final static int STATE_ACCEPTED = 3;
    public final static int STATE_UPLOADING = 4;
    public final static int STATE_UNRESOLVED = 5;

}
