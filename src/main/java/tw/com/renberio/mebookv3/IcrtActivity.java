/*
 * An Android screen that shows one month of news items, keeps each month's list text in a local
 * SQLite-backed NewsDatabase, and stores per-item zip files and folders under one folder per year.
 * onCreate opens the database and picks the current month. It then either parses the cached list
 * or fetches it through DownloadTextTask. loadNewsItems fills the shared newsItems list, which
 * NewsAdapter draws. A tap either starts a DownloadTask or opens the item. The delete paths map
 * months back to item ids through the cached lists before removing files. selectedYear,
 * selectedMonth, monthComplete, downloadTasks and listTasks are shared by all these paths, and
 * onPostCreate runs a subscription-driven cleanup guarded by SharedPreferences flags.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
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
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;

/**
 * Every list load, download and delete in this screen works on the single selected year/month, and
 * paths are always built as root/<icrt string><year>/<id>.
 */
public class IcrtActivity extends AppCompatActivity {

    /**
     * Stays null if the layout has no list view, so every caller checks it before notifying.
     */
    private NewsAdapter adapter = null;
    /**
     * Rows of the selected month, cleared and refilled in place by loadNewsItems. For
     * non-subscribers each id carries a "_50" suffix, so the ids here can differ from the raw ids
     * in the cached XML.
     */
    private ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();

    /**
     * Set by the last successful loadNewsItems and written next to the month text by saveMonth. On
     * later visits it decides whether the cached copy may be used while online.
     */
    private boolean monthComplete = false;
    /**
     * Calendar year of the month on screen, starting at the current year in onCreate.
     */
    private int selectedYear;
    /**
     * One-based month, 1 to 12, converted from Calendar's zero-based MONTH.
     */
    private int selectedMonth;

    private TextView yearMonthView;

    private NewsDatabase database = null;

    /**
     * Running file downloads, looked up by item id. Entries are removed on success, failure, a
     * second tap, or cancelDownloads.
     */
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
    /**
     * Each DownloadTextTask adds itself in onPreExecute, so onDestroy can cancel it and close its
     * dialog.
     */
    private ArrayList<DownloadTextTask> listTasks = new ArrayList<DownloadTextTask>();
    /**
     * Enabled only while at least one row is checked; hasCheckedItems is re-evaluated after each
     * toggle.
     */
    private ImageButton deleteButton;

    /**
     * Linear scan that stops at the first checked row. It returns false for an empty list.
     */
    private boolean hasCheckedItems() {
        if (newsItems == null) return false;
        for (NewsItem item : newsItems) {
            if (item.checked)
                return true;
        }
        return false;
    }

