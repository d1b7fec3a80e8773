package org.fourthline.cling.model.message;

/**
 * Stand-in for Cling's org.fourthline.cling.model.message.UpnpResponse, the HTTP answer an action
 * failure may carry. The stand-in has no HTTP exchange, so it only names the type.
 */
public class UpnpResponse {
}
