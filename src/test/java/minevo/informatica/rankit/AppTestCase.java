package minevo.informatica.rankit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.VolleySingleton;
import pollserver.PollServer;

/**
 * Starts the poll server stand-in on a free port for each test and points the app's requests at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static final String ME = "me";
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = PollServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        prefs().edit().putString(Config.SP_UUID, ME).commit();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() throws Exception {
        Field instance = VolleySingleton.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((VolleySingleton) instance.get(null)).getRequestQueue().stop();
            instance.set(null, null);
        }
        server.stop(0);
    }

    /** Points the app's requests at a closed port, so that each of them fails. */
    protected static void serverDown() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /** Posts a form to the stand-in as the server's other clients do; returns the answer. */
    protected String post(String call, String... keyValues) throws Exception {
        StringBuilder form = new StringBuilder("V=1.0");
        for (int i = 0; i < keyValues.length; i += 2)
            form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(Config.BASE_API_URL + call).openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Adds a poll owned by owner with the given candidates; returns its id. */
    protected String addPoll(String owner, String name, String deadline, String... candidates) throws Exception {
        List<String> form = new ArrayList<>(List.of("userid", owner, "pollname", name, "polldescription", name + " description",
                "deadline", deadline, "unlisted", "0"));
        for (int i = 0; i < candidates.length; i++) {
            form.addAll(List.of("candname" + i, candidates[i], "canddescription" + i, "about " + candidates[i]));
        }
        String answer = post("addpoll.php", form.toArray(new String[0]));
        return answer.replaceAll(".*\"pollid\":\"([^\"]*)\".*", "$1");
    }

    /** Runs the main looper, with the clock, until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The date page (0) or the time page (1) of the date-time dialog shown last, once laid out. */
    protected static ViewGroup page(int position) {
        Class<?> picker = position == 0 ? DatePicker.class : TimePicker.class;
        ViewGroup[] page = new ViewGroup[1];
        waitFor(() -> {
            ViewPager pager = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ViewPager.class);
            for (int i = 0; i < pager.getChildCount(); i++)
                if (picker.isInstance(((ViewGroup) pager.getChildAt(i)).getChildAt(0))) page[0] = (ViewGroup) pager.getChildAt(i);
            return page[0] != null;
        });
        return page[0];
    }

    protected static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The texts of every shown TextView below a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }
}
