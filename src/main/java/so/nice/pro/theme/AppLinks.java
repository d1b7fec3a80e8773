/*
 * Supplies fixed address strings and one decoded value through static methods that keep no state.
 * getShareUrl is built from getHomeUrl, so changing the home address moves the share address with
 * it.
 */
package so.nice.pro.theme;

import lib.codec.base64.Base64Util;
import so.nice.pro.APPAplication;
import so.nice.pro.StringDecoder;

public class AppLinks {

    public static String getShareUrl() {
        // The home address already ends in a slash, so "share.html" is appended with no separator.
        return getHomeUrl() + "share.html";
    }

    public static String getHomeUrl() {
        return "https://app-home.example/index/";
    }

    public static String getDecodedValue() {
        // APPAplication.testServer picks which of two encoded constants is used. On every call,
        // that constant goes through StringDecoder.decode and then Base64Util.decode, and nothing
        // is cached.
        if (APPAplication.testServer) {
            return Base64Util.decode(StringDecoder.decode(
                    "Mic8WQAtbWY+FmoaDFoxCWw+Hhk3ODwBARwVOhBdYxkLMQcfbGMwXgoCFhk6HBklEFwBAyITJlRtBD9eCQI/ES0ycWU/FRpaIT0LCW4UN14cKwlZLDJlKj87MBUhPjkOcGIkBDI3PB8ACXJlESgGViMqOVRCPQoZCV0CHDAycWk/AgpfIy0hDnoEIxsdOw1aLDYQKTw4Gl4iPTEIehQzGx0VL1ssMUdlK10WXSAtAFZqPTwVNygdUAIJUAA9KRU4Oyw2WA==")
            );
        } else {
            return Base64Util.decode(StringDecoder.decode(
                    "Mic8WQAtbWY+FmobDSpWVnoHHlsyOFocAD1lJStdahsiWi4TQxg4HgQDVxs5MFgIEV8gFgsCFzBDFigACQUsJTI0HW0="
            ));
        }
    }

    public static String getSupportUrl() {
        return "https://support.qq.com/product/PRODUCT_ID";

    }

}
