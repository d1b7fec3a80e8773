// Stand-in for AgentWeb's com.just.agentweb.WebCreator (no registry serves the library): hands out
// the WebView that AgentWeb made.
package com.just.agentweb;

import android.webkit.WebView;

public interface WebCreator {
    WebView getWebView();
}
