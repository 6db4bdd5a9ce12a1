package minevo.informatica.rankit;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.lornetor.datetimepickerdialog.DateTimePickerDialog;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.Util;
import minevo.informatica.rankit.util.VolleySingleton;

/**
 * Creates a poll, or edits the poll received under "MPOLLINTENT", and posts it to the server.
 */
public class AddPollActivity extends CustomActivity {
    private static final String LOG_TAG = AddPollActivity.class.getSimpleName();

    private MaterialEditText mNameET, mDescriptionET;
    private ArrayList<MaterialEditText> mCandNamesET = new ArrayList<>();
    private ArrayList<MaterialEditText> mCandDescriptionsET = new ArrayList<>();
    private Button mDeadlineBtn;
    private CheckBox mUnlistedCB;
    private Calendar mDeadline = Calendar.getInstance();
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat(Config.DATE_FORMAT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_poll);

        mNameET = (MaterialEditText) findViewById(R.id.add_poll_name_et);
        mDescriptionET = (MaterialEditText) findViewById(R.id.add_poll_description_et);
        mDeadlineBtn = (Button) findViewById(R.id.add_poll_deadline_btn);
        mUnlistedCB = (CheckBox) findViewById(R.id.add_poll_unlisted_cb);
        LinearLayout candidatesLL = (LinearLayout) findViewById(R.id.add_poll_candidates_ll);
        for (int i = 0; i < Config.MAX_CANDIDATES_NUMBER; i++) {
            MaterialEditText nameET = new MaterialEditText(this);
            nameET.setHint("Candidate " + (char) ('a' + i));
            MaterialEditText descriptionET = new MaterialEditText(this);
            descriptionET.setHint("Description");
            candidatesLL.addView(nameET);
            candidatesLL.addView(descriptionET);
            mCandNamesET.add(nameET);
            mCandDescriptionsET.add(descriptionET);
        }

        if (mPoll != null) {
            mNameET.setText(mPoll.getPollname());
            mDescriptionET.setText(mPoll.getPolldescription());
            mUnlistedCB.setChecked(mPoll.isPollPrivate());
            mDeadline.setTime(mPoll.getDeadline());
            loadCandidates();
        } else {
            mDeadline.add(Calendar.DAY_OF_MONTH, 7);
        }
        mDeadlineBtn.setText(mDateFormat.format(mDeadline.getTime()));

        mDeadlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DateTimePickerDialog(AddPollActivity.this, new DateTimePickerDialog.DateTimePickerCallback() {
                    @Override
                    public void dateTimePickerCallback(DatePicker datePicker, int day, int month, int year, TimePicker timePicker, int hours, int minutes) {
                        mDeadline.set(year, month, day, hours, minutes);
                        mDeadlineBtn.setText(mDateFormat.format(mDeadline.getTime()));
                    }
                }, false, mDeadline.get(Calendar.YEAR), mDeadline.get(Calendar.MONTH), mDeadline.get(Calendar.DAY_OF_MONTH),
                        mDeadline.get(Calendar.HOUR_OF_DAY), mDeadline.get(Calendar.MINUTE)).show();
            }
        });

        findViewById(R.id.add_poll_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePoll();
            }
        });
    }

    /**
     * Fills the candidate fields of the poll being edited, in the server's order
     */
    private void loadCandidates() {
        VolleySingleton.getInstance(this).addToRequestQueue(new JsonArrayRequest(Config.getGetCandidatesUrl(mPoll.getPollid()),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length() && i < Config.MAX_CANDIDATES_NUMBER; i++) {
                                Candidate candidate = new Candidate(response.getJSONObject(i));
                                mCandNamesET.get(i).setText(candidate.getCandname());
                                mCandDescriptionsET.get(i).setText(candidate.getCanddescription());
                            }
                        } catch (JSONException e) {
                            mErrorHandler.handleError(e, AddPollActivity.this);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mErrorHandler.handleError(error, AddPollActivity.this);
                    }
                }));
    }

    @Override
    public void retryFunction() {
        loadCandidates();
    }

    /**
     * Checks the fields, then posts the poll; an empty name or fewer than two candidates sends nothing.
     */
    private void savePoll() {
        if (mNameET.getText().toString().trim().isEmpty()) {
            mNameET.setError(getString(R.string.add_poll_name_missing));
            return;
        }
        ArrayList<CharSequence> names = Util.fromETtoCharSequence(mCandNamesET);
        ArrayList<CharSequence> descriptions = Util.fromETtoCharSequence(mCandDescriptionsET);
        // the candidates that have a name, in the order given: the server names them a, b, c…
        final ArrayList<Candidate> candidates = new ArrayList<>();
        int firstEmpty = -1;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).toString().trim().isEmpty()) {
                if (firstEmpty < 0) firstEmpty = i;
            } else {
                candidates.add(new Candidate((char) ('a' + candidates.size()), names.get(i).toString().trim(), descriptions.get(i).toString()));
            }
        }
        if (candidates.size() < 2) {
            mCandNamesET.get(firstEmpty).setError(getString(R.string.add_poll_candidates_missing));
            return;
        }

        StringRequest sr = new StringRequest(Request.Method.POST, Config.getPostAddPollUri().build().toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (new JSONObject(response).getInt("success") == 1) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                mErrorHandler.handleError(R.string.default_error_title, R.string.notification_message, null);
                            }
                        } catch (JSONException e) {
                            mErrorHandler.handleError(e, null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mErrorHandler.handleError(error, new ErrorHandler.RetryFunction() {
                    @Override
                    public void retryFunction() {
                        savePoll();
                    }
                });
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("userid", getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE).getString(Config.SP_UUID, "-1"));
                params.put("pollname", mNameET.getText().toString().trim());
                params.put("polldescription", mDescriptionET.getText().toString());
                params.put("deadline", mDateFormat.format(mDeadline.getTime()));
                params.put("unlisted", mUnlistedCB.isChecked() ? "1" : "0");
                for (int i = 0; i < candidates.size(); i++) {
                    params.put("candname" + i, candidates.get(i).getCandname());
                    params.put("canddescription" + i, candidates.get(i).getCanddescription());
                }
                if (mPoll != null) {
                    params.put("pollid", mPoll.getPollid());
                }
                return params;
            }
        };
        VolleySingleton.getInstance(this).addToRequestQueue(sr);
    }
}
