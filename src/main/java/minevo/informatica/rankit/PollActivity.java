/*
 * Lets the user rank a poll's candidates and submit that ranking. On creation it restores the poll
 * and an initial ordering, either from the intent plus the per-poll entry in shared preferences or
 * from the saved instance state. It then builds the list adapter with that ordering and downloads
 * the candidates into the list the adapter shares. Pressing the button posts the temporary ranking
 * from shared preferences together with the poll id and the stored user id. On success the ranking
 * is saved under the poll id, the vote count is bumped on a first vote and FinishActivity takes
 * over; on failure the button returns and a retry resends.
 */
package minevo.informatica.rankit;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import minevo.informatica.rankit.adapter.PollListAdapter;
import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.VolleySingleton;

public class PollActivity extends CustomActivity {

    /**
     * Bundle key for the temporary ranking across recreation.
     */
    private static final String ORDINAMENTOTEMP = "ORDITEMP";
    private static String LOG_TAG = PollActivity.class.getCanonicalName();

    private ListView mListView;
    private ProgressBar mSendingRankingPB, mLoadingCandidatesPB;
    private FloatingActionButton mSendRankingBtn;

    private PollListAdapter mPollListAdapter;
    /**
     * Shared with the adapter, which is given this same list; responses append to it and then
     * notify the adapter.
     */
    private ArrayList<Candidate> candidatesNameList = new ArrayList<>();
    /**
     * True when no ranking was stored for the poll yet, signalled by the ordering "0"; it decides
     * whether a successful send counts a new vote locally.
     */
    private boolean isFirstTimeVoting = false;
    private Poll mPoll;

