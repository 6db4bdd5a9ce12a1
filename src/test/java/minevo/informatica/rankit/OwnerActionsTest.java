/*
 * Robolectric tests of the actions a poll's owner takes on the launcher's second tab: resetting
 * votes, deleting, moving the deadline and the listed or unlisted lock icon, plus the date-time
 * picker dialog these actions use. Each test first seeds polls and votes straight on the server
 * with addPoll and post, then launches the launcher and waits for the list to fill. It then fires
 * a card's toolbar item or button and answers the confirmation dialog. Finally it checks both the
 * refreshed card and the server's own answer. The asserts show the list orders polls newest first,
 * so the last poll added sits at position 0.
 */
package minevo.informatica.rankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lornetor.datetimepickerdialog.DateTimePickerDialog;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OwnerActionsTest extends AppTestCase {

    /**
     * Takes the list on tab index 1 and blocks until its adapter holds exactly count items, so
     * that later card positions refer to loaded polls.
     */
    static RecyclerView myPolls(SelectPollActivity launcher, int count) {
        RecyclerView mine = LauncherTest.list(launcher, 1);
        waitFor(() -> mine.getAdapter().getItemCount() == count);
        return mine;
    }

    /**
     * Triggers the item with id item on the toolbar of the card at adapter position position, the
     * same path as a tap on that menu entry.
     */
    static void menu(RecyclerView list, int position, int item) {
        ((Toolbar) LauncherTest.card(list, position).findViewById(R.id.card_toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    /**
     * The most recently shown dialog, cast to AlertDialog; every confirmation and error in these
     * tests is read through it.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    /**
     * Reads the TextView with the given id inside card as a plain string; it fails with a cast
     * error if the view is not a TextView.
     */
    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void resetVotes() throws Exception {
        // Three polls: None with no votes, One with a single vote by another user, and Two with
        // two votes, one of them ME's.
        addPoll(ME, "None", LauncherTest.OPEN, "x", "y");
        String one = addPoll(ME, "One", LauncherTest.OPEN, "x", "y");
        post("submitranking.php", "pollid", one, "userid", "voter", "ranking", "a,b,");
        String two = addPoll(ME, "Two", LauncherTest.OPEN, "x", "y");
        post("submitranking.php", "pollid", two, "userid", "voter", "ranking", "a,b,");
        post("submitranking.php", "pollid", two, "userid", ME, "ranking", "b,a,");
        // Storing ME's ranking under Two's poll id is what makes its card show "Vote again" at the
        // assert below.
        prefs().edit().putString(two, "b,a,").commit();
        SelectPollActivity launcher = LauncherTest.launch();
        RecyclerView mine = myPolls(launcher, 3);

        // Newest first, so position 2 is None, 1 is One and 0 is Two; each prompt counts the votes
        // to be removed, and None gets a refusal instead of a question.
        menu(mine, 2, R.id.action_resetpoll);
        assertEquals("This poll has no votes to reset.", message());
        menu(mine, 1, R.id.action_resetpoll);
        assertEquals("Remove the only vote of this poll?", message());
        menu(mine, 0, R.id.action_resetpoll);
        assertEquals("Remove the 2 votes of this poll?", message());
        assertEquals("Vote again", text(LauncherTest.card(mine, 0), R.id.vote_btn));
        // Confirming reset on Two must both zero its count and drop ME's stored ranking, which the
        // button label going back to "Select poll" shows.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(LauncherTest.card(mine, 0), R.id.number_of_votes_tv).equals("0 votes"));
        assertEquals("Select poll", text(LauncherTest.card(mine, 0), R.id.vote_btn));
        assertTrue(post("getresults.php", "pollid", two).startsWith("{\"votes\":0,"));

        // the details screen's reset button
        MainActivity details = LauncherTest.details(launcher, mine, 1);
        // Position 1 is still One, so the details screen's reset shows the same single-vote prompt
        // as the card menu.
        details.findViewById(R.id.reset_btn).performClick();
        assertEquals("Remove the only vote of this poll?", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(details.getWindow().getDecorView(), R.id.number_of_votes_tv).equals("0 votes"));
        assertTrue(post("getresults.php", "pollid", one).startsWith("{\"votes\":0,"));
    }

    @Test
    public void deletePoll() throws Exception {
        // Voted ends up at position 2, Unvoted at 1 and From details at 0.
        String voted = addPoll(ME, "Voted", LauncherTest.OPEN, "x", "y");
        post("submitranking.php", "pollid", voted, "userid", "voter", "ranking", "a,b,");
        addPoll(ME, "Unvoted", LauncherTest.OPEN, "x", "y");
        addPoll(ME, "From details", LauncherTest.OPEN, "x", "y");
        SelectPollActivity launcher = LauncherTest.launch();
        RecyclerView mine = myPolls(launcher, 3);

        // A poll with votes is refused with a message rather than a confirmation.
        menu(mine, 2, R.id.action_deletepoll);
        assertEquals("A poll that has votes can't be deleted: reset it first.", message());
        menu(mine, 1, R.id.action_deletepoll);
        assertEquals("Delete this poll?", message());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mine.getAdapter().getItemCount() == 2);
        // The two remaining polls stay in newest-first order.
        assertEquals(List.of("From details", "Voted"), LauncherTest.titles(mine));

        LauncherTest.card(mine, 0).findViewById(R.id.more_info_btn).performClick();
        // The info button starts the details screen for a result; the recorded intent is used to
        // build that screen by hand.
        Intent detailsIntent = shadowOf(launcher).getNextStartedActivityForResult().intent;
        MainActivity details = Robolectric.buildActivity(MainActivity.class, detailsIntent).setup().get();
        details.findViewById(R.id.delete_btn).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting from the details screen finishes it with RESULT_OK, which the launcher must
        // receive before it drops the card.
        waitFor(details::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        // Hands the result back to the launcher as Android would on return; without this the card
        // count would stay at 2.
        shadowOf(launcher).receiveResult(detailsIntent, Activity.RESULT_OK, null);
        waitFor(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Voted"), LauncherTest.titles(mine));
        // The quotes around the title keep "Unvoted" from matching.
        assertTrue(post("getpolls.php", "userid", ME).contains("\"Voted\""));
    }

    @Test
    public void aFailedResetOrDeleteFreesTheCard() throws Exception {
        // Voted sits at position 1 and Unvoted at 0, so each action in the loop reaches its
        // confirmation dialog before the request fails.
        String voted = addPoll(ME, "Voted", LauncherTest.OPEN, "x", "y");
        post("submitranking.php", "pollid", voted, "userid", "voter", "ranking", "a,b,");
        addPoll(ME, "Unvoted", LauncherTest.OPEN, "x", "y");
        RecyclerView mine = myPolls(LauncherTest.launch(), 2);
        serverDown();
        for (int[] action : new int[][] {{1, R.id.action_resetpoll}, {0, R.id.action_deletepoll}}) {
            // The card view is captured before the action so its progress bar and toolbar can be
            // checked after the failure.
            View card = LauncherTest.card(mine, action[0]);
            menu(mine, action[0], action[1]);
            AlertDialog confirm = dialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the failure's message
            waitFor(() -> dialog() != confirm);
            // After the failure the card is back to its idle state: spinner hidden and toolbar
            // shown again.
            assertEquals(View.GONE, card.findViewById(R.id.progress_bar).getVisibility());
            assertEquals(View.VISIBLE, card.findViewById(R.id.card_toolbar).getVisibility());
        }
        // Neither failed request removed a poll from the list.
        assertEquals(List.of("Unvoted", "Voted"), LauncherTest.titles(mine));
    }

    @Test
    public void twoDeletesInTurnRemoveTheirOwnPolls() throws Exception {
        // Newest first puts First at 0, Second at 1 and Kept at 2.
        addPoll(ME, "Kept", LauncherTest.OPEN, "x", "y");
        addPoll(ME, "Second", LauncherTest.OPEN, "x", "y");
        addPoll(ME, "First", LauncherTest.OPEN, "x", "y");
        SelectPollActivity launcher = LauncherTest.launch();
        RecyclerView mine = myPolls(launcher, 3);
        // the list's layout asks for a next page, whose answer rebinds the cards: let it come first
        View loading = LauncherTest.tab(launcher, 1).getView().findViewById(R.id.progress_bar);
        // First waitFor with an always-true condition, then wait until the tab's loading bar is
        // hidden.
        Runnable settle = () -> {
            waitFor(() -> true);
            waitFor(() -> loading.getVisibility() == View.GONE);
        };
        settle.run();
        menu(mine, 0, R.id.action_deletepoll);
        AlertDialog first = dialog();
        // Both confirmation dialogs are open at once, each bound to the card it was raised from.
        menu(mine, 1, R.id.action_deletepoll);
        AlertDialog second = dialog();
        first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the first removal shifts the list while the second is still to be confirmed
        waitFor(() -> mine.getAdapter().getItemCount() == 2);
        settle.run();
        // Second now sits at position 0; confirming must delete Second and not Kept, which now
        // holds position 1.
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Kept"), LauncherTest.titles(mine));
        assertTrue(post("getpolls.php", "userid", ME).contains("\"Kept\""));
    }

    @Test
    public void changeTheDeadline() throws Exception {
        // The seeded deadline is read back into the picker: year 2099, month 0 as DatePicker
        // months count from zero, day 1, then 10:00.
        String pollid = addPoll(ME, "Dated", "2099-01-01 10:00", "x", "y");
        SelectPollActivity launcher = LauncherTest.launch();
        RecyclerView mine = myPolls(launcher, 1);

        LauncherTest.card(mine, 0).findViewById(R.id.update_date_btn).performClick();
        DatePicker date = (DatePicker) page(0).getChildAt(0);
        assertEquals(List.of(2099, 0, 1), List.of(date.getYear(), date.getMonth(), date.getDayOfMonth()));
        // The dialog's ViewPager holds the date page at index 0 and the time page at index 1; OK
        // moves forward and Cancel on the time page moves back.
        ViewPager pager = find(dialog().getWindow().getDecorView(), ViewPager.class);
        page(0).findViewById(R.id.okBtn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(List.of(10, 0), List.of(((TimePicker) page(1).getChildAt(0)).getHour(), ((TimePicker) page(1).getChildAt(0)).getMinute()));
        page(1).findViewById(R.id.cancelBtn).performClick();
        assertEquals(0, pager.getCurrentItem());

        Calendar newDeadline = Calendar.getInstance();
        // 3 * 365 + 40 = 1135 days, more than three years even with a leap day, so the card reads
        // "3 years left".
        newDeadline.add(Calendar.DAY_OF_MONTH, 3 * 365 + 40);
        // The DatePicker from the first opening is still on the dialog's first page, since Cancel
        // only paged back.
        date.updateDate(newDeadline.get(Calendar.YEAR), newDeadline.get(Calendar.MONTH), newDeadline.get(Calendar.DAY_OF_MONTH));
        page(0).findViewById(R.id.okBtn).performClick();
        ((TimePicker) page(1).getChildAt(0)).setHour(18);
        ((TimePicker) page(1).getChildAt(0)).setMinute(5);
        page(1).findViewById(R.id.okBtn).performClick();
        waitFor(() -> text(LauncherTest.card(mine, 0), R.id.deadline_tv).equals("3 years left"));
        // %tF formats the calendar as year-month-day, giving the server's deadline field with the
        // chosen 18:05 and zero seconds.
        String expected = String.format("\"deadline\":\"%tF 18:05:00\"", newDeadline);
        assertTrue(post("getpolls.php", "userid", ME).contains(expected));

        // a date before today sends nothing
        LauncherTest.card(mine, 0).findViewById(R.id.update_date_btn).performClick();
        // One day back from now is before today.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        ((DatePicker) page(0).getChildAt(0)).updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        page(0).findViewById(R.id.okBtn).performClick();
        page(1).findViewById(R.id.okBtn).performClick();
        // Gives any pending work one pass before the card and server are checked unchanged.
        waitFor(() -> true);
        assertEquals("3 years left", text(LauncherTest.card(mine, 0), R.id.deadline_tv));
        assertTrue(post("getpolls.php", "userid", ME).contains(expected));
    }

    @Test
    public void lockItemTellsListedFromUnlisted() throws Exception {
        addPoll(ME, "Listed", LauncherTest.OPEN, "x", "y");
        // The raw request sets the unlisted flag, which addPoll does not send here; as the newer
        // poll, Unlisted takes position 0.
        post("addpoll.php", "userid", ME, "pollname", "Unlisted", "deadline", LauncherTest.OPEN, "unlisted", "1",
                "candname0", "x", "candname1", "y");
        RecyclerView mine = myPolls(LauncherTest.launch(), 2);

        MenuItem unlisted = ((Toolbar) LauncherTest.card(mine, 0).findViewById(R.id.card_toolbar)).getMenu().findItem(R.id.action_lock);
        assertTrue(unlisted.isEnabled());
        // The icon is identified by the drawable resource it was created from: a lock for the
        // unlisted poll, an enabled item.
        assertEquals(R.drawable.ic_lock_white_24dp, shadowOf(unlisted.getIcon()).getCreatedFromResId());
        MenuItem listed = ((Toolbar) LauncherTest.card(mine, 1).findViewById(R.id.card_toolbar)).getMenu().findItem(R.id.action_lock);
        // A listed poll's lock item is disabled and shows the earth drawable.
        assertFalse(listed.isEnabled());
        assertEquals(R.drawable.earth, shadowOf(listed.getIcon()).getCreatedFromResId());
    }

    @Test
    public void dateTimePickerDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Slots for day, month, year, hour and minute in the order the callback receives them.
        int[] picked = new int[5];
        DateTimePickerDialog.DateTimePickerCallback callback = (datePicker, day, month, year, timePicker, hour, minute) -> {
            picked[0] = day;
            picked[1] = month;
            picked[2] = year;
            picked[3] = hour;
            picked[4] = minute;
        };
        // A dialog with no preset values: its first page's Cancel button is labelled "Cancel" and
        // dismisses it.
        DateTimePickerDialog plain = new DateTimePickerDialog(activity, callback);
        plain.show();
        assertEquals("Cancel", ((TextView) page(0).findViewById(R.id.cancelBtn)).getText().toString());
        page(0).findViewById(R.id.cancelBtn).performClick();
        assertFalse(plain.isShowing());

        // Preset to 2030, month 4, day 17, 8:45.
        DateTimePickerDialog preset = new DateTimePickerDialog(activity, callback, false, 2030, 4, 17, 8, 45);
        preset.show();
        page(0).findViewById(R.id.okBtn).performClick();
        // On the time page the OK button reads "Finish"; pressing it sends the preset values,
        // month 4 unchanged, to the callback and closes the dialog.
        assertEquals("Finish", ((TextView) page(1).findViewById(R.id.okBtn)).getText().toString());
        page(1).findViewById(R.id.okBtn).performClick();
        assertEquals(List.of(17, 4, 2030, 8, 45), List.of(picked[0], picked[1], picked[2], picked[3], picked[4]));
        assertFalse(preset.isShowing());
    }
}
