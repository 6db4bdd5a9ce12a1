/*
 * Models a poll as read from a JSON object. The constructor turns "1" flags into booleans, picks a
 * default image when none is given, and parses both date strings with one fixed pattern. The same
 * fields are passed through a Parcel, written and read in a matching order, so a Poll can move
 * between components.
 */
package minevo.informatica.rankit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.util.Config;

public class Poll implements Parcelable
{
    private String pollid;
    private Date updated;
    private Date deadline;
    private String pollname;
    private String polldescription;
    private String results;
    private boolean mine;
    private boolean privatePoll;
    private int numberOfVotes;
    private String pollimage;


    public final static String INTENTNAME = "MPOLLINTENT";
    public static final String POLL_ID_PARAM = "pollid";
    public static final String DESCR_PARAM = "descr";
    public static final String NUMOFVOTS = "votes";
    public static final String NAME_PARAM = "name";
    public static final String UPDATE_PARAM = "updated";
    public static final String PRIVATE_PARAM = "unlisted";
    public static final String MINE = "mine";
    public static final String DEADLINE = "deadline";
    public static final String RESULT_PARAM = "result";


    private static final String LOG_TAG = Poll.class.getSimpleName();

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    /**
     * Some keys come from the constants and others are written out, such as "pollname" and
     * "results". "mine" and "unlisted" count as true only when the string equals exactly "1"; "0",
     * "true" or "yes" all give false. Any missing key throws JSONException before the object is
     * built.
     */
    public Poll(JSONObject jsonObject) throws JSONException {
        this(jsonObject.getString(POLL_ID_PARAM), jsonObject.getString("pollname"),
                jsonObject.getString("polldescription"), jsonObject.getString("results"),
                jsonObject.getString(UPDATE_PARAM), jsonObject.getString(MINE).equals("1"),
                jsonObject.getString(PRIVATE_PARAM).equals("1"), jsonObject.getInt(NUMOFVOTS),
                jsonObject.getString(DEADLINE), jsonObject.getString("pollimage"));
    }

    public Poll(String pollid, String pollname, String polldescription, String results, String updated,
                boolean mine, boolean privatePoll, int numberOfVotes, String deadline, String pollimage) {
        this.polldescription = polldescription;
        this.pollid = pollid;
        this.pollname = pollname;
        this.results = results;
        this.mine = mine;
        this.privatePoll = privatePoll;
        this.numberOfVotes = numberOfVotes;
        // The default URL is the fallback: an empty pollimage string keeps it, and any non-empty
        // one replaces it. The string must not be null, because length() is called on it.
        this.pollimage = Config.DEFAULT_IMAGE_URL;
        if(pollimage.length() > 0)
            this.pollimage = pollimage;
        // The pattern uses the device's default time zone, so "2000-01-01 15:30:00" is read as
        // local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // IMPORTANTE: nell'ora usare HH maiuscolo altrimenti si resetta la data
        // Both dates share one try. If updated fails to parse, deadline is never tried and both
        // stay null. If only deadline fails, updated is set and deadline stays null. The poll is
        // still built in both cases.
        try {
            this.updated = format.parse(updated);
            this.deadline = format.parse(deadline);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "[Poll id=" + getPollid() + ", name:" + getPollname() + ", deadline:" + getDeadline() + ",] ");
    }

    public int getNumberOfVotes(){
        return this.numberOfVotes;
    }

    public boolean isPollPrivate(){
        return this.privatePoll;
    }

    public boolean isMine(){
        return mine;
    }

    public Date getUpdated() {
        return updated;
    }

    public String getPollname() {
        return pollname;
    }

    public String getResults(){
        return results;
    }

    public String getPolldescription() {
        return polldescription;
    }

    public Date getDeadline() {
        return deadline;
    }

    public String getPollid() {
        return pollid;
    }

    public String getPollimage(){ return pollimage; }

    @Override
    public String toString(){
        return "Pollid: " + pollid + "; Pollname: " + pollname + "; polldescript: " + polldescription + "; updated:" + updated;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them. The dates come back as
     * serialized Date objects, so a null date stays null. The booleans travel as strings, and
     * parseBoolean turns anything but "true" (case ignored) into false.
     */
    protected Poll(Parcel in) {
        pollid = in.readString();
        pollname = in.readString();
        polldescription = in.readString();
        results = in.readString();
        updated = (Date) in.readSerializable();
        deadline = (Date) in.readSerializable();
        numberOfVotes = in.readInt();
        mine = Boolean.parseBoolean(in.readString());
        privatePoll = Boolean.parseBoolean(in.readString());
        pollimage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any field added here must also be read at the same position in the Parcel constructor, or
     * every later field is read into the wrong place.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pollid);
        dest.writeString(pollname);
        dest.writeString(polldescription);
        dest.writeString(results);
        dest.writeSerializable(updated);
        dest.writeSerializable(deadline);
        dest.writeInt(numberOfVotes);
        // The flags are written as "true" or "false" with Boolean.toString, which is the form the
        // Parcel constructor parses back.
        dest.writeString(Boolean.toString(isMine()));
        dest.writeString(Boolean.toString(isPollPrivate()));
        dest.writeString(pollimage);
    }



    public static final Parcelable.Creator<Poll> CREATOR = new Parcelable.Creator<Poll>() {
        @Override
        public Poll createFromParcel(Parcel in) {
            return new Poll(in);
        }

        @Override
        public Poll[] newArray(int size) {
            return new Poll[size];
        }
    };

    public void setNumberOfVotes(int numberOfVotes) {
        this.numberOfVotes = numberOfVotes;
    }
}
