/*
 * Binds a list of polls to card rows in a RecyclerView. Each row shows the poll's title, a
 * shortened description, the time left, the vote count and a thumbnail that loads asynchronously.
 * Rows for the user's own polls also get a toolbar menu to reset, edit or delete the poll, and a
 * button to move its deadline. Each of those actions sends a Volley POST and changes the row and
 * the model only when the server's JSON answer reports success. The shared state is the set of row
 * positions with a request in flight, which swaps the toolbar for a progress bar, and the shared
 * preferences, where a key equal to a poll id marks a poll already voted on.
 */
package minevo.informatica.rankit.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lornetor.datetimepickerdialog.DateTimePickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.AddPollActivity;
import minevo.informatica.rankit.MainActivity;
import minevo.informatica.rankit.PollActivity;
import minevo.informatica.rankit.R;
import minevo.informatica.rankit.fragments.SelectPollFragment;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.AnimationLimited;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.Util;
import minevo.informatica.rankit.util.VolleySingleton;

/**
 * Adapter over the caller's poll list. It reads the list on every bind and removes deleted polls
 * from it in place.
 */
public class SelectPollRecyclAdapter extends RecyclerView.Adapter<SelectPollRecyclAdapter.ViewHolder> {
    private static final String LOG_TAG = SelectPollRecyclAdapter.class.getSimpleName();
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * Held by reference and never copied, so a removal made here also changes the list the caller
     * passed in, and getItemCount follows it.
     */
    private List<Poll> mPollList;
    private LayoutInflater mLayoutInflater;
    /**
     * Kept as an Activity rather than a plain Context because rows call startActivityForResult and
     * overridePendingTransition on it.
     */
    private Activity mContext;
    private ErrorHandler mErrorHandler;
    /**
     * Positions of rows whose reset or delete request is pending. A position in the set keeps the
     * progress bar up and the toolbar hidden, and binds read the set so that a recycled holder
     * shows the right state for its new position. Requests add a position and their answer
     * handlers remove it again.
     */
    private TreeSet<Integer> operations = new TreeSet<>();
    /**
     * Same preferences file read later for the user id under Config.SP_UUID. A key equal to a poll
     * id means the user has voted on that poll.
     */
    private SharedPreferences sharedPreferences;
    private ImageLoader imageLoader;

