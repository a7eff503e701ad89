package com.obrorio.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.obrorio.android.logging.Logger;

/**
 * This class retrieves User-Agent from WebView running on
 * main thread and provides the string for possible parsing.
 */
public final class UserAgentResolver {

    private String userAgent;
    private Runnable callback;
    private Context context;

    Logger log = Logger.root().child(this);

    public UserAgentResolver(Context context) {
        this.context = context;
    }

    final void loadUserAgent()
    {
        // A WebView must be created and used on the main thread, which resolve() guarantees.
        userAgent = new WebView(context).getSettings().getUserAgentString();
        log.debug("ua=" + userAgent);
        // callback is set by resolve() before this runs, and it is invoked on the main thread in
        // both paths.
        callback.run();
    }

    public final String getUserAgent() {
        return this.userAgent;
    }

    public final void resolve(Runnable callback) {
        this.callback = callback;

        // On the main thread the load and the callback run synchronously, before resolve()
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper())
            loadUserAgent();
        else {
            // post loadUserAgent on main thread
            new Handler(Looper.getMainLooper()).post(new UserAgentLoader(this));
        }
    }
}
