/*
 * Builds a JSON body of the form {description, public: false, files: {fileName: {content}}}. It
 * posts the body synchronously, with one shared OkHttp client, to the URL in the GIST_API_URL
 * setting. The result is the html_url field of the reply.
 */
package com.obdaro.android.mln.debug;

import com.obdaro.android.mln.application.MobileLocalNews;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.annotation.Nullable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Posts debug text as a private gist to the API at the GIST_API_URL setting.
 */
public final class GistUtils {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * A single client serves all calls, so its connection pool is reused.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private GistUtils() {
    }

    /**
     * The new gist's html_url, or null when the post fails.
     */
    @Nullable
    public static String postGist(String description, String fileName, String content) {
        JsonObject file = new JsonObject();
        file.addProperty("content", content);
        JsonObject files = new JsonObject();
        files.add(fileName, file);
        JsonObject gist = new JsonObject();
        gist.addProperty("description", description);
        gist.addProperty("public", false);
        gist.add("files", files);
        try {
            Request request = new Request.Builder()
                    .url(MobileLocalNews.getSettingRetriever().getSettingForKey("GIST_API_URL").orNull())
                    .post(RequestBody.create(JSON, gist.toString()))
                    .build();
            // execute() blocks, so callers must stay off Android's main thread. Try-with-resources
            // closes the response once it has been read.
            try (Response response = CLIENT.newCall(request).execute()) {
                return JsonParser.parseString(response.body().string())
                        .getAsJsonObject()
                        .get("html_url")
                        .getAsString();
            }
        } catch (Exception e) {
            // Any exception ends up here: a missing setting, a network error, a reply that isn't
            // JSON, or a reply without html_url.
            Timber.d("Could not post gist: %s", e.toString());
            return null;
        }
    }
}
