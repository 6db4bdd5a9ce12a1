/*
 * Shows a line chart of a poll's results fetched from the server. Candidates come from an intent
 * extra; when that extra is absent they are downloaded first, and in both cases requestResults
 * then fetches the graph data. When the vote count is nonzero, generateGraph hands the response to
 * MainActivityGraph, reveals the chart and adds an Info toolbar action that lists each candidate's
 * letter and name. Every failure goes to mErrorHandler, but only the candidate download is given a
 * retry.
 */
package minevo.informatica.rankit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import lecho.lib.hellocharts.view.LineChartView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.Log;
import minevo.informatica.rankit.util.VolleySingleton;
import minevo.informatica.rankit.views.MainActivityGraph;

public class GraficoActivity extends CustomActivity {

    private static final String LOG_TAG = GraficoActivity.class.getSimpleName();
    /**
     * Intent extra key for a parcelable ArrayList of Candidate; when it is present, the candidate
     * download is skipped.
     */
    public static final String INTENTCANDIDATI = "CandidatiList";

    private ProgressBar mProgressBar;
    /**
     * Read only by the Info dialog, and filled either from the intent or by the candidate
     * download.
     */
    private ArrayList<Candidate> candidatesList;
    /**
     * Appends the parsed candidates to candidatesList, then requests the results. On a JSON error,
     * candidates parsed before the bad element stay in the list.
     */
    private final Response.Listener<JSONArray> mHandleCandidatesResponse = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            try {
                for (int i = 0; i < response.length(); i++) {
                    Candidate myCandidate = new Candidate(response.getJSONObject(i));
                    candidatesList.add(myCandidate);
                }
                requestResults();
            } catch (JSONException e) {
                mErrorHandler.handleError(e, GraficoActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grafico);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        if (getIntent() != null) {
            candidatesList = getIntent().getParcelableArrayListExtra(INTENTCANDIDATI);
            // Without the extra the list is filled by downloadCandidates()
            if (candidatesList == null) {
                candidatesList = new ArrayList<>();
            }
            // The presence of the key decides the path, not whether the list it holds is empty.
            if (!getIntent().getExtras().containsKey(INTENTCANDIDATI)) {
                downloadCandidates();
            } else {
                requestResults();
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up opens MainActivity explicitly with the poll, and CLEAR_TOP reuses an existing
                // instance instead of stacking a new one.
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra(Poll.INTENTNAME, mPoll);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void requestResults() {

        String url = Config.getPostResultsGraphUri(mPoll.getPollid());

        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (String) null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            int nVotes = response.getInt("votes");
                            // With zero votes there is nothing to plot, so only the progress bar
                            // is hidden and the chart is never made visible.
                            if (nVotes == 0) {
                                mProgressBar.setVisibility(View.GONE);
                            } else {
                                Log.i(LOG_TAG, "Response:" + response);
                                generateGraph(response);
                            }
                        } catch (JSONException e) {
                            mErrorHandler.handleError(e, GraficoActivity.this);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mErrorHandler.handleError(error, GraficoActivity.this);
                    }
                });

        // Each attempt may take 30 000 ms, which is longer than Volley's default timeout, while
        // the retry count and backoff multiplier keep Volley's defaults.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);

    }

    private void generateGraph(JSONObject response) throws JSONException {
        LineChartView graphView = (LineChartView) findViewById(R.id.main_activity_results_graphview);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_act_graph_toolbar);
        mToolbar.setVisibility(View.VISIBLE);
        // Removing any existing Info item first keeps repeated calls from adding a duplicate.
        mToolbar.getMenu().removeItem(R.id.action_info);
        MenuItem infoItem = mToolbar.getMenu().add(Menu.NONE, R.id.action_info, 0, "Info")
                .setEnabled(true)
                .setIcon(R.drawable.ic_info);
        infoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();
                switch (id) {
                    case R.id.action_info: {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (int i = 0; i < candidatesList.size(); i++) {
                            // For example, a candidate with char 'a' and name Alpha yields the
                            // line "A = Alpha".
                            stringBuilder.append(Character.toUpperCase(candidatesList.get(i).getCandchar()));
                            stringBuilder.append(" = ");
                            stringBuilder.append(candidatesList.get(i).getCandname() + "\n");
                        }
                        new AlertDialog.Builder(GraficoActivity.this)
                                .setTitle(R.string.info)
                                .setMessage(stringBuilder.toString())
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                        return true;
                    }
                }
                // Returning false leaves any other toolbar item unhandled.
                return false;
            }
        });

        // The instance is not kept: it is only given the response and the chart view.
        new MainActivityGraph(response, graphView);

        // The progress bar is swapped for the chart only after the chart view has been handed its
        // data.
        mProgressBar.setVisibility(View.GONE);
        graphView.setVisibility(View.VISIBLE);
    }

    void downloadCandidates() {
        String url = Config.getGetCandidatesUrl(mPoll.getPollid());
        VolleySingleton.getInstance(this).addToRequestQueue
                (
                        new JsonArrayRequest
                                (url, mHandleCandidatesResponse, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError error) {

                                        // A failed candidate download gets a retry callback that
                                        // repeats this whole request, whereas a failed results
                                        // request gets none.
                                        mErrorHandler.handleError(error, new ErrorHandler.RetryFunction() {
                                            @Override
                                            public void retryFunction() {
                                                downloadCandidates();
                                            }
                                        });
                                    }
                                }));

    }

}
