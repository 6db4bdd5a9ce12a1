package minevo.informatica.rankit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;

import minevo.informatica.rankit.adapter.SelectPollRecyclAdapter;
import minevo.informatica.rankit.fragments.SelectPollFragment;
import minevo.informatica.rankit.model.Poll;

public class LauncherTest extends AppTestCase {
    /** A deadline three years and 40 days ahead: "3 years left". */
    static final String OPEN = String.format("%tF %<tR", System.currentTimeMillis() + (3 * 365 + 40) * 86400000L);

    static SelectPollFragment tab(SelectPollActivity activity, int position) {
        return (SelectPollFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    static RecyclerView list(SelectPollActivity activity, int position) {
        return (RecyclerView) tab(activity, position).getView().findViewById(R.id.poll_list_lw);
    }

    /** The card of the list's item at position, scrolled into view. */
    static View card(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) card(list, i).findViewById(R.id.poll_title_tv)).getText().toString());
        return titles;
    }

    /** Opens the details screen of the list's card at position with its info button. */
    static MainActivity details(SelectPollActivity launcher, RecyclerView list, int position) {
        card(list, position).findViewById(R.id.more_info_btn).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(launcher).getNextStartedActivityForResult().intent).setup().get();
    }

    static SelectPollActivity launch() {
        return Robolectric.buildActivity(SelectPollActivity.class).setup().get();
    }

    @Test
    public void browseOthersPolls() throws Exception {
        for (int i = 1; i <= 25; i++) {
            addPoll(i % 5 == 0 ? ME : "other", "Poll " + i, i == 24 ? "2000-01-01 10:00" : OPEN, "x", "y");
        }
        SelectPollActivity activity = launch();
        RecyclerView list = list(activity, 0);
        // the first page holds 8 of others' polls: the next one is loaded to show at least ten
        waitFor(() -> list.getAdapter().getItemCount() == 16);

        View closed = card(list, 0);
        assertEquals(List.of("Poll 24", "Poll 24 description", "0 votes", "closed", "Info"), texts(closed));
        CharSequence deadline = ((TextView) closed.findViewById(R.id.deadline_tv)).getText();
        assertEquals(1, ((Spanned) deadline).getSpans(0, deadline.length(), UnderlineSpan.class).length);
        assertEquals(List.of("Poll 23", "Poll 23 description", "0 votes", "3 years left", "Select poll", "Info"), texts(card(list, 1)));

        // scrolled to its end, the list asks for the next page from start=20
        card(list, 15);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        List<String> titles = titles(list);
        assertEquals("Poll 24", titles.get(0));
        assertEquals("Poll 1", titles.get(19));
        for (int i = 5; i <= 25; i += 5) assertFalse(titles.contains("Poll " + i));

        addPoll("other", "Poll 26", OPEN, "x", "y");
        tab(activity, 0).onRefresh();
        waitFor(() -> list.getAdapter().getItemCount() == 16);
        assertEquals("Poll 26", titles(list).get(0));

        View intro = tab(activity, 0).getView().findViewById(R.id.intro_card_ll);
        assertEquals(View.VISIBLE, intro.getVisibility());
        intro.findViewById(R.id.dismiss_intro).performClick();
        assertEquals(View.GONE, intro.getVisibility());
    }

    @Test
    public void myPollsListsOnlyMineWithTheOwnerToolbar() throws Exception {
        addPoll(ME, "Mine 1", OPEN, "x", "y");
        addPoll("other", "Theirs", OPEN, "x", "y");
        addPoll(ME, "Mine 2", OPEN, "x", "y");
        SelectPollActivity activity = launch();
        RecyclerView list = list(activity, 1);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("Mine 2", "Mine 1"), titles(list));
        View card = card(list, 0);
        Toolbar toolbar = card.findViewById(R.id.card_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertTrue(toolbar.getMenu().findItem(R.id.action_deletepoll) != null);
        assertEquals(View.VISIBLE, card.findViewById(R.id.update_date_btn).getVisibility());

        // a card that showed another user's poll, bound again to one of mine, offers the deadline again
        JSONArray polls = new JSONArray(post("getpolls.php", "userid", ME));
        SelectPollRecyclAdapter adapter = new SelectPollRecyclAdapter(activity,
                List.of(new Poll(polls.getJSONObject(0)), new Poll(polls.getJSONObject(1))));
        SelectPollRecyclAdapter.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.update_date_btn).getVisibility());
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.update_date_btn).getVisibility());
    }

    @Test
    public void aPageWithABadEntryIsNotAskedForAgainByItself() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        server.createContext("/rateitapp/getpolls.php", exchange -> {
            asked.incrementAndGet();
            // the good poll at offset 0, then an entry that fails to parse
            String good = "{\"pollid\":\"1\",\"pollname\":\"Good\",\"polldescription\":\"\",\"results\":\"\",\"updated\":\"2026-01-01 10:00:00\","
                    + "\"mine\":\"0\",\"unlisted\":\"0\",\"votes\":0,\"deadline\":\"2099-01-01 10:00:00\",\"pollimage\":\"\"},";
            byte[] page = ("[" + (exchange.getRequestURI().getQuery().contains("start=0") ? good : "") + "{\"pollid\":\"2\"}]").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        SelectPollActivity activity = launch();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        long later = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > later);
        // one page for each tab, and the list's one ask for more (from offset 1) once its poll shows
        assertEquals(3, asked.get());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(1, list(activity, 0).getAdapter().getItemCount());
    }

    @Test
    public void serverUnreachableOffersRetryAndExit() throws Exception {
        addPoll("other", "Reachable again", OPEN, "x", "y");
        String port = System.getProperty("http.proxyPort");
        serverDown();
        SelectPollActivity activity = launch();
        waitFor(() -> ShadowDialog.getShownDialogs().size() == 2);
        System.setProperty("http.proxyPort", port);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        RecyclerView list = list(activity, 0);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(List.of("Reachable again"), titles(list));
        assertFalse(activity.isFinishing());
    }
}
