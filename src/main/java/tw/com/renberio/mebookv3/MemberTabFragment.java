/*
 * Drives the member tab, which shows one of two layouts: an introduction page with sign-up and
 * log-in buttons, or, once an account is stored, a panel with study statistics, level badges, a
 * member photo and links to member web pages. Its state lives in several SharedPreferences files:
 * "MemberTag" holds the account and the last synced statistics, and "MemberPreferences" holds the
 * tip index and the binding-hint flags. onCreateView, the login callbacks and onActivityResult
 * load that state into fields, set pageState, then call updateLayoutState to switch layouts and
 * refreshStatistics to fill the panel. A pull to refresh offers to sync study records through
 * SyncTask, whose results come back through onSyncCompleted. While the fragment is resumed and
 * tips are enabled, a Handler chains runnables and animators that slide each tip in, hold it,
 * slide it out and pause, and onPause breaks that chain.
 */
package tw.com.renberio.mebookv3;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.BitmapUtils;
import tw.com.soyong.utility.FileUtils;

/**
 * Implements SyncTask.DataSyncListener so that it can pass itself to the SyncTask it starts and
 * receive the synced figures in onSyncCompleted.
 */
public class MemberTabFragment extends Fragment implements SyncTask.DataSyncListener {

    /**
     * Callbacks to the host: onResumed fires on every onResume, and onAccountChanged fires after a
     * login result or a login callback has stored a new account.
     */
    public interface MemberTabListener {
        void onResumed();

        void onAccountChanged();
    }

    /**
     * Chooses which of the two layouts updateLayoutState shows. WEBPAGE_AFTER_LOGIN also enables
     * pull-to-refresh and loads the member photo.
     */
    private enum PageState {
        WEBPAGE_INTRO,
        WEBPAGE_AFTER_LOGIN
    }

    /**
     * Set only through newInstance or setListener, so it is null when the framework recreates the
     * fragment with its no-argument constructor; every use checks for null first.
     */
    private MemberTabListener listener = null;
    private PageState pageState = PageState.WEBPAGE_INTRO;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView = null;
    private RelativeLayout introLayout = null;
    private LinearLayout afterLoginLayout = null;
    /**
     * Loaded from the "MemberTag" preferences or set by a login callback. uid goes into the member
     * page URLs, and uid with password is handed to SyncTask.
     */
    private String uid = null;
    private String nickname;
    private String password = null;
    /**
     * The page switches to WEBPAGE_AFTER_LOGIN in onCreateView only when this is true and uid and
     * password are both non-empty.
     */
    private boolean loggedIn = false;
    /**
     * Kept in the raw stored form: refreshStatistics slices it into date and time fields for
     * display, and confirmSyncStudyRecords passes it to AccountUtil.normalize.
     */
    private String syncTime = null;
    /**
     * These four counts are shown as plain integers by refreshStatistics and default to 0 when
     * nothing has been stored.
     */
    private int myMebooksCount;
    private int myFinishedBooksCount;
    private int myWordsCount;
    private int myFinishedWordsCount;
    /**
     * Comma-separated percentages, one entry per level (toeicPercentages holds a single value); a
     * badge is shown only for an entry equal to "100".
     */
    private String geptPercentages;
    private String ceecPercentages;
    private String toeicPercentages;
    /**
     * Tip texts from a string array resource, indexed by tipIndex; the marquee wraps back to the
     * first entry after the last.
     */
    private String[] tips;
    private RelativeLayout marqueeLayout = null;
    private TextView marqueeText = null;
    /**
     * Display width in pixels. The marquee parks the text just past the right edge at this offset
     * and centres it against this width.
     */
    private int screenWidth;
    /**
     * Gates the marquee chain. Both animator end listeners post the next step only while it is
     * true, so clearing it stops the cycle after the current step.
     */
    private boolean showingTips = false;
    /**
     * The most recent slide-in or slide-out animator, kept so that onPause can cancel whichever
     * one is running.
     */
    private ObjectAnimator tipAnimator = null;
    /**
     * Index of the tip to show next. It is restored from "MemberPreferences" and written back
     * after every slide-in, so a new fragment resumes the rotation where the last one stopped.
     */
    private int tipIndex = 0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment. The marquee runnables run there and touch views.
     */
    private Handler handler = new Handler();

    /**
     * Factory that attaches the host listener right after construction.
     */
    public static MemberTabFragment newInstance(MemberTabListener listener) {
        MemberTabFragment fragment = new MemberTabFragment();
        fragment.setListener(listener);
        return fragment;
    }

