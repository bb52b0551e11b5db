/*
 * Static helpers for an Android app: preference flags kept in one SharedPreferences file,
 * URL-to-local-path mapping with directory and ".nomedia" creation, colour and button drawables,
 * date parsing, stream comparison and copying, intents for mail, SMS, calls and file viewing, font
 * loading, and asynchronous image loading through BaseAppHelper's resource manager. State is
 * shared through static fields: colour, image and typeface caches, one reusable byte buffer, the
 * date formats, and screen sizes that initScreenParams fills and decodeFile falls back to. Two
 * orders matter: initScreenParams must run before images are decoded with a width or height below
 * 1, and getLastVersion must be read before getCurrentVersion, which overwrites the stored value.
 */
package com.talreria.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talreria.core.model.DownloadedFile;
import com.talreria.core.resources.DataLoadCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Has only static members and is used without instances.
 */
public final class Utils {

    /**
     * Preference key for a flag that is only ever set to true here; nothing in this class clears
     * it.
     */
    private static final String FILES_DELETED = "fileDeleted";

    private static final String LAST_VERSION = "lastVersion";

    /**
     * Name of the single SharedPreferences file read and written by every preference method in
     * this class.
     */
    private static final String DEEP_FIELD_PREFERENCES = "DEEP_FIELD";

    private static final String SEND_LOCATION_PREF = "sendLocation";

    private static final String INITIALIZED_TIME_PREF = "initializedTime";

    /**
     * Folder created under external storage by getAppDir; getFile places its files there.
     */
    private static final String APP_FOLDER = "dfc";

    /**
     * The satellite flag is stored under the key "mapMode", so getMapMode guards its read against
     * a value of another type.
     */
    private static final String SATELLITE_PREF = "mapMode";

    private static final String MAP_MODE_INITIALISED_PREF = "mapModeInitialised";

    private static final String TRAFFIC_PREF = "traffic";

    private static final String STREET_VIEW_PREF = "streetView";

    /**
     * Opaque gray used as the stroke of category buttons and returned by lighter for black.
     */
    private static final int GRAY = 0xFF666666;

    public static final int BUFFER_SIZE_8K = 1024 * 10;

    public static final int BUFFER_SIZE_16K = 1024 * 16;

    /**
     * Doubles holding API levels, so they compare directly with the float that getAndroidVersion
     * returns.
     */
    public static final double CUPCACE_VERSION_CODE = 3;

    public static final double DONUT_VERSION_CODE = 4;

    public static final double ECLAIR_VERSION_CODE = 5;

    public static final double FROYO_VERSION_CODE = 8;

    public static final double GINGERBREAD_VERSION_CODE = 9;

    public static final int IO_BUFFER_SIZE = 4 * 1024 * 10;

    public static String EMAIL_CONTENT_TYPE_PLAIN = "plain/text";

    public static String EMAIL_CONTENT_TYPE_HTML = "text/html";

    public static final boolean DEBUG_MODE = true;

    public static final String PERFORMANCE_TAG = "PERF";

    private static final String TAG = "Utils";

    /**
     * Set only by initScreenParams and 0 until it runs; decodeFile uses these two fields as
     * targets when its caller passes a size below 1.
     */
    private static int screenWidth;

    private static int screenHeight;

    /**
     * Patterns use spaces between fields because parseDate and parseDate2 turn every non-digit in
     * their input into a space before parsing.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss ");

    private static SimpleDateFormat dateFormat2 = new SimpleDateFormat("MMddyyyy HH mm ss ");

    /**
     * No time zone is set on this format, so getTime formats in the device default zone, while the
     * two parse formats read GMT.
     */
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public static SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("MMM dd,yyyy hh:mma");

