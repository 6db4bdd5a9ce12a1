package minevo.informatica.rankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AddPollTest extends AppTestCase {

    static MaterialEditText field(AddPollActivity editor, int id) {
        return editor.findViewById(id);
    }

    /** Candidate i's name (0) or description (1) field. */
    static MaterialEditText candidate(AddPollActivity editor, int i, int which) {
        return (MaterialEditText) ((LinearLayout) editor.findViewById(R.id.add_poll_candidates_ll)).getChildAt(2 * i + which);
    }

    static AddPollActivity open(Intent intent) {
        return Robolectric.buildActivity(AddPollActivity.class, intent).setup().get();
    }

    @Test
    public void createPollFromTheLauncher() throws Exception {
        SelectPollActivity launcher = LauncherTest.launch();
        shadowOf(launcher).clickMenuItem(Menu.FIRST);
        Intent intent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        AddPollActivity editor = open(intent);

        field(editor, R.id.add_poll_name_et).setText("Best OS");
        field(editor, R.id.add_poll_description_et).setText("Which one?");
        String[] names = {"Linux", "BSD", "Hurd"};
        for (int i = 0; i < names.length; i++) {
            candidate(editor, i, 0).setText(names[i]);
            candidate(editor, i, 1).setText("about " + names[i]);
        }
        // the deadline, picked with the date-time dialog: three years and 40 days ahead
        Calendar deadline = Calendar.getInstance();
        deadline.add(Calendar.DAY_OF_MONTH, 3 * 365 + 40);
        editor.findViewById(R.id.add_poll_deadline_btn).performClick();
        ((DatePicker) page(0).getChildAt(0)).updateDate(deadline.get(Calendar.YEAR), deadline.get(Calendar.MONTH), deadline.get(Calendar.DAY_OF_MONTH));
        page(0).findViewById(R.id.okBtn).performClick();
        ((TimePicker) page(1).getChildAt(0)).setHour(9);
        ((TimePicker) page(1).getChildAt(0)).setMinute(30);
        page(1).findViewById(R.id.okBtn).performClick();
        assertEquals(String.format("%tF 09:30", deadline), ((TextView) editor.findViewById(R.id.add_poll_deadline_btn)).getText().toString());

        editor.findViewById(R.id.add_poll_save_btn).performClick();
        waitFor(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        shadowOf(launcher).receiveResult(intent, Activity.RESULT_OK, null);
        RecyclerView mine = LauncherTest.list(launcher, 1);
        waitFor(() -> mine.getAdapter().getItemCount() == 1);
        List<String> card = texts(LauncherTest.card(mine, 0));
        assertEquals(List.of("Best OS", "Which one?", "0 votes", "3 years left"), card.subList(0, 4));
        String pollid = "1";
        assertEquals("[{\"candchar\":\"a\",\"candname\":\"Linux\",\"canddescription\":\"about Linux\"},"
                        + "{\"candchar\":\"b\",\"candname\":\"BSD\",\"canddescription\":\"about BSD\"},"
                        + "{\"candchar\":\"c\",\"candname\":\"Hurd\",\"canddescription\":\"about Hurd\"}]",
                post("getcandidates.php", "pollid", pollid));
    }

    @Test
    public void editPollWithoutVotesFromItsCardAndItsDetails() throws Exception {
        addPoll(ME, "Old name", LauncherTest.OPEN, "One", "Two");
        SelectPollActivity launcher = LauncherTest.launch();
        RecyclerView mine = LauncherTest.list(launcher, 1);
        waitFor(() -> mine.getAdapter().getItemCount() == 1);

        Toolbar toolbar = LauncherTest.card(mine, 0).findViewById(R.id.card_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_editpoll, 0);
        AddPollActivity editor = open(shadowOf(launcher).getNextStartedActivity());
        waitFor(() -> candidate(editor, 1, 0).getText().toString().equals("Two"));
        assertEquals("Old name", field(editor, R.id.add_poll_name_et).getText().toString());
        field(editor, R.id.add_poll_name_et).setText("New name");
        field(editor, R.id.add_poll_description_et).setText("New description");
        candidate(editor, 0, 0).setText("Uno");
        candidate(editor, 2, 0).setText("Tre");
        editor.findViewById(R.id.add_poll_save_btn).performClick();
        waitFor(editor::isFinishing);

        LauncherTest.tab(launcher, 1).onRefresh();
        waitFor(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals(List.of("New name", "New description"), texts(LauncherTest.card(mine, 0)).subList(0, 2));
        assertTrue(post("getcandidates.php", "pollid", "1").matches(".*\"a\",\"candname\":\"Uno\".*\"b\",\"candname\":\"Two\".*\"c\",\"candname\":\"Tre\".*"));

        // the details screen's edit button opens the editor on the same poll and closes itself
        MainActivity details = LauncherTest.details(launcher, mine, 0);
        details.findViewById(R.id.edit_btn).performClick();
        assertTrue(details.isFinishing());
        AddPollActivity second = open(shadowOf(details).getNextStartedActivity());
        assertEquals("New name", field(second, R.id.add_poll_name_et).getText().toString());
    }

    @Test
    public void pollWithVotesIsNotEdited() throws Exception {
        String pollid = addPoll(ME, "Voted", LauncherTest.OPEN, "One", "Two");
        post("submitranking.php", "pollid", pollid, "userid", "voter", "ranking", "a,b,");
        SelectPollActivity launcher = LauncherTest.launch();
        RecyclerView mine = LauncherTest.list(launcher, 1);
        waitFor(() -> mine.getAdapter().getItemCount() == 1);
        Toolbar toolbar = LauncherTest.card(mine, 0).findViewById(R.id.card_toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_editpoll, 0);
        assertNull(shadowOf(launcher).getNextStartedActivity());
        assertEquals("A poll that has votes can't be edited.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    @Test
    public void saveRefusesAnEmptyNameAndFewerThanTwoCandidates() throws Exception {
        AddPollActivity editor = open(new Intent());
        candidate(editor, 0, 0).setText("Only");
        editor.findViewById(R.id.add_poll_save_btn).performClick();
        assertEquals("The poll needs a name.", field(editor, R.id.add_poll_name_et).getError().toString());

        field(editor, R.id.add_poll_name_et).setText("Named");
        editor.findViewById(R.id.add_poll_save_btn).performClick();
        assertEquals("The poll needs at least two candidates.", candidate(editor, 1, 0).getError().toString());
        waitFor(() -> true);
        assertTrue(!editor.isFinishing());
        assertEquals("[]", post("getpolls.php", "userid", ME, "start", "0"));
    }
}