    /**
     * Builds the view, restores the tip index and the stored account, and may start a login from
     * the "MemberFragment" preferences. It then picks the page state and wires every button.
     * Buttons call startActivityForResult with request codes 1001 to 1003, which onActivityResult
     * handles.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_member, container, false);

        // Pull-to-refresh stays disabled on the intro page; updateLayoutState turns it on only for
        // the after-login page.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);
        if (null != swipeRefreshLayout) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped at once, so it does not track the sync. The
                    // confirmation dialog and the later success dialog are the only feedback.
                    swipeRefreshLayout.setRefreshing(false);
                    confirmSyncStudyRecords();
                }
            });
        }

        // The full display width, read once here, feeds the marquee offsets. It is not updated if
        // the display size changes while this view lives.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Restores the rotation position saved by the slide-in end listener.
        SharedPreferences preferences = getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
        tipIndex = preferences.getInt("MemberTipIndex", 0);

        Resources resources = getResources();
        tips = resources.getStringArray(R.array.member_page_tip);
        // A saved index can fall outside a shorter tip array, so it is clamped: a stored 7 with
        // five tips becomes 0.
        if ((tipIndex < 0) || (tipIndex >= tips.length)) {
            tipIndex = 0;
        }

        marqueeLayout = (RelativeLayout) rootView.findViewById(R.id.layout_marquee);
        marqueeText = (TextView) rootView.findViewById(R.id.textview_marquee);
        if (null != marqueeText) {
            marqueeText.setText(tips[tipIndex]);
            // The text starts just past the right edge, so it is off screen until animateTipIn
            // slides it in.
            marqueeText.setTranslationX(screenWidth);
        }

        // "MemberTag" holds the current account, and its statistics keys are the same ones
        // onSyncCompleted writes.
        SharedPreferences settings = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        uid = settings.getString("UidKey", null);
        password = settings.getString("PasswordKey", null);
        loggedIn = settings.getBoolean("IsLoggedIn", false);
        // The statistics are loaded only for a logged-in account; otherwise the counts keep their
        // default 0 and the percentage strings stay null.
        if (true == loggedIn) {
            settings.getString("Nickname", null);
            syncTime = settings.getString("SyncTime", null);
            myMebooksCount = settings.getInt("SyncMyMebooks", 0);
            myFinishedBooksCount = settings.getInt("SyncMyFinishedBooks", 0);
            myWordsCount = settings.getInt("SyncMyWords", 0);
            myFinishedWordsCount = settings.getInt("SyncMyFinishedWords", 0);
            geptPercentages = settings.getString("SyncGeptPercentages", null);
            ceecPercentages = settings.getString("SyncCeecPercentages", null);
            toeicPercentages = settings.getString("SyncToeicPercentages", null);
        } else {
            // Credentials kept in the "MemberFragment" preferences: clear the flag and log in once with them
            settings = getActivity().getSharedPreferences("MemberFragment", Context.MODE_PRIVATE);
            // The flag is cleared before the login starts, so this one-time login from
            // "MemberFragment" is not repeated on the next onCreateView, even if it fails.
            if (true == settings.getBoolean("IsLoggedIn", false)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("IsLoggedIn", false);
                editor.apply();

                String email = settings.getString("EmailKey", null);
                String password = settings.getString("PasswordKey", null);
                // Both values are needed to build the login URL; if either is missing, the flag is
                // still cleared and no login is tried.
                if ((null != email) && (null != password)) {
                    // Email and password are URL-encoded before being placed into the login URL
                    // format together with the service domain string.
                    String urlString = String.format(getString(R.string.url_email_log_in),
                            getString(R.string.renberio_domain_name), encodeQueryValue(email), encodeQueryValue(password));
                    loginWithEmail(urlString, email, password);
                }
            }
        }

        RelativeLayout layoutWebpage = (RelativeLayout) rootView.findViewById(R.id.layout_webpage);
        if (null != layoutWebpage) {
            introLayout = (RelativeLayout) layoutWebpage.findViewById(R.id.layout_web_intro);
            afterLoginLayout = (LinearLayout) layoutWebpage.findViewById(R.id.layout_web_after_login);

            // Defaults to the intro page. It switches only when both layouts exist, the stored
            // flag is set, and uid and password are both non-empty.
            pageState = PageState.WEBPAGE_INTRO;
            if (null != introLayout) {
                if (null != afterLoginLayout) {
                    if (loggedIn) {
                        if ((null != uid) && (uid.length() > 0)) {
                            if ((null != password) && (password.length() > 0)) {
                                pageState = PageState.WEBPAGE_AFTER_LOGIN;
                            }
                        }
                    }
                }
            }

            // Shows the chosen layout now. On the after-login page this also starts the photo
            // load.
            updateLayoutState();

            if (null != introLayout) {
                WebView introWebView = (WebView) introLayout.findViewById(R.id.webview_introduction);
                if (null != introWebView) {
                    // Loads a bundled asset page into the intro WebView with a transparent
                    // background, so the layout behind it shows through.
                    introWebView.loadUrl("file:///android_asset/member.html");
                    introWebView.setBackgroundColor(Color.TRANSPARENT);
                    introWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }

                Button btnSignIn = (Button) introLayout.findViewById(R.id.webpage_btn_sign_in);
                if (null != btnSignIn) {
                    btnSignIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), SignUpActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 1002 is answered in onActivityResult by a phone-number
                            // login with the credentials the sign-up screen returns.
                            startActivityForResult(intent, 1002);
                        }
                    });
                }

                Button btnLogIn = (Button) introLayout.findViewById(R.id.webpage_btn_log_in);
                if (null != btnLogIn) {
                    btnLogIn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // Request code 1001 is answered in onActivityResult by reloading the
                            // account that the login screen left in "MemberTag".
                            startActivityForResult(intent, 1001);
                        }
                    });
                }
            }

            if (null != afterLoginLayout) {
                // Filled even while the intro page is showing, so the hidden panel already holds
                // the stored figures if the page switches later.
                refreshStatistics();

                // Shared by the photo button and the member-center button. Each click reads a
                // fresh token and builds a member-center URL from uid and that token.
                View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String token = AccountHelper.getToken(getActivity());
                        // Without a token, the click does nothing.
                        if ((null == token) || (0 == token.length())) {
                            return;
                        }

                        Intent intent = new Intent(getActivity(), GenericWebActivity.class);
                        Bundle data = new Bundle();
                        String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_center),
                                getString(R.string.renberio_domain_name), uid, token);
                        data.putString("Title", getString(R.string.member_center));
                        data.putString("UrlAddress", urlString);
                        intent.putExtras(data);
                        startActivity(intent);
                    }
                };

                ImageButton btnMemberPhoto = (ImageButton) afterLoginLayout.findViewById(R.id.btn_member_photo);
                if (null != btnMemberPhoto) {
                    btnMemberPhoto.setOnClickListener(onClickListener);
                }

                Button btnMemberCenter = (Button) afterLoginLayout.findViewById(R.id.btn_member_center);
                if (null != btnMemberCenter) {
                    btnMemberCenter.setOnClickListener(onClickListener);
                }

                Button btnMyVocs = (Button) afterLoginLayout.findViewById(R.id.btn_my_vocs);
                if (null != btnMyVocs) {
                    btnMyVocs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same guard as the friends button: no uid, no page.
                            if ((null == uid) || (0 == uid.length())) {
                                return;
                            }

                            Intent intent = new Intent(getActivity(), GenericWebActivity.class);
                            Bundle data = new Bundle();
                            String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_my_words),
                                    getString(R.string.renberio_domain_name), uid);
                            data.putString("Title", getString(R.string.member_my_words));
                            data.putString("UrlAddress", urlString);
                            intent.putExtras(data);
                            startActivity(intent);
                        }
                    });
                }

                Button btnMyFriends = (Button) afterLoginLayout.findViewById(R.id.btn_my_friends);
                if (null != btnMyFriends) {
                    btnMyFriends.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if ((null == uid) || (0 == uid.length())) {
                                return;
                            }

                            Intent intent = new Intent(getActivity(), GenericWebActivity.class);
                            Bundle data = new Bundle();
                            String urlString = String.format(Locale.getDefault(), getString(R.string.url_member_my_friends),
                                    getString(R.string.renberio_domain_name), uid);
                            data.putString("Title", getString(R.string.member_center));
                            data.putString("UrlAddress", urlString);
                            intent.putExtras(data);
                            startActivity(intent);
                        }
                    });
                }

                Button btnVocTest = (Button) afterLoginLayout.findViewById(R.id.btn_voc_test);
                if (null != btnVocTest) {
                    btnVocTest.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // true asks the options screen to show its test notice. The returns
                            // through codes 1003 and 1004 call openVocTestOptions(false) instead.
                            openVocTestOptions(true);
                        }
                    });
                }
            }
        }

        return rootView;
    }

    /**
     * Copies the current fields into the after-login panel: four counts, the last opened book
     * title, the sync time, and the level badges. It does nothing if the panel is absent.
     */
    private void refreshStatistics() {
        if (null == afterLoginLayout) {
            return;
        }

        TextView textView = (TextView) afterLoginLayout.findViewById(R.id.textview_my_mebooks_number);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", myMebooksCount));
        }

