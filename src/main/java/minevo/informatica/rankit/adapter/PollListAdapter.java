/*
 * Backs a drag-and-drop ranking list: row N is rank N, and each row shows the candidate cards
 * whose letter maps to N in ordinamentoMap. The ordering string uses commas to step from one rank
 * to the next. setOrdinamentoMap parses it into the map and saves a regenerated string to
 * SharedPreferences. Touching a card starts a drag. Dropping it on a row moves the card view into
 * that row, sets the candidate's rank to the row number and saves again. getView reads the static
 * map, so setOrdinamento or notifyDataSetChanged must run before rows are bound.
 */
package minevo.informatica.rankit.adapter;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

import minevo.informatica.rankit.PollActivity;
import minevo.informatica.rankit.R;
import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.util.Config;

public class PollListAdapter extends BaseAdapter {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PollListAdapter.class.getSimpleName();

    private PollActivity pollAct;
    /**
     * Holds the candidates; the row count equals their number, so there is one rank per candidate.
     */
    private ArrayList<Candidate> titles;
    private LayoutInflater inflater;
    //Example: "B,AC,D" places B first, A and C second, D third; "0" leaves every candidate in the last position
    private String ordinamento;

    /**
     * The map is static, so every adapter instance shares it and the last one to rebuild it wins.
     * Each candidate letter must be present before getView runs.
     */
    private static TreeMap<Character, Integer> ordinamentoMap;
    private SharedPreferences mSharedPreferences;

