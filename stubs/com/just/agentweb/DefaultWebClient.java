// Stand-in for AgentWeb's com.just.agentweb.DefaultWebClient (no registry serves the library):
// only the ways of opening other pages that callers name.
package com.just.agentweb;

public class DefaultWebClient {
    public enum OpenOtherPageWays {
        DISALLOW
    }
}
