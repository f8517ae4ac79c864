/*
 * Abstract handler that is given a link URI, its parameter map and a JSON category.
 */
package app.link;

import android.net.Uri;

import java.util.Map;

import org.json.JSONObject;

public abstract class LinkHandler {
    abstract public void handle(Uri data, Map<String, String> paramMap, JSONObject category);
}
