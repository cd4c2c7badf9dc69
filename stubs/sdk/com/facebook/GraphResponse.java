// Stand-in for the Facebook SDK's GraphResponse: an empty answer to a GraphRequest.
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}
