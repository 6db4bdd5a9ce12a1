package minevo.informatica.rankit.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import minevo.informatica.rankit.R;
import minevo.informatica.rankit.model.Candidate;

public class Util {
    /**
     * String for use in notifications of update and error's dialog
     */
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String NOTIFICATION_MESSAGE = "notification_message";
    private final static String LOG_TAG = Util.class.getSimpleName();

    /**
     * Takes a body of a poll so it can be shown correctly
     *
     * @param textToTruncate the body to be cut
     * @return the body cut at the first newline character
     */
    public static String truncate(String textToTruncate) {
        return truncate(textToTruncate, 0);
    }

    /**
     * Cut a body text until a newline character or to a maximum number of characters
     *
     * @param textToTruncate the body to be cut
     * @param n              the approximation
     * @return the body truncated according to character to get or the new line character
     */
    public static String truncate(String textToTruncate, int n) {
        int indexN = textToTruncate.indexOf('\n');
        if (n == 0) {
            if (indexN >= 0) {
                textToTruncate = textToTruncate.substring(0, indexN);
            }
        } else if (indexN > 0 && indexN <= n) {
            textToTruncate = textToTruncate.substring(0, indexN);
        } else if (textToTruncate.length() > n) {
            for (int i = n; i >= 0; i--) {
                if (i == 0) {
                    textToTruncate = textToTruncate.substring(0, n);
                    break;
                } else if (textToTruncate.charAt(i) == ' ') {
                    textToTruncate = textToTruncate.substring(0, i) + "...";
                    break;
                }
            }
        }
        return textToTruncate;
    }

    /**
     * Generates a random user id, stores it in SP and returns the stored value
     *
     * @param sharedPreferences the preferences where the id is saved
     * @return The UUID
     */
    public static String generateUUID(SharedPreferences sharedPreferences) {
        if (sharedPreferences.contains(Config.SP_UUID)) {
            return sharedPreferences.getString(Config.SP_UUID, "Something");
        }
        android.util.Log.i(LOG_TAG, "Generating UUID...");
        String uuid = UUID.randomUUID().toString().replaceAll("-", "");
        uuid += UUID.randomUUID().toString().replaceAll("-", "");
        sharedPreferences.edit().putString(Config.SP_UUID, uuid).apply();
        android.util.Log.i(LOG_TAG, "UUID saved: " + uuid);
        android.util.Log.i(LOG_TAG, "UUID:" + sharedPreferences.getString(Config.SP_UUID, "Something"));
        return sharedPreferences.getString(Config.SP_UUID, "Something");
    }

