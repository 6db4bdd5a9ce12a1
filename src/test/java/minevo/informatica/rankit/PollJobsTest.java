/*
 * Robolectric tests of the voter's side of a poll: the details screen, ranking by drag and drop,
 * sending the ranking, and the podium, graph and share views of the results. Most tests seed a
 * poll of another user with three votes, open it from the launcher's first tab, and follow the
 * intents each screen starts, building the next screen from the recorded intent by hand. Rankings
 * are strings of comma-ended groups of candidate letters, best group first. The asserts show that
 * "b,,ac," puts Beta first, leaves the second place empty, and puts Alpha and Gamma third. ME's
 * own ranking is kept in the shared preferences under the poll id, and the one being edited under
 * Config.SP_RANK_TEMP.
 */
package minevo.informatica.rankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import lecho.lib.hellocharts.view.LineChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import minevo.informatica.rankit.adapter.PollListAdapter;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;

public class PollJobsTest extends AppTestCase {

    /** A poll of another user's: Alpha, Beta, Gamma, ranked by three voters, one of them with a tie. */
    String seedVotedPoll() throws Exception {
        // The seeded ranking "ab,c," puts Alpha and Beta tied first and Gamma second.
        String pollid = addPoll("owner", "Greek", LauncherTest.OPEN, "Alpha", "Beta", "Gamma");
        post("submitranking.php", "pollid", pollid, "userid", "voter1", "ranking", "b,a,c,");
        post("submitranking.php", "pollid", pollid, "userid", "voter2", "ranking", "a,b,c,");
        post("submitranking.php", "pollid", pollid, "userid", "voter3", "ranking", "ab,c,");
        return pollid;
    }

    /** Opens the card's details screen (info button) from the launcher's tab. */
    static MainActivity details(SelectPollActivity launcher, int tab) {
        RecyclerView list = LauncherTest.list(launcher, tab);
        // Each test seeds one poll per tab, so a count of 1 means the list has loaded.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        MainActivity details = LauncherTest.details(launcher, list, 0);
        // Candidate rows are filled after the screen opens, so returning earlier would read an
        // empty list.
        waitFor(() -> ((ViewGroup) details.findViewById(R.id.candidati_ll)).getChildCount() > 0);
        return details;
    }

