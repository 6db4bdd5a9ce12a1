package minevo.informatica.rankit.util;

import android.net.Uri;

import java.util.Locale;

/**
 * Class which contains all the constants and the URL needed to perform network operations
 */
public class Config {
    public static final boolean DEFAULT_USER = true;
    public static final String VERSION = "1.0";
    public static final String LANGUAGE = Locale.getDefault().getLanguage();
    public static final String SHARED_PREFERENCES = "SHARED_PREFERENCES_RANKIT";
    public static final String SP_UUID = "UUID";
    public static String SP_RANK_TEMP = "TEMPRANK";
    public static final int MAX_CANDIDATES_NUMBER = 5;
    public static final String DEFAULT_IMAGE_URL = "http://www.vgblogger.com/wp-content/uploads/Games/GrandTheftAutoChinatownWars/CTW%20background%20PROJECTS%20FLAT.jpg";
    public static final String UPLOADS_FOLDER = "uploads";
    public static final boolean DEBUG = true;

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";

    public static final String BASE_API_URL = "http://www.polls.example/rateitapp/";
    public static final String GET_POLLS_URL = "getpolls.php";
    public static final String GET_CANDIDATES_URL = "getcandidates.php";
    public static final String GET_RESULTS_URL = "getresults.php";
    public static final String GET_RESULTS_GRAPH_URL = "getresults.php";
    public static final String GET_RESULTS_PODIO_URL = "getresults.php";
    public static final String POST_RESULTS_URL = "submitranking.php";
    public static final String POST_ADD_POLL_URL = "addpoll.php";
    public static final String POST_RESET_POLL_URL = "resetpoll.php";
    public static final String POST_DELETE_POLL_URL = "deletepoll.php";
    public static final String POST_UPLOAD_IMAGE = "upload.php";
    public static final String POST_UPDATED_DEADLINE = "updatedeadline.php";

    /**
     * Creates base API URL
     *
     * @param url The url specific of the poll
     * @return The URL
     */
    public static Uri.Builder getBaseURI(String url) {
        return Uri.parse(BASE_API_URL + url)
                        .buildUpon()
                        .appendQueryParameter("V", VERSION);
    }

    /**
     * Creates URI to retrieve all the user's polls
     */
    public static Uri.Builder getGetPollsUri() {
        return getBaseURI(GET_POLLS_URL);
    }

    public static String getPostUpdateDeadlineUrl(String pollid, String userid, String newDate){
        return getBaseURI(POST_UPDATED_DEADLINE)
                .appendQueryParameter("pollid", pollid)
                .appendQueryParameter("userid", userid)
                .appendQueryParameter("deadline", newDate)
                .build()
                .toString();
    }

    /**
     * Returns a URL to retrieve the candidates
     */
    public static String getGetCandidatesUrl(String pollid) {
        return getBaseURI(GET_CANDIDATES_URL).appendQueryParameter("pollid", pollid).build().toString();
    }

    /**
     * Returns URI to get poll's results
     */
    public static Uri.Builder getGetResultsUri() {
        return getBaseURI(GET_RESULTS_URL);
    }

    /**
     * Returns URI to submit a ranking.
     */
    public static Uri.Builder getPostResultsUri() {
        return getBaseURI(POST_RESULTS_URL);
    }

    /**
     * Build URL to get results and show the graph
     *
     * @return The URI
     */
    public static String getPostResultsGraphUri(String pollid) {
        return getBaseURI(GET_RESULTS_GRAPH_URL).appendQueryParameter("pollid", pollid).build().toString();
    }

    /**
     * Returns URI to add poll to the server
     */
    public static Uri.Builder getPostAddPollUri() {
        return getBaseURI(POST_ADD_POLL_URL);
    }

    /**
     * Returns the URL for reset the poll
     *
     * @return the URL
     */
    public static String getPostResetPollUrl() {
        return getBaseURI(POST_RESET_POLL_URL).build().toString();
    }

    /**
     * Returns the URL for delete the poll
     *
     * @return the URL
     */
    public static String getPostDeletePollUrl() {
        return getBaseURI(POST_DELETE_POLL_URL).build().toString();
    }

    /**
     * Returns URL for upload image to the server
     */
    public static String getPostUploadImageUrl() {
        return getBaseURI(POST_UPLOAD_IMAGE).build().toString();
    }

    public static String getShareUri(String pollid) {
        return Uri.parse("http://www.polls.example/rankit/index.php").buildUpon().appendQueryParameter("pollid", pollid).build().toString();
    }

}
