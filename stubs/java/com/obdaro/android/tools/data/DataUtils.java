/*
 * Stand-in for the maker's Android tools library (com.obdaro.android.tools.data), which is not
 * served: the one Gson that the app shares, with Joda DateTime written as ISO text.
 */
package com.obdaro.android.tools.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.joda.time.DateTime;

public final class DataUtils {
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
                @Override
                public void write(JsonWriter out, DateTime value) throws IOException {
                    out.value(value.toString());
                }

                @Override
                public DateTime read(JsonReader in) throws IOException {
                    return DateTime.parse(in.nextString());
                }
            }.nullSafe())
            .create();

    private DataUtils() {
    }

    public static Gson gson() {
        return GSON;
    }
}