    public SelectPollRecyclAdapter(Activity context, List<Poll> pollList) {
        this.mPollList = pollList;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        mErrorHandler = new ErrorHandler(mContext);
        // Opened once here and reused by every bind to choose the vote button's label.
        sharedPreferences = context.getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The cover drawable stands in while an image loads, when the URI is empty and when
        // loading fails. Decoded images are cached in memory and on disk, so rebinding a row
        // seldom fetches the image again.
        DisplayImageOptions imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.cover)
                .showImageForEmptyUri(R.drawable.cover)
                .showImageOnFail(R.drawable.cover)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
        .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).defaultDisplayImageOptions(imageOptions).build();
        // ImageLoader is a process-wide singleton, so the configuration built here serves every
        // loadImage call in onBindViewHolder.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }

    @Override
    public SelectPollRecyclAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The viewType argument is not read, so every row inflates the same poll card layout.
        View convertView = mLayoutInflater.inflate(R.layout.activity_select_poll_row, parent, false);
        return new ViewHolder(convertView);
    }

    /**
     * Delegates to List.get, so a position outside 0..size-1 throws IndexOutOfBoundsException.
     */
    private Poll getItem(int i) {
        return mPollList.get(i);
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        // Reset on every bind because holders are recycled. A closed poll hides the button further
        // down, and without this reset an open poll shown in that holder later would keep it
        // hidden.
        vh.voteBtn.setVisibility(View.VISIBLE);
        // The key is the poll id. Its presence means a vote was recorded, so the label invites the
        // user to vote again.
        if (sharedPreferences.contains(getItem(position).getPollid())) {
            vh.voteBtn.setText(R.string.vote_again);
        } else {
            vh.voteBtn.setText(R.string.select_poll);
        }
        // Shows the toolbar and hides the progress bar unless this position has a request pending.
        vh.doToggle(!operations.contains(position));
        // Runs after doToggle, which always makes the toolbar visible when no request is pending.
        // setToolbar then hides it again for polls that are not the user's own, so swapping these
        // two calls would show a toolbar on other users' cards.
        setToolbar(vh, position);
        vh.infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity with the whole poll passed as an intent extra under
                // Poll.INTENTNAME.
                Intent mIntent = new Intent(mLayoutInflater.getContext(), MainActivity.class);
                mIntent.putExtra(Poll.INTENTNAME, getItem(position));
                // The result for request code REQUEST_EXIT is delivered to the hosting activity's
                // onActivityResult, not to this adapter.
                mContext.startActivityForResult(mIntent, SelectPollFragment.REQUEST_EXIT);
            }
        });
        vh.titleTV.setText(getItem(position).getPollname());
        // Long descriptions are cut to 180 characters by Util.truncate to keep the card height
        // bounded.
        vh.descriptionTV.setText(Util.truncate(getItem(position).getPolldescription(), 180));

        // Stops any timer still held by a recycled holder, so it cannot keep updating this row for
        // a poll it no longer shows.
        if (vh.countDownTimer!=null) {
            vh.countDownTimer.cancel();
        }

        // The deadline goes in as epoch milliseconds. The label that comes back is compared with
        // the closed string to tell whether voting has ended.
        String timeLeft = Util.getTimeLeft(getItem(position).getDeadline().getTime(), mContext);
        vh.deadlineTV.setText(timeLeft);
        // For a closed poll the label is underlined and the vote button hidden. An open poll keeps
        // the plain label and the button made visible at the top of the bind.
        if (timeLeft.equals(mContext.getString(R.string.closed))) {
            SpannableString content = new SpannableString(timeLeft);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            vh.deadlineTV.setText(content);
            vh.voteBtn.setVisibility(View.GONE);
        }
        // Only the poll's owner may move the deadline. Visibility is set both ways because the
        // holder may have shown another user's poll before.
        if (!getItem(position).isMine()) {
            vh.mUpdateDateBtn.setVisibility(View.GONE);
        } else {
            vh.mUpdateDateBtn.setVisibility(View.VISIBLE);
        }
        vh.mUpdateDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splits the current deadline into fields so that the picker opens on it.
                // Calendar.MONTH is zero-based.
                Calendar c = new GregorianCalendar();
                c.setTime(getItem(position).getDeadline());
                int deadlineYear = c.get(Calendar.YEAR);
                int deadlineMonth = c.get(Calendar.MONTH);
                int deadlineDay = c.get(Calendar.DAY_OF_MONTH);
                int deadlineHour = c.get(Calendar.HOUR_OF_DAY);
                int deadlineMinute = c.get(Calendar.MINUTE);
                DateTimePickerDialog dateTimePickerDialog = new DateTimePickerDialog(mContext,new DateTimePickerDialog.DateTimePickerCallback() {
                    @Override
                    public void dateTimePickerCallback(DatePicker datePicker, int day, int month, int year, TimePicker timePicker, int hours, int minutes) {
                        // Today's fields, used to test the picked date against the current date.
                        Calendar c = Calendar.getInstance();
                        int tYear = c.get(Calendar.YEAR);
                        int tMonth=  c.get(Calendar.MONTH);
                        int tDay = c.get(Calendar.DAY_OF_MONTH);
                        // Only accept dates from today onwards
                        if (((day>=tDay||month>tMonth||year> tYear)&&(month>=tMonth||year>tYear))&&(year>=tYear)) {
                            // Example, with today the 10th of a month: the 5th of a later month in
                            // the same year passes through the month test, while the 9th of the
                            // current month fails all three alternatives of the first group and
                            // the request is not sent.
                            DateFormat dateFormat = new SimpleDateFormat(Config.DATE_FORMAT);
                            final Calendar mDate = Calendar.getInstance();
                            // Builds the new deadline in the device's time zone from the picked
                            // fields.
                            mDate.set(year, month, day, hours, minutes);
                            Log.i(LOG_TAG, "Modifica data con parametri:" + dateFormat.format(mDate.getTime()) + ";");
                            // The poll id, the user id from preferences and the formatted date all
                            // go into the URL, since this request defines no body parameters. The
                            // same format serves the log line and the URL.
                            String url = Config.getPostUpdateDeadlineUrl(getItem(position).getPollid(), mContext.getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(Config.SP_UUID, "u123"), dateFormat.format(mDate.getTime()));
                            StringRequest sr = new StringRequest(Request.Method.POST, url,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            try {
                                                JSONObject jo = new JSONObject(response);
                                                // The local deadline and label change only when the
                                                // server answers "updated" with "1". Any other
                                                // answer leaves the row unchanged, and the error
                                                // listener below reports network failures.
                                                if (jo.getString("updated").equals("1")) {
                                                    // Updates the model as well as the label, so later
                                                    // rebinds of this row show the new deadline.
                                                    getItem(position).setDeadline(mDate.getTime());
                                                    vh.deadlineTV.setText(Util.getTimeLeft(mDate.getTimeInMillis(), mContext));
                                                }
                                            } catch(JSONException e){
                                                mErrorHandler.handleError(e, null);
                                            }
                                        }
                                    }, new Response.ErrorListener() {

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    mErrorHandler.handleError(error, null);
                                }
                            }
                            );
                            // Queued on the app-wide queue. Volley delivers both listeners on the
                            // main thread, so they may touch the views directly.
                            VolleySingleton.getInstance(mContext).addToRequestQueue(sr);
                        }
                    }
                },true,deadlineYear,deadlineMonth,deadlineDay,deadlineHour, deadlineMinute );
                dateTimePickerDialog.show();
            }
        });
        // Exactly one vote uses the singular string. Every other count, zero included, goes
        // through the plural format with the number.
        if (getItem(position).getNumberOfVotes() == 1) {
            vh.numberOfVotesTV.setText(mContext.getString(R.string.number_of_vote_selectp));
        } else {
            vh.numberOfVotesTV.setText(mContext.getString(R.string.number_of_votes_selectp, getItem(position).getNumberOfVotes()));
        }
        vh.voteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the voting screen for this poll. The transition is overridden right after
                // startActivity so that it applies to that launch.
                Intent mIntent = new Intent(mLayoutInflater.getContext(), PollActivity.class);
                mIntent.putExtra(Poll.INTENTNAME, getItem(position));
                mContext.startActivity(mIntent);
                mContext.overridePendingTransition(R.anim.trans_forward_r2c, R.anim.trans_forward_c2l);
            }
        });
        String imageurl = getItem(position).getPollimage();
        Log.d(LOG_TAG, "Imageurl: " + imageurl);
        // loadImage decodes without binding to a view, so the bitmap is set on the captured holder
        // once loading completes, unless the holder has been bound to another image since. A
        // failure leaves the cover that the bind put back.
        vh.thumbnail.setImageResource(R.drawable.cover);
        // The tag records which URL this holder is waiting for. onLoadingComplete compares it with
        // the loaded URI before setting the bitmap.
        vh.thumbnail.setTag(imageurl);
        imageLoader.loadImage(imageurl, new ImageLoadingListener() {
            // Nothing to do when loading starts, since the cover is already shown.
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // If the holder was rebound to another row, its tag holds that row's URL and the
                // bitmap is dropped. Two rows with the same URL pass the check, and they would
                // show the same image anyway.
                if (imageUri.equals(vh.thumbnail.getTag()))
                    vh.thumbnail.setImageBitmap(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so a poll removed after deletion drops out of the count.
        return mPollList.size();
    }

    /**
     * Does nothing when the card layout has no toolbar. Own polls get the action menu and a click
     * listener, while other users' polls get the toolbar hidden.
     */
    private void setToolbar(final ViewHolder vh, final int position) {
        if (vh.toolbar != null) {
            if (getItem(position).isMine()) {
                // The menu is cleared before inflating because a recycled holder's toolbar still
                // has the previous row's items, which would otherwise be added twice.
                vh.toolbar.getMenu().clear();
                // Hidden while a request for this position is pending, in line with doToggle.
                vh.toolbar.setVisibility(operations.contains(position) ? View.GONE : View.VISIBLE);
                vh.toolbar.inflateMenu(R.menu.poll_card_menu);
                // A public poll gets a disabled globe item titled "Lock", and a private poll an
                // enabled lock item titled "Unlock". Both share the id action_lock, which no case
                // of the switch below handles, so clicking it only returns true.
                if (!getItem(position).isPollPrivate())
                    vh.toolbar.getMenu().add(Menu.NONE, R.id.action_lock, Menu.NONE, "Lock").setEnabled(false).setIcon(R.drawable.earth).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                else
                    vh.toolbar.getMenu().add(Menu.NONE, R.id.action_lock, Menu.NONE, "Unlock").setIcon(R.drawable.ic_lock_white_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // A new listener replaces the old one on every bind, so it always captures this
                // bind's position and holder.
                vh.toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                    // Shared by the reset and delete paths of this listener, and set just before
                    // each request is built.
                    String url;
                    @Override
                    public boolean onMenuItemClick(final MenuItem menuItem) {
                        // Climbs two levels up from the toolbar to the card itself, which the
                        // delete path animates off screen.
                        final View cardView = (View) vh.toolbar.getParent().getParent();

                        switch (menuItem.getItemId()) {
                            case R.id.action_resetpoll: {
                                // With zero votes there is nothing to reset, so the user only gets
                                // a dismissable notice and no request is sent.
                                if (getItem(position).getNumberOfVotes() == 0) {
                                    new AlertDialog.Builder(mContext)
                                            .setMessage(R.string.alert_reset_novotes_message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .create().show();
                                } else {
                                    AlertDialog.Builder b = new AlertDialog.Builder(mContext);
                                    // One vote takes the singular message, and any larger count is
                                    // formatted into the plural one.
                                    if (getItem(position).getNumberOfVotes() == 1) {
                                        b.setMessage(mContext.getString(R.string.alert_reset_message_singular));
                                    } else {
                                        b.setMessage(mContext.getString(R.string.alert_reset_message, getItem(position).getNumberOfVotes()));
                                    }
                                    b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)  {
                                            url = Config.getPostResetPollUrl();
                                            Log.i(LOG_TAG, "Resetpoll url: " + url);
                                            // Marks the row busy before the request goes out. The
                                            // handlers of the answer or the failure free it again.
                                            if (operations.contains(position)) {
                                                operations.remove(position);
                                                vh.doToggle(true);
                                            } else {
                                                operations.add(position);
                                                vh.doToggle(false);
                                            }
                                            // POST to the reset URL. The body parameters come from
                                            // getParams below, not from the URL.
                                            StringRequest sr = new StringRequest(Request.Method.POST, url,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String responsestr) {
                                                            try {
                                                                Log.i(LOG_TAG, "response response: " + responsestr);
                                                                JSONObject response = new JSONObject(responsestr);
                                                                // On "reset" equal to 1 the count drops to zero in
                                                                // the label and the model. The voted key is removed
                                                                // from preferences, so the button goes back to the
                                                                // select label. A missing field throws JSONException
                                                                // and lands in the catch below.
                                                                if (response.getInt("reset") == 1) {
                                                                    vh.numberOfVotesTV.setText(mContext.getString(R.string.number_of_votes_selectp, 0));
                                                                    getItem(position).setNumberOfVotes(0);
                                                                    mContext.getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().remove(getItem(position).getPollid()).apply();
                                                                    vh.voteBtn.setText(R.string.select_poll);
                                                                }
                                                                Log.i(LOG_TAG, "Response: " + response.toString());
                                                                // Reverses the toggle made before sending. The
                                                                // position was added then, so here it is removed and
                                                                // the toolbar comes back. Example: confirming on row
                                                                // 3 adds 3, and this answer finds 3 and removes it.
                                                                if (operations.contains(position)) {
                                                                    operations.remove(position);
                                                                    vh.doToggle(true);
                                                                } else {
                                                                    operations.add(position);
                                                                    vh.doToggle(false);
                                                                }
                                                            } catch (JSONException e) {
                                                                Log.e(LOG_TAG, "Errore: " + e.toString());
                                                                // A reply that is not valid JSON also frees the row.
                                                                // Removing a position that is absent from a TreeSet
                                                                // changes nothing, so this works whatever state the
                                                                // set is in.
                                                                operations.remove(position);
                                                                vh.doToggle(true);
                                                                if (mContext != null) {
                                                                    Util.getAlertDialogBuilder(mContext, null).show();
                                                                }
                                                            }

                                                        }
                                                    }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    operations.remove(position);
                                                    vh.doToggle(true);
                                                    // The retry callback calls onMenuItemClick again
                                                    // with the same item, which reopens the confirmation
                                                    // dialog rather than resending straight away.
                                                    mErrorHandler.handleError(error, new ErrorHandler.RetryFunction() {
                                                        @Override
                                                        public void retryFunction() {
                                                            onMenuItemClick(menuItem);
                                                        }
                                                    });
                                                    if (mContext != null) {
                                                        Util.getAlertDialogBuilder(mContext, null).show();
                                                    }
                                                }
                                            }) {
                                                @Override
                                                protected Map<String, String> getParams() throws AuthFailureError {
                                                    Map<String, String> params = new HashMap<>();
                                                    params.put("pollid", getItem(position).getPollid());
                                                    params.put("userid", mContext.getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(Config.SP_UUID, "-1"));
                                                    return params;
                                                }
                                            };
                                            VolleySingleton.getInstance(mContext).addToRequestQueue(sr);

                                        }
                                    });
                                    b.setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    b.create().show();
                                }
                                break;
                            }

                            case R.id.action_editpoll: {
                                // A poll that already has votes cannot be edited, so the user is
                                // shown a notice instead of the editor.
                                if (getItem(position).getNumberOfVotes()>0) {
                                    Log.i(LOG_TAG, "Tentativo di modifica della poll:"+getItem(position).getPollname()+", position:"+position);
                                    AlertDialog.Builder ncBuilder=  new AlertDialog.Builder(mContext);
                                    ncBuilder.setMessage(R.string.alert_reset_message_edit);
                                    ncBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    ncBuilder.show();
                                } else {
                                    // With no votes, AddPollActivity opens with this poll as an
                                    // extra, to edit it.
                                    Intent editIntent = new Intent(mContext, AddPollActivity.class);
                                    editIntent.putExtra(Poll.INTENTNAME, getItem(position));
                                    mContext.startActivity(editIntent);
                                }
                                break;
                            }

                            case R.id.action_deletepoll: {
                                // Deletion is refused while the poll has votes, and the user is
                                // pointed to resetting it first.
                                if (getItem(position).getNumberOfVotes()>0) {
                                    Log.i(LOG_TAG, "Tentativo di cancellazione della poll:"+getItem(position).getPollname()+", position:"+position);
                                    AlertDialog.Builder ncBuilder=  new AlertDialog.Builder(mContext);
                                    ncBuilder.setMessage(R.string.alert_delete_reset_message);
                                    ncBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    ncBuilder.show();
                                } else {
                                    Log.i(LOG_TAG, "Numero di voti: " + getItem(position).getNumberOfVotes());
                                    // Taken now: by the time the user confirms, or the answer comes,
                                    // an earlier removal may have moved another poll to this position.
                                    final Poll deletedPoll = getItem(position);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setMessage(R.string.alert_delete_poll_message);
                                    builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Same pending toggle as in reset: the row shows the
                                            // progress bar until an answer or an error comes back.
                                            url = Config.getPostDeletePollUrl();
                                            if (operations.contains(position)) {
                                                operations.remove(position);
                                                vh.doToggle(true);
                                            } else {
                                                operations.add(position);
                                                vh.doToggle(false);
                                            }
                                            Log.i(LOG_TAG, "Delete requested, url:" + url);
                                            StringRequest sr = new StringRequest(Request.Method.POST, url,
                                                    new Response.Listener<String>() {
                                                        @Override
                                                        public void onResponse(String responsestr) {
                                                            try {
                                                                Log.i(LOG_TAG, "delete response: " + responsestr);
                                                                JSONObject response = new JSONObject(responsestr);
                                                                // On "delete" equal to 1, the card slides out first,
                                                                // and the poll leaves the list only once the
                                                                // animation ends.
                                                                if (response.getInt("delete") == 1) {
                                                                    Animation removeAnim = AnimationUtils.loadAnimation(mContext, R.anim.trans_back_c2r);
                                                                    removeAnim.setAnimationListener(new AnimationLimited() {
                                                                        @Override
                                                                        public void onAnimationEnd(Animation animation) {
                                                                            // Frees the pending position before the list
                                                                            // changes, so the rebind that follows does not show
                                                                            // a progress bar on the row that moves into this
                                                                            // slot.
                                                                            if (operations.contains(position)) {
                                                                                operations.remove(position);
                                                                                vh.doToggle(true);
                                                                            } else {
                                                                                operations.add(position);
                                                                                vh.doToggle(false);
                                                                            }
                                                                            // Removing the item shifts every later row down by
                                                                            // one, and every listener captured its position at
                                                                            // bind time, so the poll is removed by itself rather
                                                                            // than by that position. The whole list is rebound
                                                                            // rather than one removal being notified, so the
                                                                            // listeners pick up the new indexes.
                                                                            mPollList.remove(deletedPoll);
                                                                            notifyDataSetChanged();
                                                                        }
                                                                    });
                                                                    // setAnimation attaches the animation and
                                                                    // startAnimation runs it at once. Its end callback
                                                                    // is what removes the poll.
                                                                    cardView.setAnimation(removeAnim);
                                                                    cardView.startAnimation(removeAnim);
                                                                } else {
                                                                    // Any other value of "delete" keeps the poll. The
                                                                    // row is only freed so that its toolbar returns.
                                                                    if (operations.contains(position)) {
                                                                        operations.remove(position);
                                                                        vh.doToggle(true);
                                                                    } else {
                                                                        operations.add(position);
                                                                        vh.doToggle(false);
                                                                    }
                                                                }
                                                            } catch (JSONException e) {
                                                                Log.e(LOG_TAG, "Errore: " + e.toString());
                                                                operations.remove(position);
                                                                vh.doToggle(true);
                                                                if (mContext != null) {
                                                                    Util.getAlertDialogBuilder(mContext, null).show();
                                                                }
                                                            }
                                                        }
                                                    }, new Response.ErrorListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                    // Network failure: the row is freed and a generic
                                                    // alert is shown. Unlike reset, no retry is offered
                                                    // here.
                                                    Log.e(LOG_TAG, "Errore: " + error + toString());
                                                    operations.remove(position);
                                                    vh.doToggle(true);
                                                    if (mContext != null) {
                                                        Util.getAlertDialogBuilder(mContext, null).show();
                                                    }
                                                }
                                            }) {
                                                @Override
                                                protected Map<String, String> getParams() throws AuthFailureError {
                                                    Map<String, String> params = new HashMap<>();
                                                    // Uses the poll captured when the menu item was
                                                    // clicked, not the one now at this position, so the
                                                    // server deletes the poll the user confirmed.
                                                    params.put("pollid", deletedPoll.getPollid());
                                                    params.put("userid", mContext.getSharedPreferences(Config.SHARED_PREFERENCES, Context.MODE_PRIVATE).getString(Config.SP_UUID, "-1"));
                                                    return params;
                                                }
                                            };
                                            VolleySingleton.getInstance(mContext).addToRequestQueue(sr);

                                        }
                                    });
                                    builder.setNegativeButton(R.string.undo, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.create().show();
                                }
                                break;
                            }
                        }
                        return true;
                    }
                });


            } else {
                vh.toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the card's child views, looked up once per inflated row and reused across binds.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Button mUpdateDateBtn;
        TextView numberOfVotesTV;
        TextView deadlineTV;
        Button voteBtn;
        Button infoBtn;
        TextView titleTV;
        TextView descriptionTV;
        Toolbar toolbar;
        ProgressBar progressBar;
        ImageView thumbnail;
        /**
         * Only ever cancelled, at the start of onBindViewHolder.
         */
        CountDownTimer countDownTimer;

        ViewHolder(View convertView) {
            super(convertView);
            // Every id refers to a view in the poll card layout. findViewById returns null for any
            // id the layout lacks.
            mUpdateDateBtn = (Button) convertView.findViewById(R.id.update_date_btn);
            numberOfVotesTV = (TextView) convertView.findViewById(R.id.number_of_votes_tv);
            deadlineTV = (TextView) convertView.findViewById(R.id.deadline_tv);
            voteBtn = (Button) convertView.findViewById(R.id.vote_btn);
            infoBtn = (Button) convertView.findViewById(R.id.more_info_btn);
            titleTV = (TextView) convertView.findViewById(R.id.poll_title_tv);
            descriptionTV = (TextView) convertView.findViewById(R.id.poll_description_tv);
            toolbar = (Toolbar) convertView.findViewById(R.id.card_toolbar);
            progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
        }

        /**
         * true shows the toolbar and hides the progress bar, marking the row idle. false does the
         * reverse while a request is pending.
         */
        public void doToggle(boolean toggleView) {
            if (toggleView) {
                progressBar.setVisibility(View.GONE);
                toolbar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                toolbar.setVisibility(View.GONE);
            }
        }
    }
}
