// Stand-in for android-maps-utils' KmlLayer (its served package needs the maps host): the
// constructor reads the KML's placemarks, addLayerToMap() puts them on the map stand-in, each
// Point as a marker titled with the placemark's name and each LineString as a polyline. Styles are
// not read.
package com.google.maps.android.data.kml;

import android.content.Context;
import android.util.Xml;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class KmlLayer {
    private final GoogleMap map;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private final List<PolylineOptions> lines = new ArrayList<>();

    public KmlLayer(GoogleMap map, InputStream kmlStream, Context context)
            throws XmlPullParserException, IOException {
        this.map = map;
        // Reads the stream only as plain KML XML, while the library's KmlLayer also takes a KMZ
        // zip here and reads the KML inside it.
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(kmlStream, null);

        boolean inPlacemark = false;
        String geometry = null;
        String name = null;
        List<LatLng> points = new ArrayList<>();
        List<List<LatLng>> lineStrings = new ArrayList<>();

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
                if (tag.equals("Placemark")) {
                    inPlacemark = true;
                    name = null;
                    points.clear();
                    lineStrings.clear();
                } else if (!inPlacemark) {
                    continue;
                } else if (tag.equals("Point") || tag.equals("LineString") || tag.equals("LinearRing")) {
                    geometry = tag;
                } else if (tag.equals("name") && geometry == null) {
                    name = parser.nextText().trim();
                } else if (tag.equals("coordinates") && geometry != null) {
                    List<LatLng> coordinates = parseCoordinates(parser.nextText());
                    if (geometry.equals("Point"))
                        points.addAll(coordinates);
                    else if (geometry.equals("LineString"))
                        lineStrings.add(coordinates);
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (tag.equals(geometry)) {
                    geometry = null;
                } else if (tag.equals("Placemark")) {
                    inPlacemark = false;
                    for (LatLng point : points)
                        markers.add(new MarkerOptions().position(point).title(name));
                    for (List<LatLng> line : lineStrings) {
                        PolylineOptions options = new PolylineOptions();
                        for (LatLng point : line)
                            options.add(point);
                        lines.add(options);
                    }
                }
            }
        }
    }

    /** "lng,lat[,alt]" tuples separated by white space */
    private static List<LatLng> parseCoordinates(String text) {
        List<LatLng> result = new ArrayList<>();
        for (String tuple : text.trim().split("\\s+")) {
            String[] parts = tuple.split(",");
            if (parts.length >= 2)
                result.add(new LatLng(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
        }
        return result;
    }

    public void addLayerToMap() throws IOException, XmlPullParserException {
        for (MarkerOptions options : markers)
            map.addMarker(options);
        for (PolylineOptions options : lines)
            map.addPolyline(options);
    }
}