    /** Opens the voting screen with the card's vote button and waits for its rows. */
    static PollActivity vote(SelectPollActivity launcher) {
        RecyclerView list = LauncherTest.list(launcher, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        LauncherTest.card(list, 0).findViewById(R.id.vote_btn).performClick();
        // The vote button starts the voting screen without a result; it is built from the recorded
        // intent.
        PollActivity vote = Robolectric.buildActivity(PollActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ListView rows = vote.findViewById(R.id.poll_list_lw);
        // With three candidates the screen shows one row per rank, three in all.
        waitFor(() -> rows.getChildCount() == 3);
        return vote;
    }

    /** The candidates' names on each row of the voting screen. */
    static String rows(PollActivity vote) {
        StringBuilder sb = new StringBuilder();
        ListView rows = vote.findViewById(R.id.poll_list_lw);
        // Each row prints as a bracketed list, its rank number then the candidates it holds, for
        // example [3, Alpha, Beta, Gamma].
        for (int i = 0; i < rows.getChildCount(); i++) sb.append(texts(rows.getChildAt(i))).append(' ');
        return sb.toString().trim();
    }

    /** Sends the ranking and returns the poll that the voting screen hands to FinishActivity. */
    static Poll send(PollActivity vote) {
        vote.findViewById(R.id.finish_btn).performClick();
        waitFor(vote::isFinishing);
        Intent finish = shadowOf(vote).getNextStartedActivity();
        // Only a hand-off to FinishActivity counts as a sent ranking.
        assertEquals(FinishActivity.class.getName(), finish.getComponent().getClassName());
        return finish.getParcelableExtra("MPOLLINTENT");
    }

    /**
     * Delivers a drop of candidate onto row without a real drag gesture. DragEvent has no public
     * constructor, so obtain() is called reflectively and its action and local state are set to
     * ACTION_DROP and the dragged view. The row's own OnDragListener is then read from the View's
     * listener info and called directly. The row must already have a drag listener registered.
     */
    static void drop(View row, View candidate) throws Exception {
        Method obtain = DragEvent.class.getDeclaredMethod("obtain");
        obtain.setAccessible(true);
        DragEvent event = (DragEvent) obtain.invoke(null);
        Field action = DragEvent.class.getDeclaredField("mAction");
        action.setAccessible(true);
        action.setInt(event, DragEvent.ACTION_DROP);
        Field localState = DragEvent.class.getDeclaredField("mLocalState");
        localState.setAccessible(true);
        localState.set(event, candidate);
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(row);
        Field dragListener = listeners.getClass().getDeclaredField("mOnDragListener");
        dragListener.setAccessible(true);
        ((View.OnDragListener) dragListener.get(listeners)).onDrag(row, event);
    }

    @Test
    public void pollDetails() throws Exception {
        seedVotedPoll();
        // A poll of ME's whose deadline is past; it appears on the second tab.
        addPoll(ME, "Closed", "2000-01-01 10:00", "x", "y");
        SelectPollActivity launcher = LauncherTest.launch();

        MainActivity open = details(launcher, 0);
        assertEquals("Greek", ((CollapsingToolbarLayout) open.findViewById(R.id.collapsing_toolbar)).getTitle().toString());
        assertEquals("3 votes", ((TextView) open.findViewById(R.id.number_of_votes_tv)).getText().toString());
        // The seeded deadline is shown as a count of years left, here three.
        assertEquals("3 years left", ((TextView) open.findViewById(R.id.datafineTV)).getText().toString());
        assertEquals("Greek description", ((TextView) open.findViewById(R.id.descrizione_poll_tv)).getText().toString());
        assertEquals(List.of("a. Alpha", "about Alpha", "b. Beta", "about Beta", "c. Gamma", "about Gamma"),
                texts(open.findViewById(R.id.candidati_ll)));
        // For another user's open poll the settings card is hidden and the start button shown.
        assertEquals(View.GONE, open.findViewById(R.id.settings_cv).getVisibility());
        assertEquals(View.VISIBLE, open.findViewById(R.id.start_fab).getVisibility());

        MainActivity closed = details(launcher, 1);
        assertEquals("closed", ((TextView) closed.findViewById(R.id.datafineTV)).getText().toString());
        assertEquals("0 votes", ((TextView) closed.findViewById(R.id.number_of_votes_tv)).getText().toString());
        // ME's closed poll has no start button at all in its layout, hides the second button and
        // shows the settings card.
        assertNull(closed.findViewById(R.id.start_fab));
        assertEquals(View.GONE, closed.findViewById(R.id.secondFab).getVisibility());
        assertEquals(View.VISIBLE, closed.findViewById(R.id.settings_cv).getVisibility());
    }

    @Test
    public void voteDragAndSend() throws Exception {
        String pollid = seedVotedPoll();
        SelectPollActivity launcher = LauncherTest.launch();
        PollActivity vote = vote(launcher);
        // With no ranking of ME's saved, every candidate starts in the last rank.
        assertEquals("[1] [2] [3, Alpha, Beta, Gamma]", rows(vote));

        ListView rows = vote.findViewById(R.id.poll_list_lw);
        ViewGroup lastRow = rows.getChildAt(2).findViewById(R.id.poll_list_row_ll_container);
        // The dropped view is the second candidate in the last row's container, Beta as the next
        // assert shows.
        drop(rows.getChildAt(0), lastRow.getChildAt(1));
        assertEquals("[1, Beta] [2] [3, Alpha, Gamma]", rows(vote));
        // a data-set change keeps the drop
        ((PollListAdapter) rows.getAdapter()).notifyDataSetChanged();
        // The edited ranking is kept under SP_RANK_TEMP: Beta in rank 1, nothing in rank 2, Alpha
        // and Gamma in rank 3.
        assertEquals("b,,ac,", prefs().getString(Config.SP_RANK_TEMP, ""));

        // Three seeded votes plus ME's make 4, and the ranking moves to the preferences under the
        // poll id.
        assertEquals(4, send(vote).getNumberOfVotes());
        assertEquals("b,,ac,", prefs().getString(pollid, ""));
        assertEquals(true, post("getresults.php", "pollid", pollid).startsWith("{\"votes\":4,"));

        // A refresh makes the card show "Vote again", and reopening the voting screen restores the
        // saved ranking.
        LauncherTest.tab(launcher, 0).onRefresh();
        RecyclerView list = LauncherTest.list(launcher, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Vote again", ((TextView) LauncherTest.card(list, 0).findViewById(R.id.vote_btn)).getText().toString());
        assertEquals("[1, Beta] [2] [3, Alpha, Gamma]", rows(vote(launcher)));
    }

    @Test
    public void votingAgainKeepsTheVoteCount() throws Exception {
        String pollid = seedVotedPoll();
        post("submitranking.php", "pollid", pollid, "userid", ME, "ranking", "c,b,a,");
        // ME has already voted c,b,a, both on the server and in the preferences, so the screen
        // opens with that ranking.
        prefs().edit().putString(pollid, "c,b,a,").commit();
        SelectPollActivity launcher = LauncherTest.launch();
        PollActivity vote = vote(launcher);
        assertEquals("[1, Gamma] [2, Beta] [3, Alpha]", rows(vote));
        // Sending again replaces ME's vote: the count stays 4 rather than 5.
        assertEquals(4, send(vote).getNumberOfVotes());
        assertEquals(true, post("getresults.php", "pollid", pollid).startsWith("{\"votes\":4,"));
    }

    @Test
    public void aFailedSendLeavesTheSendButton() throws Exception {
        seedVotedPoll();
        PollActivity vote = vote(LauncherTest.launch());
        serverDown();
        vote.findViewById(R.id.finish_btn).performClick();
        // The failure's dialog appearing marks the end of the request.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(View.VISIBLE, vote.findViewById(R.id.finish_btn).getVisibility());
        assertEquals(View.GONE, vote.findViewById(R.id.progress_bar).getVisibility());
    }

    /** The podium's rows once shown: position and candidate, one row each. */
    static List<String> podium(Intent intent) {
        PodioActivity podio = Robolectric.buildActivity(PodioActivity.class, intent).setup().get();
        // The hidden progress bar marks that the results have been loaded.
        waitFor(() -> podio.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return texts(podio.findViewById(R.id.main_act_podio_lv));
    }

    @Test
    public void resultsPodium() throws Exception {
        String pollid = seedVotedPoll();
        SelectPollActivity launcher = LauncherTest.launch();
        MainActivity details = details(launcher, 0);
        // The podium button starts PodioActivity; its intent is passed to podium() below.
        details.findViewById(R.id.podio_btn).performClick();
        // a=b>c is the one optimal order: Alpha and Beta share the first place
        assertEquals(List.of("1st", "Alpha", "1st", "Beta", "2nd", "Gamma"), podium(shadowOf(details).getNextStartedActivity()));

        // FinishActivity's results card opens the details screen, which opens the podium by itself
        Intent finish = new Intent().putExtra("MPOLLINTENT", (Poll) details.getIntent().getParcelableExtra("MPOLLINTENT"));
        FinishActivity done = Robolectric.buildActivity(FinishActivity.class, finish).setup().get();
        done.findViewById(R.id.get_results_btn).performClick();
        Intent shown = shadowOf(done).getNextStartedActivity();
        // The results button opens the details screen with SHOW_RESULTS_INTENT set, and that
        // screen starts the podium without a click.
        assertEquals(true, shown.hasExtra(MainActivity.SHOW_RESULTS_INTENT));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shown).setup().get();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(List.of("1st", "Alpha", "1st", "Beta", "2nd", "Gamma"), podium(shadowOf(again).getNextStartedActivity()));

        // After the owner resets the poll on the server, the podium has no rows.
        post("resetpoll.php", "pollid", pollid, "userid", "owner");
        details.findViewById(R.id.podio_btn).performClick();
        assertEquals(List.of(), podium(shadowOf(details).getNextStartedActivity()));
    }

    @Test
    public void resultsGraphWithTheCandidatesInfo() throws Exception {
        seedVotedPoll();
        MainActivity details = details(LauncherTest.launch(), 0);
        shadowOf(details).clickMenuItem(R.id.action_grafico);
        // The graph menu item's intent also carries the candidates; the second intent keeps only
        // the poll.
        Intent withCandidates = shadowOf(details).getNextStartedActivity();
        // without the candidates the screen downloads them first
        Intent withoutCandidates = new Intent().putExtra("MPOLLINTENT", (Poll) withCandidates.getParcelableExtra("MPOLLINTENT"));
        for (Intent intent : List.of(withCandidates, withoutCandidates)) {
            GraficoActivity graph = Robolectric.buildActivity(GraficoActivity.class, intent).setup().get();
            LineChartView chart = graph.findViewById(R.id.main_activity_results_graphview);
            waitFor(() -> chart.getVisibility() == View.VISIBLE);
            // optimaldata: a=b>c; optimalnotiesdata: a>b>c and b>a>c
            assertEquals(1, chart.getLineChartData().getLines().get(0).getValues().size());
            assertEquals(2, chart.getLineChartData().getLines().get(1).getValues().size());
            assertEquals(1f / 3, chart.getLineChartData().getLines().get(0).getValues().get(0).getX(), 1e-6);

            ((Toolbar) graph.findViewById(R.id.main_act_graph_toolbar)).getMenu().performIdentifierAction(R.id.action_info, 0);
            // The info dialog maps each chart letter to a candidate name, one per line.
            assertEquals("A = Alpha\nB = Beta\nC = Gamma\n", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        }
    }

    @Test
    public void shareCarriesTheNameAndTheLink() throws Exception {
        String pollid = seedVotedPoll();
        MainActivity details = details(LauncherTest.launch(), 0);
        ShareActionProvider share = (ShareActionProvider) MenuItemCompat.getActionProvider(
                ((Toolbar) details.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share));
        // ShareActionProvider keeps its share intent in an ActivityChooserModel registered under a
        // history file name; reflection reads that name, asks ActivityChooserModel.get for the
        // model, and reads its intent.
        Field file = ShareActionProvider.class.getDeclaredField("mShareHistoryFileName");
        file.setAccessible(true);
        Method model = Class.forName("android.support.v7.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        model.setAccessible(true);
        Object chooser = model.invoke(null, details, file.get(share));
        Method intent = chooser.getClass().getMethod("getIntent");
        intent.setAccessible(true);
        // The shared text holds the poll's name in quotes and a link that ends with the seeded
        // poll id.
        assertEquals("Rank the poll \"Greek\": http://www.polls.example/rankit/index.php?pollid=" + pollid,
                ((Intent) intent.invoke(chooser)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
