/*
 * Fetches "scheme-metadata.json" from the "fishingplanscheme" S3 bucket on a new thread. It parses
 * the JSON array into SchemeInfo objects with Gson and hands the list to the callback on that same
 * background thread.
 */
package com.obledor.fishingplan.network;

import com.google.gson.Gson;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.google.gson.reflect.TypeToken;
import com.obledor.fishingplan.network.s3.S3ClientFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SchemeLoader {

    public interface SchemeLoadCallback {
        void onSchemesLoaded(List<SchemeInfo> schemes);
    }

    /**
     * Any failure in fetching, reading or parsing is only logged, and the callback is then never
     * called.
     */
    private void readSchemeMetadata(final SchemeLoadCallback callback) {
        try {
            S3ObjectInputStream objectInputStream = S3ClientFactory.getClient().getObject("fishingplanscheme",
                    "scheme-metadata.json").getObjectContent();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(objectInputStream));
            String line;
            StringBuilder results = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                // The line breaks that readLine strips are put back before parsing.
                results.append(line);
                results.append('\n');
            }
            bufferedReader.close();
            Gson gson = new Gson();
            Type t = new TypeToken<ArrayList<SchemeInfo>>() {
            }.getType();
            // Gson returns null for empty input, so the callback may receive null.
            final List<SchemeInfo> schemeMetadata = gson.fromJson(results.toString(), t);
            callback.onSchemesLoaded(schemeMetadata);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    public void loadSchemes(final SchemeLoadCallback callback, final DownloadService.DownloadCallback downloadCallback){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The callback runs on this thread, not on the main thread.
                readSchemeMetadata(callback);
            }
        });

        thread.start();
    }
}
