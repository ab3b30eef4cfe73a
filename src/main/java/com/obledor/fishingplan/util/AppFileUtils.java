/*
 * Static helpers for the app's file storage, preference flags and bitmap rendering. The storage
 * root is the external app files directory when external storage is mounted, otherwise the
 * internal files directory. Asset PNGs and placeholder-filled text are written out through
 * cipherStream, and transformStreamAes or transformStreamToMemory read such data back. Both stream
 * routines take their key from getEncryptionKey, which creates and stores an install UUID in
 * default shared preferences on first use and reuses it afterwards. I/O and cipher exceptions are
 * printed and swallowed, so callers never see a failure.
 */
package com.obledor.fishingplan.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.preference.PreferenceManager;
import org.apache.commons.io.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class AppFileUtils {

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    private static final String UUID_PREFERENCE = "UUID_PREFERENCE";
    private static final String LOCATION_SERVICE_PREFERENCE = "LOCATION_SERVICE_PREFERENCE";
    /**
     * Token searched for by replaceStoragePlaceholders; replaceAll treats it as a regular
     * expression, so any new value must stay free of regex metacharacters or be quoted.
     */
    private static final String STORAGE_PLACEHOLDER = "/storage_base_path";

    private static void saveUuid(String uuid, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
              .edit()
              .putString(UUID_PREFERENCE, uuid)
              .apply();
    }

    /**
     * Returns "" until a UUID has been saved, and getEncryptionKey treats that as first use.
     */
    private static String getSavedUuid(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(UUID_PREFERENCE, "");
    }

    /**
     * Uses the system Resources, giving the display size in pixels as width, "x", height; 1080 by
     * 2400 gives "1080x2400". This string feeds the key, so a different result changes the key.
     */
    private static String getScreenResolution() {
        return Resources.getSystem().getDisplayMetrics().widthPixels + "x" + Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    private static String getScreenDensity(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }

    public static void setLocationServiceEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
              .edit()
              .putBoolean(LOCATION_SERVICE_PREFERENCE, enabled)
              .apply();
    }

    /**
     * Defaults to false when the flag was never set.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(LOCATION_SERVICE_PREFERENCE, false);
    }

    public static Bitmap drawableToBitmap(Context context, int drawableId) {
        return rotatedDrawableToBitmap(context, drawableId, 0);
    }

    /**
     * The bitmap has the drawable's intrinsic size, and the rotation pivots on its bottom-right
     * corner rather than its centre, so with angle 0 this is a plain copy.
     */
    public static Bitmap rotatedDrawableToBitmap(Context context, int drawableId, float angle) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        canvas.rotate(angle, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The whole transformed stream is buffered in memory before being returned. If the transform
     * fails partway, the partial bytes are returned as if complete.
     */
    public static InputStream transformStreamToMemory(InputStream input, boolean toEncrypt, Context context) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        transformStreamAes(input, output, toEncrypt, context);
        ByteArrayInputStream inputStream = new ByteArrayInputStream(output.toByteArray());
        try {
            // Closing a ByteArrayOutputStream has no effect on the bytes already copied out by
            // toByteArray.
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * No existence check is made, and fileName may contain subfolders, e.g. "maps/a.png" under the
     * files path.
     */
    public static String resolveStoragePath(Context context, String fileName) {
        return getAppFilesPath(context) + File.separator + fileName;
    }

    /**
     * Copies in 1 KB chunks until read returns -1 and flushes, but closes neither stream, so the
     * caller keeps ownership of both.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        output.flush();
    }

    /**
     * The flag only selects which of the two AES calls runs with the shared key. All listed
     * exceptions are caught here, so outputStream may be left empty or partial with no signal to
     * the caller.
     */
    public static void transformStreamAes(InputStream inputStream, OutputStream outputStream, boolean toEncrypt, Context context) {
        try {
            if (toEncrypt)
                AES.decrypt(getEncryptionKey(context).toCharArray(), inputStream, outputStream);
            else
                AES.decryptStream(getEncryptionKey(context).getBytes(), inputStream, outputStream);
        } catch (AES.WrongPasswordException | AES.DecryptionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (AES.UnavailableKeySizeException e) {
            e.printStackTrace();
        }
    }

    public static String getStoragePlaceholder() {
        return STORAGE_PLACEHOLDER;
    }

    /**
     * Evaluated on every call, so a path taken while storage is mounted points elsewhere than one
     * taken when it is not.
     */
    public static String getAppFilesPath(Context context) {
        String outputDirPath;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File extRes = context.getExternalFilesDir(null);
            outputDirPath = extRes.getAbsolutePath();
        } else {
            File intFiles = context.getFilesDir();
            outputDirPath = intFiles.getAbsolutePath();
        }
        return outputDirPath;
    }

    /**
     * Returns the extension with its dot, for example "map.png" gives ".png". Returns "" when the
     * query yields no cursor or no row, or the name has no dot. The cursor is closed in each case.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String extension = "";
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            String name = cursor.getString(columnIndex);
            // Uses the last dot, so "trip.tar.gz" gives ".gz".
            extension = name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
        }
        if (cursor != null) {
            cursor.close();
        }
        return extension;
    }

    /**
     * BigInteger with signum 1 reads the digest as positive. toString(16) gives lowercase hex
     * without leading zeros, so the result can be shorter than 32 characters.
     */
    public static String md5Hex(String message) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        md.update(message.getBytes(), 0, message.length());
        return new BigInteger(1, md.digest()).toString(16);
    }

    /**
     * Copies each top-level asset whose name ends in ".png" into storageDir under the same name,
     * overwriting any existing file, passing it through cipherStream on the way. A failure on one
     * file is printed and the loop moves on to the next.
     */
    public static void copyPngAssets(Context context, String storageDir) {
        AssetManager assets = context.getAssets();
        String[] files = null;
        try {
            files = assets.list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // assets.list failed, so there is nothing to copy.
        if (files == null)
            return;
        for (String filename : files) {
            if (!filename.endsWith(".png")) { //checking the file type
                continue;
            }
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assets.open(filename);

                File storageFile = new File(storageDir, filename);
                out = new FileOutputStream(storageFile);
                cipherStream(in, out, false, context);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignore) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Reads aIn line by line with the platform default charset and replaces each placeholder with
     * resolveStoragePath(context, markerPlaceholder). With files path "/data/files" and marker
     * "maps", "/storage_base_path/a.png" becomes "/data/files/maps/a.png". Each line gets a
     * platform line separator, including the last one. The buffered result is then passed to
     * cipherStream into aOut. Neither aIn nor aOut is closed here.
     */
    public static void replaceStoragePlaceholders(Context context, String markerPlaceholder, InputStream aIn, OutputStream aOut) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(aIn));
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(output));
        String line;
        try {
            String storagePlaceholder = getStoragePlaceholder();
            String storagePath = resolveStoragePath(context, markerPlaceholder);
            while ((line = in.readLine()) != null) {
                line = line.replaceAll(storagePlaceholder, storagePath);
                out.write(line);
                out.newLine();
                // Flushing each line keeps everything written so far in the byte buffer, since the
                // writer is never closed and an IOException midway would otherwise lose buffered
                // text.
                out.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
        cipherStream(input, aOut, true, context);
        try {
            input.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the class, so cipherStream calls never overlap. This includes the first-use
     * UUID creation inside getEncryptionKey. The flag only picks which AES call runs, and every
     * caught exception is swallowed.
     */
    public synchronized static void cipherStream(InputStream inputStream, OutputStream outputStream, boolean toDecrypt, Context context) {
        try {
            if (toDecrypt)
                AES.encrypt(128, getEncryptionKey(context).toCharArray(), inputStream, outputStream);
            else
                AES.encryptStream(getEncryptionKey(context).getBytes(), inputStream, outputStream);

        } catch (AES.InvalidKeyLengthException e) {
            e.printStackTrace();
        } catch (AES.UnavailableKeySizeException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Key is derived from a per-install UUID (kept encrypted in preferences) and the screen parameters
    private static String getEncryptionKey(Context context) {
        // The passed context is used only for the preference lookup and save.
        String savedUuid = getSavedUuid(context);
        String uuid;
        if (savedUuid.equals("")) {
            uuid = UUID.randomUUID().toString();
            // Only the encrypted form of the UUID is stored, and the branch below decodes it on
            // later calls.
            String encryptedUuid = AES.encryptString(uuid);
            saveUuid(encryptedUuid, context);
        } else
            uuid = AES.decryptString(savedUuid);
        // The key is md5Hex of the UUID, the density dpi and the resolution string, e.g. uuid +
        // "420" + "1080x2400". A change in display metrics changes the key.
        return md5Hex(uuid + getScreenDensity(FishingPlanApp.getAppContext()) + getScreenResolution());
    }


    /**
     * Deletes every top-level entry of the app files directory, with directories removed
     * recursively by forceDelete. A top-level file named "usermark.gpx" is kept. The catch sits
     * outside the loop, so the first failure stops the remaining deletions.
     */
    public static void clearStorageDirectory() {
        String storageDirectory;
        try {
            storageDirectory = getAppFilesPath(FishingPlanApp.getAppContext());
            File[] files = new File(storageDirectory).listFiles();
            if (files != null && files.length != 0)
                for (File file : files) {
                    if (!file.getName().equals("usermark.gpx"))
                        FileUtils.forceDelete(file);
                }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
