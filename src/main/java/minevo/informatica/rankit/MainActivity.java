/*
 * Shows the details of one poll, taken from mPoll in CustomActivity: a header with the cover
 * image, vote count, time left and description, a list of candidates fetched from the server, and,
 * for polls the user owns, buttons to reset, edit or delete it. onCreate binds the views, decides
 * from the deadline which voting buttons to show, then calls loadData. loadData fills the header,
 * loads the cover and tints the buttons from its colours, and queues the candidates request. The
 * response handler stores the candidates in candidatesList, which the podium and chart screens
 * later receive through their intents. Reset and delete send POST requests carrying the poll id
 * and the stored user UUID.
 */
package minevo.informatica.rankit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.CardView;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import minevo.informatica.rankit.adapter.MainActivityCandidates;
import minevo.informatica.rankit.model.Candidate;
import minevo.informatica.rankit.model.Poll;
import minevo.informatica.rankit.util.Config;
import minevo.informatica.rankit.util.CustomActivity;
import minevo.informatica.rankit.util.ErrorHandler;
import minevo.informatica.rankit.util.Log;
import minevo.informatica.rankit.util.Util;
import minevo.informatica.rankit.util.VolleySingleton;

/**
 * mPoll and mErrorHandler are not declared here and come from CustomActivity; mPoll must already
 * hold a poll when onCreate reaches the deadline check, because every later step reads it.
 */
public class MainActivity extends CustomActivity {

	/**
	 * Intent extra key: if the launching intent contains it, the podium screen is opened
	 * automatically as soon as the candidates have been parsed.
	 */
	public final static String SHOW_RESULTS_INTENT = "SHOW_RESULTS";

	private static final String LOG_TAG = MainActivity.class.getSimpleName();

