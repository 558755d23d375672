package com.dralevex.helm.apneaapp.loop;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

/**
 * This is responsible for converting a JSONArray to an ArrayList of LoopInfo objects and vice
 * versa
 */
public class LoopsJSONSerializer {
    private Context context;
    private String filename;

    private static final String TAG = "LoopsJSONSerializer";

    public LoopsJSONSerializer(Context context, String filename) {
        this.context = context;
        this.filename = filename;
    }

    /**
     * Every loop is converted before the file is opened, so a JSONException leaves the existing
     * file untouched.
     */
    public void saveLoops(ArrayList<LoopInfo> loops)
        throws JSONException, IOException {
        JSONArray array = new JSONArray();
        for (LoopInfo li : loops) {
            array.put(li.toJSON());
        }

        Writer writer = null;
        try {
            // MODE_PRIVATE replaces the whole file each time, and nothing is appended.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            writer = new OutputStreamWriter(out);
            writer.write(array.toString());
        } finally {
            if (writer != null) {
                // Closing the writer also closes the underlying stream. If openFileOutput throws,
                // there is nothing to close.
                writer.close();
            }
        }
    }

    /**
     * Returns an empty list when the file does not exist yet. A top-level value that is not an
     * array fails the cast with ClassCastException.
     */
    public ArrayList<LoopInfo> loadLoops() throws IOException, JSONException {
        ArrayList<LoopInfo> loops = new ArrayList<LoopInfo>();
        BufferedReader reader = null;
        try {
            InputStream in = context.openFileInput(filename);
            reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder jsonString = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // line breaks are ignored by the JSON parser, so they are not necessary
                jsonString.append(line);
            }
            // construct the array using the tokener
            JSONArray array = (JSONArray)new JSONTokener(jsonString.toString()).nextValue();

            // extract all of the data from this JSON file from array
            for (int i = 0; i < array.length(); i++) {
                // Each element must be an object with all three LoopInfo keys. Otherwise the whole
                // load throws.
                loops.add(new LoopInfo(array.getJSONObject(i)));
            }
        } catch (FileNotFoundException e) {
            // we are starting fresh, so we don't care
            Log.e(TAG, "Error file not found " + e);
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return loops;
    }
}
