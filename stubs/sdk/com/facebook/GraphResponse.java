// Stand-in for the Facebook SDK's GraphResponse (passed to callbacks, never read).
package com.facebook;

public class GraphResponse {
}
