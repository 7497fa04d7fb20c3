/*
 * Shows the in-app message list stored in a MessageDatabase and pulls new messages from a server
 * when the network is available. onCreate opens the database, loads all rows into the messages
 * list that MessageAdapter draws, and starts FetchMessagesTask. The task downloads an XML document
 * and parses it with MessageXmlHandler. It inserts texts not already listed and saves the server's
 * receive date, which the next request carries. Tapping a row marks it read and opens it in a
 * WebView dialog, and edit mode shows a delete button on each row. The database stays open until
 * onDestroy, which also cancels the task.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;

public class AppMessagesActivity extends AppCompatActivity {
    private MessageDatabase database = null;
    /**
     * Read by MessageAdapter on every call; it is replaced wholesale from database.getAllMessages
     * after inserts and deletes, so the list on screen follows the database.
     */
    private ArrayList<Message2> messages = new ArrayList<>();
    private MessageAdapter messageAdapter;
    /**
     * When true, every row shows its delete button; the edit button toggles it and the rows redraw
     * through notifyDataSetChanged.
     */
    private boolean editMode = false;
    /**
     * Kept so onDestroy can cancel the download and dismiss its progress dialog.
     */
    private FetchMessagesTask fetchMessagesTask = null;

    /**
     * Decodes the whole stream as UTF-8 into one string, 1024 chars at a time, until read returns
     * -1 at end of stream.
     */
    private String readStream(InputStream stream) throws IOException {
        Reader reader = new InputStreamReader(stream, "UTF-8");
        final char[] rawBuffer = new char[1024];
        final StringBuilder buffer = new StringBuilder();
        int readSize;
        while ((readSize = reader.read(rawBuffer)) != -1) buffer.append(rawBuffer, 0, readSize);

        return buffer.toString();
    }

    /**
     * Changes only the in-memory copy and stops at the first matching id; the caller also updates
     * the database row and refreshes the adapter.
     */
    private void markAsRead(long aid) {
        for (Message2 oneItem : messages) {
            if (aid == oneItem.id) {
                oneItem.unread = 0;
                break;
            }
        }
    }

    /**
     * Checks for duplicates only in the in-memory list and ignores case, so "Hello" counts as
     * present when "hello" is stored.
     */
    private boolean containsMessage(String messageText) {
        if (messageText == null) return false;
        for (Message2 oneItem : messages) {
            if (messageText.equalsIgnoreCase(oneItem.text)) return true;
        }
        return false;
    }

    private void showMessageDialog(String message) {
        if (message == null || message.length() == 0) return;
        // 檢查連結
        int pos1 = message.indexOf("-----", 0);
        String linkURL = null;
        if (pos1 >= 0) {
            int leftPos1 = pos1 + 5;
            int pos2 = message.indexOf("-----", leftPos1);
            if (pos2 > 0) {
                linkURL = message.substring(leftPos1, pos2);
                String leftText1 = message.substring(0, pos1);
                // The doubled %% becomes a literal %, which gives width="35%" on the image.
                String newLink = String.format("<br><br><a href=\"%s\"><img src=\"menu_linka.png\" width=\"35%%\" ></a>", linkURL);
                String leftText2 = message.substring(pos2 + 5);
                message = leftText1 + newLink + leftText2;
            }
        }
        final AlertDialog dialog;
        WebView webView = null;
        RelativeLayout frameLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_webview, null);
        if (frameLayout != null) {
            message = AppUtils.toHtml(message, 120);
            webView = (WebView) frameLayout.findViewById(R.id.content_webview);
            // The asset base URL lets the relative image name menu_linka.png resolve against the
            // app's assets folder.
            webView.loadDataWithBaseURL("file:///android_asset/", message, "text/html", "utf-8", "");
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(frameLayout);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();
        dialog.show();
        if (webView != null) {
            // Any link tapped in the dialog opens in GenericWebActivity and closes the dialog;
            // returning true stops the WebView from loading the URL itself. The client is attached
            // after create because the handler captures the dialog in order to dismiss it.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent mIntent = new Intent(AppMessagesActivity.this, GenericWebActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("Title", getString(R.string.app_messages));
                    mBundle.putString("UrlAddress", url);
                    mIntent.putExtras(mBundle);
                    startActivity(mIntent);
                    dialog.dismiss();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_messages);

        database = new MessageDatabase(this);
        database.open();
        messages = database.getAllMessages();
        messageAdapter = new MessageAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(messageAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            View emptyView = findViewById(R.id.emptyElement);
            listView.setEmptyView(emptyView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    TextView textView = (TextView) view.findViewById(R.id.tv_message_text);
                    if (textView != null) {
                        // MessageAdapter.getView stores the row's message id as a Long tag on this
                        // text view; the cast unboxes it back to a long.
                        long aid = (long) textView.getTag();
                        if (database != null) {
                            // The message is reread from the database, not taken from the list, so
                            // the dialog shows the stored text and current read state.
                            Message2 oneItem = database.getMessage(aid);
                            if (oneItem != null) {
                                // The list, the database and the adapter are updated only when the
                                // row was unread, so tapping an already-read row writes nothing.
                                if (oneItem.unread != 0) {
                                    markAsRead(aid);
                                    database.markAsRead(aid);
                                    messageAdapter.notifyDataSetChanged();
                                }
                                showMessageDialog(oneItem.text);
                            }
                        }
                    }
                }
            });
        }
        // Without a connection the list shows only stored messages and no fetch starts.
        if (AppUtils.isNetworkAvailable(this)) fetchAppMessages();
        final ImageButton editButton = (ImageButton) findViewById(R.id.bt_edit);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editMode = !editMode;
                    editButton.setBackgroundResource(editMode ? R.drawable.bt_editoff : R.drawable.bt_edit);
                    messageAdapter.notifyDataSetChanged();
                }
            });
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fetchMessagesTask != null) {
            fetchMessagesTask.cancel(true);
            // progressDialog is created in onPreExecute, which runs when execute is called, so it
            // exists once the task has been started.
            fetchMessagesTask.progressDialog.dismiss();
        }
        if (database != null) database.close();
    }

    public void fetchAppMessages() {
        final String passKey = "AppMessagesActivity";
        final String keyName = "ReceiveDate";
        // "0" is sent as the date on the first run, before any receive date has been saved.
        final String defValue = "0";
        SharedPreferences settings = getSharedPreferences(passKey, Context.MODE_PRIVATE);
        String lastReceiveDate = settings.getString(keyName, defValue);
        // The URL template takes the package name and the last receive date as its two arguments.
        String urlText = String.format(getString(R.string.url_get_app_messages), getPackageName(), lastReceiveDate);
        fetchMessagesTask = new FetchMessagesTask(this);
        fetchMessagesTask.execute(urlText);
    }

    /**
     * Fetches over HTTP off the main thread, then parses and stores the result on the main thread.
     * As an inner class it reaches the activity's database, messages and adapter directly.
     */
    public class FetchMessagesTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private ProgressDialog progressDialog;
        /**
         * 0 means success, 1 a malformed URL, and 2 any other failure, including a failure to
         * close the stream; onPostExecute parses only on 0.
         */
        private int status = 0;
        private String lastReceiveDate;

        public FetchMessagesTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            String urlString = sUrl[0];
            InputStream strData = null;
            String result = null;
            HttpURLConnection conn = null;
            try {
                URL url = new URL(urlString);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(10000); // 10 seconds
                conn.setConnectTimeout(15000); // 15 seconds
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                // Reading the response code forces the request to complete. For error statuses
                // getInputStream then throws, which is caught as status 2.
                conn.getResponseCode();
                strData = conn.getInputStream();
                status = 0;
                result = readStream(strData);
            } catch (MalformedURLException e) {
                status = 1;
                e.printStackTrace();
            } catch (Exception e) {
                status = 2;
                e.printStackTrace();
            } finally {
                // The connection and the stream are released whether the read succeeded or not.
                if (conn != null) conn.disconnect();
                if (strData != null) {
                    try {
                        strData.close();
                    } catch (IOException e) {
                        status = 2;
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            String text = context.getResources().getString(R.string.msg_getting_app_messags);
            progressDialog.setMessage(text);
            // Being cancelable lets a back press close the spinner, but with no cancel listener
            // set that does not stop the download.
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected void onCancelled(String result) {
            // onPostExecute does not run after a cancel, so the spinner is dismissed here instead.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();
            int resId = R.string.msg_app_messages_connection_fail;
            boolean noError = false;
            // A failed or empty download skips parsing and falls through to the connection-failure
            // toast.
            if (status == 0 && result != null && result.length() != 0) {
                try {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser saxParser = factory.newSAXParser();
                    XMLReader xr = saxParser.getXMLReader();
                    // Resolve external entities to empty input
                    xr.setEntityResolver(new EntityResolver() {
                        @Override
                        public InputSource resolveEntity(String publicId, String systemId) {
                            // Every external entity resolves to empty text, so parsing never
                            // fetches a DTD or any other referenced resource.
                            return new InputSource(new StringReader(""));
                        }
                    });
                    MessageXmlHandler msgHandler = new MessageXmlHandler();
                    xr.setContentHandler(msgHandler);
                    // parsing
                    xr.parse(new InputSource(new StringReader(result)));
                    ArrayList<String> msgList = msgHandler.getMessages();
                    // A document with no messages returns here with no toast, and the saved
                    // receive date stays as it was.
                    if (msgList == null || msgList.size() == 0) return;
                    lastReceiveDate = msgHandler.getReceiveDate();
                    // All messages from one fetch share the same local receive date.
                    String rDate = AppUtils.currentDate();
                    boolean hasNewMessage = false;
                    for (int i = 0; i < msgList.size(); ++i) {
                        String msg = msgList.get(i);
                        // Empty texts and texts already in the list are skipped; a non-negative id
                        // from insertMessage counts as a successful insert.
                        if (msg != null && msg.length() > 0 && !containsMessage(msg)) {
                            if (database != null) {
                                long aid = database.insertMessage(msg, rDate);
                                if (aid >= 0) hasNewMessage = true;
                            }
                        }
                    }
                    // The receive date is saved only when something new was inserted, so a fetch
                    // that yields only duplicates sends the old date again next time.
                    if (hasNewMessage) {
                        if (database != null) {
                            messages = database.getAllMessages();
                        }
                        messageAdapter.notifyDataSetChanged();
                        try {
                            final String passKey = "AppMessagesActivity";
                            final String keyName = "ReceiveDate";
                            SharedPreferences settings = getSharedPreferences(passKey, Context.MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = settings.edit();
                            prefEditor.putString(keyName, lastReceiveDate);
                            prefEditor.apply();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    noError = true;
                } catch (Exception e) {
                    // Any parse or database exception shows the format-error toast instead of the
                    // connection one.
                    resId = R.string.msg_app_messages_format_error;
                }
            }
            if (!noError) AppUtils.showToast(context, resId);
        }
    }

    /**
     * Draws the activity's messages list. It reads the outer field on every call, so assigning a
     * new list and then calling notifyDataSetChanged is enough to refresh.
     */
    public class MessageAdapter extends BaseAdapter {
        private Context context;

        public MessageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (messages == null || messages.size() == 0) return 0;
            return messages.size();
        }

        @Override
        public Message2 getItem(int position) {
            if (messages == null || messages.size() == 0) return null;
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are recycled, so every piece of view state below is set on each call and not
            // only when the row is first inflated.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_cell_app_message, parent, false);
            }
            final Message2 item = getItem(position);
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.bt_message_delete);
            if (deleteButton != null) {
                deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // The id travels as a Long tag, so the click handler deletes the message that the
                // row shows at the time of the click, even after the row has been recycled.
                deleteButton.setTag(Long.valueOf(item.id));
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (database == null) return;
                        long aid = (long) v.getTag();
                        database.deleteMessage(aid);
                        // A delete reloads the whole list from the database instead of removing
                        // one entry.
                        messages = database.getAllMessages();
                        messageAdapter.notifyDataSetChanged();
                    }
                });
            }
            ImageView imageNew = (ImageView) view.findViewById(R.id.image_new_tip);
            if (imageNew != null) {
                // INVISIBLE keeps the icon's space for read rows, so the text stays in the same
                // place whether a row is read or unread.
                imageNew.setVisibility(item.unread != 0 ? View.VISIBLE : View.INVISIBLE);
            }
            TextView textView = (TextView) view.findViewById(R.id.tv_message_text);
            if (textView != null) {
                textView.setTag(Long.valueOf(item.id));
                // The list preview hides link markers; "Hi-----URL-----bye" shows as "Hibye". The
                // lazy match removes each marked pair separately, so text between two links stays
                // visible.
                String text = item.text.replaceAll("-----(.*?)-----", "");
                textView.setText(text);
                Typeface tf = item.unread != 0 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
                textView.setTypeface(tf);
            }
            return view;
        }
    }
}
