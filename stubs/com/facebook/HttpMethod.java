// Stand-in for the Facebook SDK's com.facebook.HttpMethod (Facebook sign-in can't be had here).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