    static {
        // Both parse formats read their input as GMT, so parsed dates do not shift with the device
        // time zone.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        dateFormat2.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Single 40 KB buffer reused by every copy call; its size matches IO_BUFFER_SIZE.
     */
    private final static byte[] ioBuffer = new byte[4 * 1024 * 10];

    /**
     * Keys are the colour string alone for getColorValue(String), or the colour string with the
     * opacity appended for the two-argument form, so both share one map without clashing.
     */
    private final static Map<String, Integer> colorsCache = new HashMap<String, Integer>();

    /**
     * Default cache for drawables loaded by setDrawable, keyed by source URL; entries are never
     * removed in this class.
     */
    static HashMap<String, Drawable> imagesCache = new HashMap<String, Drawable>();

    /**
     * Separate cache for setSpecialDrawable with a width and height, so special images do not
     * share entries with the default cache.
     */
    static HashMap<String, Drawable> imagesSpecialCache = new HashMap<String, Drawable>();

    /**
     * Maps an ImageView's toString() to the last source requested for it, so a load that finishes
     * late cannot overwrite a newer image in that view.
     */
    static HashMap<String, String> imagesMap = new HashMap<String, String>();

    /**
     * Factor applied by lighter (multiply) and darker (divide) to each RGB channel.
     */
    private static float COLOR_CHANGE_MULTIPLIER = 1.5f;

    /**
     * Corner radius in pixels for category buttons, applied to both the x and y radius of each
     * rounded corner.
     */
    private static float CATEGORY_BUTTON_CORNER = 5f;

    /**
     * Turns a URL into a flat file name made of its path and query, without any "hash=" parameter.
     */
    public static String urlToFileName(String url) {
        String urlPostfix = url.substring(url.indexOf("/", 10));
        if (urlPostfix.contains("?") && urlPostfix.contains("hash=")) {
            // Removes the "hash=..." query parameter so the same resource maps to one file name
            // whatever its hash value. If the query has no "hash=", it is left as it is.
            int hashIndex = urlPostfix.indexOf("hash=");
            int hashEnd = urlPostfix.indexOf("&", hashIndex);
            String afterHash = "";
            if (hashEnd > 0) {
                afterHash = urlPostfix.substring(hashEnd);
            }
            urlPostfix = urlPostfix.substring(0, hashIndex) + afterHash;
        }
        return urlPostfix.replaceAll("[\\/\\?\\&]", "_");
    }

    /**
     * Strips the query from a URL but keeps the value of a "pk" parameter as a "_pk_" suffix, so
     * entries that differ only by pk map to different paths.
     */
    public static String convertUrlToFilePath(String url) {
        if (url.contains("?")) {
            String pk = null;
            int pkIndex = url.indexOf("pk=");

            // A value above 0 means "pk=" was found; 3 is then added to skip the "pk=" itself, and
            // the value runs to the next "&" or to the end of the URL.
            if (pkIndex > 0) {
                pkIndex += 3;
                int pkEnd = url.indexOf("&", pkIndex);
                if (pkEnd > 0) {
                    pk = url.substring(pkIndex, pkEnd);
                } else {
                    pk = url.substring(pkIndex);
                }
            }
            url = url.substring(0, url.indexOf("?")) + (pk == null ? "" : "_pk_" + pk);
        }
        return url;
    }

    /**
     * Drops everything from the first "?" onward; a URL without "?" is returned unchanged.
     */
    public static String convertUrlToFilePathWithoutPk(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        return url;
    }

    /**
     * Copies until read returns -1, then flushes the output; neither stream is closed here, so
     * callers close them.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        while (true) {
            int c = in.read(ioBuffer);
            if (c == -1)
                break;
            out.write(ioBuffer, 0, c);
        }
        out.flush();
    }

    /**
     * Parses "#RRGGBB" into an opaque ARGB int and caches the result; null or empty input returns
     * 0, which is fully transparent black.
     */
    public static int getColorValue(String color) {
        if (color == null || color.length() == 0)
            return 0;

        Integer result = colorsCache.get(color);
        if (result == null) {
            // substring(1) drops the leading "#" and the OR forces full alpha; "#FF8800" gives
            // 0xFFFF8800, and a hex value too large for an int makes parseInt throw
            // NumberFormatException.
            result = 0xFF000000 | Integer.parseInt(color.substring(1), 16);
            colorsCache.put(color, result);
        }
        return result;
    }

    /**
     * Same parsing as the one-argument form, but the alpha comes from opacity, which is expected
     * to lie between 0 and 1.
     */
    public static int getColorValue(String color, double opacity) {
        if (color == null || color.length() == 0)
            return 0;

        // The key joins the two values, for example "#FF8800" and 0.5 give "#FF88000.5".
        Integer result = colorsCache.get(color + opacity);
        if (result == null) {
            // The cast truncates: 0.5 gives (int)127.5 = 127 (0x7F), so "#FF8800" at 0.5 becomes
            // 0x7FFF8800.
            int alpha = ((int) (0xFF * opacity));
            result = (alpha << 24) | Integer.parseInt(color.substring(1), 16);
            colorsCache.put(color + opacity, result);
        }
        return result;
    }

    /**
     * True until setInitialised has stored a timestamp, since an unset value reads as 0.
     */
    public static boolean isFirstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getLong(INITIALIZED_TIME_PREF, 0) == 0;
    }

    /**
     * commit() writes synchronously, so an isFirstRun call right after this one already sees
     * false.
     */
    public static void setInitialised(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putLong(INITIALIZED_TIME_PREF, System.currentTimeMillis()).commit();
    }

