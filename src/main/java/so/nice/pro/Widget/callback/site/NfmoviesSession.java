package so.nice.pro.Widget.callback.site;

import android.app.Activity;

import so.nice.pro.Widget.e.html.WebLoginSession;

/**
 * Opens nfmovies once in a WebLoginSession so its cookies are there for the searches
 * (VideoSearcher.buildHeaders sends its Referer).
 */
public class NfmoviesSession extends WebLoginSession {

    /**
     * Passes false where AccountLoginTask passes its replaceHeaders flag.
     */
    public NfmoviesSession(Activity activity) {
        super(false, activity, "奈菲", "https://www.nfmovies.com/", 0);
    }
}
