/*
 * Builds on HttpPostTask by giving it a PostCallback that reads the XML reply, and by overriding
 * doInBackground to assemble the form body on the worker thread before handing the URL and body to
 * the superclass. The member id, password and last sync time are fixed at construction. The
 * shelf's progress and the word records are read from the shared singletons only when the task
 * runs. On success the returned words are written through StudyStatsManager.storeWord before the
 * listener is called, so the listener already sees the merged records.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.widget.Toast;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;

/**
 * Syncs the member's study records with the server behind a progress dialog: HttpPostTask with
 * the body built from the member and the execute arguments. {@code execute(url, uploaded,
 * download)} (either may be null) posts {@code uid, pwd, synctime, uploaded, download} and the
 * study records (form-encoded): {@code books}, a line {@code bookId<TAB>progress} for each book on
 * the shelf (its test progress in percent, 100 = finished), and {@code words}, a line
 * {@code word<TAB>level<TAB>changed} for each word of StudyStatsManager. The reply
 * {@code <response><code>0</code><syncTime/><myMebooks/><myFinishedBooks/><myWords/>
 * <myFinishedWords/><gept/><ceec/><toeic/><words/></response>} carries the merged words back in the
 * same lines; they are stored in StudyStatsManager, then the rest goes to the listener. A refused
 * sync (code 30 no such member, 31 wrong password, ...) or a failed connection is shown here as a
 * toast, since the listener has no failure callback.
 */
public class SyncTask extends HttpPostTask {

    public interface DataSyncListener {
        void onSyncCompleted(String syncTime, int numberOfMyMebooks, int numberOfFinishedMebooks,
                             int numberOfMyWords, int numberOfFinishedWords,
                             String geptReadingPercentages, String ceecReadingPercentages, String toeicReadingPercentages);
    }

    private String uid;
    private String password;
    private String syncTime;
    private Context context;

    public SyncTask(final Context context, String uid, String password, String syncTime, final DataSyncListener listener) {
        super(context, context.getString(R.string.msg_please_wait), new PostCallback() {
            @Override
            public void onSuccess(String response) {
                // A parse failure is only logged; elements read before it stay in reply, and a
                // missing code element gives -1, which then counts as a refused sync.
                ReplyHandler reply = new ReplyHandler();
                try {
                    SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
                    XMLReader reader = parser.getXMLReader();
                    reader.setContentHandler(reply);
                    reader.parse(new InputSource(new StringReader(response)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any code but 0, including -1 for a missing or non-numeric code, ends here with a
                // toast showing the number; the words and the listener are left untouched.
                int code = reply.getInt("code", -1);
                if (code != 0) {
                    String message = String.format(Locale.getDefault(),
                            context.getString(R.string.msg_error_login_failure), code);
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    return;
                }
                StudyStatsManager studyStats = StudyStatsManager.getInstance();
                String words = reply.get("words");
                if (studyStats != null && words != null) {
                    // Only lines with exactly three tab-separated fields are stored, so a blank
                    // trailing line is skipped; for example "apple\t3\t123456" stores apple at
                    // level 3 with changed 123456.
                    for (String line : words.split("\n")) {
                        String[] fields = line.split("\t");
                        if (fields.length == 3)
                            studyStats.storeWord(fields[0], Integer.parseInt(fields[1]), Long.parseLong(fields[2]));
                    }
                }
                // Counts default to 0 and strings to null when the reply lacks their element.
                if (listener != null)
                    listener.onSyncCompleted(reply.get("syncTime"), reply.getInt("myMebooks", 0),
                            reply.getInt("myFinishedBooks", 0), reply.getInt("myWords", 0),
                            reply.getInt("myFinishedWords", 0), reply.get("gept"), reply.get("ceec"),
                            reply.get("toeic"));
            }

            @Override
            public void onError(int error) {
                // The error number is not shown; every connection failure gives the same message.
                Toast.makeText(context, R.string.generic_connection_failure, Toast.LENGTH_LONG).show();
            }
        });
        this.uid = uid;
        this.password = password;
        this.syncTime = syncTime;
        this.context = context;
    }

    /**
     * Null becomes an empty value, so the body always names every parameter; UTF-8 is always
     * supported, so the catch exists only for the checked exception.
     */
    private static String encode(String value) {
        try {
            return (value == null) ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Parameter 0: URL. Parameter 1: the converted last sync time. Parameter 2: the caller's
     * second value. Both may be missing or null.
     */
    @Override
    protected String doInBackground(String... strings) {
        // The length tests let execute be called with the URL alone; the missing values are then
        // sent empty.
        String uploaded = (strings.length > 1) ? strings[1] : null;
        String download = (strings.length > 2) ? strings[2] : null;
        String body = "uid=" + encode(uid) + "&pwd=" + encode(password) + "&synctime=" + encode(syncTime)
                + "&uploaded=" + encode(uploaded) + "&download=" + encode(download);
        StringBuilder books = new StringBuilder();
        Bookshelf bookshelf = Bookshelf.getInstance();
        if (bookshelf != null) {
            // One line per shelf book, for example "ABC\t40\n" for book ABC at 40 percent; the
            // whole block is then encoded as one value, so tabs and newlines travel as %09 and
            // %0A.
            for (BookItem book : bookshelf.getBooks())
                books.append(book.bookId).append('\t')
                        .append(TestCatalogActivity.getBookProgress(context, book.bookId)).append('\n');
        }
        StringBuilder words = new StringBuilder();
        StudyStatsManager studyStats = StudyStatsManager.getInstance();
        if (studyStats != null) {
            // getWords returns the records sorted by word, so the lines go out in that order.
            for (WordEntry entry : studyStats.getWords())
                words.append(entry.word).append('\t').append(entry.level).append('\t').append(entry.changed).append('\n');
        }
        body += "&books=" + encode(books.toString()) + "&words=" + encode(words.toString());
        // Only the URL and the built body are passed on; the other execute arguments have already
        // gone into the body.
        return super.doInBackground(strings[0], body);
    }

    /** Collects the text of each element of the reply by name. */
    private static class ReplyHandler extends TextXmlHandler {
        /**
         * One entry per element name, so a repeated name keeps its last value.
         */
        private Map<String, String> values = new HashMap<String, String>();

        String get(String name) {
            return values.get(name);
        }

        /**
         * Integer.parseInt(null) also throws NumberFormatException, so a missing element gives the
         * fallback too.
         */
        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(values.get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        @Override
        protected void onElement(String tag, String value) {
            values.put(tag, value);
        }
    }
}
