/*
 * Base activity that restores the current Poll from saved state or, on first creation, from the
 * launching intent, and writes it back whenever state is saved. It also builds a fresh
 * ErrorHandler on each resume and marks it paused on pause, so error dialogs appear only while the
 * activity is in the foreground.
 */
package minevo.informatica.rankit.util;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import minevo.informatica.rankit.model.Poll;

/**
 * Class for creating a custom instance of main activity classes
 */
public abstract class CustomActivity extends AppCompatActivity implements ErrorHandler.RetryFunction {
    private static final String LOG_TAG = CustomActivity.class.getSimpleName();
    protected ErrorHandler mErrorHandler;
    protected Poll mPoll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the intent, so the poll survives recreation such as
        // rotation.
        if (savedInstanceState != null) {
            mPoll = savedInstanceState.getParcelable(Poll.INTENTNAME);
        } else {
            if(getIntent() != null && getIntent().hasExtra(Poll.INTENTNAME))
                mPoll = getIntent().getParcelableExtra(Poll.INTENTNAME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPoll != null) {
            outState.putParcelable(Poll.INTENTNAME, mPoll);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mErrorHandler.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is null until the first onResume, so subclasses must not report errors
        // before it.
        mErrorHandler = new ErrorHandler(this);
    }

    @Override
    public void retryFunction() {

    }
}
