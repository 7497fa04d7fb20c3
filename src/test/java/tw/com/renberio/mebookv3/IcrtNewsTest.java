package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.server.NewsService;

/** ICRT news: month lists from the stand-in server into the month cache, and news downloads. */
@RunWith(RobolectricTestRunner.class)
public class IcrtNewsTest {
    private HttpServer server;
    private final String base = "http://127.0.0.1:8765";

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        new NewsService(new File("stubs/content/news")).register(server);
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** GET as IcrtActivity's DownloadTextTask does; returns the status and the body bytes. */
    private Object[] get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        in.close();
        conn.disconnect();
        return new Object[]{status, body.toByteArray()};
    }

    /** Parses as IcrtActivity does: the JDK's default SAX parser, not namespace aware. */
    private NewsListHandler parse(String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        NewsListHandler handler = new NewsListHandler();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    private String listMonth(NewsDatabase database, String yearMonth) throws Exception {
        Object[] reply = get(base + NewsService.LIST_PATH + "?month=" + yearMonth);
        assertEquals(200, reply[0]);
        String xml = new String((byte[]) reply[1], StandardCharsets.UTF_8);
        database.saveMonth(yearMonth, xml, parse(xml).getTotalCount() > 0);
        return xml;
    }

    @Test
    public void monthIsListedFromTheServerAndCachedCompleteOnlyWhenOver() throws Exception {
        Calendar now = Calendar.getInstance();
        String running = String.format(Locale.US, "%04d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);

        NewsDatabase database = new NewsDatabase(RuntimeEnvironment.getApplication(), "icrtnews.sqlite");
        database.open();
        listMonth(database, "202611");
        listMonth(database, running);
        database.close();

        database = new NewsDatabase(RuntimeEnvironment.getApplication(), "icrtnews.sqlite");
        database.open();
        try {
            CachedMonth past = database.getMonth("202611");
            assertTrue(past.complete);
            ArrayList<ParsedNews> items = parse(past.content).getItems();
            assertEquals(2, items.size());
            assertEquals("icrt20261103", items.get(0).id);
            assertTrue(items.get(0).trial);
            assertEquals("icrt20261117", items.get(1).id);
            assertFalse(items.get(1).trial);

            // The running month may still get news: cached, but fetched again next time.
            CachedMonth current = database.getMonth(running);
            assertFalse(current.complete);
            assertEquals(0, parse(current.content).getTotalCount());

            assertNull(database.getMonth("201801"));
            database.saveMonth(running, past.content, true);
            assertTrue(database.getMonth(running).complete);
        } finally {
            database.close();
        }

        // Text that is no news list gives no items (IcrtActivity then reports a failure).
        assertNull(parse("<html><body>Not found</body></html>").getItems());
        assertEquals(400, get(base + NewsService.LIST_PATH + "?month=2026-11")[0]);
    }

    private List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
            names.add(entry.getName());
        in.close();
        return names;
    }

    @Test
    public void newsIsDownloadedWholeOrAsTrialCopyOfTrialNewsOnly() throws Exception {
        Object[] full = get(base + NewsService.FILE_PATH + "?id=icrt20261117");
        assertEquals(200, full[0]);
        assertTrue(zipEntries((byte[]) full[1]).contains("icrt20261117.mp3"));

        // Unsubscribed users list trial news under id + "_50": the copy carries that id in its names.
        Object[] trial = get(base + NewsService.FILE_PATH + "?id=icrt20261103_50");
        assertEquals(200, trial[0]);
        List<String> names = zipEntries((byte[]) trial[1]);
        assertTrue(names.contains("icrt20261103_50.mp3"));
        assertFalse(names.contains("news.properties"));

        assertEquals(404, get(base + NewsService.FILE_PATH + "?id=icrt20261117_50")[0]);
        assertEquals(404, get(base + NewsService.FILE_PATH + "?id=icrt20200101")[0]);
        assertEquals(400, get(base + NewsService.FILE_PATH + "?id=..%2Ficrt20261117")[0]);
    }
}
