package so.nice.pro.Widget.callback.login;

import android.app.Activity;

import so.nice.pro.Widget.e.html.WebLoginSession;

/**
 * Signs in to a site's account by loading its login url (POST:, PostBody and Header= as the
 * search urls take them) in a WebLoginSession, which keeps the cookies it gets.
 */
public class AccountLoginTask extends Thread {
    private final Activity activity;
    private final String url;
    /**
     * Passed unchanged as the session's first argument.
     */
    private final boolean replaceHeaders;

    public AccountLoginTask(Activity activity, String url, boolean replaceHeaders) {
        this.activity = activity;
        this.url = url;
        this.replaceHeaders = replaceHeaders;
    }

    @Override
    public void run() {
        // The thread does nothing but post the session's creation to the UI thread. The session is
        // built there, not on this thread.
        activity.runOnUiThread(() -> new WebLoginSession(replaceHeaders, activity, "账号", url, 0));
    }
}