    /**
     * @param pollAct    the PollActivity instance
     * @param titles     candidates to rank
     * @param temp_order order saved with help of SharedPreferences
     */
    public PollListAdapter(PollActivity pollAct, ArrayList<Candidate> titles, String temp_order) {
        this.pollAct = pollAct;
        this.titles = titles;
        this.inflater = pollAct.getLayoutInflater();
        // Only the string is stored here; the map is built later by setOrdinamento or
        // notifyDataSetChanged.
        this.ordinamento = temp_order;
        this.mSharedPreferences = inflater.getContext().getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Set the ordering of the candidates
     *
     * @param ordinamento new ordering
     */
    public void setOrdinamento(String ordinamento) {
        this.ordinamento = ordinamento;
        setOrdinamentoMap();
    }

    /**
     * Update ordering map.
     */
    void setOrdinamentoMap() {
        // A fresh map drops every entry from the previous ordering, including letters absent from
        // the new string.
        ordinamentoMap = new TreeMap<>();

        // "0" puts every candidate in the last rank, which equals the candidate count; with 4
        // candidates all map to 4.
        if (ordinamento.equals("0")) {
            for (int i = 0; i < titles.size(); i++) {
                ordinamentoMap.put(titles.get(i).getCandchar(), titles.size());
            }
        } else {
            // Ranks start at 1 and each comma advances one. "B,AC,D" gives B=1, A=2, C=2, D=3.
            // "A,,B" gives A=1, B=3. A trailing comma adds nothing, and a repeated letter keeps
            // its later rank.
            int posizione = 1;
            for (int i = 0; i < ordinamento.length(); i++) {
                if (ordinamento.charAt(i) == ',') {
                    ++posizione;
                } else {
                    Log.i(LOG_TAG, "Sto aggiungendo " + ordinamento.charAt(i) + " In pos:" + posizione);
                    ordinamentoMap.put(ordinamento.charAt(i), posizione);
                }
            }
        }

        for (char k : ordinamentoMap.keySet()) {
            Log.i(LOG_TAG, "k " + k + " val:" + String.valueOf(ordinamentoMap.get(k)));
        }
        Log.i(LOG_TAG, "titles: " + titles.size());

        // This saves the regenerated string, not ordinamento itself, so the stored form always
        // ends with a comma.
        mSharedPreferences.edit().putString(Config.SP_RANK_TEMP, generateOrdinamentoString()).apply();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Candidate getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list is unchanged.
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Rebuilds the map from the ordinamento string, which each drop keeps up to date, and saves
        // the ordering again.
        setOrdinamentoMap();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Only a newly inflated row gets a holder; a recycled row brings its holder in the tag.
        if (convertView == null) {
            ViewHolder holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.poll_list_row, parent, false);
            holder.numberTv = (TextView) convertView.findViewById(R.id.poll_list_row_numbertv);
            holder.containerLL = (LinearLayout) convertView.findViewById(R.id.poll_list_row_ll_container);
            holder.cardView = convertView.findViewById(R.id.poll_list_row_cv_container);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();
        // A recycled row still holds the cards of its previous rank, so they are removed before
        // the current rank is filled.
        holder.containerLL.removeAllViews();
        // The drop handler parses this text back into the rank, so it must stay a plain integer
        // equal to position + 1.
        holder.numberTv.setText(Integer.toString(position + 1));

        // Every candidate is tested for every row, so a rank nobody holds shows an empty row,
        // ready to take drops.
        for (int i = 0; i < getCount(); i++) {
            if (getOrdinamento(getItem(i).getCandchar(), position + 1)) {
                View v = inflater.inflate(R.layout.poll_list_row_candidate, null, false);
                TextView tv = (TextView) v.findViewById(R.id.poll_list_row_title_tv);
                tv.setText(titles.get(i).getCandname());
                CardView candidateCard = (CardView) v.findViewById(R.id.poll_list_row_ll_candidate);
                // Each card gets its own touch listener, which starts the drag.
                candidateCard.setOnTouchListener(new MyTouchListener());

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int dpValue = 2;
                float scale = inflater.getContext().getResources().getDisplayMetrics().density;
                // The cast truncates: at density 1.5 the 2 dp margin becomes 3 px, and at 2.0 it
                // becomes 4 px.
                int dpInPixels = (int) (dpValue * scale); //2dp in pixels
                params.setMargins(0, 0, 0, dpInPixels);
                candidateCard.setLayoutParams(params);
                // The letter stored under tag_ll is how the drop handler knows which candidate
                // moved.
                candidateCard.setTag(R.id.tag_ll, titles.get(i).getCandchar());
                holder.containerLL.addView(v);
            }
        }

        // The drag listener sits on the whole row card, so a drop anywhere in the row counts for
        // that rank.
        holder.cardView.setOnDragListener(new MyDragListener());

        return convertView;
    }

    /**
     * @param lettera candidates letter
     * @param pos     position
     * @return true if the candidate is in that position, false otherwise
     */
    private boolean getOrdinamento(char lettera, int pos) {
        // The map yields a boxed Integer compared by value with the boxed pos. A letter missing
        // from the map makes get return null.
        return ordinamentoMap.get(lettera).equals(pos);
    }

    /**
     * Save ordering
     */
    private void saveOrdinamento() {
        // Updating the field as well keeps a later notifyDataSetChanged, which reparses
        // ordinamento, consistent with the drop.
        ordinamento = generateOrdinamentoString();
        Log.i(LOG_TAG, "Sto salvando l'ordinamento:" + ordinamento);
        mSharedPreferences.edit().putString(Config.SP_RANK_TEMP, ordinamento).apply();
    }

    /**
     * Builds the ordering String from ordinamentoMap:
     * the candidates of each position, position after position,
     * each position followed by a comma.
     *
     * @return ordered String
     */
    private String generateOrdinamentoString() {
        // Builds the string for ranks 1 to size in turn, appending the letters of each rank in
        // TreeMap key order and then a comma. It stops early once all size letters are written.
        // B=1, A=2, C=2, D=3 gives "B,AC,D,". Three letters all at 3 give ",,ABC,". Letters ranked
        // above the map size are not reached.
        StringBuilder ord = new StringBuilder();
        int k = 0;

        for (int i = 0; i < ordinamentoMap.size() && k != ordinamentoMap.size(); i++) {
            for (char key : ordinamentoMap.keySet()) {
                if (ordinamentoMap.get(key).equals(i + 1)) {
                    ord.append(key);
                    ++k;
                }
            }
            ord.append(',');
        }
        return ord.toString();
    }


    /**
     * Handles drag events for one row card; v is that card, so the number and container lookups
     * below resolve inside the row.
     */
    class MyDragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            final TextView number = (TextView) v.findViewById(R.id.poll_list_row_numbertv);
            final CardView cardView = (CardView) v.findViewById(R.id.poll_list_row_cv_container);
            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED: // Signals the start of a drag and drop operation.
                    // The local state is the candidate card passed to startDrag. STARTED reaches
                    // every row listening, so hiding it here is repeated harmlessly.
                    View view = (View) event.getLocalState();
                    view.setVisibility(View.INVISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENTERED: // Notifies a view that the drag point has entered the bounding box of the View.
                    number.setTextColor(pollAct.getResources().getColor(R.color.white));

                    // The row lifts from 5 to 30 over 200 ms while the drag is over it; before
                    // Lollipop the card's max elevation is animated instead.
                    ValueAnimator va = ValueAnimator.ofInt(5, 30);
                    va.setDuration(200L);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                cardView.setElevation(value.intValue());
                            else
                                cardView.setMaxCardElevation(value.intValue());
                        }
                    });
                    va.start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        number.setBackground(v.getContext().getResources().getDrawable(R.drawable.rounded_corner_poll_list_row_number_selected));
                    } else {
                        //noinspection deprecation
                        number.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.rounded_corner_poll_list_row_number_selected));
                    }
                    break;
                // Reverses the lift and colours set on ENTERED.
                case DragEvent.ACTION_DRAG_EXITED: // Signals the View has been exited by the drag point.
                    number.setTextColor(pollAct.getResources().getColor(R.color.black));

                    va = ValueAnimator.ofInt(30, 5);
                    va.setDuration(200L);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                cardView.setElevation(value.intValue());
                            else
                                cardView.setMaxCardElevation(value.intValue());
                        }
                    });
                    va.start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        number.setBackground(v.getContext().getResources().getDrawable(R.drawable.rounded_corner_poll_list_row_number));
                    } else {
                        //noinspection deprecation
                        number.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.rounded_corner_poll_list_row_number));
                    }
                    break;
                case DragEvent.ACTION_DROP:
                    va = ValueAnimator.ofInt(30, 5);
                    va.setDuration(200L);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                cardView.setElevation(value.intValue());
                            else
                                cardView.setMaxCardElevation(value.intValue());
                        }
                    });
                    va.start();

                    number.setTextColor(pollAct.getResources().getColor(R.color.black));

                    // The dragged card is moved from its old row's container into this row's
                    // container, so the row shows it before the list is rebound.
                    View draggedView = (View) event.getLocalState();
                    char candChar = (Character) draggedView.getTag(R.id.tag_ll);
                    ViewGroup owner = (ViewGroup) draggedView.getParent();
                    owner.removeView(draggedView); //remove the dragged view
                    LinearLayout container = (LinearLayout) v.findViewById(R.id.poll_list_row_ll_container);
                    container.addView(draggedView); //add the dragged view

                    // This relies on the row layout nesting the container and the number TextView
                    // under the same LinearLayout.
                    LinearLayout rowLL = (LinearLayout) container.getParent();
                    TextView rowNumber = (TextView) rowLL.findViewById(R.id.poll_list_row_numbertv);
                    String stringaposizioneRilascio = rowNumber.getText().toString();

                    // For a drop on the row labelled 3, the candidate's rank becomes 3 and the
                    // ordering is saved at once.
                    ordinamentoMap.put(candChar, Integer.parseInt(stringaposizioneRilascio));
                    saveOrdinamento();

                    draggedView.setVisibility(View.VISIBLE);
                    break;
                // ENDED reaches every listener, including when the drop falls outside every row,
                // so the card is made visible again and each row is reset.
                case DragEvent.ACTION_DRAG_ENDED:
                    va = ValueAnimator.ofInt(30, 5);
                    va.setDuration(200L);
                    va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            Integer value = (Integer) animation.getAnimatedValue();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                cardView.setElevation(value.intValue());
                            else
                                cardView.setMaxCardElevation(value.intValue());
                        }
                    });
                    va.start();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        number.setBackground(v.getContext().getResources().getDrawable(R.drawable.rounded_corner_poll_list_row_number));
                    } else {
                        //noinspection deprecation
                        number.setBackgroundDrawable(v.getContext().getResources().getDrawable(R.drawable.rounded_corner_poll_list_row_number));
                    }
                    ((View) event.getLocalState()).setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
            // Returning true, including for STARTED, keeps this row receiving the rest of the
            // drag's events.
            return true;
        }
    }

    /**
     * Starts dragging a candidate when it is touched.
     */
    private final class MyTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Only ACTION_DOWN starts a drag, so moves and releases fall through and are not
            // consumed.
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The clip data is empty; the card itself, passed as local state, is what the drop
                // handler reads.
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new CustomDrag(view);
                view.startDrag(data, shadowBuilder, view, 0);
                // The card is hidden while its shadow is dragged; DROP or ENDED makes it visible
                // again.
                view.setVisibility(View.INVISIBLE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Adjust the drag "shadow"
     */
    private class CustomDrag extends View.DragShadowBuilder {
        public CustomDrag(View v) {
            super(v);
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            int width, height;

            width = getView().getWidth();
            height = getView().getHeight();

            // A 200 by 80 view gives a touch point of (200, 40), so the shadow trails to the left
            // of the finger.
            height /= 2;

            // The parent call sets the shadow size to the view's size and a default touch point,
            // which the next line replaces.
            super.onProvideShadowMetrics(outShadowSize, outShadowTouchPoint);

            // Touch point at the right edge, half the height of the view
            outShadowTouchPoint.set(width, height);
        }
    }

    /**
     * Inner class.
     * Custom ViewHolder.
     */
    private class ViewHolder {
        TextView numberTv; // number, example: 1.
        LinearLayout containerLL; //the candidates LinearLayout
        View cardView; //the poll CardView
    }
}
