package minevo.informatica.rankit;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pollserver.PollServer;

/**
 * The README's start: the launcher under Robolectric against the poll server stand-in on 127.0.0.1 (its own, or
 * the one at -Dserver.port), printing what each tab of the launcher shows. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    @Test
    public void start() throws Exception {
        String port = System.getProperty("server.port");
        HttpServer own = port == null ? PollServer.start(0) : null;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port != null ? port : String.valueOf(own.getAddress().getPort()));

        SelectPollActivity launcher = Robolectric.buildActivity(SelectPollActivity.class).setup().get();
        for (int tab = 0; tab < 2; tab++) {
            View page = LauncherTest.tab(launcher, tab).getView();
            AppTestCase.waitFor(() -> page.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
            RecyclerView list = page.findViewById(R.id.poll_list_lw);
            System.out.println("== " + list.getAdapter().getItemCount() + " in \"" + (tab == 0 ? "Polls" : "My polls") + "\"");
            for (int i = 0; i < list.getAdapter().getItemCount(); i++)
                System.out.println(String.join(" | ", AppTestCase.texts(LauncherTest.card(list, i))));
        }
        if (own != null) own.stop(0);
    }
}