    /**
     * Builds a dialog with a title, a message and an exit button that closes the activity
     *
     * @param act  The activity which generated the dialog
     * @param args The arguments containing {@link #NOTIFICATION_TITLE} and {@link #NOTIFICATION_MESSAGE}
     * @return A AlertDialog.Builder ready to show
     */
    public static AlertDialog.Builder getAlertDialogBuilder(final Activity act, Bundle args) {
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        if (args == null) {
            android.util.Log.i(LOG_TAG, "showErrorDialog: Args is null");
            builder.setTitle(act.getString(R.string.notification_title));
            builder.setMessage(act.getString(R.string.notification_message));
        } else {
            android.util.Log.i(LOG_TAG, "showErrorDialog: Args is not null");
            if (args.containsKey(NOTIFICATION_TITLE)) {
                builder.setTitle(args.getString(NOTIFICATION_TITLE));
            } else {
                builder.setTitle(act.getString(R.string.notification_title));
            }
            if (args.containsKey(NOTIFICATION_MESSAGE)) {
                builder.setMessage(args.getString(NOTIFICATION_MESSAGE));
            } else {
                builder.setMessage(act.getString(R.string.notification_message));
            }
        }
        builder.setNegativeButton(R.string.exit_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                act.finish();
            }
        });

        return builder;
    }

    /**
     * Gets the pattern for podio course and converts it
     *
     * @param pattern  the pattern
     * @param candList the list of Candidate
     * @return a sorted map format: 1. candidate
     * 2. candidate
     * etc.
     */
    public static TreeMap<Integer, String> getPodioMap(String pattern, List<Candidate> candList) {
        String s = pattern.toLowerCase();
        TreeMap<Integer, String> podioMap = new TreeMap<>();
        int posPodio = 1;
        String nomeCandidato;

        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case '>':
                    posPodio++;
                    break;
                case '=':
                    break;
                default:
                    nomeCandidato = "";
                    for (int z = 0; z < candList.size(); z++) {
                        if (candList.get(z).getCandchar() == s.charAt(i)) {
                            nomeCandidato = candList.get(z).getCandname();
                            break;
                        }
                    }
                    if (!podioMap.containsKey(posPodio)) {
                        podioMap.put(posPodio, nomeCandidato);
                    } else {
                        String parimerito = podioMap.get(posPodio);
                        parimerito += "\n" + nomeCandidato;
                        podioMap.put(posPodio, parimerito);
                    }
            }
        }
        return podioMap;
    }

    public static ArrayList<CharSequence> fromETtoCharSequence(ArrayList<MaterialEditText> listET) {
        ArrayList<CharSequence> toReturn = new ArrayList<>();
        for (int i = 0; i < listET.size(); i++) {
            toReturn.add(listET.get(i).getText());
        }
        android.util.Log.i(LOG_TAG, "formErToCharSeq: size dell' array: " + toReturn.size());
        return toReturn;
    }

    /**
     * Gets the time left between until deadline of the poll
     *
     * @param milliseconds The time of deadline in milliseconds
     * @return Textual string of the remaining time to deadline
     */
    public static String getTimeLeft(long milliseconds, Activity mActivity) {

        long today = Calendar.getInstance().getTimeInMillis();
        long difference_in_millis = milliseconds - today;

        long second = difference_in_millis / 1000;

        int days = (int) TimeUnit.SECONDS.toDays(second);
        long hours = TimeUnit.SECONDS.toHours(second) - (days * 24);
        long minutes = TimeUnit.SECONDS.toMinutes(second) - (TimeUnit.SECONDS.toHours(second) * 60);
        long seconds = TimeUnit.SECONDS.toSeconds(second) - (TimeUnit.SECONDS.toMinutes(second) * 60);
        int anni = 0;
        int mesi = 0;
        int partialDay = days;
        if ((days / 365) > 0) {
            while ((partialDay - 365) > 0) {
                partialDay -= 365;
                anni += 1;
            }
        }
        partialDay = days;
        if (anni >= 2) {
            return mActivity.getString(R.string.years_left, anni);
        } else {
            while ((partialDay - 30) > 0) {
                partialDay -= 30;
                mesi += 1;
            }
        }

        if (anni == 1) {
            return mActivity.getString(R.string.year_and_month_left, mesi - 12);
        } else if (mesi >= 2) {
            return mActivity.getString(R.string.months_left, mesi);
        } else if (mesi == 1) {
            return mActivity.getString(R.string.month_and_days_left, partialDay);
        } else if (days >= 2) {
            return mActivity.getString(R.string.days_left, days);
        } else if (days == 1) {
            return mActivity.getString(R.string.day_and_hours_left, hours);
        } else if (hours >= 2) {
            return mActivity.getString(R.string.hours_left, hours);
        } else if (hours == 1) {
            return mActivity.getString(R.string.hour_and_minutes_left, minutes);
        } else if (minutes > 5) {
            return mActivity.getString(R.string.minutes_left, minutes);
        } else if (minutes >= 1) {
            return mActivity.getString(R.string.minutes_and_seconds_left, minutes, seconds);
        } else if (seconds > 1) {
            return mActivity.getString(R.string.seconds_left, seconds);
        } else {
            return mActivity.getString(R.string.closed);
        }

    }

    /**
     * get the path of a picture from a uri
     *
     * @param contentUri the uri of the picture
     * @return the path of the picture
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
