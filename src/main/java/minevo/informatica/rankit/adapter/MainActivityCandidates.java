/*
 * Fills a LinearLayout with one card per candidate, built in code rather than inflated. Each card
 * wraps a vertical layout with the candidate's letter and name on one line and the description
 * below. The constructor clears the layout and fills it immediately, so the cards follow the
 * list's order and replace whatever was shown before.
 */
package minevo.informatica.rankit.adapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import minevo.informatica.rankit.MainActivity;
import minevo.informatica.rankit.R;
import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.CustomAdapter;

public class MainActivityCandidates implements CustomAdapter {
    private LinearLayout viewGroup;
    private MainActivity mainActivity;
    private ArrayList<Candidate> mCandidates;
    private Poll mPoll;

    public MainActivityCandidates(MainActivity mainActivity, LinearLayout viewGroup, ArrayList<Candidate> candList, Poll poll) {
        this.mPoll = poll;
        this.mainActivity = mainActivity;
        this.viewGroup = viewGroup;
        // This must come before fillList, which only appends; without it a second instance on the
        // same layout would duplicate the cards.
        viewGroup.removeAllViews();
        this.mCandidates = candList;
        fillList();
    }

    @Override
    public void fillList() {
        // Cards are added in list order, so the list's order is the on-screen order.
        for (int i = 0; i < mCandidates.size(); i++) {
            LinearLayout container = new LinearLayout(mainActivity);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            container.setOrientation(LinearLayout.VERTICAL);

            CardView cardCandidate = new CardView(mainActivity);
            cardCandidate.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            TextView candNameTV = new TextView(mainActivity);
            TextView candDescTV = new TextView(mainActivity);

            candNameTV.setTextColor(ContextCompat.getColor(mainActivity, R.color.primary_dark));
            // setTextSize with a single float uses scaled pixels, while the padding below is in
            // raw pixels.
            candNameTV.setTextSize(23);
            candDescTV.setTextSize(15);
            candDescTV.setPadding(1, 0, 0, 4);

            Candidate candidate = getItem(i);
            String description = candidate.getCanddescription();
            candDescTV.setText(description);
            // For letter B and name Alpha the heading reads "B. Alpha".
            String name = candidate.getCandchar() + ". " + candidate.getCandname();
            candNameTV.setText(name);
            container.addView(candNameTV);
            container.addView(candDescTV);
            cardCandidate.addView(container);
            viewGroup.addView(cardCandidate);
        }
    }

    @Override
    public Candidate getItem(int pos) {
        // Throws IndexOutOfBoundsException for a position outside the list.
        return mCandidates.get(pos);
    }
}
