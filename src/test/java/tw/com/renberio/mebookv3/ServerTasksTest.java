/*
 * Runs the app's AsyncTask network classes against a StandInServer started on StandInServer.PORT
 * before each test and stopped after it, then parses what each task hands its callback with the
 * app's SAX handlers. Every callback appends to the one shared StringBuilder outcome. run clears
 * it, executes the task, waits for it and idles the main looper, so assertions only see the latest
 * task's result. URLs come from string resource templates whose first format argument is the
 * domain resource. Steps within a test build on server state left by earlier steps, so their order
 * matters.
 */
package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tw.com.renberio.mebooksub.R;
import tw.com.renberio.server.StandInServer;

/** The network tasks and XML handlers against the stand-in server (127.0.0.1:8765). */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {
    /**
     * Recreated for every test by setUp, so each test starts with an empty member store; members()
     * lets a test seed accounts without going through HTTP.
     */
    private StandInServer server;
    private Activity activity;
    private String domain;
    /**
     * Final and only ever reset by run; a task whose callback is never invoked leaves it empty,
     * which the cover download test relies on.
     */
    private final StringBuilder outcome = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // Starting here and stopping in tearDown gives each test a fresh server;
        // signUpRefusesAPhoneInUseAndChecksThePassword depends on that when it addresses its first
        // sign-up as M000001.
        server = StandInServer.start(StandInServer.PORT);
        activity = Robolectric.setupActivity(Activity.class);
        // Read once so url() can pass it as the first argument of every template.
        domain = activity.getString(R.string.renberio_domain_name);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * get blocks the test thread until doInBackground ends, or throws after ten seconds;
     * onPostExecute, where the callbacks fire, is posted to the main looper and only runs on
     * idle(), so without that step outcome would still be empty when read.
     */
    private void run(AsyncTask<String, ?, ?> task, String... args) throws Exception {
        outcome.setLength(0);
        task.execute(args).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new reader per call, so handlers never share parser state; the same handler is returned so
     * the caller can read its getters, and malformed XML throws and fails the test.
     */
    private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    /**
     * Shifts the caller's arguments right by one behind the domain, e.g.
     * url(R.string.url_verify_member_password, "M000001") formats the template with (domain,
     * "M000001"); every template used with it must take the domain first.
     */
    private String url(int template, Object... args) {
        Object[] all = new Object[args.length + 1];
        all[0] = domain;
        System.arraycopy(args, 0, all, 1, args.length);
        return String.format(activity.getString(template), all);
    }

    /**
     * Used for every POST endpoint in these tests, not only member creation; the request body is
     * passed to run after the URL.
     */
    private CreateMemberTask post() {
        return new CreateMemberTask(activity, new CreateMemberTask.CreateMemberCallback() {
            public void onSuccess(String response) { outcome.append(response); }
            public void onFailure() { outcome.append("failure"); }
        }, "posting");
    }

    private EmailVerifyTask verify() {
        return new EmailVerifyTask(activity, new EmailVerifyTask.VerifyCallback() {
            public void onFailure() { outcome.append("failure"); }
            public void onSuccess(String responseData) { outcome.append(responseData); }
        }, "checking");
    }

    private UrlFetchTask fetch() {
        return new UrlFetchTask(activity, false, new UrlFetchTask.FetchCallback() {
            public void onError() { outcome.append("failure"); }
            public void onSuccess(String s) { outcome.append(s); }
        });
    }

    /**
     * Joins the two handler fields with a colon; a reply without a reason gives "0:null", because
     * concatenating a null String yields "null".
     */
    private String signUp(String phone) throws Exception {
        run(post(), url(R.string.url_create_renberio_member), "phone=" + phone + ",password=pw1,nickname=Amy");
        CreateMemberResponseHandler reply = parse(outcome.toString(), new CreateMemberResponseHandler());
        return reply.getReturnCode() + ":" + reply.getReason();
    }

    @Test
    public void signUpRefusesAPhoneInUseAndChecksThePassword() throws Exception {
        // The plus sign is sent as %2B so the query keeps it rather than decoding it to a space.
        run(verify(), url(R.string.url_verify_binded_phone, "%2B886911222333"));
        // Code 0 here, before any sign-up, and 1 further down once the same phone is bound.
        assertEquals(0, parse(outcome.toString(), new ResultXmlHandler()).getReturnCode());

        assertEquals("0:null", signUp("+886911222333"));
        // Signing up again with the same phone is refused with code 1 instead of creating a second
        // member.
        assertTrue(signUp("+886911222333").startsWith("1:"));
        run(verify(), url(R.string.url_verify_binded_phone, "%2B886911222333"));
        assertEquals(1, parse(outcome.toString(), new ResultXmlHandler()).getReturnCode());

        // MemberInfoXmlHandler reports 1 for a matching password and 0 for a wrong one, the
        // reverse of the sign-up codes.
        run(post(), url(R.string.url_verify_member_password, "M000001"), "pwd=pw1");
        MemberInfoXmlHandler info = parse(outcome.toString(), new MemberInfoXmlHandler());
        assertEquals(1, info.getResultCode());
        assertEquals("Amy", info.getNickname());
        assertEquals("+886911222333", info.getPhoneNo());
        run(post(), url(R.string.url_verify_member_password, "M000001"), "pwd=wrong");
        assertEquals(0, parse(outcome.toString(), new MemberInfoXmlHandler()).getResultCode());

        // an unknown member is a 404: the task reports failure, as for a connection error
        run(post(), url(R.string.url_change_member_nickname, "M999999"), "nickname=Zed");
        assertEquals("failure", outcome.toString());
        // Port 1 refuses the connection, and the task reports it through the same onFailure as the
        // 404 above.
        run(verify(), "http://127.0.0.1:1/nothing");
        assertEquals("failure", outcome.toString());
    }

    @Test
    public void emailAndNicknameChangesAreKept() throws Exception {
        String uid = server.members().create("+886900000001", "pw", "Ann");
        String other = server.members().create("+886900000002", "pw", "Bo");
        // The member id is the second template argument, so the server can tell whose binding is
        // asked about.
        run(verify(), url(R.string.url_verify_binded_email, "ann@example.org", uid));
        assertEquals(0, parse(outcome.toString(), new ResultXmlHandler()).getReturnCode());
        run(post(), url(R.string.url_bind_member_email, uid), "email=ann@example.org");
        assertTrue(outcome.toString().contains("ann@example.org"));
        run(verify(), url(R.string.url_verify_binded_email, "ann@example.org", uid));
        // Code 2 when the email is bound to the asking member, 1 when another member asks, 0 while
        // nobody has it.
        assertEquals(2, parse(outcome.toString(), new ResultXmlHandler()).getReturnCode());
        run(verify(), url(R.string.url_verify_binded_email, "ann@example.org", other));
        assertEquals(1, parse(outcome.toString(), new ResultXmlHandler()).getReturnCode());

        run(post(), url(R.string.url_change_member_nickname, uid), "nickname=Annie");
        // The nickname reply has the same shape as a sign-up reply, so CreateMemberResponseHandler
        // reads it and 0 means accepted.
        assertEquals(0, parse(outcome.toString(), new CreateMemberResponseHandler()).getReturnCode());
        run(post(), url(R.string.url_verify_member_password, uid), "pwd=pw");
        MemberInfoXmlHandler info = parse(outcome.toString(), new MemberInfoXmlHandler());
        assertEquals("Annie", info.getNickname());
        // Logging in with the password returns the stored profile, showing both the email binding
        // and the nickname change persisted on the server.
        assertEquals("ann@example.org", info.getEmail());
    }

    @Test
    public void photoAndCoverDownloadsWriteTheFileOrNothing() throws Exception {
        String uid = server.members().create("+886900000003", "pw", "Cy");
        File dir = Files.createTempDirectory("downloads").toFile();
        // The member subfolder does not exist yet, so the file can only be read afterwards if the
        // task creates it.
        File photo = new File(dir, "member/photo.png");
        run(new PhotoDownloadTask(activity, () -> outcome.append("photo")),
                url(R.string.url_member_get_my_photo, uid), photo.getPath());
        assertEquals("photo", outcome.toString());
        byte[] png = Files.readAllBytes(photo.toPath());
        // Byte 1 of the standard PNG signature is 'P'; the decode check below also proves the
        // whole file is a readable image.
        assertEquals('P', png[1]);
        assertTrue(android.graphics.BitmapFactory.decodeFile(photo.getPath()) != null);

        File cover = new File(dir, "NOBOOK.png");
        run(new CoverDownloadTask(activity, () -> outcome.append("cover")),
                activity.getString(R.string.url_book_cover_default_path) + "NOBOOK.png", cover.getPath());
        // For a missing cover the callback is never called and no file is left behind.
        assertEquals("", outcome.toString());
        assertFalse(cover.exists());
        run(new CoverDownloadTask(activity, () -> outcome.append("cover")),
                activity.getString(R.string.url_book_cover_default_path) + "TB001.png", cover.getPath());
        assertEquals("cover", outcome.toString());
    }

    @Test
    public void downloadTaskUnpacksTheBookAndBuildsItsDatabase() throws Exception {
        File books = Files.createTempDirectory("books").toFile();
        DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {
            public void onProgress(DownloadTask task) { }
            public void onSuccess(DownloadTask task) { outcome.append("ok:").append(task.getBookId()); }
            public void onFailure(DownloadTask task) { outcome.append("failed:").append(task.getBookId()); }
        };
        // Arguments are the download URL and the zip path; the book folder is expected beside the
        // zip, named by the book id.
        run(new DownloadTask(activity, "TB001", null, listener),
                url(R.string.url_download_renberio_file, "TB001"), books + "/TB001.zip");
        assertEquals("ok:TB001", outcome.toString());
        // On success the test expects the zip removed, the archive unpacked, the properties and
        // .sql files gone and the .sql turned into a .sqlite holding eight menu rows.
        assertFalse(new File(books, "TB001.zip").exists());
        assertTrue(new File(books, "TB001/TB001A-L01.mp3").isFile());
        assertFalse(new File(books, "TB001/book.properties").exists());
        assertFalse(new File(books, "TB001/TB001A-02-01.sql").exists());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(books + "/TB001/TB001A-02-01.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM menu", null)) {
            c.moveToFirst();
            assertEquals(8, c.getInt(0));
        } finally {
            db.close();
        }

        run(new DownloadTask(activity, "NOBOOK", null, listener),
                url(R.string.url_download_renberio_file, "NOBOOK"), books + "/NOBOOK.zip");
        assertEquals("failed:NOBOOK", outcome.toString());
        // A failed download reports through onFailure and leaves no partial book folder.
        assertFalse(new File(books, "NOBOOK").exists());
    }

    @Test
    public void catalogueIsParsedByCatalogXmlHandler() throws Exception {
        PageFetchTask.PageFetchCallback page = new PageFetchTask.PageFetchCallback() {
            public void onFailure() { outcome.append("failure"); }
            public void onSuccess(String body) { outcome.append(body); }
        };
        run(new PageFetchTask(activity, page), url(R.string.url_store_single_category, "MB", "x", "Vocabulary"));
        CatalogXmlHandler catalog = parse(outcome.toString(), new CatalogXmlHandler());
        // The catalogue names its own cover base URL on the server, which callers combine with the
        // book ids.
        assertEquals("http://127.0.0.1:8765/covers/", catalog.getPicUrl());
        assertEquals(1, catalog.getBooks().size());
        BookItem book = catalog.getBooks().get(0);
        assertEquals("VB001", book.bookId);
        assertEquals("VB001A", book.deliveryId);
        assertEquals(6, book.bookType);
        assertEquals(16, book.vocNumber);
        // Field values come straight from the XML, e.g. bookType 6 and vocNumber 16 for VB001.
        assertFalse(book.hasTrial);

        // restore: the ids posted as a raw comma list; another store has no books
        HttpPostTask restore = new HttpPostTask(activity, "restoring", new HttpPostTask.PostCallback() {
            public void onSuccess(String oper) { outcome.append(oper); }
            public void onError(int error) { outcome.append("error ").append(error); }
        });
        run(restore, url(R.string.url_get_book_items_with_post_ids, "MB"), "TB001,SB001,NOPE");
        assertEquals(2, parse(outcome.toString(), new CatalogXmlHandler()).getBooks().size());
        // An unknown store still returns a valid catalogue, just with no books, rather than an
        // error.
        run(new PageFetchTask(activity, page), url(R.string.url_store_search, "XX", "x", "sample", "11111"));
        assertEquals(0, parse(outcome.toString(), new CatalogXmlHandler()).getBooks().size());
    }

    @Test
    public void loginAndSyncReportEachFailure() throws Exception {
        String uid = server.members().create("+886900000004", "pw", "Di");
        LoginTask.LoginCallback login = new LoginTask.LoginCallback() {
            public void onError(String message) { outcome.append("error:").append(message); }
            public void onErrorCode(int code) { outcome.append("code:").append(code); }
            public void onSuccess(String id, String nickname, String phone, String email) {
                outcome.append(id).append(',').append(nickname).append(',').append(phone);
            }
        };
        run(new LoginTask(activity, login), url(R.string.url_phone_log_in, "%2B886900000004", "pw"));
        // onSuccess receives id, nickname and phone; the email is left out of outcome.
        assertEquals(uid + ",Di,+886900000004", outcome.toString());
        run(new LoginTask(activity, login), url(R.string.url_phone_log_in, "%2B886900000004", "bad"));
        // A wrong password comes back through onErrorCode with the server's code, not onError.
        assertEquals("code:31", outcome.toString());
        run(new LoginTask(activity, login), url(R.string.url_email_log_in, "di%40example.org", "pw"));
        // Email login for a member who never bound an email also goes through onErrorCode, with a
        // different code.
        assertEquals("code:30", outcome.toString());
        run(new LoginTask(activity, login), "http://127.0.0.1:1/member/login/phone");
        // Only a connection failure uses onError, carrying the generic connection failure text.
        assertEquals("error:" + activity.getString(R.string.generic_connection_failure), outcome.toString());

        // Appends the sync time's length, the word count and the gept string; the expected
        // "14,1,0,0,0" is a 14-character time, one word and a gept of "0,0,0".
        SyncTask.DataSyncListener synced = (syncTime, books, finished, words, finishedWords, gept, ceec, toeic) ->
                outcome.append(syncTime.length()).append(',').append(words).append(',').append(gept);
        StudyStatsManager studyStats = new StudyStatsManager(activity);
        // Loaded before and released in finally so the single familiarity entry set below is what
        // the sync uploads, giving a word count of 1.
        studyStats.load();
        try {
            studyStats.setFamiliarity("apple", 3);
            run(new SyncTask(activity, uid, "pw", null, synced), url(R.string.url_new_data_sync), null, null);
        } finally {
            studyStats.release();
        }
        assertEquals("14,1,0,0,0", outcome.toString());
        // A bad password never reaches the listener; the code shows up only in a toast.
        run(new SyncTask(activity, uid, "bad", null, synced), url(R.string.url_new_data_sync), null, null);
        assertEquals("", outcome.toString());
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("31"));
    }

    @Test
    public void statisticsMessagesAppsTimeAndReceipts() throws Exception {
        // An empty member id asks for the book's overall statistics; the unknown member M404 gets
        // result code 2 instead.
        run(fetch(), url(R.string.url_store_get_voc_statistics, "VB001", ""));
        VocStatisticsHandler stats = parse(outcome.toString(), new VocStatisticsHandler());
        assertEquals(0, stats.getResultCode());
        assertEquals(16, stats.getVocTotal());
        // Eight comma-separated counts that sum to the total: 6+4+3+2+1 = 16.
        assertEquals("6,4,3,2,1,0,0,0", stats.getWfStats());
        assertEquals("0,0,0", stats.getGeptDoneStats());
        assertEquals("9", stats.getToeicStats());
        run(fetch(), url(R.string.url_store_get_voc_statistics, "VB001", "M404"));
        assertEquals(2, parse(outcome.toString(), new VocStatisticsHandler()).getResultCode());

        // The null date is formatted as the text "null", asking for every message; passing back
        // the receive date from that reply returns nothing newer.
        run(fetch(), String.format(activity.getString(R.string.url_get_app_messages), activity.getPackageName(), null));
        MessageXmlHandler messages = parse(outcome.toString(), new MessageXmlHandler());
        assertEquals(1, messages.getMessages().size());
        String date = messages.getReceiveDate();
        run(fetch(), String.format(activity.getString(R.string.url_get_app_messages), activity.getPackageName(), date));
        assertEquals(0, parse(outcome.toString(), new MessageXmlHandler()).getMessages().size());

        run(fetch(), url(R.string.url_get_recommend_apps));
        java.util.ArrayList<AppInfo> apps = parse(outcome.toString(), new AppListXmlHandler()).getAppList();
        assertEquals(1, apps.size());
        assertEquals("MeBook Dictionary", apps.get(0).title);
        assertTrue(apps.get(0).purchaseUrl.endsWith("?id=tw.com.renberio.dictionary"));
        assertEquals("", apps.get(0).trialUrl);
        // Icon URLs point at the server, while an app with no trial gets an empty trialUrl rather
        // than null.
        assertTrue(apps.get(0).iconUrl.startsWith("http://127.0.0.1:8765/apps/"));

        run(fetch(), activity.getString(R.string.url_get_server_epoch_time));
        long seconds = new JSONObject(outcome.toString()).getLong("epochtime");
        // The server reports seconds, so the device clock is divided by 1000 and a minute of drift
        // is allowed.
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 60);

        ReceiptVerifyTask receipt = new ReceiptVerifyTask(activity, false, new ReceiptVerifyTask.ReceiptCallback() {
            public void onSuccess(String jsonStr) { outcome.append(jsonStr); }
            public void onFailure() { outcome.append("failure"); }
        });
        // The receipt goes as a form-encoded body; resultCode 1 is what the server returns for
        // this subscription.
        run(receipt, activity.getString(R.string.url_verify_subscription_receipt), "subid=sub.month&token=abc");
        assertEquals(1, new JSONObject(outcome.toString()).getInt("resultCode"));
    }
}
