package com.obledor.fishingplan.util;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.data.kml.KmlLayer;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the encrypted doc.kml of a scheme folder into a KmlLayer on the map. The layer is not
 * added to the map here; the loader's callbacks do that. Gives null when the file can't be read
 * or parsed.
 */
public class KmlLoader extends AsyncTaskLoader<KmlLayer> {
    private final GoogleMap map;
    private final String schemeFolder;

    public KmlLoader(Context context, GoogleMap map, String schemeFolder) {
        super(context);
        this.map = map;
        this.schemeFolder = schemeFolder;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public KmlLayer loadInBackground() {
        Context context = getContext();
        try {
            InputStream in = new FileInputStream(schemeFolder + File.separator + "doc.kml");
            InputStream kmlStream;
            try {
                kmlStream = AppFileUtils.transformStreamToMemory(in, true, context);
            } finally {
                in.close();
            }
            return new KmlLayer(map, kmlStream, context);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }
}
