package minevo.informatica.rankit.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import minevo.informatica.rankit.R;
import minevo.informatica.rankit.adapter.SelectPollRecyclAdapter;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.Util;
import minevo.informatica.rankit.util.VolleySingleton;
import minevo.informatica.rankit.views.EndlessScrollRecyclListener;

/**
 * Lists polls from the server one page at a time. Depending on its argument, it keeps only the
 * user's own polls or only other users' polls.
 */
public class SelectPollFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, ErrorHandler.RetryFunction {
    /**
     * Argument key for the only-my-polls flag. The key has to be set through newInstance, because
     * onCreateView reads it with getArguments().
     */
    private final static String ONLY_MY_POLLS = "section_number";
    public final static int REQUEST_EXIT = 1231;
    public final static int RESULT_OK = 121;
    private static final String LOG_TAG = SelectPollFragment.class.getSimpleName();
    protected ErrorHandler mErrorHandler;
    private List<Poll> mPollList;
    private SelectPollRecyclAdapter mSelectPollAdapter;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView mRecyclerView;
    private ProgressBar progressBar;
    private boolean showOnlyMyPolls = false;
    /**
     * Counts every poll received, including filtered-out ones, and is sent as the server's "start"
     * offset.
     */
    private int numberOfPolls = 0;
    /**
     * Counts the polls shown in the all-polls mode. It stays 0 in only-my-polls mode and is reset
     * only on refresh.
     */
    private int effectiveNumberOfPolls = 0;


    public static SelectPollFragment newInstance(boolean onlyMyPolls) {
        SelectPollFragment fragment = new SelectPollFragment();
        Bundle args = new Bundle();
        args.putBoolean(ONLY_MY_POLLS, onlyMyPolls);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRefresh() {
        // Both counters go back to 0 so the next request starts from the first poll. Notifying the
        // adapter first empties the screen before the new page arrives. A page still in flight is
        // cancelled, so it can't add to the emptied list.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(this);
        mPollList.clear();
        numberOfPolls = 0;
        effectiveNumberOfPolls = 0;
        mSelectPollAdapter.notifyDataSetChanged();
        loadMoreElements();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final View rootView = inflater.inflate(R.layout.fragment_select_poll, container, false);
        Util.generateUUID(getContext().getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE));
        mErrorHandler = new ErrorHandler(getActivity());

        //get view
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.poll_list_lw);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);



        // getArguments() is null if the fragment was not built by newInstance, and that would
        // throw here.
        showOnlyMyPolls = getArguments().getBoolean(ONLY_MY_POLLS);

        // Setup Recycler and the 2 columns version
        // Leave a fixed number of columns in landscape mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),2)); // In landscape
        }

        // The page and count arguments are ignored; the offset always comes from numberOfPolls.
        mRecyclerView.addOnScrollListener(new EndlessScrollRecyclListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadMoreElements();
            }
        });

        //setup List view
        mPollList = new ArrayList<>();
        mSelectPollAdapter = new SelectPollRecyclAdapter(getActivity(), mPollList);
        mRecyclerView.setAdapter(mSelectPollAdapter);

        //setup swipe refresh view
        swipeLayout.setOnRefreshListener(this);

        //setup dismiss intro button
        Button mDismiss = (Button)rootView.findViewById(R.id.dismiss_intro);
        final CardView mIntroCard = (CardView)rootView.findViewById(R.id.intro_card_ll);
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Only the key's presence is checked, not its value. The card shows in the all-polls mode
        // until it is dismissed; otherwise it keeps the layout's visibility.
        if(!sharedPreferences.contains("DISMISS_SELECTPOLL_INTRO") && !showOnlyMyPolls)
            mIntroCard.setVisibility(View.VISIBLE);
        mDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharedPreferences.edit().putString("DISMISS_SELECTPOLL_INTRO", "true").apply();
                mIntroCard.setVisibility(View.GONE);
            }
        });



        swipeLayout.setColorSchemeResources(R.color.holo_green_light,
                R.color.holo_blue_bright,
                R.color.holo_orange_light,
                R.color.holo_red_light);

        loadMoreElements();

        return rootView;
    }

    @Override
    public void onPause() {
        // Cancels every request in the shared queue, not only this fragment's. A cancelled page
        // never reaches the handler, so numberOfPolls is not advanced and the next load asks for
        // the same offset.
        VolleySingleton.getInstance(getActivity()).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true; // -> always true because I want to delete all requests
            }
        });
        super.onPause();
    }

    // If we want to get all the polls at once
    private void getPolls(){
        String url = Config.getGetPollsUri()
                .appendQueryParameter("userid", getActivity()
                        .getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                        .getString(Config.SP_UUID, "-1"))
                .build().toString();
        Log.i(LOG_TAG, "Richiesta getpoll:" + url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, mLoadMoreResponseHandler, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        VolleySingleton.getInstance(getContext()).addToRequestQueue(jsonArrayRequest);
    }

    // loads the next polls from the server, starting after the ones already downloaded
    private void loadMoreElements() {
        progressBar.setVisibility(View.VISIBLE);
        // userid falls back to "-1" when no UUID is stored. Say the first page returns 10 polls, 3
        // of them the user's, in all-polls mode: start becomes 10 and effectiveNumberOfPolls 7.
        String url = Config.getGetPollsUri()
                .appendQueryParameter("userid", getActivity()
                        .getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                        .getString(Config.SP_UUID, "-1"))
                .appendQueryParameter("start", "" + numberOfPolls)
                .build().toString();
        Log.i(LOG_TAG, "Loading more elements " + url);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, mLoadMoreResponseHandler, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                mErrorHandler.handleError(error, SelectPollFragment.this);
            }
        });
        jsonArrayRequest.setTag(this);
        VolleySingleton.getInstance(getContext()).addToRequestQueue(jsonArrayRequest);
    }



    // handler for when response is received
    private Response.Listener<JSONArray> mLoadMoreResponseHandler = new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            swipeLayout.setRefreshing(false);
            mRecyclerView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            try {
                // Transfert data from JSON to Java object
                for (int i = 0; i < response.length(); i++) {
                    Poll poll = new Poll(response.getJSONObject(i));
                    if(showOnlyMyPolls) {
                        if(poll.isMine())
                            mPollList.add(poll);
                    }
                    else {
                        if(!poll.isMine()) {
                            effectiveNumberOfPolls++;
                            mPollList.add(poll);
                        }
                    }
                    // Incremented for skipped polls too, so the offset stays aligned with the
                    // server's rows rather than with the list.
                    numberOfPolls++;
                }
                //notify the adapter of the new change
                mSelectPollAdapter.notifyDataSetChanged();
                Log.i(LOG_TAG, "Show: "+showOnlyMyPolls+" - Downloaded: there are "+ numberOfPolls + " polls in total.");
            } catch (JSONException e) {
                // Polls parsed before the failing entry stay in the list and are counted. The page
                // is not asked for again by itself: the error dialog's Retry does that.
                mSelectPollAdapter.notifyDataSetChanged();
                mErrorHandler.handleError(e, SelectPollFragment.this);
                return;
            }

            /*
                Con questa riga, l'utente riceve sempre almeno 10 polls da mostrare e quindi non sia
                costretto ad esplorare per trovare le polls a lui visibili
             */
            if(response.length() > 0 && effectiveNumberOfPolls < 10 && !showOnlyMyPolls) {
                loadMoreElements();
            }

        }
    };

    @Override
    public void retryFunction() {
        progressBar.setVisibility(View.VISIBLE);
        loadMoreElements();
    }
}
