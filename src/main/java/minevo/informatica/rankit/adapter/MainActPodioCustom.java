/*
 * Shows a podium: each key of the sorted map is a rank, and its value holds one or more tied
 * candidates separated by newlines. One inflated row per candidate shows the rank with a
 * superscript ordinal suffix. The constructor clears the target layout and fills it at once, so a
 * new instance replaces any rows already shown.
 */
package minevo.informatica.rankit.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.TreeMap;

import minevo.informatica.rankit.R;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.CustomAdapter;

public class MainActPodioCustom implements CustomAdapter {
    private final String LOG_TAG = MainActPodioCustom.class.getSimpleName();
    private CustomActivity mainActivity;
    private TreeMap<Integer, String> podio;
    private LinearLayout viewGroup;

    public MainActPodioCustom(CustomActivity mainActivity, LinearLayout viewGroup, TreeMap<Integer, String> p) {
        this.mainActivity = mainActivity;
        this.viewGroup = viewGroup;
        // Clearing first means that building a new instance over the same layout replaces the old
        // rows instead of appending to them.
        viewGroup.removeAllViews();
        this.podio = p;
        fillList();
    }

    @Override
    public String getItem(int pos) {
        // The argument is a rank key, not a list index; a key missing from the map gives null.
        return podio.get(pos);
    }

    @Override
    public void fillList() {
        String apice;
        LayoutInflater inflater = mainActivity.getLayoutInflater();
        for (Integer k : podio.keySet()) {
            // For example, key 2 holding A and C on separate lines gives two rows, both labelled 2
            // with the second-place suffix.
            String[] parimerito = getItem(k).split("\n");
            switch (k) {
                case 1:
                    apice = mainActivity.getString(R.string.st);
                    break;
                case 2:
                    apice = mainActivity.getString(R.string.nd);
                    break;
                case 3:
                    apice = mainActivity.getString(R.string.rd);
                    break;
                default:
                    apice = mainActivity.getString(R.string.th);
                    break;
            }

            // one row for each candidate tied at this position
            for (int i = 0; i < parimerito.length; i++) {
                // With a null parent the inflated row is not attached here; addView below places
                // it.
                View view = inflater.inflate(R.layout.activity_main_podio_row, null);
                ((TextView) view.findViewById(R.id.podio_position_tv)).setText(Html.fromHtml(k + "<sup><small>" + apice + "</small></sup>"));
                ((TextView) view.findViewById(R.id.podio_candidate_tv)).setText(parimerito[i]);
                viewGroup.addView(view);
            }
        }
    }
}
