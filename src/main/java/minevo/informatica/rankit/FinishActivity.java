/*
 * The closing screen of a flow, whose card button returns to MainActivity and asks it to show
 * results for the current poll.
 */
package minevo.informatica.rankit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.MenuItem;
import android.view.View;

import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.ErrorHandler;

public class FinishActivity extends CustomActivity {

    private static final String LOG_TAG = FinishActivity.class.getSimpleName();
    private ErrorHandler mErrorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        mErrorHandler = new ErrorHandler(this);

        CardView mResultsBtn = (CardView) findViewById(R.id.get_results_btn);

        mResultsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLEAR_TOP brings an existing MainActivity forward and drops every activity above
                // it. The poll and the show-results extra tell it what to display, and this screen
                // then finishes itself.
                Intent i = new Intent(FinishActivity.this, MainActivity.class);
                i.putExtra(MainActivity.SHOW_RESULTS_INTENT, "show");
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra(Poll.INTENTNAME, mPoll);
                startActivity(i);
                overridePendingTransition(R.anim.trans_back_l2c, R.anim.trans_back_c2r);
                finish();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;
        switch (item.getItemId()) {
            // The Up arrow simply closes this screen and returns to whatever lies beneath it.
            case android.R.id.home: {
                finish();
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }

        }

        return handled;

    }


}