    /**
     * Hides the loading spinner first, so it disappears even if parsing fails; each element is
     * logged and appended, then the adapter is notified and attached. A malformed element leaves
     * the earlier ones in the list and goes to the error handler.
     */
    Response.Listener<JSONArray> handleCandidatesResponse =
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    mLoadingCandidatesPB.setVisibility(View.GONE);
                    try {
                        for (int i = 0; i < response.length(); i++) {
                            Candidate myCandidate = new Candidate(response.getJSONObject(i));
                            Log.i(LOG_TAG, "Candchar:" + myCandidate.getCandname() +
                                    " canddescr:" + myCandidate.getCanddescription());
                            candidatesNameList.add(myCandidate);
                        }
                        mPollListAdapter.notifyDataSetChanged();
                        mListView.setAdapter(mPollListAdapter);
                    } catch (JSONException e) {
                        mErrorHandler.handleError(e,PollActivity.this);
                    }
                }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poll);

        mListView = (ListView) findViewById(R.id.poll_list_lw);
        mSendingRankingPB = (ProgressBar) findViewById(R.id.progress_bar);
        mLoadingCandidatesPB = (ProgressBar) findViewById(R.id.loading_candidates_progress_bar);

        String ordinamento; // ORDINAMENTO DATO INIZIALMENTE AI CANDIDATI
        // A fresh start reads the ordering saved after the last successful vote on this poll,
        // defaulting to "0"; a recreation instead restores the temporary ranking written by
        // onSaveInstanceState, so the ordering in progress is kept.
        if (savedInstanceState == null) {
            mPoll = getIntent().getParcelableExtra(Poll.INTENTNAME);

            SharedPreferences sharedPreferences = getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE);
            ordinamento = sharedPreferences.getString(mPoll.getPollid(), "0");
        } else {
            mPoll = savedInstanceState.getParcelable(Poll.INTENTNAME);
            ordinamento = savedInstanceState.getString(ORDINAMENTOTEMP);
        }
        Log.i(LOG_TAG, "ordinamento iniziale:" + ordinamento);

        // The adapter must exist before getPollCandidates, because the response handler notifies
        // it.
        mPollListAdapter = new PollListAdapter(PollActivity.this, candidatesNameList, ordinamento);

        getPollCandidates();
        mSendRankingBtn = (FloatingActionButton) findViewById(R.id.finish_btn);
        // Example: a poll never voted on yields the default "0" here, so isFirstTimeVoting becomes
        // true; any saved ranking leaves it false.
        if(ordinamento.equals("0")){
            // Se l'ordinamento e 0 vuol dire che non abbiamo votato e quindi
            // non abbiamo incrementato il voti.
            isFirstTimeVoting = true;
        }

        // Keeps the sending spinner drawn above the list and the button.
        mSendingRankingPB.bringToFront();

        mSendRankingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRanking();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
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
     * Returns the temporary ranking stored in the shared preferences.
     */
    private String getPollVote() {
        // Unlike the per-poll entry read in onCreate, this key is not tied to a poll id, so it
        // holds whatever ranking was last written under Config.SP_RANK_TEMP.
        SharedPreferences sharedPreferences = getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE);
        return sharedPreferences.getString(Config.SP_RANK_TEMP, "0");
    }


    /**
     * Failures go to the error handler together with this activity, whose retryFunction override
     * reruns this request.
     */
    private void getPollCandidates() {
        String url = Config.getGetCandidatesUrl(mPoll.getPollid());
        VolleySingleton.getInstance(PollActivity.this).
                addToRequestQueue(new JsonArrayRequest(url,
                        handleCandidatesResponse,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mErrorHandler.handleError(error,PollActivity.this);
                            }
                        }));
    }

    /**
     * Hides the button first so a second tap cannot start a parallel request while this one is
     * pending; the error listener shows it again.
     */
    private void sendRanking() {
        mSendRankingBtn.setVisibility(View.GONE);
        mSendingRankingPB.setVisibility(View.VISIBLE);

        String url = Config.getPostResultsUri().build().toString();
        // Read once and captured as final, so the posted ranking and the one saved on success are
        // the same value even if the temporary entry changes meanwhile.
        final String ordinamento = getPollVote();
        final SharedPreferences sharedPreferences = getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE);
        // Falls back to a fixed string when no user id has been stored.
        final String uuid = sharedPreferences.getString(Config.SP_UUID, "Something");

        StringRequest sr = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i(LOG_TAG, "VolleyResponse: PollActivity onResponse:" + response);

                        // Only the first vote on a poll increments the local count; resubmitting a
                        // changed ranking leaves it as is, so 12 votes become 13 once.
                        if(isFirstTimeVoting){
                            Log.i(LOG_TAG,"First time voting.");
                            mPoll.setNumberOfVotes(mPoll.getNumberOfVotes() + 1);
                        }

                        Intent intent = new Intent(PollActivity.this, FinishActivity.class);
                        intent.putExtra(Poll.INTENTNAME, mPoll);

                        // Save the ranking for this poll; otherwise the app thinks
                        // you did not vote in this poll...
                        SharedPreferences.Editor spEditor = sharedPreferences.edit();
                        spEditor.putString(mPoll.getPollid(), ordinamento);
                        spEditor.apply();

                        startActivity(intent);
                        overridePendingTransition(R.anim.trans_forward_r2c, R.anim.trans_forward_c2l);
                        // Finishing removes the ranking screen, so going back from FinishActivity
                        // does not return to it.
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mSendingRankingPB.setVisibility(View.GONE);
                        mSendRankingBtn.setVisibility(View.VISIBLE);
                        Log.e(LOG_TAG, "Errore: " + error);
                        mErrorHandler.handleError(error,
                                new ErrorHandler.RetryFunction(){
                                    @Override
                                    public void retryFunction(){
                                        sendRanking();
                                    }
                                });
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                Log.i(LOG_TAG, "Using this params: " +
                        "pollid: " + mPoll.getPollid() +
                        "; userid:" + uuid +
                        "; ranking:" + ordinamento
                        );
                params.put("pollid", mPoll.getPollid());
                params.put("userid", uuid);
                params.put("ranking", ordinamento);

                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(sr);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(Poll.INTENTNAME, mPoll);
        // Saves the temporary ranking, not the per-poll stored one, so the restore branch in
        // onCreate picks up the unsent ordering.
        outState.putString(ORDINAMENTOTEMP, getPollVote());
    }

    /**
     * Reruns the candidate download when the inherited retry hook is invoked.
     */
    @Override
    public void retryFunction() {
        getPollCandidates();
    }
}
