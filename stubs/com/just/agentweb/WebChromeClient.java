// Stand-in for AgentWeb's com.just.agentweb.WebChromeClient (no registry serves the library): the
// framework's WebChromeClient, which the callers extend.
package com.just.agentweb;

public class WebChromeClient extends android.webkit.WebChromeClient {
}
