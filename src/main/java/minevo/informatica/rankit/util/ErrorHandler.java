/*
 * Turns Volley errors, exceptions or explicit title and message pairs into one non-cancelable
 * alert dialog on the owning activity. Each handleError overload logs the error and stores the
 * title, message and retry callback in fields. It then calls showDialog, which reads those fields.
 * A dialog appears only while the activity is running and no earlier dialog from this handler is
 * showing. With a retry callback it offers exit and retry buttons, otherwise just OK.
 * CustomActivity creates a new handler on each resume instead of reviving a paused one.
 */
package minevo.informatica.rankit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import minevo.informatica.rankit.R;

public class ErrorHandler implements Response.ErrorListener{
    private static final String LOG_TAG = "ErrorHandler";
    /**
     * Cleared by onPause and never set back, so a paused handler shows nothing.
     */
    private boolean isActivityRunning;
    /**
     * Prevents stacking dialogs. It is reset by every button and by the dismiss listener.
     */
    private boolean isDialogShown;
    private Activity mActivity;
    private String errorTitle, errorMessage;
    private RetryFunction mRetryFunction;

    public ErrorHandler(Activity activity){
        mActivity = activity;
        isActivityRunning = true;
        isDialogShown = false;
    }

    public void handleError(VolleyError volleyError, RetryFunction retryFunction){
        mRetryFunction = retryFunction;
        errorTitle = mActivity.getString(R.string.default_error_title);
        android.util.Log.e(LOG_TAG, "Errore Volley: " + volleyError.getMessage());
        if(volleyError instanceof NoConnectionError || volleyError instanceof TimeoutError){
            errorMessage = mActivity.getString(R.string.error_network_timeout);
        }

        errorMessage = mActivity.getString(R.string.error_network_timeout);
        showDialog();
    }

    public void handleError(Exception e, RetryFunction retryFunction){
        android.util.Log.e(LOG_TAG, "Errore Exception:" + e.getMessage() + " - Stacktrace: ", e);
        errorTitle = mActivity.getString(R.string.default_error_title);
        errorMessage = mActivity.getString(R.string.error_network_timeout);
        mRetryFunction = retryFunction;
        showDialog();
    }

    public void handleError(String title, String message, RetryFunction retryFunction){
        android.util.Log.e(LOG_TAG, "Error: [ " + title + "]: " + message);
        errorTitle = title;
        errorMessage = message;
        mRetryFunction = retryFunction;
        showDialog();
    }

    /**
     * Resolves both string resources and delegates, so logging and display follow the String
     * overload.
     */
    public void handleError(int resTitleId, int resMessageId, RetryFunction retryFunction){
        handleError(mActivity.getResources().getText(resTitleId).toString(), mActivity.getResources().getText(resMessageId).toString(), retryFunction);
    }

    public void showDialog(){
        // When paused or already showing, the error is dropped rather than queued. The fields are
        // still overwritten, so a later showDialog call shows the latest error.
        if(isActivityRunning && !isDialogShown){
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(errorTitle);
            builder.setMessage(errorMessage);
            if(mRetryFunction != null){
                builder.setNegativeButton(R.string.exit_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Exit finishes the activity and clears the flag so a later error can
                        // still open a dialog.
                        mActivity.finish();
                        isDialogShown = false;
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton(R.string.retry_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The flag is cleared before the callback so a retry that fails again can
                        // open a new dialog.
                        isDialogShown = false;
                        mRetryFunction.retryFunction();
                        dialog.dismiss();
                    }
                });
            }
            else{
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isDialogShown = false;
                        dialog.dismiss();
                    }
                });
            }

            AlertDialog ad = builder.create();
            // Clears the flag on any dismissal, including ones not caused by a button.
            ad.setOnDismissListener(new DialogInterface.OnDismissListener(){
                @Override
                public void onDismiss(DialogInterface dialog) {
                    isDialogShown = false;
                }
            });
            ad.setCancelable(false);
            ad.show();
            // Set only after show returns, so an exception from show leaves the handler able to
            // try again.
            isDialogShown = true;
        }
    }

    @Override public void onErrorResponse(VolleyError error) {
    }

    /**
     * Called from CustomActivity.onPause. Nothing sets the flag back, so this instance stays inert
     * afterwards.
     */
    public void onPause(){
        isActivityRunning = false;
    }
    public interface RetryFunction{
        void retryFunction();
    }
}
