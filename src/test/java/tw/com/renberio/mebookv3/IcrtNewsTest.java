/*
 * Exercises the ICRT news flow as IcrtActivity runs it, but without its screen. Month lists are
 * fetched over HTTP from StandInServer, parsed with NewsListHandler and stored in a NewsDatabase
 * month cache. News items are fetched as zip files and unpacked by DownloadTask into a per-year
 * folder under the storage root. A cached month is marked complete only when its list holds news,
 * so a month that had none can be fetched again later. Each test starts its own server and,
 * afterwards, closes the PageStore instance that the trial download opens.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;
import tw.com.soyong.utility.FileUtils;

/** ICRT news: month lists from the stand-in server into the month cache, and news downloads. */
@RunWith(RobolectricTestRunner.class)
public class IcrtNewsTest {
    private StandInServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(StandInServer.PORT);
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // PageStore is a shared instance. Closing it keeps a catalog opened in one test from
        // carrying over into the next.
        PageStore.getInstance().close();
        server.stop();
    }

    /** GET as IcrtActivity's DownloadTextTask does; returns the status and the body bytes. */
    private Object[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // getResponseCode sends the request and waits for the status line.
        int status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream when the status is 400 or more, so error
        // replies are read from the error stream to keep their body.
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        in.close();
        conn.disconnect();
        // The status is boxed as an Integer at index 0, so assertEquals against an int literal
        // compares equal values.
        return new Object[]{status, body.toByteArray()};
    }

    private String url(int template, String argument) {
        // Each URL resource is a format string that takes the domain name first and the month or
        // news id second, for example "202611" for the November 2026 list.
        return String.format(Locale.getDefault(), context.getString(template), context.getString(R.string.renberio_domain_name), argument);
    }

    /** Parses as IcrtActivity does: the JDK's default SAX parser, not namespace aware. */
    private NewsListHandler parse(String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        NewsListHandler handler = new NewsListHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    private void listMonth(NewsDatabase database, String yearMonth) throws Exception {
        Object[] reply = get(url(R.string.url_get_icrt_news_list, yearMonth));
        assertEquals(200, reply[0]);
        String xml = new String((byte[]) reply[1], StandardCharsets.UTF_8);
        // The XML is cached as received either way. The complete flag is true only when the parsed
        // totalCount is above 0.
        database.saveMonth(yearMonth, xml, parse(xml).getTotalCount() > 0);
    }

    @Test
    public void monthIsListedFromTheServerAndCachedCompleteOnlyWhenOver() throws Exception {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so the +1 with %02d turns month index 10 into "11" after
        // the four-digit year.
        String running = String.format(Locale.getDefault(), "%4d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);

        NewsDatabase database = new NewsDatabase(context, "icrtnews.sqlite");
        database.open();
        listMonth(database, "202611");
        listMonth(database, running);
        database.close();

        // The database is closed and opened again so the checks read what was stored, not state
        // left in the open object.
        database = new NewsDatabase(context, "icrtnews.sqlite");
        database.open();
        try {
            CachedMonth past = database.getMonth("202611");
            // The server listed two items for 202611, so listMonth saved it as complete.
            assertTrue(past.complete);
            // The cache holds the raw XML, which is parsed again to get the items back in the
            // server's order with their trial flags.
            ArrayList<ParsedNews> items = parse(past.content).getItems();
            assertEquals(2, items.size());
            assertEquals("N20261105", items.get(0).id);
            assertTrue(items.get(0).trial);
            assertEquals("N20261117", items.get(1).id);
            assertFalse(items.get(1).trial);

            // The running month may still get news: cached, but fetched again next time.
            CachedMonth current = database.getMonth(running);
            assertFalse(current.complete);
            // The server's list for the running month has a totalCount of 0, which is why it was
            // saved as not complete.
            assertEquals(0, parse(current.content).getTotalCount());

            // A month never saved gives null rather than an empty entry.
            assertNull(database.getMonth("201801"));
            // Saving a month that is already cached replaces its content and its complete flag.
            database.saveMonth(running, past.content, true);
            assertTrue(database.getMonth(running).complete);
        } finally {
            database.close();
        }

        // Text that is no news list gives no items (IcrtActivity then reports a failure).
        assertNull(parse("<html><body>Not found</body></html>").getItems());
        // A month not written as six digits is refused with 400, and get returns that status from
        // the error stream.
        assertEquals(400, get(url(R.string.url_get_icrt_news_list, "2026-11"))[0]);
    }

    /**
     * Downloads a news item as IcrtActivity does: DownloadTask fetches <yearDir>/<id>.zip and
     * unpacks it into <yearDir>/<id>. Returns the listener's outcome.
     */
    private String download(String newsId) throws Exception {
        // News are kept in one folder per year (root path, the icrt string, then the year), and
        // each item is unpacked into a subfolder named by its id.
        String yearDir = StorageHelper.getRootPath(context) + "/" + context.getString(R.string.icrt) + "2026";
        // The year folder must exist before DownloadTask writes the zip into it.
        FileUtils.makeDirs(yearDir);
        final StringBuilder outcome = new StringBuilder();
        DownloadTask task = new DownloadTask(context, newsId, null, new DownloadTask.DownloadListener() {
            // Progress reports are ignored; only the final success or failure is recorded.
            public void onProgress(DownloadTask t) { }
            public void onSuccess(DownloadTask t) { outcome.append("ok"); }
            public void onFailure(DownloadTask t) { outcome.append("failed"); }
        });
        // The thread pool runs the task off the main thread, so get can block for it. The
        // parameters are the download URL and the path of the zip to write.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url(R.string.url_download_icrt_file, newsId), yearDir + "/" + newsId + ".zip")
                .get(10, TimeUnit.SECONDS);
        // onSuccess and onFailure arrive through the main looper, so outcome is empty until it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The outcome comes first, then a colon and the item folder. Callers strip "ok:" (3
        // characters) to get the path.
        return outcome + ":" + yearDir + "/" + newsId;
    }

    @Test
    public void newsIsDownloadedWholeOrAsTrialCopyOfTrialNewsOnly() throws Exception {
        String full = download("N20261117");
        assertTrue(full.startsWith("ok:"));
        String fullDir = full.substring(3);
        assertTrue(new File(fullDir, "N20261117.mp3").isFile());
        // The unpacked folder holds the audio, but no news.properties is left in it.
        assertFalse(new File(fullDir, "news.properties").exists());

        // Unsubscribed users list trial news under id + "_50": the copy carries that id in its
        // names, so the news catalog opens <id>/<id>.syd.
        String trial = download("N20261105_50");
        assertTrue(trial.startsWith("ok:"));
        String trialDir = trial.substring(3);
        // The catalog is found under the suffixed id as both folder and file name, and its first
        // item carries the news title.
        assertTrue(PageStore.getInstance().open(trialDir + "/N20261105_50.syd", "N20261105_50", 0, 0));
        assertEquals("ICRT News 2026/11/05", PageStore.getInstance().getItemAt(0).title);
        assertTrue(new File(trialDir, "N20261105_50.mp3").isFile());

        // Deleting an item removes its folder: it no longer counts as downloaded.
        assertTrue(FileUtils.deleteDirectory(trialDir));
        assertFalse(FileUtils.exists(trialDir));

        // No trial copy of news that offers none; no such news; no id that leaves the news folder.
        assertTrue(download("N20261117_50").startsWith("failed:"));
        // A refused trial copy leaves no "_50" folder behind.
        assertFalse(FileUtils.exists(fullDir + "_50"));
        // The server holds no news with this id, so the download fails.
        assertTrue(download("N20200101").startsWith("failed:"));
        // An id with "../" is refused with 400, so nothing outside the news folder is served.
        assertEquals(400, get(url(R.string.url_download_icrt_file, "../N20261117"))[0]);
    }
}
