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
}
