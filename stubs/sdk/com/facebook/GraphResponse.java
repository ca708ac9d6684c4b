// Stand-in for the Facebook Android SDK (login), written for running PayKwik here; it is not the real SDK.
package com.facebook;

public class GraphResponse {

    GraphResponse() {
    }
}