    public static boolean isSendLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(SEND_LOCATION_PREF, false);
    }

    public static void setSendLocation(Context context, boolean value) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(SEND_LOCATION_PREF, value).commit();
    }

    /**
     * Before setInitialised has run this gives the epoch, new Date(0).
     */
    public static Date getInitializedTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return new Date(prefs.getLong(INITIALIZED_TIME_PREF, 0));
    }

    /**
     * Also sets the "initialised" flag, which getMapMode needs before it returns anything.
     */
    public static void setMapMode(Context context, boolean satellite, boolean streetView, boolean traffic) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SATELLITE_PREF, satellite);
        editor.putBoolean(TRAFFIC_PREF, traffic);
        editor.putBoolean(STREET_VIEW_PREF, streetView);
        editor.putBoolean(MAP_MODE_INITIALISED_PREF, true);
        editor.commit();
    }

    /**
     * Returns null until setMapMode has run once; after that the array is [satellite, streetView,
     * traffic], in the same order as setMapMode's parameters.
     */
    public static boolean[] getMapMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        boolean isInitialised = prefs.getBoolean(MAP_MODE_INITIALISED_PREF, false);
        boolean[] values = null;
        if (isInitialised) {
            values = new boolean[3];
            // If the "mapMode" key holds a value that is not a boolean, getBoolean throws
            // ClassCastException and satellite mode is taken as on.
            try {
                values[0] = prefs.getBoolean(SATELLITE_PREF, false);
            } catch (ClassCastException e) {
                values[0] = true;
            }
            values[1] = prefs.getBoolean(STREET_VIEW_PREF, false);
            values[2] = prefs.getBoolean(TRAFFIC_PREF, false);
        }
        return values;
    }

    /**
     * Brightens each channel by 1.5 and clamps it to 255; the result is always opaque because
     * Color.rgb sets alpha to 255.
     */
    public static int lighter(int color) {
        // Pure black would stay black after multiplying, so it is mapped to GRAY; the alpha byte
        // is ignored by this test.
        if ((color & 0x00FFFFFF) == 0) {
            return GRAY;
        } else {
            int r = (int) (Color.red(color) * COLOR_CHANGE_MULTIPLIER);
            int g = (int) (Color.green(color) * COLOR_CHANGE_MULTIPLIER);
            int b = (int) (Color.blue(color) * COLOR_CHANGE_MULTIPLIER);
            // Example: 0xFF204080 gives r 32→48, g 64→96, b 128→192; a channel of 200 would give
            // 300 and is clamped to 255.
            return Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
        }
    }

    /**
     * Divides each channel by 1.5 and truncates, for example 0xFF204080 gives rgb(21, 42, 85);
     * alpha is reset to opaque.
     */
    public static int darker(int color) {
        int r = (int) (Color.red(color) / COLOR_CHANGE_MULTIPLIER);
        int g = (int) (Color.green(color) / COLOR_CHANGE_MULTIPLIER);
        int b = (int) (Color.blue(color) / COLOR_CHANGE_MULTIPLIER);
        return Color.rgb(Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Builds a two-state button background: when unchecked a gradient runs from the lighter colour
     * down to the colour, and when checked it runs from the colour down to the darker colour.
     */
    public static StateListDrawable getCategoryButtonDrawable(Resources resources, int color, boolean hasTop,
            boolean hasBottom) {
        int lightedColor = lighter(color);
        int darkerColor = darker(color);

        // Repeating the last colour makes the gradient's change happen in the upper half, then
        // hold steady to the bottom.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { lightedColor,
                color, color });
        GradientDrawable ptd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { color,
                darkerColor, darkerColor });

        gd.setShape(GradientDrawable.RECTANGLE);
        ptd.setShape(GradientDrawable.RECTANGLE);

        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left; with both
        // flags every corner is rounded, and with neither all corners stay square.
        if (hasTop && hasBottom) {
            gd.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                CATEGORY_BUTTON_CORNER });

            ptd.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                CATEGORY_BUTTON_CORNER });
        } else if (hasTop) {
            // With only hasTop, the non-zero pairs are the first and the last, so the top-left and
            // bottom-left corners are rounded.
            gd.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0, 0, 0,
                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER });

            ptd.setCornerRadii(new float[] { CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0, 0, 0,
                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER });
        } else if (hasBottom) {
            // With only hasBottom, the second and third pairs are set, so the top-right and
            // bottom-right corners are rounded.
            gd.setCornerRadii(new float[] { 0, 0, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0 });

            ptd.setCornerRadii(new float[] { 0, 0, CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER,
                CATEGORY_BUTTON_CORNER, CATEGORY_BUTTON_CORNER, 0, 0 });

        }
        gd.setStroke(1, GRAY);
        ptd.setStroke(1, GRAY);

        StateListDrawable listDrawable = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so the "not checked" entry serves
        // every unchecked state and the checked one serves the rest.
        listDrawable.addState(new int[] { -android.R.attr.state_checked }, gd);
        listDrawable.addState(new int[] { android.R.attr.state_checked }, ptd);

        return listDrawable;
    }

    /**
     * Only logs the exception under this class's tag; nothing is sent and the context is not read.
     */
    public static void sendExceptionToDeveloper(Context context, Exception ex) {
        Log.e(TAG, "Error:", ex);
    }

    /**
     * Every non-digit becomes a space so that separators do not matter: "2012-03-04T05:06:07Z"
     * becomes "2012 03 04 05 06 07 " and is read as GMT; null input returns null.
     */
    public static Date parseDate(String value) throws ParseException {
        return value == null ? null : dateFormat.parse(value.replaceAll("\\D", " "));
    }

    /**
     * Same as parseDate but with month and day first: "03042012T05:06:07Z" becomes "03042012 05 06
     * 07 ".
     */
    public static Date parseDate2(String value) throws ParseException {
        return value == null ? null : dateFormat2.parse(value.replaceAll("\\D", " "));
    }

    /**
     * Gives hours and minutes on a 24-hour clock, for example "17:05".
     */
    public static String getTime(Date date) {
        return timeFormat.format(date);
    }

    /**
     * Accepts null and swallows any close failure, so it can be called in finally blocks and on
     * streams that are already closed.
     */
    public static void safeClose(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (IOException ex) {
                // we tried
            }
        }
    }

    public static void safeClose(OutputStream os) {
        if (os != null) {
            try {
                os.close();
            } catch (IOException ex) {
                // we tried
            }
        }
    }

    /**
     * Compares two streams byte by byte and copies every byte of input1 into input1Buffer, whether
     * or not they match; neither stream is closed.
     */
    public static boolean contentEquals(InputStream input1, InputStream input2, ByteArrayBuffer input1Buffer)
            throws IOException {
        if (!(input1 instanceof BufferedInputStream)) {
            input1 = new BufferedInputStream(input1, BUFFER_SIZE_8K);
        }
        if (!(input2 instanceof BufferedInputStream)) {
            input2 = new BufferedInputStream(input2, BUFFER_SIZE_8K);
        }

        int ch1 = input1.read();
        boolean res = true;
        // Each byte of input1 is added to the buffer only after it has matched input2; a
        // mismatching byte is added by the loop at the end instead.
        while (-1 != ch1) {
            int ch2 = input2.read();
            if (ch1 != ch2) {
                res = false;
                break;
            }
            input1Buffer.append(ch1);
            ch1 = input1.read();
        }

        // Equal only if input2 ends exactly where input1 ends: "abc" against "abcd" reads 'd' here
        // and returns false.
        if (res) {
            int ch2 = input2.read();
            return ch2 == -1;
        } else {
            // Drains the rest of input1 into the buffer starting with the byte that did not match;
            // "abc" against "abd" leaves "abc" in the buffer and returns false.
            while (-1 != ch1) {
                input1Buffer.append(ch1);
                ch1 = input1.read();
            }
            return false;
        }
    }

    public static void sendEmail(Context context, String emailAddress) {
        sendEmail(context, emailAddress, "", "", EMAIL_CONTENT_TYPE_PLAIN);
    }

    /**
     * Opens a chooser for ACTION_SEND; for the HTML type the body is passed as the Spanned from
     * Html.fromHtml instead of a plain string.
     */
    public static void sendEmail(Context context, String emailAddress, String emailSubject, String emailText,
            String emailContentType) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType(emailContentType);
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailAddress });
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        // Compared with equals, so only the exact "text/html" string selects HTML conversion.
        if (emailContentType.equals(EMAIL_CONTENT_TYPE_HTML)) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(emailText));
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
        }
        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.send_mail_title)));
    }

    /**
     * Puts the number in an "sms:" URI and the message in the "sms_body" extra, then lets the user
     * choose the app.
     */
    public static void sendSMS(Context context, String phoneNumber, String smsMessage) {
        Uri uri = Uri.parse("sms:" + phoneNumber);
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
        smsIntent.putExtra("sms_body", smsMessage);
        context.startActivity(Intent.createChooser(smsIntent, context.getString(R.string.send_sms_title)));
    }

    /**
     * ACTION_CALL starts the call directly without showing a chooser, which on Android needs the
     * CALL_PHONE permission.
     */
    public static void callPhoneNumber(Context context, Uri phoneNum) {
        Intent callIntent = new Intent(Intent.ACTION_CALL, phoneNum);
        context.startActivity(callIntent);
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel; with a null context the scale is 1, so
     * 10 dp gives (int)(10.5) = 10.
     */
    public static int fromDipToPixels(Context context, int dip) {
        float scale = 1f;
        if (context != null) {
            scale = context.getResources().getDisplayMetrics().density;
            float pixelMapScale = Utils.getScreenWidth(context) / 320F;
            // On phones this overwrites the shared density with screen width / 320; at 720 px and
            // density 2.0 the density becomes 2.25, this call still multiplies by 2.0, and later
            // calls use 2.25.
            if (!App.isTablet && scale != pixelMapScale) {
                context.getResources().getDisplayMetrics().density = pixelMapScale;
            }
        }
        // Adding 0.5 before the int cast rounds: 15 dp at 1.5 gives 22.5 + 0.5 = 23.
        return (int) (dip * scale + 0.5f);
    }

    /**
     * Opens the file at the downloaded file's local path with its MIME type through a chooser
     * titled with its content type, or with the generic document string when that type is null.
     */
    public static void viewDownloadedFile(Context context, DownloadedFile df) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data = Uri.fromFile(new File(df.getLocalPath()));
        intent.setDataAndType(data, df.getMimeType());
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.open,
                (df.getContentType() == null ? context.getString(R.string.document) : df.getContentType()))));
    }

    /**
     * Maps a URL to a file under the app's private files directory and creates the folders it
     * needs; the file itself is not created, and null is returned when the path has no "/".
     */
    public static File getResourceFile(Context context, String filePath) {
        File parentDir = context.getFilesDir();
        final String surl = context.getString(R.string.service_url);
        if (filePath.startsWith(surl)) {
            parentDir = new File(parentDir, "ContentService");
            filePath = filePath.substring(surl.length());
        } else {
            parentDir = new File(parentDir, "http");
            if (filePath.startsWith("http://")) {
                filePath = filePath.substring("http://".length());
            }
            // The "http" directory may not exist yet on the first call, so this createNewFile can
            // fail silently; mkdirs further down creates it for later calls.
            try {
                new File(parentDir, ".nomedia").createNewFile();
            } catch (Exception e) {

            }
        }
        File file = null;

        int lastSlashIndex = filePath.lastIndexOf("/");
        if (lastSlashIndex < 0) {
            Log.e("ResourceManager", "wrong file path - probably relative: " + filePath);
        } else {
            File fileDirs = new File(parentDir, filePath.substring(0, lastSlashIndex));
            if (!fileDirs.exists()) {
                fileDirs.mkdirs();
            }
            try {
                new File(fileDirs, ".nomedia").createNewFile();
            } catch (Exception e) {

            }
            // The ".nomedia" marker above tells the media scanner to skip each folder that gets
            // cached files.
            file = new File(fileDirs, filePath.substring(lastSlashIndex + 1));
        }
        return file;
    }

    /**
     * Build.VERSION.SDK is the API level as a string, so "8" gives 8.0, which compares directly
     * with the *_VERSION_CODE constants.
     */
    public static float getAndroidVersion() {
        return Float.valueOf(Build.VERSION.SDK);
    }

    /**
     * Keeps one entry per font name; a null value means the bundled asset failed and a download
     * has been started, and Typeface.DEFAULT stands for a font that could not be loaded.
     */
    private static Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    /**
     * Tries the bundled asset "<lowercased name>.ttf" first, then asks the resource manager to
     * download it from the fonts URL; null or empty names return null.
     */
    public static Typeface getTypeface(Context context, String fontName) {
        if (fontName == null || "".equals(fontName)) {
            return null;
        }

        Typeface font = typefaces.get(fontName);
        // containsKey separates "never tried" from a stored null, so a name whose asset failed is
        // not read again from assets.
        if (font == null && !typefaces.containsKey(fontName)) {
            try {
                font = Typeface.createFromAsset(context.getAssets(), fontName.toLowerCase() + ".ttf");
                typefaces.put(fontName, font);
            } catch (Exception ex) {
                // put fake font to prevent extra read operations
                typefaces.put(fontName, null);
            }
            // Reached only when the asset could not be read; the callback stores the downloaded
            // font if onLoad runs.
            if (font == null) {
                try {
                    // loading for future
                    BaseAppHelper.getResourceManager()
                            .loadData(context.getString(R.string.fonts_url) + "/" + fontName.toLowerCase() + ".ttf",
                                    new DataLoadCallback() {

                                        @TargetApi(Build.VERSION_CODES.DONUT)
                                        @Override
                                        public void onLoad(InputStream data, File file, Date lastModified,
                                                boolean realLoad, boolean firstAppFile) throws Exception {
                                            try {
                                                BufferedReader br = new BufferedReader(new InputStreamReader(data));
                                                String line = br.readLine();
                                                // A server error page has "Request Error" in its
                                                // first line and is skipped; an empty body makes
                                                // readLine return null, the contains call throws,
                                                // and the catch logs it.
                                                if (!line.contains("Request Error")) {
                                                    Utils.safeClose(data);
                                                    if (file != null && file.exists()) {
                                                        typefaces.put(fontName, Typeface.createFromFile(file));
                                                    }
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG, "incorrect font");
                                            }
                                        }

                                        @Override
                                        public void finish() {
                                        }

                                        @Override
                                        public void inaccessible() {
                                        }

                                    }, false, null);
                } catch (Exception ex2) {
                    Log.e(TAG, "unable to download font");
                }
                // Picks up the downloaded font only if onLoad has already run by now; otherwise
                // DEFAULT is stored while this call still returns null, and later calls return
                // DEFAULT unless onLoad replaces it.
                font = typefaces.get(fontName);
                if (font == null) {
                    typefaces.put(fontName, Typeface.DEFAULT);
                }
            }
        }

        // Cached asset fonts come back on every later call without touching assets again.
        return font;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static String getDefault(String s) {
        return s == null ? "" : s;
    }

    public static Date getDefault(Date date) {
        return date == null ? new Date(0) : date;

    }

    /**
     * Scales by 0.89 and rounds to the nearest half point: 12 gives round(21.36) = 21, then 10.5.
     */
    public static double toFontPoints(double in) {
        return Math.round(in * 2 * 0.89) / 2.0;
    }

    /**
     * Returns 240 if the metrics cannot be read, for example when the context is null; the static
     * screenWidth field is not changed.
     */
    public static int getScreenWidth(Context context) {
        int screenWidth = 240;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
        } catch (Throwable t) {
        }
        return screenWidth;
    }

    public static int getScreenHeight(Context context) {
        int screenHeight = 320;
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenHeight = dm.heightPixels;
        } catch (Throwable t) {
        }
        return screenHeight;
    }

    /**
     * Returns the default display's height in pixels as a float.
     */
    public static float getDisplayHeight(Activity activity) {
        Display currentDisplay = activity.getWindowManager().getDefaultDisplay();
        float dw = currentDisplay.getWidth();
        float dh = currentDisplay.getHeight();
        return dh;
    }

    /**
     * Reads the whole stream as text using the platform default charset; the stream is left open.
     */
    public static final String toString(InputStream stream) throws IOException {
        StringWriter sw = new StringWriter();
        InputStreamReader reader = new InputStreamReader(stream);
        char buffer[] = new char[BUFFER_SIZE_8K];
        while (true) {
            int n = reader.read(buffer);
            if (-1 == n)
                break;

            sw.write(buffer, 0, n);
        }
        return sw.toString();
    }

    /**
     * Stores the screen size in the static fields that decodeFile uses, falling back to 240 x 320
     * on any failure.
     */
    public static void initScreenParams(Context context) {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;
        } catch (Throwable t) {
            screenWidth = 240;
            screenHeight = 320;
        }
    }

    /**
     * Creates only the "dfc" folder itself with mkdir (not mkdirs) and drops a ".nomedia" marker
     * in it; failures are ignored and the File is returned anyway.
     */
    private static File getAppDir(Context context, File sdCard) {
        File appDir = new File(sdCard, APP_FOLDER);
        if (!appDir.exists()) {
            appDir.mkdir();
        }
        try {
            new File(appDir, ".nomedia").createNewFile();
        } catch (Exception e) {

        }
        return appDir;
    }

    /**
     * Returns an existing or newly created empty file inside the external "dfc" folder, or null
     * when there is no storage or creation fails; folders named inside filePath are not created
     * here.
     */
    public static File getFile(Context context, String filePath) {
        File newFile = null;
        File sdCard = Environment.getExternalStorageDirectory();
        if (sdCard == null) {
            Log.e(TAG, "no sdcard");
        } else {
            File appDir = getAppDir(context, sdCard);
            newFile = new File(appDir, filePath);
            // createNewFile returns false when the file appeared in the meantime; that case is
            // logged and also gives null.
            if (!newFile.exists()) {
                try {
                    if (!newFile.createNewFile()) {
                        Log.e(TAG, "file creation error");
                        newFile = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "file creation error");
                    newFile = null;
                }
            }

        }
        return newFile;
    }

    /**
     * Two callbacks for image loading: fastAction runs at once on the caller's thread when the
     * cache already holds the image, and action runs from the load callback after a fresh decode.
     */
    public interface Action {
        public void action(Drawable d);

        public void fastAction(Drawable d);
    }

    /**
     * Loads into the default cache with up to 5 retries, scaling the image down toward the given
     * size.
     */
    public static void setDrawable(String src, final int imageWidth, final int imageHeight, final Action action) {
        setDrawable(imagesCache, src, imageWidth, imageHeight, action);
    }

    public static void setSpecialDrawable(String src, final int imageWidth, final int imageHeight, final Action action) {
        setDrawable(imagesSpecialCache, src, imageWidth, imageHeight, action);
    }

    public static void setDrawable(final Map<String, Drawable> cache, final String src, final int imageWidth,
            final int imageHeight, final Action action) {
        setDrawable(cache, src, imageWidth, imageHeight, action, 5);
    }

    public static void setDrawable(final String src, final Action action, final Context context) {
        setDrawable(imagesCache, src, action, context);
    }

    /**
     * Each call passes a new empty map, so nothing is reused between calls, and only one retry is
     * allowed.
     */
    public static void setSpecialDrawable(final String src, final Action action, final Context context) {
        setSpecialDrawable(new HashMap<String, Drawable>(), src, action, context);
    }

    /**
     * A retry count of 1 gives one load that can succeed; if it fails, the single retry runs with
     * 0 and only logs.
     */
    public static void setSpecialDrawable(final Map<String, Drawable> cache, final String src, final Action action,
            final Context context) {
        setDrawable(cache, src, action, 1, context);
    }

    public static void setDrawable(final Map<String, Drawable> cache, final String src, final Action action,
            final Context context) {
        setDrawable(cache, src, action, 5, context);
    }

    /**
     * Serves src from the cache through fastAction; otherwise it loads the file, decodes it with
     * down-sampling, and calls action on success or clears the stored resource and retries on
     * failure.
     */
    public static void setDrawable(final Map<String, Drawable> cache, final String src, final int imageWidth,
            final int imageHeight, final Action action, final int triesCounter) {
        Drawable d = cache.get(src);
        if (d == null) {
            try {
                BaseAppHelper.getResourceManager().loadData(src, new DataLoadCallback() {

                    @Override
                    public void finish() {
                    }

                    @Override
                    public void onLoad(InputStream data, File file, Date lastModified, boolean realLoad,
                            boolean firstAppFile) {
                        try {
                            // Closed right away because the image is decoded from the file, not
                            // from this stream; the finally block closes it again, which safeClose
                            // allows.
                            Utils.safeClose(data);
                            Drawable d = Utils.decodeFile(file, imageWidth, imageHeight);
                            // Checked after decoding, so a load with counter 0 never delivers:
                            // starting at 5, results can come from loads with counters 5 down to
                            // 1, and the load with 0 only logs.
                            if (triesCounter == 0) {
                                Log.e(TAG, "setDrawable - unable to load file: " + src);
                                return;
                            }
                            // A negative intrinsic size means the drawable has no usable bitmap,
                            // so the stored copy is dropped and fetched again.
                            if (d == null || d.getIntrinsicHeight() < 0 || d.getIntrinsicWidth() < 0) {
                                BaseAppHelper.getResourceManager().clearResource(src);
                                setDrawable(imagesCache, src, imageWidth, imageHeight, action, triesCounter - 1);
                            } else {
                                cache.put(src, d);
                                action.action(d);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "setDrawable", ex);
                        } finally {
                            Utils.safeClose(data);
                        }
                    }

                    @Override
                    public void inaccessible() {
                    }

                }, false, null);
            } catch (Exception ex) {
                Log.e(TAG, "image loading problems", ex);
            }
        } else {
            // A cached hit calls fastAction synchronously, before this method returns.
            action.fastAction(d);
        }
    }

    /**
     * Same load, retry and cache steps as the sized variant, but decodes at full size using the
     * context's resources.
     */
    public static void setDrawable(final Map<String, Drawable> cache, final String src, final Action action,
            final int triesCounter, final Context context) {
        Drawable d = cache.get(src);
        if (d == null) {
            try {
                BaseAppHelper.getResourceManager().loadData(src, new DataLoadCallback() {

                    @Override
                    public void finish() {
                    }

                    @Override
                    public void onLoad(InputStream data, File file, Date lastModified, boolean realLoad,
                            boolean firstAppFile) {
                        try {
                            Utils.safeClose(data);
                            // Decodes without down-sampling, scaled only for the screen density
                            // through the context's resources.
                            Drawable d = Utils.decodeFile(file, context);
                            if (triesCounter == 0) {
                                Log.e(TAG, "setDrawable - unable to load file: " + src);
                                return;
                            }
                            if (d == null || d.getIntrinsicHeight() < 0 || d.getIntrinsicWidth() < 0) {
                                BaseAppHelper.getResourceManager().clearResource(src);
                                setDrawable(imagesCache, src, action, triesCounter - 1, context);
                            } else {
                                cache.put(src, d);
                                action.action(d);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "setDrawable", ex);
                        } finally {
                            Utils.safeClose(data);
                        }
                    }

                    @Override
                    public void inaccessible() {
                    }

                }, false, null);
            } catch (Exception ex) {
                Log.e(TAG, "image loading problems", ex);
            }
        } else {
            action.fastAction(d);
        }
    }

    public static void setDrawable(final Activity activity, final ImageView image, String src, final int imageWidth,
            final int imageHeight) {
        setDrawable(activity, image, imagesCache, src, imageWidth, imageHeight);
    }

    /**
     * Records which source this view wants now, then loads; both callbacks set the image only
     * while that record still matches src.
     */
    public static void setDrawable(final Activity activity, final ImageView image, final Map<String, Drawable> cache,
            final String src, final int imageWidth, final int imageHeight) {
        // toString() of a view that does not override it includes its identity hash, so each view
        // gets its own key.
        imagesMap.put(image.toString(), src);
        setDrawable(cache, src, imageWidth, imageHeight, new Action() {

            @Override
            public void fastAction(Drawable d) {
                // only apply if the image view was not reassigned to another source meanwhile
                String image_src = imagesMap.get(image.toString());
                if (image_src == null || image_src.equals(src)) {
                    image.setImageDrawable(d);
                    imagesMap.remove(image.toString());
                }
            }

            @Override
            public void action(final Drawable d) {
                // The StrictMode policy is relaxed on the calling thread before the result is
                // posted to the activity's UI thread.
                Utils.disableThreadPolicy();
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        fastAction(d);
                    }
                });
            }

        });

    }

    // Decodes image and scales it to reduce memory consumption
    private static Drawable decodeFile(File f, int screenWidth, int screenHeight) {
        Drawable d = null;
        try {
            // A size below 1 means "use the screen"; the static sizes are only filled once
            // initScreenParams has run.
            if (screenWidth < 1) {
                screenWidth = Utils.screenWidth;
            }
            if (screenHeight < 1) {
                screenHeight = Utils.screenHeight;
            }
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // The FileInputStreams opened here and below are closed after each decode.
            InputStream boundsStream = new FileInputStream(f);
            try {
                BitmapFactory.decodeStream(boundsStream, null, o);
            } finally {
                Utils.safeClose(boundsStream);
            }

            // Doubles the sample size while both halved sides stay at least the target: 2000 x
            // 3000 against 480 x 800 gives scale 2 (1000 x 1500), because 750 is below 800.
            int scale = 1;
            int widthTmp = o.outWidth, heightTmp = o.outHeight;
            while (true) {
                if (widthTmp / 2 < screenWidth || heightTmp / 2 < screenHeight)
                    break;
                widthTmp /= 2;
                heightTmp /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            
            // preventing gallery from reading this file
            File fd = f.getParentFile();
            try {
                new File(fd, ".nomedia").createNewFile();
            } catch (Exception e) {

            }            
            
            InputStream bitmapStream = new FileInputStream(f);
            try {
                d = new BitmapDrawable(BitmapFactory.decodeStream(bitmapStream, null, o2));
            } finally {
                Utils.safeClose(bitmapStream);
            }
        } catch (FileNotFoundException e) {
        } catch (java.lang.OutOfMemoryError oome) {
        }
        return d;
    }

    // Decodes image for high dpi screen
    private static Drawable decodeFile(File f, Context context) {
        Drawable d = null;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            // The two-argument BitmapDrawable constructor decodes the stream and sets the density
            // from the resources; a missing file leaves the result null.
            d = new BitmapDrawable(context.getResources(), in);
        } catch (FileNotFoundException e) {
        } finally {
            Utils.safeClose(in);
        }
        return d;
    }

    /**
     * Lets the calling thread do disk and network work without StrictMode penalties; catching
     * Throwable also covers devices that lack the StrictMode class.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void disableThreadPolicy() {
        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        } catch (Exception e) {

        }
        catch (Throwable e) {

        }
    }

    /**
     * Returns the view's bounds in screen coordinates; for a null view all four edges stay 0.
     */
    public static Rect locateView(View view) {
        Rect loc = new Rect();
        int[] location = new int[2];

        if (view != null) {
            view.getLocationOnScreen(location);
            loc.left = location[0];
            loc.top = location[1];
            loc.right = loc.left + view.getWidth();
            loc.bottom = loc.top + view.getHeight();
        }
        return loc;
    }

    /**
     * Re-adding the view at index 0 makes its parent draw it first, below its siblings; a view
     * without a parent is left alone.
     */
    public static void sendViewToBack(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    /**
     * Performs the same remove and re-add at index 0 as sendViewToBack.
     */
    public static void sendViewToBackWithAlphaAnimation(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            parent.removeView(child);
            parent.addView(child, 0);
        }
    }

    public static void bringToFront(final View child) {
        final ViewGroup parent = (ViewGroup) child.getParent();
        if (parent != null) {
            final int index = parent.getChildCount();
            parent.removeView(child);
            // Reinserts the child at the end, so it is drawn above its siblings. The index
            // variable is not used.
            parent.addView(child);
        }
    }

    /**
     * Concatenates two bitmaps into one, placing the second one 88px to the right.
     * 
     * @param b1
     *            - left bitmap.
     * @param b2
     *            - right bitmap.
     * @param actionBarHeight
     *            - height of action bar (used to center the left bitmap vertically on tablets).
     * @return combined bitmap
     */
    public static Bitmap concatBitmap(Bitmap b1, Bitmap b2, int actionBarHeight) {

        // Example: with b2 of 100 x 40 the result is 188 wide; it is 88 high when b1 is at least
        // as tall as b2, otherwise as high as b2.
        int width = b2.getWidth() + 88;
        int height = b1.getHeight() >= b2.getHeight() ? 88 : b2.getHeight();

        Bitmap.Config config = b1.getConfig();
        // getConfig can be null for some bitmaps, and createBitmap needs a config, so ARGB_8888 is
        // used then.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;

        }

        Bitmap newb = Bitmap.createBitmap(width, height, config);
        Canvas newCanvas = new Canvas(newb);

        // Example: actionBarHeight 96 and a 60 px tall b1 give diff 36 and y = 18 + 5 = 23.
        int diff = actionBarHeight - b1.getHeight();
        int y = diff / 2 + 5;
        if(App.isTablet)
            newCanvas.drawBitmap(b1, 0, y, null);
         else
            newCanvas.drawBitmap(b1, 0, 0, null);
        newCanvas.drawBitmap(b2, 88, 0, null);

        return newb;
    }

    /**
     * Draws custom Notification Icon
     * 
     * @param ctx
     * @param notificationIconId
     *            - Normal Notification Icon (actually LargeIcon)
     * @param notificationCount
     *            - Number to display
     * @return Bitmap with Number Layover for NotificationIcon
     */
    public static BitmapDrawable drawBadge(Context ctx, int notificationIconId, int notificationCount) {
        // The decoded resource is copied into a mutable ARGB_8888 bitmap because a Canvas can only
        // draw into a mutable bitmap.
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), notificationIconId).copy(Bitmap.Config.ARGB_8888,
                true);

        // Paint
        Paint notifyPaint = new Paint();
        notifyPaint.setStyle(Paint.Style.FILL);
        notifyPaint.setColor(Color.WHITE);
        notifyPaint.setTextSize(45f);
        notifyPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Paint
        Paint notifyPaintBg = new Paint();
        notifyPaintBg.setStyle(Paint.Style.FILL_AND_STROKE);
        notifyPaintBg.setColor(Color.WHITE);

        // Paint
        Paint notifyPaintRed = new Paint();
        notifyPaintRed.setStyle(Paint.Style.FILL_AND_STROKE);
        notifyPaintRed.setColor(Color.RED);

        // Canvas
        Canvas notifyCanvas = new Canvas(bm);

        // Circle fot Background
        notifyCanvas.drawCircle(39, 39, 38, notifyPaintBg);
        // Circle for Number
        notifyCanvas.drawCircle(39, 39, 33, notifyPaintRed);

        // Draw Number in Circle
        if (notificationCount > 9) {
            // Counts of two or more digits start further left (x 13 instead of 24) so the wider
            // text stays in the 33 px red circle centred at x 39.
            notifyCanvas.drawText(notificationCount + "", 13, 57, notifyPaint);
        } else {
            notifyCanvas.drawText(notificationCount + "", 24, 57, notifyPaint);
        }

        BitmapDrawable bmpDrawable = new BitmapDrawable(ctx.getResources(), bm);
        return bmpDrawable;
    }

    /**
     * False until setFilesDeleted has run once for this install.
     */
    public static boolean isFilesDeleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(FILES_DELETED, false);
    }

    /**
     * Writes true synchronously; no method here writes it back to false.
     */
    public static void setFilesDeleted(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(FILES_DELETED, true).commit();
    }

    /**
     * Reads the version code stored by the last getCurrentVersion call, or 0 before any; read it
     * first to compare old and new versions.
     */
    public static int getLastVersion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(LAST_VERSION, 0);
    }

    /**
     * Returns the installed versionCode and also stores it as the last version, so a later
     * getLastVersion gives this value; 0 is returned if the package cannot be found.
     */
    public static int getCurrentVersion(Context context) {
        int version = 0;
        PackageInfo pInfo;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            SharedPreferences prefs = context.getSharedPreferences(DEEP_FIELD_PREFERENCES, Context.MODE_PRIVATE);
            // Stored before returning, so calling this method changes what getLastVersion reports.
            prefs.edit().putInt(LAST_VERSION, pInfo.versionCode).commit();
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