    /**
     * Request code 1002 is matched in onActivityResult, which re-parses the cached month once the
     * subscription screen returns.
     */
    private void openSubscribe() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivityForResult(intent, 1002);
    }

    private void openSearch() {
        Intent intent = new Intent(this, IcrtNewsSearchActivity.class);
        startActivity(intent);
    }

    /**
     * The dialog offers two choices: everything, or a begin/end month range. On OK it cancels
     * downloads and hands the range to confirmDeleteRange, so nothing is removed until the second
     * dialog is accepted.
     */
    private void showClearNewsDialog() {
        LinearLayout layout = (LinearLayout)getLayoutInflater().inflate(R.layout.layout_clear_news, null);
        if(layout == null) return;

        // The range pickers start hidden because the initial radio choice is expected to be "all".
        // The listener below shows them for any other choice.
        final LinearLayout rangeLayout = (LinearLayout)layout.findViewById(R.id.layout_range);
        if(rangeLayout != null) {
            rangeLayout.setVisibility(View.GONE);
        }

        final RadioGroup radioGroup = (RadioGroup)layout.findViewById(R.id.radio_group1);
        if(radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    rangeLayout.setVisibility((R.id.radio_all == checkedId) ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Year pickers span 2018 to the current year, clamped up to 2018 if the clock is earlier.
        // maxMonth is the current month, one-based. For example, on a March 2024 date these are
        // maxYear 2024 and maxMonth 3.
        final Calendar calendar = Calendar.getInstance();
        final int maxYear = calendar.get(Calendar.YEAR) >= 2018 ? calendar.get(Calendar.YEAR) : 2018;
        final int startYear = 2018;
        final int maxMonth = calendar.get(Calendar.MONTH) + 1;

        final NumberPicker yearPickerBegin = (NumberPicker)layout.findViewById(R.id.year_picker_begin);
        final NumberPicker monthPickerBegin = (NumberPicker)layout.findViewById(R.id.month_picker_begin);

        final NumberPicker yearPickerEnd = (NumberPicker)layout.findViewById(R.id.year_picker_end);
        final NumberPicker monthPickerEnd = (NumberPicker)layout.findViewById(R.id.month_picker_end);

        if (yearPickerBegin != null) {
            yearPickerBegin.setMinValue(startYear);
            yearPickerBegin.setMaxValue(maxYear);
            yearPickerBegin.setValue(selectedYear);
            yearPickerBegin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Each change re-reads the unclamped current year. Picking that year caps the
                    // month at maxMonth, and any earlier year allows 12. For example, in March
                    // 2024, choosing 2024 gives a maximum of 3, while 2023 gives 12.
                    int maxYear = calendar.get(Calendar.YEAR);
                    int maxMonth = calendar.get(Calendar.MONTH) + 1;

                    if (monthPickerBegin != null) {
                        monthPickerBegin.setMaxValue((newVal != maxYear) ? 12 : maxMonth);
                    }
                    // The label is refreshed because the year changed and the month maximum may
                    // have moved with it.
                    updateYearMonthLabel(rangeLayout, R.id.year_picker_begin, R.id.month_picker_begin, R.id.text_begin_year_month);
                }
            });
        }

        if (monthPickerBegin != null) {
            monthPickerBegin.setMinValue(1);
            // Uses the same cap as the year listener, but for the initial selectedYear, so the
            // opening month range matches the year shown.
            monthPickerBegin.setMaxValue((maxYear == selectedYear) ? maxMonth : 12);
            monthPickerBegin.setValue(selectedMonth);
            monthPickerBegin.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateYearMonthLabel(rangeLayout, R.id.year_picker_begin, R.id.month_picker_begin, R.id.text_begin_year_month);
                }
            });
        }

        if (yearPickerEnd != null) {
            yearPickerEnd.setMinValue(startYear);
            yearPickerEnd.setMaxValue(maxYear);
            yearPickerEnd.setValue(selectedYear);
            yearPickerEnd.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int maxYear = calendar.get(Calendar.YEAR);
                    int maxMonth = calendar.get(Calendar.MONTH) + 1;

                    if (monthPickerEnd != null) {
                        monthPickerEnd.setMaxValue((newVal != maxYear) ? 12 : maxMonth);
                    }
                    updateYearMonthLabel(rangeLayout, R.id.year_picker_end, R.id.month_picker_end, R.id.text_end_year_month);
                }
            });
        }

        if (monthPickerEnd != null) {
            monthPickerEnd.setMinValue(1);
            // Same cap as for the begin picker, with the condition written the other way round.
            monthPickerEnd.setMaxValue((maxYear != selectedYear) ? 12 : maxMonth);
            monthPickerEnd.setValue(selectedMonth);
            monthPickerEnd.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    updateYearMonthLabel(rangeLayout, R.id.year_picker_end, R.id.month_picker_end, R.id.text_end_year_month);
                }
            });
        }

        // The labels are filled once here because the change listeners fire only on user edits,
        // not on the setValue calls above.
        TextView beginYearMonthTextView = (TextView)layout.findViewById(R.id.text_begin_year_month);
        if(beginYearMonthTextView != null && yearPickerBegin != null && monthPickerBegin != null) {
            int year = yearPickerBegin.getValue();
            int month = monthPickerBegin.getValue();

            beginYearMonthTextView.setText(String.format(Locale.getDefault(),getString(R.string.icrt_year_month_format), year, month));
        }

        TextView endYearMonthTextView = (TextView)layout.findViewById(R.id.text_end_year_month);
        if(endYearMonthTextView != null && yearPickerEnd != null && monthPickerEnd != null) {
            int year = yearPickerEnd.getValue();
            int month = monthPickerEnd.getValue();

            endYearMonthTextView.setText(String.format(Locale.getDefault(),getString(R.string.icrt_year_month_format), year, month));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_choose_clear_news);
        builder.setView(layout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                int startYear;
                int startMonth;
                int endYear;
                int endMonth;

                String msg;
                // Any radio id other than radio_all or radio_range returns without deleting.
                int checkedId = radioGroup.getCheckedRadioButtonId();
                if (R.id.radio_all == checkedId) {
                    // Downloads are cancelled here, before the confirmation dialog, so they stay
                    // cancelled even if the user then declines.
                    cancelDownloads();

                    // "All" spans January 2018 through December of the current year, clamped to
                    // 2018 like the pickers.
                    startYear = 2018;
                    startMonth = 1;
                    int today = calendar.get(Calendar.YEAR);
                    endYear = (today >= 2018) ? today : 2018;
                    endMonth = 12;

                    msg = getString(R.string.msg_confirm_delete_all_news);
                }
                else if (R.id.radio_range == checkedId) {
                    // If any of the four pickers is missing from the layout, the dialog closes
                    // without deleting and without cancelling downloads.
                    if (yearPickerBegin != null && monthPickerBegin != null && yearPickerEnd != null && monthPickerEnd != null) {
                        cancelDownloads();

                        startYear = yearPickerBegin.getValue();
                        startMonth = monthPickerBegin.getValue();
                        endYear = yearPickerEnd.getValue();
                        endMonth = monthPickerEnd.getValue();

                        msg = getString(R.string.msg_confirm_delete_selected_months_news);
                    }
                    else
                        return;
                }
                else
                    return;

                // The begin and end are not compared. If begin is later than end,
                // deleteNewsRange's loops run zero times; for example, 2020/05 to 2020/03 deletes
                // nothing.
                confirmDeleteRange(msg, startYear, startMonth, endYear, endMonth);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Decodes the stream as UTF-8 in 1024-char chunks until read returns -1. The reader is not
     * closed here; doInBackground closes the underlying stream.
     */
    private String readStream(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, "UTF-8");
        char[] rawBuffer = new char[1024];
        StringBuilder buffer = new StringBuilder();
        while (true) {
            int readSize = reader.read(rawBuffer);
            if (-1 == readSize)
                break;

            buffer.append(rawBuffer, 0, readSize);
        }

        return buffer.toString();
    }

    /**
     * Returns null for null or empty text. If parsing throws, it returns an empty list, so callers
     * skip both cases the same way. The ids are the raw ones from the XML, without any "_50"
     * suffix.
     */
    private ArrayList<String> parseNewsIds(String xmlText) {
        if (xmlText == null || xmlText.length() == 0)
            return null;

        ArrayList<String> newsIds = new ArrayList<String>();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            NewsListHandler handler = new NewsListHandler();
            xmlReader.setContentHandler(handler);
            InputSource inputSource = new InputSource(new StringReader(xmlText));
            xmlReader.parse(inputSource);

            ArrayList<ParsedNews> parsedNewsItems = handler.getItems();
            if (parsedNewsItems != null) {
                for (ParsedNews item : parsedNewsItems) {
                    newsIds.add(item.id);
                }
            }

        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return newsIds;
    }

    /**
     * Walks the range one month at a time. Only the first year starts at startMonth and only the
     * last year stops at endMonth. For example, 2018/11 to 2019/02 visits 2018/11, 2018/12,
     * 2019/01 and 2019/02. A month is cleared only if its list was cached in the database; files
     * of uncached months stay.
     */
    private void deleteNewsRange(int startYear, int startMonth, int endYear, int endMonth) {
        for (int year = startYear; year <= endYear; ++year) {
            int firstMonth = (year == startYear) ? startMonth : 1;
            int lastMonth = (year == endYear) ? endMonth : 12;

            String yearDir = String.format(Locale.getDefault(), "%s/%s%d", StorageHelper.getRootPath(this), getString(R.string.icrt), year);
            // A year with no folder has nothing to delete, so its database lookups are skipped.
            if (!FileUtils.exists(yearDir))
                continue;

            for (int m = firstMonth; m <= lastMonth; ++m) {
                // Database key such as "201902", the same key that saveMonth receives in
                // loadNewsList.
                String yearMonth = String.format("%04d%02d", year, m);

                CachedMonth cachedMonth = database.getMonth(yearMonth);
                if (cachedMonth == null)
                    continue;

                ArrayList<String> newsIds = parseNewsIds(cachedMonth.content);
                if (newsIds == null || newsIds.size() <= 0)
                    continue;

                for (String newsId : newsIds) {
                    // Both the plain id and its "_50" variant are removed, because the list shows
                    // the suffixed id to non-subscribers and files may exist under either name.
                    deleteNewsFiles(newsId, year);
                    deleteNewsFiles(newsId + "_50", year);
                }
            }
        }

        // The rows are redrawn so their download indicators and check buttons reflect the deleted
        // folders.
        if(adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Passes year, id and title as extras under the keys NewsYear, NewsID and NewsTitle.
     */
    private void openCatalog(int year, String newsId, String newsTitle) {
        Intent intent = new Intent(this, IcrtNewsCatalogActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("NewsYear", year);
        bundle.putString("NewsID", newsId);
        bundle.putString("NewsTitle", newsTitle);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Looks the pickers and label up inside the given layout, which is rangeLayout at every call.
     * If any of them is not found there, the label is left unchanged.
     */
    private void updateYearMonthLabel(LinearLayout layout, int yearPickerId, int monthPickerId, int textId) {
        if(layout == null) return;

        NumberPicker yearPicker = (NumberPicker)layout.findViewById(yearPickerId);
        NumberPicker monthPicker = (NumberPicker)layout.findViewById(monthPickerId);
        TextView textView = (TextView)layout.findViewById(textId);
        if(yearPicker != null && monthPicker != null && textView != null) {
            int year = yearPicker.getValue();
            int month = monthPicker.getValue();

            textView.setText(String.format(Locale.getDefault(),getString(R.string.icrt_year_month_format), year, month));
        }
    }

    /**
     * Removes <yearDir>/<id>.zip if it is a regular file, then the extracted <yearDir>/<id>
     * folder. A null id is ignored.
     */
    private void deleteNewsFiles(String newsId, int year) {
        if(newsId == null) return;

        String yearDir = String.format(Locale.getDefault(), "%s/%s%d", StorageHelper.getRootPath(this), getString(R.string.icrt), year);
        String fileName = String.format("%s/%s.zip", yearDir, newsId);
        if (FileUtils.isFile(fileName))
            FileUtils.delete(fileName);

        String newsDir = String.format(Locale.getDefault(), "%s/%s", yearDir, newsId);
        FileUtils.deleteDirectory(newsDir);
    }

    /**
     * Deletion runs only on OK. The five values are captured by the anonymous listener, which is
     * why they are not reassigned here.
     */
    private void confirmDeleteRange(String msg, int startYear, int startMonth, int endYear, int endMonth) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteNewsRange(startYear, startMonth, endYear, endMonth);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Counts an item as downloaded only when its folder exists. A zip file alone still shows as
     * not downloaded.
     */
    private boolean isNewsDownloaded(int year, String newsId) {
        String newsDir = String.format(Locale.getDefault(), "%s/%s%d/%s", StorageHelper.getRootPath(this), getString(R.string.icrt), year, newsId);
        return FileUtils.exists(newsDir);
    }

    /**
     * Adds a listener that, on success or failure, drops the task from downloadTasks and redraws
     * the list. Progress is not handled here because the task is given the progress bar itself.
     */
    private boolean toggleDownloadWithAdapter(int year, String newsId, ProgressBar progressBar, final NewsAdapter adapter) {
        if (newsId == null)
            return false;

        return toggleDownload(year, newsId, progressBar, new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(DownloadTask task) {
            }

            @Override
            public void onSuccess(DownloadTask task) {
                downloadTasks.remove(task);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(DownloadTask task) {
                downloadTasks.remove(task);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Acts as a toggle. If the id already has a task, that task is cancelled and removed, and the
     * method returns false. Otherwise it builds the download URL from the domain and id, creates
     * the year folder if needed, starts the task targeting <yearDir>/<id>.zip, and returns true.
     */
    private boolean toggleDownload(int year, String newsId, ProgressBar progressBar, DownloadTask.DownloadListener listener) {
        if (newsId == null)
            return false;

        DownloadTask existTask = findDownloadTask(newsId);
        if (existTask != null) {
            existTask.cancel(true);
            downloadTasks.remove(existTask);
            return false;
        } else {
            String uri = String.format(Locale.getDefault(), getResources().getString(R.string.url_download_icrt_file), getString(R.string.renberio_domain_name), newsId);
            String baseDirectory = String.format(Locale.getDefault(), "%s/%s%d", StorageHelper.getRootPath(this), getString(R.string.icrt), year);
            if (!FileUtils.exists(baseDirectory))
                FileUtils.makeDirs(baseDirectory);

            String fileName = String.format(Locale.getDefault(), "%s/%s.zip", baseDirectory, newsId);

            DownloadTask task = new DownloadTask(this, newsId, progressBar, listener);
            // THREAD_POOL_EXECUTOR lets several downloads run in parallel, whereas plain execute
            // would queue them one after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uri, fileName});

            downloadTasks.add(task);
            return true;
        }
    }

    /**
     * Matches ids case-insensitively and returns the first hit, or null when no task is running
     * for that id.
     */
    private DownloadTask findDownloadTask(String newsId) {
        for (DownloadTask task : downloadTasks) {
            if (task.getBookId().equalsIgnoreCase(newsId))
                return task;
        }
        return null;
    }

    /**
     * Reads the outer newsItems directly instead of a copy, so any change to that list must be
     * followed by notifyDataSetChanged.
     */
    public class NewsAdapter extends BaseAdapter {

        private final Context context;

        public NewsAdapter(Context context) {

            this.context = context;
        }

        @Override
        public int getCount() {
            return (newsItems != null) ? newsItems.size() : 0;
        }

        @Override
        public NewsItem getItem(int position) {
            return (newsItems != null) ? newsItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handlers work from the position instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            NewsItem item = getItem(position);
            if (item == null || item.id == null)
                return null;

            View itemView = convertView;
            if (itemView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                itemView = inflater.inflate(R.layout.list_cell_icrt_item, parent, false);
            }

            String newsDate;
            if (AdPolicy.isTrialBook(context, item.id)) {
                // For ids AdPolicy treats as trial, the three characters of the "_50" suffix are
                // skipped before taking the 8-digit date. For example, "x20190215_50" gives
                // "20190215", shown as "News 2019/02/15"; a plain id takes its last 8 characters.
                newsDate = item.id.substring(item.id.length() - "20180101".length() - 3, item.id.length() - 3);
            } else {
                newsDate = item.id.substring(item.id.length() - "20180123".length());
            }
            String text = (8 == newsDate.length()) ? String.format(Locale.getDefault(), "News %s/%s/%s", newsDate.substring(0, 4),
                    newsDate.substring(4, 6), newsDate.substring(6, 8)) : item.id;

            TextView titleLabel = (TextView) itemView.findViewById(R.id.textViewName);
            if (titleLabel != null) {
                titleLabel.setText(text);
            }

            ImageView iconView = (ImageView)itemView.findViewById(R.id.image_trial_icon);
            if(iconView != null) {
                iconView.setVisibility(AdPolicy.isTrialBook(context, item.id) ? View.VISIBLE : View.GONE);
            }

            // downloaded or not
            boolean downloaded = isNewsDownloaded(selectedYear, item.id);

            ImageView indicatorView = (ImageView)itemView.findViewById(R.id.image_news_indicator);
            if(indicatorView != null) {
                indicatorView.setBackgroundResource(downloaded ? R.drawable.icrt_bt_entera : R.drawable.icrt_bt_downloada);
            }

            ImageButton radioButton = (ImageButton)itemView.findViewById(R.id.btn_radio);
            if (radioButton != null) {
                int resId;
                // Only downloaded items can be checked for deletion. The others get a disabled
                // button and a separate image.
                if (downloaded) {
                    radioButton.setEnabled(true);
                    resId = item.checked ? R.drawable.icrt_bt_checkb : R.drawable.icrt_bt_checka;
                } else {
                    radioButton.setEnabled(false);
                    resId = R.drawable.icrt_bt_checkc;
                }

                radioButton.setBackgroundResource(resId);
                // The position is written into the tag on every bind because convertView rows are
                // reused for other positions.
                radioButton.setTag(position);

                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position from the tag at click time, so a reused row acts on
                        // the item it currently shows.
                        int pos = (int)v.getTag();

                        NewsItem adapterItem = getItem(pos);
                        if(adapterItem == null) return;

                        adapterItem.checked = !adapterItem.checked;
                        radioButton.setBackgroundResource(adapterItem.checked ? R.drawable.icrt_bt_checkb : R.drawable.icrt_bt_checka);
                        // After each toggle, the delete button state is recomputed over all rows,
                        // not just this one.
                        if(deleteButton != null)
                            deleteButton.setEnabled(hasCheckedItems());
                    }
                });
            }

            // If a download for this id is still running, the progress bar is handed to that task.
            // A reused row therefore shows progress for its own item and hides the bar otherwise.
            ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_downloading);
            if (progressBar != null) {
                DownloadTask task = findDownloadTask(item.id);
                if (task != null && !task.isCancelled()) {
                    task.bindProgressBar(progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
            return itemView;
        }
    }

    /**
     * Formats the header as year/month without zero-padding the month, for example "2019/2".
     */
    private void showYearMonth(int year, int month) {
        if (yearMonthView == null) return;

        String text = String.format(Locale.getDefault(), "%4d/%d", year, month);
        yearMonthView.setText(text);
    }

    /**
     * For trial items opened by a non-subscriber, a shared counter is increased on each open. The
     * notice appears when the count is 9, 17, 25 and so on: 9 % 8 == 1, while 1 is excluded by the
     * > 1 test. Every other open goes straight to the catalog.
     */
    private void openNews(int year, String newsId) {
        String newsTitle = formatNewsTitle(newsId);

        if (AdPolicy.isTrialBook(this, newsId) && !AppUtils.isSubscribed(this)) {
            int trialCount = MainActivity.incrementTrialCount(this);
            if (trialCount > 1 && 1 == trialCount % 8) {
                showSubscriptionNotice(year, newsId, newsTitle);
                return;
            }
        }
        openCatalog(year, newsId, newsTitle);
    }

    /**
     * The notice cannot be dismissed with back. "Subscribe" opens the subscription screen without
     * the catalog, while "Close" continues to the catalog.
     */
    private void showSubscriptionNotice(int year, String newsId, String newsTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_subscription_notice);
        builder.setCancelable(false);

        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSubscribe();
            }
        });

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openCatalog(year, newsId, newsTitle);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Visits every month from 2018 through the current year whose list is cached. With true it
     * removes only the "_50" files; with false it removes only the unsuffixed ones.
     */
    private void deleteTrialNews(boolean trialNewsOnly) {
        Calendar calendar = Calendar.getInstance();
        int startYear = 2018;
        int lastYear = calendar.get(Calendar.YEAR);
        lastYear = lastYear >= 2018 ? lastYear : 2018;

        for (int year = startYear; year <= lastYear; ++year) {
            String yearDir = String.format(Locale.getDefault(), "%s/%s%d", StorageHelper.getRootPath(this), getString(R.string.icrt), year);
            if (!FileUtils.exists(yearDir))
                continue;

            for (int m = 1; m <= 12; ++m) {
                String yearMonth = String.format("%04d%02d", year, m);

                CachedMonth cachedMonth = database.getMonth(yearMonth);
                if (cachedMonth == null)
                    continue;

                ArrayList<String> newsIds = parseNewsIds(cachedMonth.content);
                if (newsIds == null || newsIds.size() <= 0)
                    continue;

                for (String newsId : newsIds) {
                    if (trialNewsOnly) {
                        // Reassigning the loop variable changes only this iteration's copy, not
                        // the list returned by parseNewsIds.
                        newsId += "_50";
                    }
                    deleteNewsFiles(newsId, year);
                }
            }
        }
    }

    /**
     * Uses the same year and month limits as the range pickers. On OK, the chosen month's list
     * comes from the cache or the network, and the previous selection is restored if neither is
     * possible.
     */
    private void showYearMonthPicker(int year, int month) {
        RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_year_month, null);
        if(layout == null) return;

        final Calendar calendar = Calendar.getInstance();
        final int startYear = 2018;
        final int maxYear = calendar.get(Calendar.YEAR) >= 2018 ? calendar.get(Calendar.YEAR) : 2018;
        final int maxMonth = calendar.get(Calendar.MONTH) + 1;

        final NumberPicker yearPicker = (NumberPicker)layout.findViewById(R.id.year_picker);
        final NumberPicker monthPicker = (NumberPicker)layout.findViewById(R.id.month_picker);

        if (yearPicker != null) {
            yearPicker.setMinValue(startYear);
            yearPicker.setMaxValue(maxYear);
            yearPicker.setValue(year);
            yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int maxYear = calendar.get(Calendar.YEAR);
                    int maxMonth = calendar.get(Calendar.MONTH) + 1;

                    monthPicker.setMaxValue((newVal != maxYear) ? 12 : maxMonth);
                }
            });
        }

        if (monthPicker != null) {
            monthPicker.setMinValue(1);
            // Caps the opening month range when the passed year is the current one, matching what
            // the year listener does later.
            monthPicker.setMaxValue((year != maxYear) ? 12 : maxMonth);
            monthPicker.setValue(month);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_choose_news_month);
        builder.setView(layout);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if(yearPicker == null || monthPicker == null) return;

                int year = yearPicker.getValue();
                int month = monthPicker.getValue();
                // Picking the month already shown does nothing.
                if(year == selectedYear && month == selectedMonth) return;

                // The old selection is kept so it can be restored when the new month can't be
                // loaded offline.
                int currentYear = selectedYear;
                int currentMonth = selectedMonth;

                selectedYear = year;
                selectedMonth = month;
                String yearMonth = String.format(Locale.getDefault(), "%4d%02d", selectedYear, selectedMonth);

                showYearMonth(selectedYear, selectedMonth);
                CachedMonth cachedMonth = database.getMonth(yearMonth);

                // The cache is used only if it exists, is complete or the device is offline, and
                // parses. For example, an incomplete cached month while online is fetched again,
                // but while offline the cached copy is shown. A missing cache short-circuits, so
                // loadNewsItems is not called.
                if (cachedMonth == null || !(cachedMonth.complete || !AppUtils.isNetworkAvailable(IcrtActivity.this)) || !loadNewsItems(cachedMonth.content)) {
                    if (AppUtils.isNetworkAvailable(IcrtActivity.this)) {
                        loadNewsList(yearMonth);
                    } else {
                        AppUtils.showMessage(IcrtActivity.this, R.string.msg_icrt_no_network_connection);
                        selectedYear = currentYear;
                        selectedMonth = currentMonth;
                        showYearMonth(selectedYear, selectedMonth);
                    }
                } else {
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * On success, the list text is saved only when it parses, together with the monthComplete
     * value that parse just set. An empty parsed month shows a message. A failure shows a
     * connection message and leaves newsItems as they were.
     */
    private void loadNewsList(final String yearMonth) {
        if (yearMonth == null) return;

        String uriString = String.format(Locale.getDefault(), getString(R.string.url_get_icrt_news_list), getString(R.string.renberio_domain_name), yearMonth);
        new DownloadTextTask(this, new ResultCallback() {
            @Override
            public void onFailure() {
                AppUtils.showMessage(IcrtActivity.this, R.string.store_connection_fail);
            }

            @Override
            public void onSuccess(String result) {
                if (loadNewsItems(result)) {
                    database.saveMonth(yearMonth, result, monthComplete);

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    if (newsItems.size() == 0)
                        AppUtils.showMessage(IcrtActivity.this, R.string.msg_no_icrt_news_of_this_month);
                }
            }
        }).execute(uriString);
    }

    /**
     * Works like loadNewsList, except that when the fetched month has no items it steps back one
     * month, for example 2024/01 to 2023/12. That earlier month is tried from cache or through
     * loadNewsList, so the fallback goes back at most one month.
     */
    private void loadPreviousMonth(final String yearMonth) {
        if (yearMonth == null) return;

        String uriString = String.format(Locale.getDefault(), getString(R.string.url_get_icrt_news_list), getString(R.string.renberio_domain_name), yearMonth);
        new DownloadTextTask(this, new ResultCallback() {
            @Override
            public void onFailure() {
                AppUtils.showMessage(IcrtActivity.this, R.string.store_connection_fail);
            }

            @Override
            public void onSuccess(String result) {
                if (loadNewsItems(result)) {
                    database.saveMonth(yearMonth, result, monthComplete);

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                    if (newsItems.size() == 0) {
                        if (selectedMonth > 1) {
                            --selectedMonth;
                        } else {
                            selectedMonth = 12;
                            --selectedYear;
                        }

                        String newMonth = String.format(Locale.getDefault(), "%4d%02d", selectedYear, selectedMonth);
                        showYearMonth(selectedYear, selectedMonth);
                        CachedMonth cachedMonth = database.getMonth(newMonth);

                        boolean ok = (cachedMonth != null && (cachedMonth.complete || !AppUtils.isNetworkAvailable(IcrtActivity.this)) && loadNewsItems(cachedMonth.content));
                        if (ok) {
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }

                        if (!ok && AppUtils.isNetworkAvailable(IcrtActivity.this)) {
                            loadNewsList(newMonth);
                        }
                    }
                }
            }

        }).execute(uriString);
    }

    /**
     * Builds the same "News yyyy/mm/dd" title as NewsAdapter.getView. A null id gives an empty
     * string.
     */
    private String formatNewsTitle(String newsId) {
        if (newsId == null)
            return "";

        String newsDate;
        if (AdPolicy.isTrialBook(this, newsId)) {
            newsDate = newsId.substring(newsId.length() - "20180101".length() - 3, newsId.length() - 3);
        } else {
            newsDate = newsId.substring(newsId.length() - "20180101".length());
        }
        String text = (8 == newsDate.length()) ? String.format(Locale.getDefault(), "News %s/%s/%s", newsDate.substring(0, 4),
                newsDate.substring(4, 6), newsDate.substring(6, 8)) : newsId;

        return text;
    }

    /**
     * Subscribers get every parsed id. Others get only items flagged trial, stored under id +
     * "_50". The method returns false for empty input, a null item list or any parse exception.
     */
    private boolean loadNewsItems(String xmlData) {

        if (xmlData == null || xmlData.length() == 0)
            return false;

        boolean subscribed = AppUtils.isSubscribed(this);
        // The shared list is cleared before parsing, and the adapter told, so a failed parse
        // leaves it empty while the method returns false.
        newsItems.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader xmlReader = parser.getXMLReader();
            NewsListHandler handler = new NewsListHandler();
            xmlReader.setContentHandler(handler);
            InputSource inputSource = new InputSource(new StringReader(xmlData));
            xmlReader.parse(inputSource);

            ArrayList<ParsedNews> parsedNewsItems = handler.getItems();
            if (parsedNewsItems == null) return false;

            // loadNewsList and loadPreviousMonth pass monthComplete to saveMonth right after this call,
            // so it must be set before the method returns true.
            monthComplete = handler.getTotalCount() > 0;

            for (ParsedNews item : parsedNewsItems) {
                if(subscribed) {
                    NewsItem newsItem = new NewsItem();
                    newsItem.id = item.id;
                    newsItem.checked = false;
                    newsItems.add(newsItem);
                }
                else if(item.trial) {
                    NewsItem newsItem = new NewsItem();
                    newsItem.id = item.id + "_50";
                    newsItem.checked = false;
                    newsItems.add(newsItem);
                }
            }

            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Cancels and removes through the iterator, since removing from the list inside a for-each
     * loop would throw ConcurrentModificationException. It returns whether any task was running.
     */
    private boolean cancelDownloads() {
        boolean found = (downloadTasks.size() > 0);
        Iterator<DownloadTask> iterator = downloadTasks.iterator();
        while (iterator.hasNext()) {
            DownloadTask task = iterator.next();
            task.cancel(true);
            iterator.remove();
        }

        return found;
    }

    private void confirmDeleteSelected() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_delete_selected_news);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // Every running download is cancelled, not only those of checked rows, before the
                // files are deleted.
                cancelDownloads();
                deleteSelectedNews();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Uses selectedYear because the rows belong to the selected month. Rows are unchecked as they
     * are deleted, so afterwards none stay checked and the delete button is disabled.
     */
    private void deleteSelectedNews() {
        if(newsItems == null) return;

        for (int i = 0; i < newsItems.size(); ++i) {
            NewsItem item = newsItems.get(i);
            if(item == null) continue;

            if (item.checked) {
                item.checked = false;
                deleteNewsFiles(item.id, selectedYear);
            }
        }

        if (deleteButton != null)
            deleteButton.setEnabled(false);
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the subscription screen's result is handled, and resultCode is ignored. Re-parsing
        // the cached month lets a changed subscription decide which items appear. There is no
        // network fetch here, so a month without a cache is left as shown.
        if (1002 == requestCode) {
            if (adapter != null) {
                String yearMonth = String.format(Locale.getDefault(), "%4d%02d", selectedYear, selectedMonth);
                CachedMonth cachedMonth = database.getMonth(yearMonth);
                if (cachedMonth == null || !loadNewsItems(cachedMonth.content)) return;

                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icrt);

        // The database must be open before the month lookup below and before any list download
        // saves to it.
        database = new NewsDatabase(this, "icrtnews.sqlite");
        database.open();

        ListView listView = (ListView)findViewById(R.id.listview1);
        if(listView != null) {
            adapter = new NewsAdapter(this);
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NewsItem item = adapter.getItem(position);
                    if (item == null || item.id == null) return;

                    // A tap on a downloaded item opens it. Otherwise the tap starts or cancels
                    // that item's download, using the row's own progress bar.
                    if (isNewsDownloaded(selectedYear, item.id)) {
                        openNews(selectedYear, item.id);
                    } else {
                        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_downloading);
                        if (progressBar != null) {
                            toggleDownloadWithAdapter(selectedYear, item.id, progressBar, adapter);
                        }
                    }
                }
            });
        }

        ImageButton datePickerButton = (ImageButton)findViewById(R.id.btn_date);
        if(datePickerButton != null) {
            datePickerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showYearMonthPicker(selectedYear, selectedMonth);
                }
            });
        }

        yearMonthView = (TextView)findViewById(R.id.textViewYearMonth);

        // The screen always starts on the current month.
        Calendar calendar = Calendar.getInstance();
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH) + 1;

        String yearMonth = String.format(Locale.getDefault(), "%4d%02d", selectedYear, selectedMonth);
        showYearMonth(selectedYear, selectedMonth);

        CachedMonth cachedMonth = database.getMonth(yearMonth);

        // Uses the same cache rule as the month picker. On a miss while online, loadPreviousMonth
        // is used so that an empty current month falls back one month.
        boolean ok = (cachedMonth != null && (cachedMonth.complete || !AppUtils.isNetworkAvailable(this)) && loadNewsItems(cachedMonth.content));
        if(ok) {
            if(adapter != null)
                adapter.notifyDataSetChanged();
        }

        if (!ok && AppUtils.isNetworkAvailable(this)) {
            loadPreviousMonth(yearMonth);
        }

        ImageButton searchButton = (ImageButton)findViewById(R.id.bt_search);
        if(searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSearch();
                }
            });
        }

        ImageButton clearNewsButton = (ImageButton)findViewById(R.id.bt_clear);
        if(clearNewsButton != null) {
            clearNewsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showClearNewsDialog();
                }
            });
        }

        // Starts disabled because no row is checked yet.
        deleteButton = (ImageButton)findViewById(R.id.bt_delete_news);
        if(deleteButton != null) {
            deleteButton.setEnabled(false);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDeleteSelected();
                }
            });
        }

        ImageButton backButton = (ImageButton)findViewById(R.id.bt_back);
        if(backButton != null) {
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

        // Running file downloads are cancelled and removed from downloadTasks.
        cancelDownloads();
        // So are running list requests, whose dialogs are closed while their window still exists.
        for (DownloadTextTask task : listTasks) {
            task.cancel(true);
            task.progressDialog.dismiss();
        }
        // The database is closed last, after the tasks that could save to it were cancelled.
        if(database != null) {
            database.close();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs a cleanup tied to subscription state, with flags so each step happens once.
        // Subscribers lose the "_50" trial files once, and the all-delete flag is reset.
        // Non-subscribers reset the trial flag, and the unsuffixed files are deleted once more
        // than 7 whole days have passed since the stored epoch time.
        SharedPreferences pref = getSharedPreferences("IcrtActivity", MODE_PRIVATE);
        boolean deleteTrialNewsDone = pref.getBoolean("DeleteTrialNewsDone", false);
        boolean deleteAllNewsDone = pref.getBoolean("DeleteAllNewsDone", false);

        if(AppUtils.isSubscribed(this)) {
            if (!deleteTrialNewsDone) {
                deleteTrialNews(true);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DeleteTrialNewsDone", true);
                editor.apply();
            }

            // Resetting this flag lets the non-subscriber deletion run again if the subscription
            // later lapses.
            if (deleteAllNewsDone) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DeleteAllNewsDone", false);
                editor.apply();
            }
        }
        else {
            if(deleteTrialNewsDone) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("DeleteTrialNewsDone", false);
                editor.apply();
            }

            long epochMills = MainActivity.getEpochMills(this);

            // An epoch of zero or less, or a clock earlier than the epoch, skips both the deletion
            // and the warning.
            if(!deleteAllNewsDone && epochMills > 0) {
                long nowMillis = Calendar.getInstance().getTimeInMillis();
                if(nowMillis > epochMills) {
                    // Integer division into whole days. For example, 7 days 23 hours gives 7,
                    // which only warns, while 8 days gives 8 and triggers deletion.
                    long diff = (nowMillis - epochMills) / (1000 * 60 * 60 * 24);
                    if(diff > 7) {
                        deleteTrialNews(false);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean("DeleteAllNewsDone", true);
                        editor.apply();
                    }
                    else {
                        // The warning is shown once and then flagged, so later visits in the first
                        // 7 days stay silent.
                        boolean warning = pref.getBoolean("WarnDeleteAll", false);
                        if(!warning) {
                            AppUtils.showMessage(this, R.string.msg_warning_delete_all_news);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("WarnDeleteAll", true);
                            editor.apply();
                        }
                    }
                }
            }
        }
    }

    /**
     * onSuccess receives a non-empty response body; onFailure covers errors and empty bodies.
     */
    public interface ResultCallback {
        void onSuccess(String result);
        void onFailure();
    }

    /**
     * Fetches a URL's text with GET on a background thread while a spinner dialog is shown. The
     * result goes to the callback on the UI thread.
     */
    public class DownloadTextTask extends AsyncTask<String, Integer, String> {
        private Context context;
        private ProgressDialog progressDialog;
        /**
         * 0 means success, 1 a malformed URL, and 2 any other error, including a failed close.
         */
        private int status = 0;

        private ResultCallback callback;

        public DownloadTextTask(Context context, ResultCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... params) {
            String uri = params[0];

            InputStream is = null;
            String result = null;

            HttpURLConnection conn = null;
            try {

                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                // Reads time out after 10 seconds and connecting after 15 seconds.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");

                conn.setDoInput(true);
                conn.connect();

                // The code is read but not tested. For error statuses, getInputStream throws,
                // which lands in the status-2 branch.
                conn.getResponseCode();
                is = conn.getInputStream();

                // Reset to 0 only after the stream was obtained, just before the body is read.
                status = 0;
                result = readStream(is);
            } catch (MalformedURLException e) {
                status = 1;
                e.printStackTrace();
            } catch (Exception e) {
                status = 2;
                e.printStackTrace();
            } finally {
                if (conn != null)
                    conn.disconnect();

                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // A failed close marks the request failed even if the whole body was
                        // already read.
                        status = 2;
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onCancelled(String data) {
            // A cancelled task only closes its dialog; the callback is not called.
            progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String data) {
            progressDialog.dismiss();

            // An empty body counts as failure even with status 0, so onSuccess never receives
            // empty text.
            if (status != 0 || (data == null || data.length() == 0)) {
                if(callback != null) {
                    callback.onFailure();
                }
                return;
            }

            if(callback != null) {
                callback.onSuccess(data);
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the task is listed and its dialog
            // exists before any cancel in onDestroy can reach it.
            listTasks.add(this);
            progressDialog = new ProgressDialog(context);

            progressDialog.setMessage(getResources().getString(R.string.msg_news_list_downloading));
            progressDialog.setCancelable(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMax(100);
            progressDialog.show();
        }
    }
}