	private ImageView coverIV;
	private Toolbar toolbar;
	private CollapsingToolbarLayout collapsingToolbar;
	private TextView numeroVotiTV;
	private TextView descrizionePollTV;
	private TextView dataChiusuraTV;
	private LinearLayout candidatiLl;
	private ProgressBar progressBar;
	private Button podioBtn;
	private CardView settingsCV;
	private Button resetPollBtn;
	private Button editPollBtn;
	private Button deletePollBtn;
	private FloatingActionButton startFAB;
	private FloatingActionButton secondFAB;
	/**
	 * Filled only by mHandleCandidatesResponse, which appends to it. Until that response arrives
	 * it is empty, and it is passed in that state to the podium and chart screens if they are
	 * opened early.
	 */
	private ArrayList<Candidate> candidatesList = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_new);


		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		// Fixed placeholder title, replaced by the poll name once loadData runs.
		collapsingToolbar.setTitle("Smartphone OS");

		//Binding Ui Elements
		numeroVotiTV = (TextView) findViewById(R.id.number_of_votes_tv);
		descrizionePollTV = (TextView) findViewById(R.id.descrizione_poll_tv);
		coverIV = (ImageView) findViewById(R.id.coverIV);
		dataChiusuraTV = (TextView) findViewById(R.id.datafineTV);
		startFAB = (FloatingActionButton) findViewById(R.id.start_fab);
		secondFAB = (FloatingActionButton) findViewById(R.id.secondFab);
		candidatiLl = (LinearLayout) findViewById(R.id.candidati_ll);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		podioBtn = (Button) findViewById(R.id.podio_btn);
		settingsCV = (CardView) findViewById(R.id.settings_cv);
		resetPollBtn = (Button) findViewById(R.id.reset_btn);
		editPollBtn = (Button) findViewById(R.id.edit_btn);
		deletePollBtn = (Button) findViewById(R.id.delete_btn);

		// A poll counts as closed when the formatted time-left text equals the "closed" string. In
		// that case the second button is hidden and the start button is removed from its parent,
		// so the screen offers no way to vote.
		if (Util.getTimeLeft(mPoll.getDeadline().getTime(), this).equals(getString(R.string.closed))) {
			secondFAB.setVisibility(View.GONE);
				((ViewGroup) startFAB.getParent()).removeView(startFAB);
		} else {
			// The tag holds the last visibility seen for startFAB. On every layout pass a change
			// is detected by comparing it with the current value. For example, VISIBLE changing to
			// GONE updates the tag and flips secondFAB from GONE to VISIBLE, or the other way
			// round.
			startFAB.setTag(startFAB.getVisibility());
			startFAB.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if ((int) startFAB.getTag() != startFAB.getVisibility()) {
						startFAB.setTag(startFAB.getVisibility());
						secondFAB.setVisibility(secondFAB.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
					}
				}
			});
		}

		loadData();

		// Both buttons open the same voting screen with the same poll; only one of them is
		// expected to be visible at a time.
		startFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pollIntent = new Intent(MainActivity.this, PollActivity.class);
				pollIntent.putExtra(Poll.INTENTNAME, mPoll);
				startActivity(pollIntent);
			}
		});

		secondFAB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pollIntent = new Intent(MainActivity.this, PollActivity.class);
				pollIntent.putExtra(Poll.INTENTNAME, mPoll);
				startActivity(pollIntent);
			}
		});

	}

	/**
	 * Fills the screen from mPoll and starts the two network loads. It is also the retry action
	 * when the candidates request fails, so each retry re-registers the owner listeners and
	 * reloads the cover as well.
	 */
	public void loadData(){
		if (mPoll.isMine()) {
			settingsCV.setVisibility(View.VISIBLE);
			resetPollBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With zero votes there is nothing to reset, so only an informational dialog
					// is shown and no request is sent.
					if (mPoll.getNumberOfVotes() == 0) {
						new AlertDialog.Builder(MainActivity.this)
								.setMessage(R.string.alert_reset_novotes_message)
								.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
					} else {
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						// One vote uses a separate singular message; any larger count goes into
						// the formatted message.
						if (mPoll.getNumberOfVotes() == 1) {
							b.setMessage(getString(R.string.alert_reset_message_singular));
						} else {
							b.setMessage(getString(R.string.alert_reset_message, mPoll.getNumberOfVotes()));
						}

						b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								String url = Config.getPostResetPollUrl();
								Log.i(LOG_TAG, "Resetpoll url: " + url);

								StringRequest sr = new StringRequest(Request.Method.POST, url,

										new Response.Listener<String>() {
											@Override
											public void onResponse(String responsestr) {
												try {
													Log.i(LOG_TAG, "response response: " + responsestr);

													JSONObject response = new JSONObject(responsestr);
													// Only reset == 1 changes local state: the vote
													// label and count are set to 0 and the preference
													// keyed by this poll's id is removed. Any other
													// value does nothing visible, and a response without
													// "reset" throws JSONException, which leads to the
													// generic error dialog.
													int reset = response.getInt("reset");
													if (reset == 1) {
														numeroVotiTV.setText(getString(R.string.number_of_votes_selectp, 0));
														mPoll.setNumberOfVotes(0);
														SharedPreferences preferences = getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE);
														preferences.edit().remove(mPoll.getPollid()).apply();
													}

													Log.i(LOG_TAG, "Response: " + response.toString());
												} catch (JSONException e) {
													Log.e(LOG_TAG, "Errore: " + e.toString());
													Util.getAlertDialogBuilder(MainActivity.this, null).show();
												}
											}
										}, new Response.ErrorListener() {

									@Override

									public void onErrorResponse(VolleyError error) {

										// The retry function passed here is empty, so a retry
										// offered by the handler sends nothing again; the generic
										// error dialog is shown in addition.
										mErrorHandler.handleError(error, new ErrorHandler.RetryFunction() {
											@Override
											public void retryFunction() {

											}
										});

										Util.getAlertDialogBuilder(MainActivity.this, null).show();
									}
								}) {

									@Override
									protected Map<String, String> getParams() throws AuthFailureError {
										Map<String, String> params = new HashMap<String, String>();
										params.put("pollid", mPoll.getPollid());
										// If no UUID has been stored, "-1" is sent as the user
										// id.
										params.put("userid", getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE).getString(Config.SP_UUID, "-1"));
										return params;
									}
								};

								VolleySingleton.getInstance(MainActivity.this).addToRequestQueue(sr);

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
				}
			});

			editPollBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Editing is refused once any vote exists. Otherwise AddPollActivity receives
					// the poll and this screen finishes.
					if (mPoll.getNumberOfVotes() > 0) {
						android.util.Log.i(LOG_TAG, "Tentativo di modifica della poll:" + mPoll.getPollname());
						AlertDialog.Builder ncBuilder = new AlertDialog.Builder(MainActivity.this);
						ncBuilder.setMessage(R.string.alert_reset_message_edit);
						ncBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						ncBuilder.show();
					} else {
						Intent i = new Intent(MainActivity.this, AddPollActivity.class);
						i.putExtra(Poll.INTENTNAME, mPoll);
						startActivity(i);
						finish();
					}
				}
			});

			deletePollBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Deleting has the same rule: blocked when there are votes, and a confirmation
					// dialog first when there are none.
					if (mPoll.getNumberOfVotes() > 0) {
						android.util.Log.i(LOG_TAG, "Tentativo di cancellazione della poll:" + mPoll.getPollname());
						AlertDialog.Builder ncBuilder = new AlertDialog.Builder(MainActivity.this);
						ncBuilder.setMessage(R.string.alert_delete_reset_message);
						ncBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						ncBuilder.show();
					} else {
						android.util.Log.i(LOG_TAG, "Numero di voti: " + mPoll.getNumberOfVotes());

						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
						builder.setMessage(R.string.alert_delete_poll_message);

						builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								String url = Config.getPostDeletePollUrl();
								android.util.Log.i(LOG_TAG, "Delete requested, url:" + url);

								StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
									@Override
									public void onResponse(String responsestr) {

										try {
											android.util.Log.i(LOG_TAG, "delete response: " + responsestr);
											JSONObject response = new JSONObject(responsestr);
											int delete = response.getInt("delete");
											// On delete == 1 the activity returns RESULT_OK to its
											// caller and closes. Any other value is thrown as a
											// JSONException so that it shares the same
											// error-dialog path as malformed JSON.
											if (delete == 1) {
												setResult(RESULT_OK, null);
												finish();
											} else {
												throw new JSONException("Errore: delete is not 1.");
											}
										} catch (JSONException e) {
											android.util.Log.e(LOG_TAG, "Errore: " + e.toString());
											Util.getAlertDialogBuilder(MainActivity.this, null).show();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(VolleyError error) {
										// Unlike a failed reset, a network error here goes
										// straight to the generic dialog without passing through
										// mErrorHandler.
										android.util.Log.e(LOG_TAG, "Errore: " + error.toString());

										Util.getAlertDialogBuilder(MainActivity.this, null).show();
									}
								}) {
									@Override
									protected Map<String, String> getParams() throws AuthFailureError {
										Map<String, String> params = new HashMap<String, String>();
										params.put("pollid", mPoll.getPollid());
										params.put("userid", getSharedPreferences(Config.SHARED_PREFERENCES, MODE_PRIVATE).getString(Config.SP_UUID, "-1"));
										return params;
									}
								};
								VolleySingleton.getInstance(MainActivity.this).addToRequestQueue(sr);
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
				}
			});
		}

		// The vote count is used twice: once to choose the plural form and once as the number
		// shown.
		numeroVotiTV.setText(getResources().getQuantityString(R.plurals.numberOfVotes, mPoll.getNumberOfVotes(), mPoll.getNumberOfVotes()));
		dataChiusuraTV.setText(Util.getTimeLeft(mPoll.getDeadline().getTime(), this));
		collapsingToolbar.setTitle(mPoll.getPollname());
		// Descriptions are cut to 180 characters for the header.
		descrizionePollTV.setText(Util.truncate(mPoll.getPolldescription(), 180));

		// The bundled cover drawable stands in while loading, for an empty URI, and on failure.
		// Loaded images are cached in memory and on disk.
		DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.cover)
				.showImageForEmptyUri(R.drawable.cover)
				.showImageOnFail(R.drawable.cover)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.build();

		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(imageOptions)
				.build();

		ImageLoader imageLoader = ImageLoader.getInstance();
		imageLoader.init(config);

		// The image is loaded without a target view, so the listener itself has to place the
		// bitmap.
		final String imageurl = mPoll.getPollimage();
		//carico l'immagine di copertina e ne ricavo i colori per i FAB
		imageLoader.loadImage(imageurl, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// coverIV is set only here. The other callbacks are empty, so after a failed or
				// cancelled load the view keeps the image from the layout.
				coverIV.setImageBitmap(loadedImage);

				//ricavo la tavolozza di colori dall'immagine
				Palette.from(loadedImage).generate(new Palette.PaletteAsyncListener() {
					@Override
					public void onGenerated(Palette p) {
						//imposto i colori personalizzati dell'immagine
						secondFAB.setBackgroundTintList(new ColorStateList(
								new int[][]{new int[]{0}},
								new int[]{p.getVibrantColor(ContextCompat.getColor(MainActivity.this, R.color.accent))}
						));

						startFAB.setBackgroundTintList(new ColorStateList(
								new int[][]{new int[]{0}},
								new int[]{p.getVibrantColor(ContextCompat.getColor(MainActivity.this, R.color.accent))}
						));
					}
				});
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}
		});

		// Fetches this poll's candidates as a JSON array. On error the handler is given loadData
		// as its retry action.
		String url = Config.getGetCandidatesUrl(mPoll.getPollid());
		VolleySingleton.getInstance(this).addToRequestQueue(
				new JsonArrayRequest(url, mHandleCandidatesResponse, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mErrorHandler.handleError(error, new ErrorHandler.RetryFunction() {
							@Override
							public void retryFunction() {
                                loadData();
							}
						});
					}
				}));

	}

	/**
	 * Builds one Candidate per element of the array, in server order, then hands the list to
	 * MainActivityCandidates to fill the candidates layout. The description is shown and the
	 * spinner hidden only if every element parses. The podium listener is attached even after a
	 * JSONException, in which case it passes whatever was parsed before the failure.
	 */
	private final Response.Listener<JSONArray> mHandleCandidatesResponse = new Response.Listener<JSONArray>() {
		@Override
		public void onResponse(JSONArray response) {

			try {
				//ottengo i candidati dalla risposta del server
				for (int i = 0; i < response.length(); i++) {
					Candidate myCandidate = new Candidate(response.getJSONObject(i));
					candidatesList.add(myCandidate);
				}

				//creo un'istanza di MainActivityCandidates
				new MainActivityCandidates(MainActivity.this, (LinearLayout) findViewById(R.id.candidati_ll), candidatesList, mPoll);
				descrizionePollTV.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			} catch (JSONException e) {
				mErrorHandler.handleError(e, MainActivity.this);
			}


			podioBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent i = new Intent(MainActivity.this, PodioActivity.class);
					i.putExtra(Poll.INTENTNAME, mPoll);
					i.putExtra(PodioActivity.INTENTCANDIDATI, candidatesList);
					startActivity(i);

				}
			});

			// Checked after the podium listener exists, so performClick opens the podium with the
			// list that was just loaded.
			if(getIntent().getExtras().containsKey(SHOW_RESULTS_INTENT)){
				podioBtn.performClick();
			}

		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs the reverse activity transition when closing, the same way the home button does.
		supportFinishAfterTransition();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_activity_new, menu);

		MenuItem shareItem = menu.findItem(R.id.action_share);

		// The share text is built once, when the menu is created, from the poll name and its share
		// URI.
		ShareActionProvider mShareActionProvider = new ShareActionProvider(this);

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, mPoll.getPollname(),
				Config.getShareUri(mPoll.getPollid()))
		);

		mShareActionProvider.setShareIntent(shareIntent);
		MenuItemCompat.setActionProvider(shareItem, mShareActionProvider);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){
			case android.R.id.home:
				supportFinishAfterTransition();
				break;

			// The chart receives the current candidatesList, which is still empty if the
			// candidates response has not arrived yet.
			case R.id.action_grafico:
				Intent i = new Intent(MainActivity.this, GraficoActivity.class);
				i.putExtra(Poll.INTENTNAME, mPoll);
				i.putExtra(GraficoActivity.INTENTCANDIDATI, candidatesList);
				startActivity(i);
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
