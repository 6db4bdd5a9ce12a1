/*
 * Holds one candidate, made of a single character code, a name and a description, built either
 * from plain values or from a JSON object by its three keys. It can travel through a Parcel:
 * writeToParcel and the Parcel constructor must use the same order.
 */
package minevo.informatica.rankit.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Candidate implements Parcelable {

    public static String CAND_CHAR = "candchar";
    public static String CAND_NAME = "candname";
    public static String CAND_DESCRIPTION = "canddescription";

    char candchar;
    String canddescription;
    String candname;

    public Candidate(char candchar, String candname, String canddescription){
        this.candchar = candchar;
        this.canddescription = canddescription;
        this.candname = candname;
    }

    /**
     * Only the first character of the "candchar" string is kept, so "AB" becomes 'A'; an empty
     * string makes charAt throw. A missing key throws JSONException.
     */
    public Candidate(JSONObject response) throws JSONException {
        this(response.getString(CAND_CHAR).charAt(0), response.getString(CAND_NAME), response.getString(CAND_DESCRIPTION));
    }

    public char getCandchar() {
        return candchar;
    }

    public void setCandchar(char candchar) {
        this.candchar = candchar;
    }

    public String getCanddescription() {
        return canddescription;
    }

    public void setCanddescription(String canddescription) {
        this.canddescription = canddescription;
    }

    public String getCandname() {
        return candname;
    }

    public void setCandname(String candname) {
        this.candname = candname;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Candidate> CREATOR = new Creator<Candidate>() {
        @Override
        public Candidate createFromParcel(Parcel in) {
            return new Candidate(in);
        }

        @Override
        public Candidate[] newArray(int size) {
            return new Candidate[size];
        }
    };

    protected Candidate(Parcel in) {
        // The char is stored as an int and cast back. The reads follow writeToParcel's order
        // (char, description, name), so changing either side alone mixes up the fields.
        candchar = (char) in.readInt();
        canddescription = in.readString();
        candname = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(candchar);
        dest.writeString(canddescription);
        dest.writeString(candname);
    }
}
