/*
 * Persists user map marks as a GPX file in the app's files folder and imports marks from GPX or
 * from an older Java-serialized .dat format. loadLayers first migrates any legacy usermark.dat.
 * Its mark count is read through ObjectInputStream, readDatFile walks the raw bytes with
 * BytePattern markers and readString, the marks go to the host, the .dat is deleted and the host's
 * marks are written out by saveLayers. It then always parses usermark.gpx into a map keyed by id.
 * importFile adds marks straight to the host with new ids and then tells it the plan changed.
 */
package com.obledor.fishingplan.util;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.obledor.fishingplan.PlanCallbacks;
import com.obledor.fishingplan.R;
import com.obledor.fishingplan.map.Mark;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UserMarkStore implements LayerStorage {

    /**
     * Callbacks the store needs from its owner: readDatFile and importFile push marks through
     * addMark, readDatFile numbers them from getLastId, and loadLayers exports getMarks after a
     * legacy migration.
     */
    public interface MarkHost extends PlanCallbacks {
        int getLastId();

        void addMark(Mark mark);

        Map<Long, Mark> getMarks();
    }

    /**
     * Owner that receives every mark read from a .dat file or an imported GPX file; saveLayers and
     * the GPX parse in loadLayers work on their own maps instead.
     */
    private MarkHost host;

    public UserMarkStore(MarkHost host) {
        this.host = host;
    }

    private String readString(RandomAccessFile file) throws IOException {
        String result = "";
        // Whichever marker ends sooner decides the form: for bytes 74 00 03 'a' 'b' 'c' the String
        // marker ends one byte ahead of any EmptyString match, so the length 3 is read and "abc"
        // returned.
        if (BytePattern.String.next(file) < BytePattern.EmptyString.next(file)){
            BytePattern.String.skip(file);
            // A two-byte length follows the String marker; a length of zero or less leaves the
            // result as "".
            int length = file.readShort();
            if (length > 0){
                byte[] buffer = new byte[length];
                file.read(buffer);
                result = new String(buffer);
            }
        }
        else {
            // Otherwise the three-byte EmptyString marker and the two bytes after it are passed
            // over and "" is returned.
            BytePattern.EmptyString.skip(file);
            file.skipBytes(2);
        }
        return result;
    }

    private void exportAfterDelete(Context context, File file, Map<Long, Mark> marks){
        // The marks are re-saved as GPX only when the legacy file was really removed; if the
        // delete fails, the .dat stays and is read again on the next load.
        if (file.delete()){
            saveLayers(context, marks);
        }
    }

    // Reads marks from the legacy serialized .dat file and gives them new ids
    private void readDatFile(File file, int markCount) throws FileNotFoundException {
        // The pointer is moved past the first EndBlock marker before any record is read, and each
        // record ends by skipping to the next EndTag marker, so records are found by pattern
        // rather than by fixed offsets.
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            BytePattern.EndBlock.skip(randomAccessFile);
            for (int i = 0; i < markCount; i++){
                long markId = randomAccessFile.readLong();
                // The stored id is read only to move the pointer past it; the mark takes
                // host.getLastId() + 1 as it stands when this record is read.
                markId = host.getLastId() + 1;
                double latitude = randomAccessFile.readDouble();
                double longitude = randomAccessFile.readDouble();
                String markName = readString(randomAccessFile);
                String markDescription = readString(randomAccessFile);
                double lat = randomAccessFile.readDouble();
                double lon = randomAccessFile.readDouble();
                LatLng position = new LatLng(lat, lon);
                int markColor = randomAccessFile.readInt();
                Mark mark = new Mark(markId, markName, markDescription, position);
                mark.setColor(markColor);
                host.addMark(mark);
                BytePattern.EndTag.skip(randomAccessFile);
            }
            randomAccessFile.close();
        }
        catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        }
    }

    private String datPath(Context context){
        return AppFileUtils.getAppFilesPath(context) + File.separator + "usermark.dat";
    }

    // Escapes text so that user input cannot break the GPX markup
    private static String escapeXml(String text){
        if (text == null){
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void saveLayers(Context context, Map<Long, Mark> markMap){
        String marks = "";
        for (Mark mark: markMap.values()){
            // Children are written in the fixed order name, desc, color, id with no whitespace
            // between them, because loadLayers reads them by position 0 to 3; the newline falls
            // only between wpt elements.
            marks += "<wpt lat=\"" + mark.getLatLng().latitude + "\" lon=\"" + mark.getLatLng().longitude + "\">";
            marks += "<name>" + escapeXml(mark.getName()) + "</name>";
            marks += "<desc>" + escapeXml(mark.getDescription()) + "</desc>";
            marks += "<color>" + mark.getColor() + "</color>";
            marks += "<id>" + mark.getId() + "</id>";
            marks += "</wpt>\n";
        }
        try {
            // With append set to false the GPX file is rewritten in full on every save, so an
            // empty map leaves a gpx element with no waypoints.
            BufferedWriter output = new BufferedWriter(new FileWriter(getStoragePath(context), false));
            output.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\" creator=\"FishingPlanApp\">\n");
            output.append(marks);
            output.append("</gpx>");
            output.flush();
            output.close();
        }
        catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
    }

    @Override
    public Map<Long, Mark> loadLayers(Context context){
        // A TreeMap keyed by id returns marks ordered by id; if a file holds the same id twice,
        // the later waypoint replaces the earlier one.
        Map<Long, Mark> result = new TreeMap<>();
        String markPath = datPath(context);
        File file = new File(markPath);
        try {
            if (!file.exists()){
                // A missing legacy file is signalled by throwing, so control skips the migration
                // and goes straight to the GPX parse in finally.
                throw new FileNotFoundException();
            }
            FileInputStream inputStream = new FileInputStream(file);
            ObjectInputStream stream = new ObjectInputStream(inputStream);
            // Only the leading int is taken through ObjectInputStream; the records themselves are
            // walked byte by byte by readDatFile on a fresh RandomAccessFile.
            int markCount = stream.readInt();
            stream.close();
            readDatFile(file, markCount);
            // Migrated marks reach the returned map only through the GPX file written here, which
            // the finally block reads next.
            exportAfterDelete(context, file, host.getMarks());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not a .dat existed; if usermark.gpx is absent or cannot be parsed,
            // the exception is logged and the map is returned empty.
            try{
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                String markNewPath = getStoragePath(context);
                FileInputStream fs = new FileInputStream(markNewPath);
                Document document = db.parse(fs);
                Element gpx = document.getDocumentElement();
                NodeList list = gpx.getElementsByTagName("wpt");
                for (int i = 0; i < list.getLength(); i++){
                    Node node = list.item(i);
                    NamedNodeMap nodeMap = node.getAttributes();
                    NodeList properties = node.getChildNodes();
                    // Children are taken by position (0 name, 1 desc, 2 color, 3 id), which
                    // matches files written by saveLayers; importFile looks them up by tag with
                    // child() instead.
                    long id = Long.parseLong(properties.item(3).getFirstChild().getNodeValue());
                    // An empty element has no text child, so an empty name or description becomes
                    // "".
                    String name = properties.item(0).getFirstChild() == null ?
                            "" : properties.item(0).getFirstChild().getNodeValue();
                    String description = properties.item(1).getFirstChild() == null ?
                            "" : properties.item(1).getFirstChild().getNodeValue();
                    double latitude = Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent());
                    double longitude = Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent());
                    LatLng position = new LatLng(latitude, longitude);
                    Mark mark = new Mark(id, name, description, position);
                    mark.setColor(Integer.parseInt(properties.item(2).getFirstChild().getNodeValue()));
                    result.put(mark.getId(), mark);
                }
                fs.close();
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (ParserConfigurationException e1) {
                e1.printStackTrace();
            } catch (SAXException e1) {
                e1.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void importFile(Uri fileUri, Context context, int markId) {
        // The extension is compared with its leading dot; a file that is neither .gpx nor .dat is
        // ignored.
        String extension = AppFileUtils.getFileExtension(context, fileUri);
        if (extension.equals(".gpx")){
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                Document document = db.parse(inputStream);
                Element gpx = document.getDocumentElement();
                NodeList list = gpx.getElementsByTagName("wpt");
                for (int i = 0; i < list.getLength(); i++){
                    Node node = list.item(i);
                    NamedNodeMap nodeMap = node.getAttributes();
                    // The id element must be present and numeric even though the value is replaced
                    // below.
                    long id = Long.parseLong(child(node, "id").getFirstChild().getNodeValue());
                    String name = child(node, "name").getFirstChild() == null ?
                            "" : child(node, "name").getFirstChild().getNodeValue();
                    String description = child(node, "desc").getFirstChild() == null ?
                            "" : child(node, "desc").getFirstChild().getNodeValue();
                    double latitude = Double.parseDouble(nodeMap.getNamedItem("lat").getTextContent());
                    double longitude = Double.parseDouble(nodeMap.getNamedItem("lon").getTextContent());
                    LatLng position = new LatLng(latitude, longitude);
                    Mark mark = new Mark(id, name, description, position);
                    mark.setColor(Integer.parseInt(child(node, "color").getFirstChild().getNodeValue()));
                    // Imported ids are renumbered from the caller's markId: with markId 5 and
                    // three waypoints they become 6, 7 and 8.
                    markId++;
                    mark.setId(markId);
                    host.addMark(mark);
                }
                inputStream.close();
                // The host is notified once, after all waypoints have been added.
                host.onPlanChanged();
            } catch (FileNotFoundException e) {
                // A Uri that cannot be opened is reported through onPlanSelected with the
                // failed_open_file text.
                host.onPlanSelected(context.getResources().getString(R.string.failed_open_file));
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
        }
        if (extension.equals(".dat")){
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(fileUri);
                // The Uri is opened twice: once to read the mark count, then again to copy its
                // bytes to tempPath, because readDatFile needs a RandomAccessFile on a real file.
                ObjectInputStream stream = new ObjectInputStream(inputStream);
                int markCount = stream.readInt();
                stream.close();
                InputStream inputStream1 = context.getContentResolver().openInputStream(fileUri);
                FileOutputStream fileOutputStream = new FileOutputStream(tempPath(context));
                AppFileUtils.copyStream(inputStream1, fileOutputStream);
                inputStream1.close();
                fileOutputStream.close();
                File file = new File(tempPath(context));
                // The new ids here come from host.getLastId(), not from markId.
                readDatFile(file, markCount);
                file.delete();
                host.onPlanChanged();
            } catch (FileNotFoundException e) {
                host.onPlanSelected(context.getResources().getString(R.string.failed_open_file));
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // A waypoint's child element by tag, wherever it stands among the others
    private static Node child(Node wpt, String tag){
        // Searches every descendant, not only direct children, and returns null when the tag is
        // absent.
        return ((Element) wpt).getElementsByTagName(tag).item(0);
    }

    /**
     * Scratch copy of an imported .dat file; the same name is reused on each import and deleted
     * after readDatFile.
     */
    public String tempPath(Context context){
        return AppFileUtils.getAppFilesPath(context) + File.separator + "temp";
    }

    @Override
    public String getStoragePath(Context context) {
        // Both saveLayers and the GPX parse in loadLayers use this path, so what one writes the
        // other reads.
        return AppFileUtils.getAppFilesPath(context) + File.separator + "usermark.gpx";
    }

    // Byte markers of the Java serialization stream used in the legacy .dat file
    private enum BytePattern {
        EndBlock(0x78, 0x70),
        EndTag(0x73, 0x71, 0x00, 0x7E, 0x00, 0x00),
        String(0x74),
        EmptyString(0x71, 0x00, 0x7E);

        /**
         * The sequence that skip must see consecutively, in this order.
         */
        public final int[] bytes;

        BytePattern(int... bytes){
            this.bytes = bytes;
        }

        /**
         * Peeks ahead: returns the file pointer just past the next match and seeks back, so
         * reading resumes where it was; with no match it returns the end-of-file position, and 0
         * on an I/O error.
         */
        public long next(RandomAccessFile file){
            try {
                long pos = file.getFilePointer();
                skip(file);
                long result = file.getFilePointer();
                file.seek(pos);
                return result;
            }
            catch (IOException ex){
                ex.printStackTrace();
            }
            return 0;
        }

        /**
         * Consumes bytes until the whole sequence appears in a row, leaving the pointer right
         * after it; for EndBlock over bytes 12 78 70 it reads three bytes and returns true. A
         * mismatch restarts matching from the first byte, and end of file returns false.
         */
        public boolean skip(RandomAccessFile file){
            int pos = 0;
            while (true){
                try {
                    int b = file.read();
                    if (b == -1){
                        return false;
                    }
                    if (b == bytes[pos]){
                        pos++;
                        if (pos == bytes.length){
                            return true;
                        }
                    }
                    else {
                        pos = 0;
                    }
                }
                catch (IOException ex){
                    ex.printStackTrace();
                    break;
                }
            }
            return false;
        }
    }
}
