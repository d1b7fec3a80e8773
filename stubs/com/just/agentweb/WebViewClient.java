// Stand-in for AgentWeb's com.just.agentweb.WebViewClient (no registry serves the library): the
// framework's WebViewClient, which the callers extend.
package com.just.agentweb;

public class WebViewClient extends android.webkit.WebViewClient {
}
