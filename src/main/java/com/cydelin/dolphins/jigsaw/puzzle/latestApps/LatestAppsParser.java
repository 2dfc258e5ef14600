package com.cydelin.dolphins.jigsaw.puzzle.latestApps;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the latest-apps list: the copy that the last launch saved from the server, or else the
 * one bundled in the assets. The list is
 * {@code <apps><app><title lang="en">..</title><icon>..</icon><link>..</link></app>..</apps>}.
 */
public class LatestAppsParser {

    /**
     * Where the fresh list is fetched from; the system property "latestApps.url" points runs and
     * tests elsewhere.
     */
    public static String serverXMLLocation = System.getProperty("latestApps.url", "http://localhost:8080/latest_apps.xml");
    /** The saved copy, in the app's files folder, and the bundled one in the assets. */
    public static String file = "latest_apps.xml";

    /**
     * Parallel lists: index i is one app. Titles map lang to text; an icon or link is null when
     * its app has none.
     */
    public ArrayList<HashMap<String, String>> appTitles;
    public ArrayList<String> appIconLinks;
    public ArrayList<String> appMarketLinks;

    ILoadImage listener;

    public interface ILoadImage {
        void onImageLoaded();
    }

    /**
     * The context is not kept.
     */
    public LatestAppsParser(Context context, ILoadImage listener) {
        this.listener = listener;
    }

    public int parseXML(Context context) throws Exception {
        File saved = new File(context.getFilesDir(), file);
        // When a saved copy exists, it is read instead of the bundled one.
        InputStream in = saved.exists() ? new FileInputStream(saved) : context.getAssets().open(file);
        ArrayList<HashMap<String, String>> titles = new ArrayList<>();
        ArrayList<String> icons = new ArrayList<>();
        ArrayList<String> links = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Only start tags are acted on; nesting is not checked.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                String tag = parser.getName();
                if (tag.equals("app")) {
                    // Each app adds one slot to all three lists, keeping them aligned.
                    titles.add(new HashMap<String, String>());
                    icons.add(null);
                    links.add(null);
                } else if (tag.equals("title")) {
                    // A title without a lang attribute is stored under a null key.
                    String lang = parser.getAttributeValue(null, "lang");
                    // A title, icon or link before any app tag throws IndexOutOfBoundsException.
                    titles.get(titles.size() - 1).put(lang, parser.nextText().trim());
                } else if (tag.equals("icon")) {
                    // A second icon in one app replaces the first.
                    icons.set(icons.size() - 1, parser.nextText().trim());
                } else if (tag.equals("link")) {
                    links.set(links.size() - 1, parser.nextText().trim());
                }
            }
        } finally {
            in.close();
        }
        // The fields change only after the whole document parses; a failure leaves the previous
        // lists in place.
        appTitles = titles;
        appIconLinks = icons;
        appMarketLinks = links;
        // The listener is called on the calling thread, and the method always returns 1.
        listener.onImageLoaded();
        return 1;
    }

    /**
     * Fetches the list at location into the files folder under fileName, where the next launch
     * reads it; an answer other than 200 keeps the copy there is.
     */
    public static void saveXMLFromServer(Context context, String location, String fileName) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        // Connecting and reading get 5 s each, so an unreachable server fails quickly instead of
        // hanging.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Latest apps: HTTP " + connection.getResponseCode());
            }
            // The whole body is buffered before the file is opened, so a read failure leaves the
            // old copy untouched.
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
            out.write(body.toByteArray());
            out.close();
        } finally {
            connection.disconnect();
        }
    }
}
