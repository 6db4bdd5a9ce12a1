package minevo.informatica.rankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.Util;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    static String left(Activity activity, long days, long hours, long minutes, long seconds) {
        long millis = (((days * 24 + hours) * 60 + minutes) * 60 + seconds) * 1000 + 500;
        return Util.getTimeLeft(System.currentTimeMillis() + millis, activity);
    }

    @Test
    public void timeLeftTakesTheLargestUnit() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("3 years left", left(a, 3 * 365 + 40, 0, 0, 0));
        assertEquals("1 year and 3 months left", left(a, 460, 0, 0, 0));
        assertEquals("3 months left", left(a, 100, 0, 0, 0));
        assertEquals("1 month and 15 days left", left(a, 45, 0, 0, 0));
        assertEquals("20 days left", left(a, 20, 0, 0, 0));
        assertEquals("1 day and 5 hours left", left(a, 1, 5, 30, 0));
        assertEquals("5 hours left", left(a, 0, 5, 30, 0));
        assertEquals("1 hour and 20 minutes left", left(a, 0, 1, 20, 30));
        assertEquals("20 minutes left", left(a, 0, 0, 20, 30));
        assertEquals("3 minutes and 30 seconds left", left(a, 0, 0, 3, 30));
        assertEquals("30 seconds left", left(a, 0, 0, 0, 30));
        assertEquals("closed", left(a, 0, 0, 0, 0));
        assertEquals("closed", left(a, -2, 0, 0, 0));
    }

    @Test
    public void podioMapPutsTiesOnOnePosition() {
        List<Candidate> candidates = List.of(new Candidate('a', "Alpha", ""), new Candidate('b', "Beta", ""),
                new Candidate('c', "Gamma", ""), new Candidate('d', "Delta", ""));
        assertEquals(new TreeMap<>(Map.of(1, "Beta", 2, "Alpha\nGamma", 3, "Delta")), Util.getPodioMap("B>A=C>D", candidates));
        assertEquals(new TreeMap<>(Map.of(1, "Alpha\nBeta\nGamma\nDelta")), Util.getPodioMap("a=b=c=d", candidates));
    }

    @Test
    public void truncateCutsAtNewlineOrWord() {
        assertEquals("line one", Util.truncate("line one\nline two"));
        assertEquals("line one", Util.truncate("line one\nline two", 180));
        assertEquals("the quick...", Util.truncate("the quick brown fox", 10));
        assertEquals("abcde", Util.truncate("abcdefghijklmnop", 5));
        assertEquals("short", Util.truncate("short", 10));
    }

    @Test
    public void pollAndCandidateFromJsonAndThroughAParcel() throws Exception {
        Poll poll = new Poll(new JSONObject("{\"pollid\":\"7\",\"pollname\":\"Name\",\"polldescription\":\"Text\",\"results\":\"\","
                + "\"updated\":\"2026-01-02 03:04:05\",\"mine\":\"1\",\"unlisted\":\"0\",\"votes\":3,"
                + "\"deadline\":\"2027-06-30 23:59:00\",\"pollimage\":\"\"}"));
        Parcel parcel = Parcel.obtain();
        poll.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Poll copy = Poll.CREATOR.createFromParcel(parcel);
        for (Poll p : List.of(poll, copy)) {
            assertEquals("7", p.getPollid());
            assertEquals("Name", p.getPollname());
            assertTrue(p.isMine());
            assertFalse(p.isPollPrivate());
            assertEquals(3, p.getNumberOfVotes());
            assertEquals(Config.DEFAULT_IMAGE_URL, p.getPollimage());
            assertEquals("2027-06-30 23:59", new java.text.SimpleDateFormat(Config.DATE_FORMAT).format(p.getDeadline()));
        }

        Candidate candidate = new Candidate(new JSONObject("{\"candchar\":\"b\",\"candname\":\"Beta\",\"canddescription\":\"Second\"}"));
        parcel = Parcel.obtain();
        candidate.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Candidate back = Candidate.CREATOR.createFromParcel(parcel);
        assertEquals(List.of('b', "Beta", "Second"), List.of(back.getCandchar(), back.getCandname(), back.getCanddescription()));
    }
}