        textView = (TextView) afterLoginLayout.findViewById(R.id.textview_my_finished_books_number);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", myFinishedBooksCount));
        }

        textView = (TextView) afterLoginLayout.findViewById(R.id.textview_my_words_number);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", myWordsCount));
        }

        textView = (TextView) afterLoginLayout.findViewById(R.id.textview_my_finished_words_number);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", myFinishedWordsCount));
        }

        textView = (TextView) afterLoginLayout.findViewById(R.id.textview_last_opened_book_name);
        if (null != textView) {
            // The title comes from the bookshelf's own preferences; if none is stored, the text
            // view is set to null and shows nothing.
            SharedPreferences prefs = getActivity().getSharedPreferences("BookshelfFragment", Context.MODE_PRIVATE);
            String lastOpenedBookTitle = prefs.getString("LastOpenBookName", null);
            textView.setText(lastOpenedBookTitle);
        }

        textView = (TextView) afterLoginLayout.findViewById(R.id.textview_last_sync_time);
        if (null != textView) {
            // Each field is printed with %d, so leading zeros are dropped: a month stored as "05"
            // shows as 5 and a minute "07" as 7. When syncTime is null or 8 characters or fewer,
            // the text view keeps its previous content.
            if ((null != syncTime) && (syncTime.length() > 8)) {
                // Sync time is stored as yyyyMMddHHmm...
                int year = 0;
                int month = 0;
                int day = 0;
                int hour = 0;
                int minute = 0;

                // The fields are parsed in order. If one part fails, the fields parsed before it
                // keep their values and the rest stay 0.
                try {
                    year = Integer.valueOf(syncTime.substring(0, 4));
                    month = Integer.valueOf(syncTime.substring(4, 6));
                    day = Integer.valueOf(syncTime.substring(6, 8));
                    hour = Integer.valueOf(syncTime.substring(8, 10));
                    minute = Integer.valueOf(syncTime.substring(10, 12));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                String stringValue = String.format(Locale.getDefault(), "%d-%d-%d %d:%d",
                        year, month, day, hour, minute);
                textView.setText(stringValue);
            }
        }

        // Each GEPT badge is hidden first and shown again only when its entry is present and
        // exactly "100". For example, "100,80,100" shows levels 1 and 3 and hides level 2. With a
        // null or empty string, the badges keep their current visibility.
        if ((null != geptPercentages) && (geptPercentages.length() > 0)) {
            ImageView imageView;
            String[] values = geptPercentages.split(",");

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_gept_level1);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                // compareTo returning 0 means exact string equality, so " 100" or "100.0" do not
                // count as complete.
                if ((values.length > 0) && (null != values[0]) && (0 == values[0].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_gept_level2);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 1) && (null != values[1]) && (0 == values[1].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_gept_level3);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 2) && (null != values[2]) && (0 == values[2].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Six CEEC badges follow the same rule as GEPT, at positions 0 to 5. Missing trailing
        // entries, as in "100,100", hide levels 3 to 6.
        if ((null != ceecPercentages) && (ceecPercentages.length() > 0)) {
            ImageView imageView;
            String[] values = ceecPercentages.split(",");

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_ceec_level1);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 0) && (null != values[0]) && (0 == values[0].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_ceec_level2);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 1) && (null != values[1]) && (0 == values[1].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_ceec_level3);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 2) && (null != values[2]) && (0 == values[2].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_ceec_level4);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 3) && (null != values[3]) && (0 == values[3].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_ceec_level5);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 4) && (null != values[4]) && (0 == values[4].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_ceec_level6);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((values.length > 5) && (null != values[5]) && (0 == values[5].compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

        }

        // TOEIC has one badge, and the whole string must equal "100".
        if ((null != toeicPercentages) && (toeicPercentages.length() > 0)) {
            ImageView imageView;

            imageView = (ImageView) afterLoginLayout.findViewById(R.id.image_toeic_level);
            if (null != imageView) {
                imageView.setVisibility(View.GONE);
                if ((null != toeicPercentages) && (0 == toeicPercentages.compareTo("100"))) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Receives the result of the SyncTask started in confirmSyncStudyRecords. It stores the
     * figures in "MemberTag", mirrors them into the fields, redraws the panel and confirms with a
     * dialog.
     */
    @Override
    public void onSyncCompleted(String syncTime, int myMebooks, int myFinishedBooks, int myWords, int myFinishedWords, String gept, String ceec, String toeic) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE).edit();
        // A sync time of 8 characters or fewer is ignored, so both the stored and the in-memory
        // previous time survive. All other values are overwritten unconditionally, including
        // nulls.
        if ((null != syncTime) && (syncTime.length() > 8)) {
            this.syncTime = syncTime;
            editor.putString("SyncTime", syncTime);
        }
        editor.putInt("SyncMyMebooks", myMebooks);
        editor.putInt("SyncMyFinishedBooks", myFinishedBooks);
        editor.putInt("SyncMyWords", myWords);
        editor.putInt("SyncMyFinishedWords", myFinishedWords);
        editor.putString("SyncGeptPercentages", gept);
        editor.putString("SyncCeecPercentages", ceec);
        editor.putString("SyncToeicPercentages", toeic);
        // apply writes to disk in the background. The fields below are set directly, so the redraw
        // does not wait for the write.
        editor.apply();

        // refreshStatistics reads only these fields, so they must be updated before it is called.
        myMebooksCount = myMebooks;
        myFinishedBooksCount = myFinishedBooks;
        myWordsCount = myWords;
        myFinishedWordsCount = myFinishedWords;
        geptPercentages = gept;
        ceecPercentages = ceec;
        toeicPercentages = toeic;
        refreshStatistics();

        // Not cancelable, so the user has to press OK to dismiss it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_data_sync_succeed);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Replaces any earlier listener. Passing null silences both callbacks.
     */
    public void setListener(MemberTabListener listener) {
        this.listener = listener;
    }

    /**
     * Handles four request codes: 1001 returns from login, 1002 from sign-up, 1003 from the voc
     * test options, and 1004 from the speed-up screen. Any result other than RESULT_OK is ignored,
     * except for 1004, which turns it into a sync prompt.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1001:    // Returned from LoginActivity
                // On success, the account is reloaded from "MemberTag" rather than from the
                // returned Intent, so what the login screen stored there is what gets shown.
                if (Activity.RESULT_OK == resultCode) {
                    loggedIn = true;

                    SharedPreferences settings = getActivity().getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
                    uid = settings.getString("UidKey", null);
                    password = settings.getString("PasswordKey", null);
                    settings.getString("Nickname", null);
                    syncTime = settings.getString("SyncTime", null);
                    myMebooksCount = settings.getInt("SyncMyMebooks", 0);
                    myFinishedBooksCount = settings.getInt("SyncMyFinishedBooks", 0);
                    myWordsCount = settings.getInt("SyncMyWords", 0);
                    myFinishedWordsCount = settings.getInt("SyncMyFinishedWords", 0);
                    geptPercentages = settings.getString("SyncGeptPercentages", null);
                    ceecPercentages = settings.getString("SyncCeecPercentages", null);
                    toeicPercentages = settings.getString("SyncToeicPercentages", null);

                    // Same ending as the login callbacks: switch the page, redraw the panel, then
                    // notify the host.
                    pageState = PageState.WEBPAGE_AFTER_LOGIN;
                    updateLayoutState();
                    refreshStatistics();

                    if (null != listener) {
                        listener.onAccountChanged();
                    }

                    // At most one binding hint is shown. The phone hint comes when no phone number
                    // is stored; the email hint comes only when a phone number exists but no
                    // email. Each hint is suppressed once its "MemberPreferences" flag, true by
                    // default, has been cleared.
                    String phoneNumber = settings.getString("PhoneNumberKey", null);
                    if ((null == phoneNumber) || (0 == phoneNumber.length())) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
                        if (prefs.getBoolean("MemberHintBindPhone", true)) {
                            showPhoneBindingHint();
                        }
                    } else {
                        String email = settings.getString("EmailKey", null);
                        if ((null == email) || (0 == email.length())) {
                            SharedPreferences prefs = getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
                            if (prefs.getBoolean("MemberHintBindEmail", true)) {
                                showEmailBindingHint();
                            }
                        }
                    }
                }
                break;

            // The sign-up screen returns the new phone number and password in the Intent extras,
            // and they are used at once to log in.
            case 1002:    // Returned from SignUpActivity, log in with the phone number
                if (Activity.RESULT_OK == resultCode) {
                    String password;
                    String encodedPhoneNumber;
                    String phoneNumber;
                    String urlString;

                    // Without an Intent, no login is attempted even though the result was
                    // RESULT_OK.
                    if (null != data) {
                        phoneNumber = data.getStringExtra("PhoneNumberKey");
                        password = data.getStringExtra("PasswordKey");

                        try {
                            // If UTF-8 encoding fails, the phone number becomes empty in the URL.
                            // Every Java platform is required to support UTF-8.
                            encodedPhoneNumber = URLEncoder.encode(phoneNumber, "utf-8");
                        } catch (UnsupportedEncodingException e) {
                            encodedPhoneNumber = "";
                            e.printStackTrace();
                        }

                        urlString = String.format(getString(R.string.url_phone_log_in),
                                getString(R.string.renberio_domain_name), encodedPhoneNumber, encodeQueryValue(password));
                        // The unencoded phone number and password go to the callback, which saves
                        // them through AccountHelper.
                        loginWithPhone(urlString, phoneNumber, password);
                    }
                }
                break;

            // When the options screen returns OK, the speed-up screen opens next, and its result
            // comes back as 1004.
            case 1003:
                if (Activity.RESULT_OK == resultCode) {
                    Intent speedupIntent = new Intent(getActivity(), MyWordsSpeedupActivity.class);
                    startActivityForResult(speedupIntent, 1004);
                }
                break;

            // OK loops back to the options screen without the notice. Any other result ends the
            // loop with a prompt to sync study records.
            case 1004:
                if (Activity.RESULT_OK == resultCode) {
                    openVocTestOptions(false);
                } else {
                    confirmSyncStudyRecords();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returns null for null input, so a missing value reaches String.format as the text "null". It
     * returns an empty string if UTF-8 encoding fails.
     */
    private static String encodeQueryValue(String value) {
        if (null == value) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Every voc test round trip passes through here. The result returns as code 1003, which can
     * lead to the speed-up screen and back again.
     */
    private void openVocTestOptions(boolean showTestNotice) {
        Intent intent = new Intent(getActivity(), VocTestOptionsActivity.class);
        intent.putExtra("ShowTestNotice", showTestNotice);
        startActivityForResult(intent, 1003);
    }

    /**
     * The runnables are removed by reference, so only steps posted by this fragment's own
     * showNextTipRunnable and hideTipRunnable fields are dropped.
     */
    @Override
    public void onPause() {
        super.onPause();

        // showingTips is cleared before the running slide is cancelled and the callbacks are
        // removed, so the cancelled slide's end posts nothing new.
        if (showingTips) {
            showingTips = false;
            if (null != tipAnimator)
                tipAnimator.cancel();
            handler.removeCallbacks(showNextTipRunnable);
            handler.removeCallbacks(hideTipRunnable);

            // The text is hidden, but marqueeLayout stays visible. The next onResume restarts the
            // cycle through showMarquee or hides it through hideMarquee.
            if (null != marqueeText) {
                marqueeText.clearAnimation();
                marqueeText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Notifies the host, then decides whether to run the tip marquee. The marquee starts afresh on
     * every resume from the tip stored in tipIndex.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (null != listener) {
            listener.onResumed();
        }

        // Both page states are accepted, so the flag follows the "ShowMemberTip" app setting,
        // which defaults to true.
        showingTips = false;
        if ((PageState.WEBPAGE_INTRO == pageState) || (PageState.WEBPAGE_AFTER_LOGIN == pageState)) {
            showingTips = getActivity().getSharedPreferences("AppSettingActivity", Context.MODE_PRIVATE).getBoolean("ShowMemberTip", true);
        }
        if (showingTips) {
            showMarquee();
        } else {
            hideMarquee();
        }
    }

    /**
     * Applies pageState to the two layouts and the refresh switch. On the after-login page it
     * shows the member photo from a local file, downloading the file first if it does not exist
     * yet.
     */
    private void updateLayoutState() {
        // Without both layouts there is nothing to toggle, so the page state has no visible
        // effect.
        if ((null == introLayout) || (null == afterLoginLayout)) {
            return;
        }

        String urlString;
        // The intro page disables pull-to-refresh, so a sync can only be started after login.
        if (PageState.WEBPAGE_INTRO == pageState) {
            introLayout.setVisibility(View.VISIBLE);
            afterLoginLayout.setVisibility(View.GONE);
            if (null != swipeRefreshLayout) {
                swipeRefreshLayout.setEnabled(false);
            }
        } else if (PageState.WEBPAGE_AFTER_LOGIN == pageState) {
            introLayout.setVisibility(View.GONE);
            afterLoginLayout.setVisibility(View.VISIBLE);
            if (null != swipeRefreshLayout) {
                swipeRefreshLayout.setEnabled(true);
            }

            // The photo is cached under the app's data path with a fixed file name from resources,
            // so it is shared by every account that logs in on this device.
            String directory = FileUtils.getDataPath(getActivity());
            final String photoPath = String.format("%s/%s", directory, getString(R.string.member_photo_file));
            if (!FileUtils.exists(photoPath)) {
                // No local photo yet: download it, then show it
                urlString = String.format(Locale.getDefault(), getString(R.string.url_member_get_my_photo),
                        getString(R.string.renberio_domain_name), uid);

                // Runs after PhotoDownloadTask finishes. It decodes the file the same way the
                // branch for an existing file does; a null bitmap leaves the button's current
                // image.
                PhotoDownloadTask.PhotoDownloadCallback callback = new PhotoDownloadTask.PhotoDownloadCallback() {
                    @Override
                    public void onPhotoDownloaded() {
                        ImageButton btnMemberPhoto = (ImageButton) afterLoginLayout.findViewById(R.id.btn_member_photo);
                        if (null != btnMemberPhoto) {
                            Bitmap bitmap;
                            // The photo is decoded against a 128 by 128 limit before it is placed
                            // on the button.
                            int maxWidth = 128;
                            int maxHeight = 128;

                            bitmap = BitmapUtils.decodeBitmap(photoPath, maxWidth, maxHeight);
                            if (null != bitmap) {
                                btnMemberPhoto.setImageBitmap(bitmap);
                            }
                        }
                    }
                };

                // The task receives the download URL and the target path as its two parameters, in
                // that order.
                PhotoDownloadTask photoDownloadTask = new PhotoDownloadTask(getActivity(), callback);
                String params[] = {urlString, photoPath};
                photoDownloadTask.execute(params);
            } else {
                // An existing cached file is reused without checking whether it belongs to the
                // current uid.
                ImageButton btnMemberPhoto = (ImageButton) afterLoginLayout.findViewById(R.id.btn_member_photo);
                if (null != btnMemberPhoto) {
                    Bitmap bitmap;
                    int maxWidth = 128;
                    int maxHeight = 128;

                    bitmap = BitmapUtils.decodeBitmap(photoPath, maxWidth, maxHeight);
                    if (null != bitmap) {
                        btnMemberPhoto.setImageBitmap(bitmap);
                    }

                }
            }
        }
    }

    /**
     * Logs in with a phone number through LoginTask and reports failures as messages. On success,
     * the page switches only when AccountHelper.saveAccount reports a change.
     */
    private void loginWithPhone(String urlString, final String phoneNumber, final String password) {
        LoginTask.LoginCallback callback = new LoginTask.LoginCallback() {
            @Override
            public void onError(String message) {
                AppUtils.showMessage(getActivity(), message);
            }

            @Override
            public void onErrorCode(int errorCode) {
                // Codes 30, 31 and 50 have their own messages. Any other code is shown inside a
                // generic message, for example a 99 formatted into msg_error_unknown_reason.
                String message = "";
                if (30 == errorCode) {
                    AppUtils.showMessage(getActivity(), R.string.msg_error_no_such_phone_number);
                } else if (31 == errorCode) {
                    AppUtils.showMessage(getActivity(), R.string.msg_error_password_mismatch);
                } else if (50 == errorCode) {
                    AppUtils.showMessage(getActivity(), R.string.msg_error_login_db_fail);
                } else {
                    message = String.format(Locale.getDefault(),
                            getString(R.string.msg_error_unknown_reason), errorCode);
                    AppUtils.showMessage(getActivity(), message);
                }
            }

            // The phone number and password saved are the ones the user typed, captured by the
            // enclosing method. The uid, nickname and email come from the server response, and the
            // server's phone number argument is not used.
            @Override
            public void onSuccess(String uid, String nickname, String accountPhoneNumber, String email) {
                boolean accountChanged = false;
                // If saveAccount returns false, the fields, page and listener are left untouched.
                if (AccountHelper.saveAccount(getActivity(), uid, password, phoneNumber, email, nickname)) {
                    accountChanged = true;
                }

                if (true == accountChanged) {
                    loggedIn = true;
                    MemberTabFragment.this.uid = uid;
                    MemberTabFragment.this.password = password;
                    MemberTabFragment.this.nickname = nickname;
                    // A phone login starts the panel from zero and null, since no synced
                    // statistics are loaded here. They change only after a sync.
                    myMebooksCount = 0;
                    myFinishedBooksCount = 0;
                    myWordsCount = 0;
                    myFinishedWordsCount = 0;
                    geptPercentages = null;
                    ceecPercentages = null;
                    toeicPercentages = null;

                    pageState = PageState.WEBPAGE_AFTER_LOGIN;
                    updateLayoutState();
                    refreshStatistics();

                    if (null != listener) {
                        listener.onAccountChanged();
                    }
                }
            }
        };

        LoginTask loginTask = new LoginTask(getActivity(), callback);
        loginTask.execute(urlString);
    }

    /**
     * Logs in with an email. On success it carries the statistics stored in "MemberFragment" over
     * to "MemberTag", then switches to the after-login page. It returns at once for a null URL.
     */
    private void loginWithEmail(String urlString, final String email, final String password) {
        if (null == urlString) {
            return;
        }

        LoginTask.LoginCallback callback = new LoginTask.LoginCallback() {
            @Override
            public void onError(String message) {
                AppUtils.showMessage(getActivity(), message);
            }

            // Every numeric error gets the same generic login-failure message with the code
            // inserted.
            @Override
            public void onErrorCode(int errorCode) {
                String message = String.format(Locale.getDefault(),
                        getString(R.string.msg_error_login_failure), errorCode);
                AppUtils.showMessage(getActivity(), message);
            }

            @Override
            public void onSuccess(String uid, String nickname, String phoneNumber, String accountEmail) {
                boolean accountChanged = false;

                if (AccountHelper.saveAccount(getActivity(), uid, password, phoneNumber, email, nickname)) {
                    accountChanged = true;
                }

                if (true == accountChanged) {
                    loggedIn = true;
                    MemberTabFragment.this.uid = uid;
                    MemberTabFragment.this.password = password;
                    MemberTabFragment.this.nickname = nickname;
                    SharedPreferences.Editor editor;
                    SharedPreferences sharedPreferences;
                    Activity activity = getActivity();

                    // With no activity attached, uid and password are still updated, but the
                    // statistics, page and listener are not.
                    if (null != activity) {
                        // Copy the stored study statistics into the member preferences
                        sharedPreferences = activity.getSharedPreferences("MemberFragment", Context.MODE_PRIVATE);
                        syncTime = sharedPreferences.getString("SyncTime", null);
                        myMebooksCount = sharedPreferences.getInt("SyncMyMebooks", 0);
                        myFinishedBooksCount = sharedPreferences.getInt("SyncMyFinishedBooks", 0);
                        myWordsCount = sharedPreferences.getInt("SyncMyWords", 0);
                        myFinishedWordsCount = sharedPreferences.getInt("SyncMyFinishedWords", 0);
                        geptPercentages = sharedPreferences.getString("SyncGeptPercentages", null);
                        ceecPercentages = sharedPreferences.getString("SyncCeecPercentages", null);
                        toeicPercentages = sharedPreferences.getString("SyncToeicPercentages", null);

                        // The copied values overwrite whatever sync data "MemberTag" held,
                        // including nulls and zeros when "MemberFragment" had none.
                        sharedPreferences = activity.getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
                        editor = sharedPreferences.edit();
                        editor.putString("SyncTime", syncTime);
                        editor.putInt("SyncMyMebooks", myMebooksCount);
                        editor.putInt("SyncMyFinishedBooks", myFinishedBooksCount);
                        editor.putInt("SyncMyWords", myWordsCount);
                        editor.putInt("SyncMyFinishedWords", myFinishedWordsCount);
                        editor.putString("SyncGeptPercentages", geptPercentages);
                        editor.putString("SyncCeecPercentages", ceecPercentages);
                        editor.putString("SyncToeicPercentages", toeicPercentages);
                        editor.apply();

                        pageState = PageState.WEBPAGE_AFTER_LOGIN;
                        updateLayoutState();
                        refreshStatistics();

                        if (null != listener) {
                            listener.onAccountChanged();
                        }
                    }
                }
            }
        };

        LoginTask loginTask = new LoginTask(getActivity(), callback);
        loginTask.execute(urlString);
    }

    /**
     * Asks before syncing. If the user accepts, it starts SyncTask with the account, the last sync
     * time and the stored email. The dialog is skipped unless the user is logged in and uid and
     * password are non-null; empty strings still pass.
     */
    private void confirmSyncStudyRecords() {
        if (loggedIn && (null != uid) && (null != password)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.msg_confirm_sync_study_resords);
            builder.setCancelable(false);
            // "Not now" only dismisses the dialog. Neither choice can be skipped by pressing back,
            // because the dialog is not cancelable.
            builder.setNegativeButton(R.string.not_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.setPositiveButton(R.string.sync_now,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            String timeString;
                            // Empty results from normalize and getEmail become null, so the task
                            // sees either a real value or null, never "".
                            timeString = AccountUtil.normalize(syncTime);
                            if ((null != timeString) && (0 == timeString.length())) {
                                timeString = null;
                            }

                            String emailString;
                            emailString = AccountUtil.getEmail(getActivity());
                            if ((null != emailString) && (0 == emailString.length())) {
                                emailString = null;
                            }

                            String urlString = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync),
                                    getString(R.string.renberio_domain_name));

                            // The raw syncTime goes to the constructor, while the normalized time
                            // and the email ride in the parameter array after the URL. The
                            // fragment itself is passed as the listener that receives the results.
                            SyncTask syncTask = new SyncTask(getActivity(), uid, password, syncTime, MemberTabFragment.this);
                            String params[] = {urlString, timeString, emailString};
                            syncTask.execute(params);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Opens the email editor in binding mode. This is started without a result code, so nothing
     * here reacts when it closes.
     */
    private void openEmailBinding() {
        Intent intent = new Intent(getActivity(), EditEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle data = new Bundle();
        data.putBoolean("IsBindingEmail", true);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Opens the phone number editor in binding mode, again without a result code.
     */
    private void openPhoneBinding() {
        Intent intent = new Intent(getActivity(), EditPhoneNumberActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle data = new Bundle();
        data.putBoolean("IsBindingPhone", true);
        intent.putExtras(data);
        startActivity(intent);
    }

    /**
     * Shows a custom dialog with three choices. Bind clears the hint flag and opens the email
     * editor, "next time" only dismisses so the hint can return after a later login, and "no more"
     * clears the flag without opening anything.
     */
    private void showEmailBindingHint() {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.layout_confirm_binding_email, null);

        if (null != view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.show();

            // The buttons are looked up on the dialog after show(), once the inflated view is part
            // of its window. Any button missing from the layout is simply left unwired.
            Button btnToBind = (Button)dialog.findViewById(R.id.btn_to_bind);
            if (null != btnToBind) {
                btnToBind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        disableEmailHint();
                        openEmailBinding();
                    }
                });
            }

            // The "MemberHintBindEmail" flag stays true here, so onActivityResult can offer the
            // hint again.
            Button btnHintNextTime = (Button)dialog.findViewById(R.id.btn_hint_next_time);
            if (null != btnHintNextTime) {
                btnHintNextTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            // Clearing the flag stops onActivityResult from offering the email hint again.
            Button btnNoMoreHint = (Button)dialog.findViewById(R.id.btn_no_more_hint);
            if (null != btnNoMoreHint) {
                btnNoMoreHint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        disableEmailHint();
                    }
                });
            }
        }
    }

    /**
     * The phone twin of showEmailBindingHint, with the same three choices acting on the
     * "MemberHintBindPhone" flag and the phone editor.
     */
    private void showPhoneBindingHint() {
        Activity activity = getActivity();
        LayoutInflater inflater = activity.getLayoutInflater();
        final RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.layout_confirm_binding_phone, null);

        if (null != view) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);
            final AlertDialog dialog = builder.create();
            dialog.show();

            Button btnToBind = (Button)dialog.findViewById(R.id.btn_to_bind);
            if (null != btnToBind) {
                btnToBind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        disablePhoneHint();
                        openPhoneBinding();
                    }
                });
            }

            Button btnHintNextTime = (Button)dialog.findViewById(R.id.btn_hint_next_time);
            if (null != btnHintNextTime) {
                btnHintNextTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            Button btnNoMoreHint = (Button)dialog.findViewById(R.id.btn_no_more_hint);
            if (null != btnNoMoreHint) {
                btnNoMoreHint.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        disablePhoneHint();
                    }
                });
            }
        }
    }

    /**
     * Read back by onActivityResult with a default of true, so only this write turns the email
     * hint off.
     */
    private void disableEmailHint() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("MemberHintBindEmail", false);
        editor.apply();
    }

    /**
     * The phone counterpart, read back by onActivityResult under "MemberHintBindPhone".
     */
    private void disablePhoneHint() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE).edit();
        editor.putBoolean("MemberHintBindPhone", false);
        editor.apply();
    }

    /**
     * Starts a marquee cycle. The current tip is loaded but kept invisible, and the first slide-in
     * is posted a moment later.
     */
    private void showMarquee() {
        marqueeText.setText(tips[tipIndex]);
        marqueeText.setVisibility(View.INVISIBLE);
        // Deferring the slide-in leaves time for the text to be laid out, because animateTipIn
        // reads the text's width to compute where it stops.
        handler.postDelayed(showNextTipRunnable, 100);
        if (null != marqueeLayout) {
            marqueeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides only the container. The Handler chain is not touched, so it stops only when
     * showingTips is false at the next end listener or when onPause removes it.
     */
    private void hideMarquee() {
        if (null != marqueeLayout) {
            marqueeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the current tip from the right edge to the centre over 3000 ms. When it ends, it
     * advances and saves tipIndex and, while showingTips is set, posts hideTipRunnable.
     */
    private void animateTipIn() {
        if (null == marqueeText) {
            return;
        }

        marqueeText.setVisibility(View.VISIBLE);
        // Resetting to the right edge makes each slide start from the same place, even after a
        // cancelled animation has left the text mid-screen.
        marqueeText.setTranslationX(screenWidth);

        float left;
        int width = marqueeText.getWidth();
        int length = screenWidth - width;
        int half = length / 2;
        left = width + half;
        // The slide-in ends with the tip centred on screen. With screenWidth 1080 and a text width
        // of 400, length is 680, half is 340 and left is 740, so translationX runs from 1080 to
        // 340 and leaves 340 pixels on each side. A text wider than the screen also ends centred:
        // with width 1200, length is -120, half is -60 and the text stops at -60, hanging 60
        // pixels past each edge.
        float offset[] = { screenWidth, screenWidth - left };
        ObjectAnimator animator = ObjectAnimator.ofFloat(marqueeText, "translationX", offset);
        animator.setDuration(3000);
        animator.setRepeatCount(0);
        // Decelerating, so the tip slows as it reaches its resting position.
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A detached fragment stops the chain here without advancing the index, so the
                // same tip is shown first next time.
                Activity activity = getActivity();
                if (null == activity) {
                    return;
                }

                // Wraps around: with three tips, index 2 becomes (2 + 1) % 3 = 0.
                tipIndex = (tipIndex + 1) % tips.length;

                SharedPreferences sharedPreferences = activity.getSharedPreferences("MemberPreferences", Context.MODE_PRIVATE);
                if (null == sharedPreferences) {
                    return;
                }

                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Saving at this point means a recreated fragment starts with the tip after the
                // one last slid in.
                editor.putInt("MemberTipIndex", tipIndex);
                editor.apply();

                // Both end listeners check showingTips before posting the next step. onPause clears
                // it before cancelling a running animator, so that animator schedules no other
                // step. One full cycle is 3000 in, 5000 shown, 3000 out and 2000 hidden,
                // which is 13000 ms per tip.
                if (true == showingTips) {
                    handler.postDelayed(hideTipRunnable, 5000);
                }
            }

            // Cancelling does nothing extra. For ObjectAnimator, cancel also calls onAnimationEnd,
            // which is why onPause clears showingTips before it cancels.
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        tipAnimator = animator;
        animator.start();
    }

    /**
     * Slides the tip from wherever it sits to just past the left edge over 3000 ms. At the end, it
     * loads the next tip invisibly and, while showingTips is set, posts the next slide-in after
     * 2000 ms.
     */
    private void animateTipOut() {
        if (null == marqueeText) {
            return;
        }

        // Starting from the current translation avoids a jump if the slide-in stopped early.
        float left = marqueeText.getTranslationX();
        // A translation of minus the text width puts the text's right edge at the screen's left
        // edge, fully out of view.
        float right = -marqueeText.getWidth();
        ObjectAnimator animator = ObjectAnimator.ofFloat(marqueeText, "translationX", left, right);
        animator.setDuration(3000);
        animator.setRepeatCount(0);
        // Accelerating, so the tip starts its exit slowly and leaves quickly, mirroring the
        // decelerating entry.
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Activity activity = getActivity();
                if (null != activity) {
                    // tipIndex already points past the tip that just left, so this loads the
                    // following tip while the view is invisible, ready for the next slide-in.
                    marqueeText.setText(tips[tipIndex]);
                    marqueeText.setVisibility(View.INVISIBLE);

                    if (true == showingTips) {
                        handler.postDelayed(showNextTipRunnable, 2000);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        tipAnimator = animator;
        animator.start();
    }

    /**
     * Posted by showMarquee after 100 ms and by the slide-out end listener after 2000 ms. onPause
     * removes it by reference, so it must stay a single field instance.
     */
    private Runnable showNextTipRunnable = new Runnable() {
        @Override
        public void run() {
            animateTipIn();
        }
    };

    /**
     * Posted by the slide-in end listener 5000 ms after a tip settles. onPause removes it by
     * reference, like showNextTipRunnable.
     */
    private Runnable hideTipRunnable = new Runnable() {
        @Override
        public void run() {
            animateTipOut();
        }
    };

}
