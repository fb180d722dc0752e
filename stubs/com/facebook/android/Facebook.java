// Stand-in for the Facebook SDK's Facebook class, a sign-in service that can't be had here.
// authorize opens a session at once, for the graph's "me" user unless a test has chosen another
// with signInAs (as a person would sign in with another account); request answers from a small graph read from
// facebook-graph.json in stubs/ (the user, the user's friends, each id's feed), kept in memory so
// that posts land on the feeds.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private static JSONObject graph;
    private static int postCount;
    private static String nextUser;

    private final String appId;
    private String accessToken;
    private String userId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** The account that the next authorize signs in, or null for the graph's "me". */
    public static void signInAs(String id) {
        nextUser = id;
    }

    /**
     * Unlike the SDK, which shows a sign-in dialog or the Facebook app and returns the access
     * token in the bundle, this stub signs in at once, passes an empty bundle and builds its token
     * from app id, user and permissions.
     */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        try {
            userId = nextUser != null ? nextUser : graph().getString("me");
        } catch (IOException | JSONException e) {
            listener.onError(new DialogError(e.getMessage()));
            return;
        }
        accessToken = appId + "|" + userId + "|" + String.join(",", permissions);
        listener.onComplete(new Bundle());
    }

    /**
     * The token here never expires, while the SDK also checks its expiry time.
     */
    public boolean isSessionValid() {
        return accessToken != null;
    }

    /**
     * Only drops the token; the SDK also asks the service to end the session.
     */
    public void logout(Context context) throws MalformedURLException, IOException {
        accessToken = null;
    }

    public String request(String graphPath) throws MalformedURLException, IOException {
        return request(graphPath, new Bundle(), "GET");
    }

    /**
     * Answers from the in-memory graph instead of the network, so feed posts last only until the
     * process ends.
     */
    public String request(String graphPath, Bundle params, String httpMethod)
            throws MalformedURLException, IOException {
        if (!isSessionValid()) {
            return error("OAuthException", "An active access token must be used");
        }
        synchronized (Facebook.class) {
            try {
                JSONObject users = graph().getJSONObject("users");
                String[] parts = graphPath.split("/");
                String id = "me".equals(parts[0]) ? userId : parts[0];
                if (!users.has(id) || parts.length > 2) {
                    return error("GraphMethodException", "Unknown path " + graphPath);
                }
                JSONObject user = users.getJSONObject(id);
                if (parts.length == 1) {
                    return profile(user).toString();
                }
                if ("friends".equals(parts[1])) {
                    JSONArray friends = new JSONArray();
                    JSONArray ids = user.optJSONArray("friends");
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        friends.put(profile(users.getJSONObject(ids.getString(i))));
                    }
                    return new JSONObject().put("data", friends).toString();
                }
                if ("feed".equals(parts[1])) {
                    if (!user.has("feed")) {
                        user.put("feed", new JSONArray());
                    }
                    if ("POST".equals(httpMethod)) {
                        JSONObject post = new JSONObject();
                        for (String key : params.keySet()) {
                            post.put(key, params.getString(key));
                        }
                        post.put("from", userId);
                        post.put("id", id + "_" + (++postCount));
                        user.getJSONArray("feed").put(post);
                        return new JSONObject().put("id", post.getString("id")).toString();
                    }
                    return new JSONObject().put("data", user.getJSONArray("feed")).toString();
                }
                return error("GraphMethodException", "Unknown path " + graphPath);
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    private static JSONObject profile(JSONObject user) throws JSONException {
        return new JSONObject().put("id", user.getString("id")).put("name", user.getString("name"));
    }

    private static String error(String type, String message) {
        return "{\"error\":{\"type\":\"" + type + "\",\"message\":\"" + message + "\"}}";
    }

    private static JSONObject graph() throws IOException, JSONException {
        if (graph == null) {
            try (InputStream in = Facebook.class.getResourceAsStream("/facebook-graph.json")) {
                graph = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return graph;
    }
}
