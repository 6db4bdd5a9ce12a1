/*
 * Shows the podium of a poll's results: it takes the candidate list from the launching intent, or
 * downloads it when the intent lacks that extra, and only then requests the poll's results graph.
 * The results handler reads the vote count. With zero votes it just hides the progress bar;
 * otherwise it picks a ranking pattern, maps it onto the candidates and hands the map to the
 * podium adapter. The candidate list is shared state that is filled before the results request
 * goes out, so the pattern is resolved against the filled list. Errors go through the inherited
 * error handler, with a retry for the candidate download.
 */
package minevo.informatica.rankit;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.adapter.MainActPodioCustom;
import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.Util;
import minevo.informatica.rankit.util.VolleySingleton;

public class PodioActivity extends CustomActivity {
    private static final String LOG_TAG = PodioActivity.class.getSimpleName();
    /**
     * Extra key for a parcelable ArrayList of candidates; when the launching intent lacks it, the
     * activity downloads them itself.
     */
    public static final String INTENTCANDIDATI = "CandidatiList";
    private LinearLayout mPodioLV;
    private ProgressBar mProgressBar;
    private ArrayList<Candidate> candidatesList;
    /**
     * Appends each JSON object of the downloaded array as a Candidate, then starts the results
     * request; a malformed element aborts the loop before requestResults, so no podium is built
     * from a partial list.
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
                mErrorHandler.handleError(e,PodioActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_podio);
        mPodioLV = (LinearLayout) findViewById(R.id.main_act_podio_lv);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        if (getIntent() != null) {
            // Returns null when the extra is absent, which the branch below replaces with an empty
            // list before downloading.
            candidatesList = getIntent().getParcelableArrayListExtra(INTENTCANDIDATI);
            // Decides on the presence of the key, not on the list contents: an intent carrying an
            // empty list skips the download and goes straight to the results.
            if (!getIntent().getExtras().containsKey(INTENTCANDIDATI)) {
                // I did not receive the candidates
                if (candidatesList == null) {
                    candidatesList = new ArrayList<>();
                }
                downloadCandidates();
            } else {
                requestResults();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation returns to MainActivity with the current poll; CLEAR_TOP reuses an
                // existing instance in the back stack and removes the activities above it, and
                // finish drops this one.
                Intent i = new Intent(this, MainActivity.class);
                i.putExtra(Poll.INTENTNAME, mPoll);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Fetches the results graph for the poll with a GET; the response must carry an integer votes
     * field, and a missing field reaches the error handler as a JSONException.
     */
    private void requestResults() {
        String url = Config.getPostResultsGraphUri(mPoll.getPollid());
        JsonObjectRequest jsObjRequest = new JsonObjectRequest
                (Request.Method.GET, url, (String) null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            int nVotes = response.getInt("votes");
                            // With no votes there is nothing to rank, so only the spinner is
                            // hidden and the podium layout is never made visible here.
                            if (nVotes == 0) { // the poll has no votes yet
                                mProgressBar.setVisibility(View.GONE);
                            } else {
                                Log.i(LOG_TAG, "Response:" + response);
                                generatePodio(response);
                            }
                        } catch (JSONException e) {
                            mErrorHandler.handleError(e,PodioActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mErrorHandler.handleError(error,PodioActivity.this);
                    }
                });

        // Timeout of 30000 ms per attempt; the retry count and backoff multiplier keep Volley's
        // defaults.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        jsObjRequest.setRetryPolicy(policy);

        VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);
    }


    private void generatePodio(JSONObject response) throws JSONException {
        String pattern;
        // A single entry in optimaldata means the optimal ranking has no tie, so its pattern is
        // used; with more entries, for example two tied orders, the first entry of
        // optimalnotiesdata is taken instead, and an empty optimaldata also falls to that branch.
        if (response.getJSONArray("optimaldata").length() == 1) { // non siamo in presenza di un parimerito
            pattern = response.getJSONArray("optimaldata").getJSONObject(0).getString("pattern");
        } else { // si usa il primo pattern senza parimeriti
            pattern = response.getJSONArray("optimalnotiesdata").getJSONObject(0).getString("pattern");
        }
        Log.i(LOG_TAG, "Response pattern: " + pattern);
        // Pairs the pattern with the candidate list to build an Integer-keyed map held in
        // ascending key order.
        final TreeMap<Integer, String> podio = Util.getPodioMap(pattern, candidatesList);

        // The adapter is built from the target layout and the map and is not kept; the layout is
        // shown only after this call returns.
        new MainActPodioCustom(this, mPodioLV, podio);

        Log.i(LOG_TAG, "Rimuovo il progressbar e visualizzo il podio.");
        mProgressBar.setVisibility(View.GONE);
        mPodioLV.setVisibility(View.VISIBLE);
    }

    /**
     * Requests the poll's candidates into mHandleCandidatesResponse; on failure the error handler
     * receives a retry that calls this method again, and since the success listener never ran,
     * nothing was added to the list.
     */
    void downloadCandidates() {
        String url = Config.getGetCandidatesUrl(mPoll.getPollid());
        VolleySingleton.getInstance(this).addToRequestQueue(
                new JsonArrayRequest(url, mHandleCandidatesResponse,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mErrorHandler.handleError(error,
                                        new ErrorHandler.RetryFunction() {
                                            @Override
                                            public void retryFunction() {
                                                downloadCandidates();
                                            }
                                        });
                            }
                        }));
    }
}
