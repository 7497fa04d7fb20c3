/*
 * Runs the app's home screen: a top bar with member, bookshelf and bookstore tabs, each shown by
 * swapping its fragment into one content area, a slide-in drawer menu, and a Play Billing client
 * that restores one-time purchases or finds the active subscription plan. onCreate reads the login
 * and edition state, wires the buttons and starts the billing connection. onPostCreate then opens
 * the databases, shows the current tab and picks at most one start-up prompt. Subscription state,
 * purchase time, expiry and app time are kept in the "MainActivity" preferences through static
 * helpers that need only a Context, while member credentials live in "MemberTag". Most purchase
 * paths first require isSubscriptionEdition and billingReady, and both are settled before anything
 * reads them.
 */
package tw.com.renberio.mebookv3;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;

/**
 * Acts as the listener for the bookshelf fragment, the member tab fragment and SyncTask, so those
 * components report back through the overrides near the end of the class instead of holding their
 * own state.
 */
public class MainActivity extends AppCompatActivity
implements BookshelfFragment.Listener, MemberTabFragment.MemberTabListener, SyncTask.DataSyncListener {
    /**
     * memberUid, password and isLoggedIn are loaded from the "MemberTag" preferences in onCreate
     * and again in onAccountChanged. Password verification and data sync both require memberUid to
     * be present and non-empty.
     */
    private String memberUid = null;
    private String password;
    private boolean isLoggedIn;
    private String nickname;                    // 會員暱稱
    /**
     * Last server sync time, passed to SyncTask as is and, in normalized form, as the upload
     * argument; onSyncCompleted replaces it only when the server returns more than 8 characters.
     */
    private String syncTime = null;
    private LinearLayout topBar;                // 最上方的按鈕區域
    /**
     * Decides which fragment showCurrentTabFragment builds, which button groups setupTabLayouts
     * shows and which top-bar background is used; onCreate resets it to the member tab.
     */
    private TabType currentTab = TabType.TAB_MEMBER;
    private ImageButton logoutButton;
    private ImageButton editMemberButton;
    private ImageButton bookshelfDeleteButton;
    private ImageButton bookshelfClearButton;
    private ImageButton bookshelfSortButton;
    private ImageButton bookstoreSearchButton;
    private ImageButton bookstoreWantlistButton;
    /**
     * Asset file names copied into the data directory on first run; the subscription edition lists
     * only the first three, without the built-in book icons.
     */
    private String[] buildInAssets;             // 系統內建圖片名稱
    /**
     * Mirrors the bookshelf fragment's delete mode so the delete button image matches; leaving the
     * bookshelf tab while it is on toggles it off first.
     */
    private boolean bookshelfDeleteMode = false;
    private LinearLayout drawerMenu;
    private String[] drawerMenuItems;
    /**
     * Set true as soon as the open animation starts, but false only when the close animation ends.
     */
    private boolean drawerOpen;
    /**
     * Set before a rating dialog is shown and cleared by its dismiss listener; while true,
     * onPostCreate skips the other prompts and onResume skips the sync reminder.
     */
    private boolean ratingDialogShowing = false;
    /**
     * Read once in onCreate; it chooses the asset list, drawer menu items, button visibility,
     * top-bar images and whether subscription checks run at all.
     */
    private boolean isSubscriptionEdition;      // 訂閱版本
    /**
     * A book requested through onNewIntent is remembered here and opened only when the bookshelf
     * fragment reports its sub-tab through onBookshelfTabChanged, because the fragment does not
     * exist until that point.
     */
    private boolean hasPendingBook = false;     // 是否有待開啟的 Book
    private String pendingBookId;               // 待開啟的 Book ID
    private String pendingBookName;             // 待開啟的 Book 名稱
    private int pendingBookType;                // 待開啟的 Book 類型
    /**
     * All four databases are opened in onPostCreate and closed in onDestroy; they stay null before
     * onPostCreate runs.
     */
    private Bookshelf bookcaseDb = null;        // 書櫃
    private StudyStatsManager readingDb = null;           // 學習紀錄
    private DictionaryDatabase dictionaryDb = null;       // 字典
    private BookVersionDatabase bookversionDb = null; 	  // 書版控制
    private BillingClient billingClient = null;           // 付款用戶端
    /**
     * False until onBillingSetupFinished reports response 0 (OK), and false again after a
     * disconnect; every purchase query checks it first, because queries on an unconnected client
     * cannot succeed.
     */
    private boolean billingReady = false;                 // 付款用戶端就緒
    /**
     * Static, so it is shared across activity instances and readable from static helpers; it is
     * held in memory only and stays null until a subscription check or saveSubscription assigns
     * it.
     */
    private static String subscriptionProductId;          // 訂閱的產品 ID
    /**
     * Starts from the "BookCoverUrl" preference or a default resource, may be replaced by the
     * restore-purchases reply, and is passed to every new bookshelf or bookstore fragment.
     */
    private String bookCoverUrl = null;                   // 書櫃背景圖片網址
    /**
     * Preference key in the "MainActivity" file; once true, the rating dialog is no longer shown
     * every tenth launch.
     */
    private static final String NO_RATING_DIALOG_KEY = "NoRatingDialog";    // 不再顯示評分對話窗的 Key

    // 頁籤類型
    private enum TabType {
        TAB_MEMBER,         // 會員
        TAB_BOOKSHELF,      // 書櫃
        TAB_BOOKSTORE,      // 書店
    }

    // 內購項目變更時要執行的工作
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        // Billing calls this for purchase updates; results are ignored unless the response code is
        // 0 (OK) and a list is present, and each purchase is then passed to handlePurchase.
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            int responseCode = billingResult.getResponseCode();
            if (0 != responseCode)
                return;
            if (null == purchases)
                return;

            Iterator<Purchase> iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                handlePurchase(purchase);
            }
        }
    };

    // 查詢有效的訂閱資訊
    private static class QueryActiveSubscriptionsListener implements PurchasesResponseListener {
        /**
         * Both references are weak, so a pending query holds neither the activity nor the
         * callback; if either has been collected when the reply arrives, that part of the result
         * is dropped.
         */
        private WeakReference<MainActivity> parent;
        private WeakReference<SubscriptionCallback> callback;

        QueryActiveSubscriptionsListener(MainActivity activity, SubscriptionCallback subscriptionCallback) {
            parent = new WeakReference<MainActivity>(activity);
            callback = new WeakReference<SubscriptionCallback>(subscriptionCallback);
        }

        /**
         * A non-OK response reports onFailure right away; otherwise the purchase list goes to
         * checkSubscriptionStatus, which picks the plan and calls the callback itself.
         */
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            // 取得查詢結果
            int responseCode = billingResult.getResponseCode();
            if (0 != responseCode) {
                if (null != callback.get())
                    callback.get().onFailure();
                return;
            }
            MainActivity activity = parent.get();
            if (null != activity)
                activity.checkSubscriptionStatus(purchases, callback.get());
        }
    }

    // 關閉抽屜式功能表
    private void closeDrawerMenu() {
        // Returns early when the drawer is missing or hidden. Otherwise it slides the drawer one
        // full screen width to the left and clears drawerOpen in the end callback; visibility
        // stays VISIBLE, so the next close call animates again.
        if (null == drawerMenu)
            return;
        if (View.VISIBLE != drawerMenu.getVisibility())
            return;
        Display display = getWindowManager().getDefaultDisplay();
        final Point screenPoint = new Point();
        display.getSize(screenPoint);
        // A negative x of the full display width puts the drawer's left edge one screen left of
        // the view, so it is entirely off screen; a 1080-pixel-wide display gives -1080.
        int gotoX = -screenPoint.x;
        drawerMenu.animate().translationX(gotoX).setListener(
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        drawerOpen = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    // 會員登出
    private void showLogoutConfirm() {
        // Only a logged-in member sees this; confirming moves on to the sync question, while
        // cancelling leaves the session untouched.
        if (!isLoggedIn)
            return;
        // 提示會員登出確認
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_logout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 隨即詢問是否要先同步資料
                showSyncBeforeLogout();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 登出前確認是否要先同步資料
    private void showSyncBeforeLogout() {
        // Both buttons end in clearMemberSession, so the member is logged out whichever is chosen.
        // The sync button first starts a SyncTask with the credentials still held in the fields,
        // because clearing the session afterwards does not change the values already given to the
        // task.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_sync_before_logout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (isLoggedIn) {
                    // Empty strings are turned into null so SyncTask receives either a real value
                    // or null, never ""; the same is done for the account email used as the
                    // download argument.
                    String uploaded = AccountUtil.normalize(syncTime);
                    if ((null != uploaded) && (0 == uploaded.length()))
                        uploaded = null;
                    String download = AccountUtil.getEmail(MainActivity.this);
                    if ((null != download) && (0 == download.length()))
                        download = null;
                    Locale locale = Locale.getDefault();
                    String url = String.format(locale, getString(R.string.url_new_data_sync), getString(R.string.renberio_domain_name));
                    SyncTask task = new SyncTask(MainActivity.this, memberUid, password, syncTime, MainActivity.this);
                    task.execute(url, uploaded, download); // 要求同步資料
                }
                // 無論如何，還是要登出
                clearMemberSession();
            }
        });
        builder.setNegativeButton(R.string.msg_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 登出
                clearMemberSession();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 清除會員資訊
    private void clearMemberSession() {
        // Resets the in-memory login state, hides the logout and edit buttons and refreshes the
        // greeting to the generic welcome before the stored values are cleared.
        isLoggedIn = false;
        nickname = null;
        password = null;
	    if (null != logoutButton)
		    logoutButton.setVisibility(View.GONE);
        if (null != editMemberButton)
            editMemberButton.setVisibility(View.GONE);
        updateGreeting();
        // Writes the same "MemberTag" keys that onCreate and onAccountChanged read, so a later
        // launch also starts logged out; apply() saves in the background.
        SharedPreferences.Editor editor = getSharedPreferences("MemberTag", MODE_PRIVATE).edit();
        editor.putString("UidKey", null);
        editor.putString("PasswordKey", null);
        editor.putBoolean("IsLoggedIn", false);
        editor.apply();
        // 檢查會員相片檔案
        String filename = String.format("%s/%s", FileUtils.getDataPath(this), getString(R.string.member_photo_file));
        if (FileUtils.exists(filename))
            FileUtils.delete(filename);
        // 重新顯示會員資訊
        if (TabType.TAB_MEMBER == currentTab)
            showCurrentTabFragment();
    }

    // 顯示身份驗證對話窗
    private void showVerifyPasswordDialog() {
        // Asks for the current password before opening the member editor; the server checks it and
        // replies with the member's details, which are passed on to MemberInfoActivity.
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_verify_password, null);
        if (null == layout)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        // The dialog is shown before its buttons are looked up inside the inflated layout; the
        // transparent window background lets the layout's own shape show.
        final AlertDialog dialog = builder.create();
        dialog.show();
        Window window = dialog.getWindow();
        if (null != window)
            window.setBackgroundDrawableResource(android.R.color.transparent);
        final EditText text = (EditText) layout.findViewById(R.id.edit_input_password);
        if (null != text)
            text.requestFocus();
        Button button = (Button) layout.findViewById(R.id.btn_cancel);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        button = (Button) layout.findViewById(R.id.btn_next);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null == text)
                        return;
                    // The password is trimmed; an empty entry shows a toast and leaves the dialog
                    // open so the member can type again.
                    String password = text.getText().toString().trim();
                    if (0 == password.length()) {
		                AppUtils.showToast(MainActivity.this, R.string.member_please_input_password);
                        return;
                    }
                    // Without a stored member id there is no account to check against, so the
                    // click does nothing.
                    if ((null == memberUid) || (0 == memberUid.length()))
                        return;
    	            // The member id goes into the URL and the password into the POST body as
    	            // "pwd=...", which CreateMemberTask sends.
    	            String url = String.format(getString(R.string.url_verify_member_password),
                                               getString(R.string.renberio_domain_name), memberUid);
    	            String options = String.format("pwd=%s", password);
    	            CreateMemberTask.CreateMemberCallback callback = new CreateMemberTask.CreateMemberCallback() {
    	                @Override
    	                public void onSuccess(String response) {
    	                    // 解析服務端回應
    	                    int resultCode = -1;
    	                    // Nickname, phone and email stay null if parsing fails; resultCode
    	                    // stays -1 in that case, which the check below treats as a wrong
    	                    // password.
    	                    String nick = null;
    	                    String email = null;
    	                    String phone = null;
    	                    try {
    	                        SAXParserFactory spf = SAXParserFactory.newInstance();
    	                        SAXParser sp = spf.newSAXParser();
    	                        XMLReader xr = sp.getXMLReader();
    	                        MemberInfoXmlHandler handler = new MemberInfoXmlHandler();
    	                        xr.setContentHandler(handler);
    	                        xr.parse(new InputSource(new StringReader(response)));
    	                        resultCode = handler.getResultCode();
    	                        nick = handler.getNickname();
    	                        phone = handler.getPhoneNo();
    	                        email = handler.getEmail();
    	                    }
    	                    catch (Exception e) {
    	                        e.printStackTrace();
    	                    }
    	                    // Only result code 1 counts as a match; on any other value the dialog
    	                    // stays open for another try, whereas a connection failure closes it.
    	                    if (1!= resultCode) {
    	   		                AppUtils.showToast(MainActivity.this, R.string.msg_input_password_error);
    	                        return;
    	                    }
    	                    // 關閉身份驗證對話窗
    	                    dialog.dismiss();
    	                    // 開啟編輯會員頁面
		                    openMemberInfo(nick, phone, email, password);
    	                }
    	                @Override
    	                public void onFailure() {
    	                    dialog.dismiss();
    	   	                AppUtils.showToast(MainActivity.this, R.string.generic_connection_failure);
    	                }
    	            };
	            	CreateMemberTask task = new CreateMemberTask(MainActivity.this, callback, getString(R.string.msg_verifying_password));
	            	task.execute(url, options);
                }
            });
        }
    }

    // 填入系統內建的 GEPT、CEEC 和 TOEIC 歷屆考題
    private void fillGeptCeecToeic() {
        // Skips the task only when the study database exists and holds no records; when readingDb
        // is null or has records, GeptCeecToeicTask runs and its completion is ignored.
        if ((null != readingDb) && (0 == readingDb.getCount())) {
            // 無學習紀錄時，無須執行
            return;
        }
        GeptCeecToeicTask task = new GeptCeecToeicTask(this, new GeptCeecToeicTask.Callback() {
            @Override
            public void onDone() {
                // 目前毋須回報結果
            }
        });
        task.execute();
    }

    // 取得最後開啟的 id
    private String getLastOpenBookId() {
        // Reads the same "BookshelfFragment" preference file and key that openLastBook uses; null
        // means no book has been opened yet, which disables the resume button.
        SharedPreferences prefs = getSharedPreferences("BookshelfFragment", MODE_PRIVATE);
        String result = prefs.getString("LastOpenBookID", null);
        return result;
    }

    // 取得伺服端目前的 Epoch 時間
    private void syncServerEpochTime() {
        // Fetches the server clock as JSON; any parse failure or empty "epochtime" leaves the
        // saved app time unchanged, and network errors are ignored.
        String url = getString(R.string.url_get_server_epoch_time);
        UrlFetchTask task = new UrlFetchTask(MainActivity.this, false, new UrlFetchTask.FetchCallback() {
            @Override
            public void onSuccess(String response) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                String epochTime = null;
                if (null != jsonObject) {
                    try {
                        epochTime = jsonObject.getString("epochtime");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if ((null != epochTime) && (epochTime.length() > 0)) {
                    long milliseconds = 0;
                    try {
                        milliseconds = Long.parseLong(epochTime);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The server value is in seconds and is stored in milliseconds, so "1234" is
                    // saved as 1234000; an unparsable number stays 0 and is saved as 0, which
                    // getAppTime treats as not recorded.
                    long epochMills = milliseconds * 1000;
                    // 紀錄 App 時間
                    saveAppTime(MainActivity.this, epochMills);
                }
            }
            @Override
            public void onError() {
                // 略過
            }
        });
        task.execute(url);
    }

    // 取得訂閱項目的產品 ID
    public static String getSubscriptionProductId() {
        // Returns the in-memory plan id, null until a subscription check or saveSubscription has
        // set it this process.
        return (subscriptionProductId);
    }

    // 變更為指定的標籤
    private void setupTabButtons() {
        // For each tab button it first highlights the button if that tab is current, then installs
        // a click handler. Each handler switches currentTab, resets all tab images, highlights its
        // own button, sets the top-bar image and rebuilds the content fragment; a click on the
        // current tab does nothing.
        ImageButton button = (ImageButton) findViewById(R.id.btn_tab_member);
        if (null != button) {
            if (TabType.TAB_MEMBER == currentTab) {
                resetTabBackgrounds();
                button.setBackgroundResource(R.drawable.home_bt_memberb);
                // 版型會員按鈕色
                if (isSubscriptionEdition)
                    topBar.setBackgroundResource(R.drawable.home_bar1);
                else
                    topBar.setBackgroundResource(R.drawable.bg_home_member1a);
            }
            // The button variable is reused for the next tab, so each handler captures its own
            // button through a final copy.
            final ImageButton tmp = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Delete mode belongs to the bookshelf fragment, so it is switched off before
                    // leaving the bookshelf; the bookstore handler does the same.
                    if (TabType.TAB_BOOKSHELF == currentTab) {
                        if (bookshelfDeleteMode)
                            toggleBookshelfDelete();
                    }
                    if (TabType.TAB_MEMBER == currentTab)
                        return;
                    currentTab = TabType.TAB_MEMBER;
                    resetTabBackgrounds();
                    tmp.setBackgroundResource(R.drawable.home_bt_memberb);
                    // 版型會員按鈕色
                    if (isSubscriptionEdition)
                        topBar.setBackgroundResource(R.drawable.home_bar1);
                    else
                        topBar.setBackgroundResource(R.drawable.bg_home_member1a);
                    showCurrentTabFragment();
                }
            });
        }
        button = (ImageButton) findViewById(R.id.btn_tab_bookshelf);
        if (null != button) {
            if (TabType.TAB_BOOKSHELF == currentTab) {
                resetTabBackgrounds();
                button.setBackgroundResource(R.drawable.home_bt_bookshelfb);
                // 版型書櫃按鈕色
                if (isSubscriptionEdition)
                    topBar.setBackgroundResource(R.drawable.home_bar1);
                else
                    topBar.setBackgroundResource(R.drawable.bg_home_shelf1a);
            }
            final ImageButton tmp = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TabType.TAB_BOOKSHELF == currentTab)
                        return;
                    currentTab = TabType.TAB_BOOKSHELF;
                    resetTabBackgrounds();
                    tmp.setBackgroundResource(R.drawable.home_bt_bookshelfb);
                    // 版型書櫃按鈕色
                    if (isSubscriptionEdition)
                        topBar.setBackgroundResource(R.drawable.home_bar1);
                    else
                        topBar.setBackgroundResource(R.drawable.bg_home_shelf1a);
                    showCurrentTabFragment();
                }
            });
        }
        button = (ImageButton) findViewById(R.id.btn_tab_bookstore);
        if (null != button) {
            if (TabType.TAB_BOOKSTORE == currentTab) {
                resetTabBackgrounds();
                button.setBackgroundResource(R.drawable.home_bt_storeb);
                // 版型書店按鈕色
                if (isSubscriptionEdition)
                    topBar.setBackgroundResource(R.drawable.home_bar1);
                else
                    topBar.setBackgroundResource(R.drawable.bg_home_store1a);
            }
            final ImageButton tmp = button;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (TabType.TAB_BOOKSHELF == currentTab) {
                        if (bookshelfDeleteMode)
                            toggleBookshelfDelete();
                    }
                    if (TabType.TAB_BOOKSTORE == currentTab)
                        return;
                    currentTab = TabType.TAB_BOOKSTORE;
                    resetTabBackgrounds();
                    tmp.setBackgroundResource(R.drawable.home_bt_storeb);
                    // 版型書店按鈕色
                    if (isSubscriptionEdition)
                        topBar.setBackgroundResource(R.drawable.home_bar1);
                    else
                        topBar.setBackgroundResource(R.drawable.bg_home_store1a);
                    showCurrentTabFragment();
                    // Opening the bookstore in the subscription edition refreshes the saved app
                    // time from the server when a network is available.
                    if (isSubscriptionEdition) {
                        if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                            // 取得伺服端目前的 Epoch 時間
                            syncServerEpochTime();
                        }
                    }
                }
            });
        }
    }

    // 開啟訂閱方案的 Activity
    private void openSubscribeActivity() {
        // Request code 1002 makes onActivityResult re-check subscriptions when the subscribe
        // screen returns.
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivityForResult(intent, 1002);
    }

    // 將系統內建的內容複製到資料目錄中
    private void copyBuildInAssets() {
        // Creates the data directory if needed, then copies each listed asset file there under the
        // same name. A failure on one file is logged and the loop moves on to the next.
        AssetManager assetManager = this.getAssets();
        String dstPath = String.format("%s", FileUtils.getDataPath(this));
        if (!FileUtils.isDirectory(dstPath)) {
            File directory = new File(dstPath);
            directory.mkdir();
        }
        // buildInAssets must already be set, so this may run only after onCreate has filled the
        // array for the current edition.
        int length = buildInAssets.length;
        for (int i=0; i<length; i++) {
            String filename = buildInAssets[i];
            try {
                InputStream in = assetManager.open(filename);
                File dstFile = new File(dstPath, filename);
                OutputStream out = new FileOutputStream(dstFile);
                copyStream(in, out);
                in.close();
                out.flush();
                out.close();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    // 檢查訂閱項目
    private void checkSubscriptionPurchases() {
        // 僅供訂閱版本使用
        if (!isSubscriptionEdition)
            return;
        // 必須檢查已初始化
        if (!billingReady)
            return;
        // Queries the active "subs" purchases. The callback picks the best plan, records it and
        // verifies the receipt, or marks an earlier active subscription as expired; in both cases
        // the current tab is refreshed.
        if (null != billingClient) {
            // 取出訂閱項目
            String ITEM_TYPE = "subs";
            PurchasesResponseListener listener = new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                    int responseCode = billingResult.getResponseCode();
                    if (0 != responseCode)
                        return;
                    // 訂閱失效時 Play 回傳空清單，也要評估，才會標示訂閱過期
                    {
                        // The same plan priority as in checkSubscriptionStatus: the one-year plan
                        // ends the scan at once, the three-month plan replaces any earlier choice,
                        // and the one-month plan is taken only if nothing was chosen before. So
                        // [one-month, three-month] yields three-month.
                        Purchase target = null;
                        String productId = null;
                        Iterator<Purchase> iterator = purchases.iterator();
                        while (iterator.hasNext()) {
                            Purchase purchase = iterator.next();
                            // 根據購買的訂閱方案來決定哪一個方案有效
                            ArrayList<String> skus = purchase.getSkus();
                            if (skus.contains("tw.com.renberio.mebooksub12.4719180228215")) {
                                // 這是一年訂閱方案
                                target = purchase; // 購買資訊
                                productId = "tw.com.renberio.mebooksub12.4719180228215";
                                // 優先權最高
                                break;
                            }
                            if (skus.contains("tw.com.renberio.mebooksub03.4719180228109")) {
                                // 這是三個月訂閱方案
                                target = purchase;
                                productId = "tw.com.renberio.mebooksub03.4719180228109";
                                // 優先權次之
                                continue;
                            }
                            if (skus.contains("tw.com.renberio.mebooksub01.4719180228093")) {
                                // 這是一個月訂閱方案
                                if (null == productId) {
                                    // 當沒有任何事先紀錄的訂閱方案為有效時才視此訂閱方案為有效
                                    target = purchase;
                                    productId = "tw.com.renberio.mebooksub01.4719180228093";
                                    // 優先權最低
                                }
                                continue;
                            }
                        }
                        // The plan is recorded again only when none is held in memory, it differs
                        // from the held id (case-insensitive), or AppUtils.isSubscribed reports no
                        // active subscription; otherwise nothing is rewritten and no receipt is
                        // sent.
                        if (null != productId) {
                            // 有效的訂閱項目：之前未記錄、與目前有效的訂閱項目不同或已到期時，才更新
                            if ((null == subscriptionProductId) ||
                                (0 != subscriptionProductId.compareToIgnoreCase(productId)) ||
                                !AppUtils.isSubscribed(MainActivity.this)) {
                                subscriptionProductId = productId; // 紀錄目前有效的訂閱項目
                                // 紀錄訂閱方案資訊
                                savePurchaseInfo(MainActivity.this, target.getPurchaseTime(), target.isAutoRenewing());
                                // 開通訂閱項目
                                saveSubscriptionState(MainActivity.this, 1);
                                if (AppUtils.isNetworkAvailable(MainActivity.this)) {
                                    // 處理收據驗證資訊
                                    String ownId = String.format(Locale.getDefault(), "subid=%s&token=%s", subscriptionProductId, target.getPurchaseToken());
                                    verifySubscriptionReceipt(ownId);
                                    // 取得伺服端目前的 Epoch 時間
                                    syncServerEpochTime();
                                }
                            }
                        }
                        else {
                            // An empty list only matters when the saved state is 1 (active): it
                            // becomes 2 and ShowSubscriptionNotice is set, and onPostCreate shows
                            // the notice on a later launch and then clears the flag.
                            if (1 == getSubscriptionState(MainActivity.this)) {
                                // 訂閱過期
                                saveSubscriptionState(MainActivity.this, 2);
                                // 通知下次進入頁面時提示訂閱過期
                                SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("ShowSubscriptionNotice", true);
                                editor.apply();
                            }
                        }
                        // Runs whether or not a plan was found, so the bookshelf or bookstore
                        // fragment redraws with the updated subscription state.
                        refreshCurrentTabFragment();
                    }
                }
            };
            billingClient.queryPurchasesAsync(ITEM_TYPE, listener);
        }
    }

    // 更新目前標籤的 Fragment
    private void refreshCurrentTabFragment() {
        // Only the bookshelf and bookstore fragments are refreshed in place, found by the tags set
        // in showCurrentTabFragment; on the member tab nothing happens.
        if (TabType.TAB_BOOKSHELF == currentTab) {
            // 取出目前的書櫃 Fragement
            FragmentManager manager = getFragmentManager();
            Fragment fragment = manager.findFragmentByTag("Bookshelf");
            if (null != fragment) {
                ((BookshelfFragment) fragment).refresh();
            }
        }
        else if (TabType.TAB_BOOKSTORE == currentTab) {
            // 取出目前的書店 Fragement
            FragmentManager manager = getFragmentManager();
            Fragment fragment = manager.findFragmentByTag("Bookstore");
            if (null != fragment) {
                ((BookstoreFragment) fragment).refresh();
            }
        }
    }

    // 顯示目前標籤的 Fragment
    private boolean showCurrentTabFragment() {
        // A new fragment is built on every call and replaces whatever is in the content area. The
        // tags "Member", "Bookshelf" and "Bookstore" must match the lookups elsewhere in the
        // class.
        Fragment fragment = null;
        String tag = "";
        if (TabType.TAB_MEMBER == currentTab) {
            fragment = MemberTabFragment.newInstance(this);
            tag = "Member";
        }
        else if (TabType.TAB_BOOKSHELF == currentTab) {
            fragment = BookshelfFragment.newInstance(bookCoverUrl, this);
            tag = "Bookshelf";
        }
        else if (TabType.TAB_BOOKSTORE == currentTab) {
            fragment = BookstoreFragment.newInstance(bookCoverUrl);
            tag = "Bookstore";
        }
        // Returns false only when currentTab matches no case, in which case neither the layout nor
        // the content is changed.
        if (null != fragment) {
            // 設定標籤所需的版面配置
            setupTabLayouts();
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (null != transaction) {
                // replace() drops the previous fragment, so fragment state is not kept across tab
                // switches; the transaction is committed without waiting.
                transaction.replace(R.id.layout_content, fragment, tag);
                transaction.commit();
            }
            return (true);
        }
        return (false);
    }

    // 更新顯示問候字元
    private void updateGreeting() {
        // With no nickname, for example after logout, the generic welcome text is shown; otherwise
        // the nickname is placed into the greeting format.
        TextView textView = (TextView) findViewById(R.id.textviewGreetings);
        if (null == textView)
            return;
        String message = getString(R.string.app_welcome);
        if (null != nickname) {
            String fmt = getString(R.string.msg_greetings_format);
            message = String.format(Locale.getDefault(), fmt, nickname);
        }
        textView.setText(message);
    }

    // 更新新訊息提示標語
    private void updateNewsHint() {
        // Unread messages are checked only on the member tab; on the other tabs newsCount stays 0
        // and the hint is hidden.
        ImageView hint = (ImageView) findViewById(R.id.image_news_hint);
        if (null == hint)
            return;
        int newsCount = 0;
        if (TabType.TAB_MEMBER == currentTab) {
            MessageDatabase db = new MessageDatabase(this);
            db.open();
            if (db.hasUnreadMessages())
                newsCount = 1;
            db.close();
        }
        hint.setVisibility((0 == newsCount) ? View.GONE : View.VISIBLE);
    }

    // 設定指定標籤所需要的版面配置
    private void setupTabLayouts() {
        // Exactly one of the three flags is set, so only the current tab's button group is
        // visible.
        boolean isMemberTab = false;
        boolean isBookshelfTab = false;
        boolean isBookstoreTab = false;
        if (TabType.TAB_MEMBER == currentTab)
            isMemberTab = true;
        else if (TabType.TAB_BOOKSHELF == currentTab)
            isBookshelfTab = true;
        else if (TabType.TAB_BOOKSTORE == currentTab)
            isBookstoreTab = true;

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_member_buttons);
        if (null != layout)
            layout.setVisibility((isMemberTab) ? View.VISIBLE : View.GONE);
        // The bookshelf delete and clear buttons are shown and sort is hidden each time;
        // onBookshelfTabChanged then adjusts them to the selected sub-tab.
        layout = (LinearLayout) findViewById(R.id.layout_bookshelf_buttons);
        if (null != layout) {
            layout.setVisibility((isBookshelfTab) ? View.VISIBLE : View.GONE);
            if (null != bookshelfDeleteButton) {
                bookshelfDeleteButton.setVisibility(View.VISIBLE);
            }
            if (null != bookshelfClearButton) {
                bookshelfClearButton.setVisibility(View.VISIBLE);
            }
            if (null != bookshelfSortButton) {
                bookshelfSortButton.setVisibility(View.GONE);
            }
        }
        layout = (LinearLayout) findViewById(R.id.layout_bookstore_buttons);
        if (null != layout) {
            layout.setVisibility((isBookstoreTab) ? View.VISIBLE : View.GONE);
            // Search and want-list are always hidden in the subscription edition, whichever tab is
            // shown.
            if (null != bookstoreSearchButton)
                bookstoreSearchButton.setVisibility((isSubscriptionEdition) ? View.GONE : View.VISIBLE);
            if (null != bookstoreWantlistButton)
                bookstoreWantlistButton.setVisibility((isSubscriptionEdition) ? View.GONE : View.VISIBLE);
        }
    }

    // 重設所有標籤背景色
    private void resetTabBackgrounds() {
        // Sets all three tab buttons to their normal image; callers then apply the highlighted
        // image to the chosen tab.
        ImageButton button = (ImageButton) findViewById(R.id.btn_tab_member);
        if (null != button)
            button.setBackgroundResource(R.drawable.home_bt_membera);
        button = (ImageButton) findViewById(R.id.btn_tab_bookshelf);
        if (null != button)
            button.setBackgroundResource(R.drawable.home_bt_bookshelfa);
        button = (ImageButton) findViewById(R.id.btn_tab_bookstore);
        if (null != button)
            button.setBackgroundResource(R.drawable.home_bt_storea);
    }

    // 還原原廠安裝的內容
    private void restoreBuildInBooks() {
        // Used only outside the subscription edition. It adds each of the three built-in books to
        // the shelf if its id is missing, rebuilds the bookshelf tab when something was added, and
        // always shows the success dialog.
        boolean needUpdate = false;
        if (isSubscriptionEdition) {
            // 訂閱版本不執行此函式
            return;
        }
        // 逐一加入所有原廠安裝的內容
        Bookshelf db = Bookshelf.getInstance();
        // *************** 內建閱讀書 *******************
        String bid = getString(R.string.buildin_reading_book_bid);
        // Each book gets a fresh timestamp and a generated unique id; its ids, name and icon come
        // from string resources, and the type and status values are set as given here.
        if (!db.contains(bid)) {
            String purchased = AppUtils.currentTimestamp();
            BookItem ownBook = new BookItem();
            ownBook.bookId = bid;
            ownBook.sku = getString(R.string.buildin_reading_book_sku);
            ownBook.deliveryId = getString(R.string.buildin_reading_book_deliveryid);
            ownBook.bookName = getString(R.string.buildin_reading_book_name);
            ownBook.iconName = getString(R.string.buildin_reading_book_icon);
            ownBook.bookType = 1;
            ownBook.status = 2;
            ownBook.addedDate = purchased;
            ownBook.large = false;
            ownBook.uniqueId = AppUtils.generateId();
            db.addBook(ownBook);
            needUpdate = true;
        }
        // ************** 內建單字書 *********************
        bid = getString(R.string.buildin_voc_book_bid);
        if (!db.contains(bid)) {
            String purchased = AppUtils.currentTimestamp();
            BookItem ownBook = new BookItem();
            ownBook.bookId = bid;
            ownBook.sku = getString(R.string.buildin_voc_book_sku);
            ownBook.deliveryId = getString(R.string.buildin_voc_book_deliveryid);
            ownBook.bookName = getString(R.string.buildin_voc_book_name);
            ownBook.iconName = getString(R.string.buildin_voc_book_icon);
            ownBook.bookType = 6;
            ownBook.status = 2;
            ownBook.addedDate = purchased;
            ownBook.large = false;
            ownBook.uniqueId = AppUtils.generateId();
            db.addBook(ownBook);
            needUpdate = true;
        }
        // ************* 內建測驗書 *********************
        bid = getString(R.string.buildin_test_book_bid);
        if (!db.contains(bid)) {
            String purchased = AppUtils.currentTimestamp();
            BookItem ownBook = new BookItem();
            ownBook.bookId = bid;
            ownBook.sku = getString(R.string.buildin_test_book_sku);
            ownBook.deliveryId = getString(R.string.buildin_test_book_deliveryid);
            ownBook.bookName = getString(R.string.buildin_test_book_name);
            ownBook.iconName = getString(R.string.buildin_test_book_icon);
            ownBook.bookType = 3;
            ownBook.status = 2;
            ownBook.addedDate = purchased;
            ownBook.large = false;
            ownBook.uniqueId = AppUtils.generateId();
            db.addBook(ownBook);
            needUpdate = true;
        }
        // The bookshelf fragment is rebuilt only when it is the current tab; other tabs pick up
        // the new books when the shelf is next shown.
        if (needUpdate) {
            if (TabType.TAB_BOOKSHELF == currentTab)
                showCurrentTabFragment();
        }

        // 通知更新結果
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_restore_buildin_content_successfully);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 還原內購項目
    private void restoreInAppPurchases() {
        // 訂閱版本不執行此函式
        if (isSubscriptionEdition)
            return;
        // 檢查是否可用
        if (null == billingClient)
            return;
        if (!billingReady)
            return;
        // 取出內購的項目
        String ITEM_TYPE = "inapp";
        // Asks Play for one-time ("inapp") purchases, turns each SKU into a short id, posts the
        // comma-separated list to the store server on the UI thread, and hands the reply to
        // parseRestoredPurchases.
        PurchasesResponseListener listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
                int responseCode = billingResult.getResponseCode();
                if (0 != responseCode)
                    return;
                // An empty purchase list shows the "nothing to restore" toast and stops before
                // anything is sent.
                if (0 == purchases.size()) {
		            AppUtils.showToast(MainActivity.this, getResources().getString(R.string.msg_restore_no_item));
			        return;
                }
                // 取出已購項目的 id
                StringBuilder builder = new StringBuilder("");
                Iterator<Purchase> iterator = purchases.iterator();
                while (iterator.hasNext()) {
                    Purchase item = iterator.next();
                    ArrayList<String> ids = item.getSkus();
                    if (0 == ids.size())
                        continue;
                    // 依點分割項目 id
                    String[] components = ids.get(0).split("\\.");
                    if (components.length<=2)
                        continue;
                    String id = components[components.length-2];
                    id = (id.toUpperCase());
                    // Every id after the first gets a leading comma, so two purchases give "C,F".
                    if (0 != builder.length())
                        id = String.format(",%s", id);
                    builder.append(id);
                }
                // 取出所有內購項目的資訊
                String ids = builder.toString();
                // The billing reply may arrive off the main thread, so building and starting the
                // HTTP task is moved onto the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String query = getString(R.string.url_get_book_items_with_post_ids);
                        String storeId = getString(R.string.store_id);
                        String url = String.format(query, getString(R.string.renberio_domain_name), storeId);
                        HttpPostTask task = new HttpPostTask(MainActivity.this, getString(R.string.restoring_in_app_purchases),
                                new HttpPostTask.PostCallback() {
                                    @Override
                                    public void onSuccess(String result) {
                                        parseRestoredPurchases(result);
                                    }

                                    @Override
                                    public void onError(int reason) {
                                        AppUtils.showToast(MainActivity.this, R.string.msg_fail_to_restore_inapp_purchases);
                                    }
                                });
                        task.execute(url, ids);
                    }
                });
            }
        };
        billingClient.queryPurchasesAsync(ITEM_TYPE, listener);
    }

    // 透過社群網路或行動訊息分享此 App
    private void shareApp() {
        // Sends a plain-text share through the system chooser; the message is the share template
        // filled with the app name.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Subject Here");
        String message = String.format(Locale.getDefault(), getString(R.string.share_app_message), getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    // 顯示關於頁面
    private void openAbout() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    // 變更 App 選項設定
    private void openAppSettings() {
		Intent intent = new Intent(this, AppSettingActivity.class);
        // Request code 1001: a result of 1 while the bookshelf tab is current rebuilds the
        // bookshelf.
        startActivityForResult(intent, 1001);
    }

    // 顯示圖書推薦頁面
    private void openRecommend() {
        Intent intent = new Intent(this, RecommendActivity.class);
        startActivity(intent);
    }

    // 顯示無法繼續上次麼書目錄的對話窗
    private void showCannotResumeDialog() {
		// Shown when the last book cannot be resumed without a subscription; it offers Close or a
		// route to the subscribe screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_cannot_resume_last_book);
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builder.setNeutralButton(R.string.wanna_subscribe, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			        openSubscribeActivity();
				}
			});
		AlertDialog alert = builder.create();
        alert.show();
    }

    // 紀錄使用者訂閱資訊
    public static void saveSubscription(Context context, String id, long epochTimeMills, long purchaseTime, boolean autoRenew) {
        // 紀錄有效的訂閱項目
        subscriptionProductId = id;
        // 記錄訂閱到期的時間
        saveEpochMills(context, epochTimeMills);
        // 記錄訂閱資訊
        savePurchaseInfo(context, purchaseTime, autoRenew);
        // 開通訂閱項目
        saveSubscriptionState(context, 1);
    }

    private void handlePurchase(Purchase purchase) {
        // 目前不處理
    }

    /**
     * Copies in 1024-byte chunks until read() returns -1; neither stream is closed here, the
     * caller does that.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        while (true) {
            int count = in.read(buffer);
            if (-1 == count)
                break;
            out.write(buffer, 0, count);
        }
    }

    // 切換到書櫃頁籤，並記錄待開啟的 Book
    private void openBookshelfBook(String id, String name, int bookType) {
        // Switches to the bookshelf tab as the bookshelf tab handler does, then records the book
        // so onBookshelfTabChanged can open it once the new fragment reports in. If the bookshelf
        // is already current, the method returns at once and records nothing.
        if (TabType.TAB_BOOKSHELF == currentTab)
            return;
        currentTab = TabType.TAB_BOOKSHELF;
        resetTabBackgrounds();
        ImageButton button = (ImageButton) findViewById(R.id.btn_tab_bookshelf);
        if (null != button)
            button.setBackgroundResource(R.drawable.home_bt_bookshelfb);
        // 版型書櫃按鈕色
        if (isSubscriptionEdition)
            topBar.setBackgroundResource(R.drawable.home_bar1);
        else
            topBar.setBackgroundResource(R.drawable.bg_home_shelf1a);
        showCurrentTabFragment();
        hasPendingBook = true;
        pendingBookId = id;
        pendingBookName = name;
        pendingBookType = bookType;
    }

    // 開啟編輯會員頁面
    private void openMemberInfo(String nickname, String phoneNo, String email, String password) {
        // FLAG_ACTIVITY_CLEAR_TOP keeps a single editor on top of the stack. Request code 1005
        // makes onActivityResult reload the nickname afterwards.
        Intent intent = new Intent(this, MemberInfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putString("Nickname", nickname);
        extras.putString("PhoneNo", phoneNo);
        extras.putString("Email", email);
        extras.putString("Password", password);
        intent.putExtras(extras);
        startActivityForResult(intent, 1005);
    }

    /**
     * Same plan priority as in checkSubscriptionPurchases: one-year ends the scan, three-month
     * overrides, one-month is taken only if nothing was chosen. For example, [three-month,
     * one-month] keeps three-month.
     */
    private void checkSubscriptionStatus(List<Purchase> purchases, SubscriptionCallback callback) {
        Purchase target = null;
        String productId = null;
        Iterator<Purchase> iterator = purchases.iterator();
        while (iterator.hasNext()) {
            Purchase purchase = iterator.next();
            // 根據購買的訂閱方案來決定哪一個方案有效
            ArrayList<String> skus = purchase.getSkus();
            if (skus.contains("tw.com.renberio.mebooksub12.4719180228215")) {
                // 這是一年訂閱方案
                target = purchase; // 購買資訊
                productId = "tw.com.renberio.mebooksub12.4719180228215";
                // 優先權最高
                break;
            }
            if (skus.contains("tw.com.renberio.mebooksub03.4719180228109")) {
                // 這是三個月訂閱方案
                target = purchase;
                productId = "tw.com.renberio.mebooksub03.4719180228109";
                // 優先權次之
                continue;
            }
            if (skus.contains("tw.com.renberio.mebooksub01.4719180228093")) {
                // 這是一個月訂閱方案
                if (null == productId) {
                    // 當沒有任何事先紀錄的訂閱方案為有效時才視此訂閱方案為有效
                    target = purchase;
                    productId = "tw.com.renberio.mebooksub01.4719180228093";
                    // 優先權最低
                }
                continue;
            }
        }
        // isValid depends only on whether some plan was found, not on whether it was recorded
        // again below.
        boolean isValid = false;
        if (null != productId) {
            // 有效的訂閱項目
            isValid = true;
            // Re-records only when no plan is held in memory, a different plan is held, or
            // AppUtils.isSubscribed says the subscription has lapsed; a new receipt check and time
            // sync also need a network.
            if ((null == subscriptionProductId) || // 之前未記錄有效的訂閱項目
                (0 != subscriptionProductId.compareToIgnoreCase(productId)) || // 與目前有效的訂閱項目不同
                !AppUtils.isSubscribed(this)) { // 到期時間已來到
                subscriptionProductId = productId;
                // 紀錄訂閱方案資訊
                savePurchaseInfo(MainActivity.this, target.getPurchaseTime(), target.isAutoRenewing());
                // 開通訂閱項目
                saveSubscriptionState(MainActivity.this, 1);
                if (AppUtils.isNetworkAvailable(this)) {
                    // 處理收據驗證資訊
                    String ownId = String.format(Locale.getDefault(), "subid=%s&token=%s", subscriptionProductId, target.getPurchaseToken());
                    verifySubscriptionReceipt(ownId);
                    // 取得伺服端目前的 Epoch 時間
                    syncServerEpochTime();
                }
            }
        }
        // A null callback, possible once the weak reference has been collected, means the result
        // is not reported.
        if (null != callback) {
            if (isValid) {
                // 若有效，則在 5 秒鐘之後告知結果
                Handler handler = new Handler();
                // A valid result is reported 5000 ms later, which leaves time for the receipt
                // verification started above to save its expiry; an invalid result is reported at
                // once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 結束時告知結果
                        callback.onResult(true);
                    };
                }, 5000 /* 毫秒 */);
            }
            else {
                // 結束時告知結果
                callback.onResult(false);
            }
        }
    }

    /**
     * Returns false when the file does not exist. Otherwise it compares the file's length with
     * available() on the asset stream; if the asset cannot be opened, assetsize stays 0, so any
     * non-empty file counts as outdated.
     */
    private boolean isBuildInDbOutdated(String filename, String assetname) {
        if (!FileUtils.exists(filename))
            return (false);
        long filesize = (new File(filename)).length();
        long assetsize = 0;
        AssetManager assetManager = this.getAssets();
        try {
            assetsize = assetManager.open(assetname).available();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        return (filesize != assetsize);
    }

    // 取得訂閱方案的說明
    public static String getSubscriptionDescription(Context context) {
        // The held plan id is matched case-insensitively against the three known plans; an unknown
        // or null id yields the "no subscription" text.
        String period = null;
        if (null != subscriptionProductId) {
            if (0 == subscriptionProductId.compareToIgnoreCase("tw.com.renberio.mebooksub01.4719180228093"))
                period = context.getString(R.string.one_month);
            else if (0 == subscriptionProductId.compareToIgnoreCase("tw.com.renberio.mebooksub03.4719180228109"))
                period = context.getString(R.string.three_month);
            else if (0 == subscriptionProductId.compareToIgnoreCase("tw.com.renberio.mebooksub12.4719180228215"))
                period = context.getString(R.string.one_year);
        }
        String description;
        if (null != period) {
            // Purchase and expiry times come from the stored milliseconds; a stored 0 gives the
            // Calendar value for epoch zero in the default time zone.
            long purchaseMills = getPurchaseTime(context);
            Calendar purchaseCalendar = Calendar.getInstance();
            purchaseCalendar.setTimeInMillis(purchaseMills);
            long epochMills = getEpochMills(context);
            Calendar expiryCalendar = Calendar.getInstance();
            expiryCalendar.setTimeInMillis(epochMills);
            String autoRenewMessage;
            boolean autoRenew = isAutoRenew(context);
            if (autoRenew)
                autoRenewMessage = context.getString(R.string.subscription_auto_renew);
            else
                autoRenewMessage = context.getString(R.string.subscription_auto_renew_cancelled);
            String fmt = context.getString(R.string.msg_subscription_info);
            // Calendar.MONTH counts from 0, hence the +1: a January date reads as month 1. The
            // format takes the period, two year-month-day triples and the auto-renew text, in that
            // order.
            description = String.format(Locale.getDefault(), fmt, period,
                purchaseCalendar.get(Calendar.YEAR),
                purchaseCalendar.get(Calendar.MONTH)+1,
                purchaseCalendar.get(Calendar.DAY_OF_MONTH),
                expiryCalendar.get(Calendar.YEAR),
                expiryCalendar.get(Calendar.MONTH)+1,
                expiryCalendar.get(Calendar.DAY_OF_MONTH),
                autoRenewMessage);
        }
        else
            description = context.getString(R.string.msg_no_subscription);
        return (description);
    }

    // 紀錄訂閱狀態
    private static void saveSubscriptionState(Context context, int state) {
        // 變更會員訂閱狀態
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        // Saved states used here: 1 when a plan is activated, and 2 when an active subscription is
        // found missing; 0 is the default for a state never written.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SubscriptionState", state);
        editor.apply();
    }

    // 紀錄 App 時間
    public static void saveAppTime(Context context, long mills) {
        // Holds the server clock in milliseconds as saved by syncServerEpochTime.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("AppTimeMills", mills);
        editor.apply();
    }

    // 取得 App 時間，若沒紀錄，則回報系統時間
    public static long getAppTime(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        long mills = prefs.getLong("AppTimeMills", 0);
        // A stored 0 means no server time yet, so the device clock is returned instead.
        if (0 == mills) {
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            mills = calendar.getTimeInMillis();
        }
        return (mills);
    }

    // 紀錄使用者訂閱資訊
    private static void savePurchaseInfo(Context context, long mills, boolean autoRenew) {
        // Writes only when the purchase time or the auto-renew flag differs from what is stored,
        // so repeated checks with the same purchase do not rewrite the preferences.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        long oldPurchaseMill = prefs.getLong("PurchaseTime", 0);
        boolean oldAutoRenew = prefs.getBoolean("AutoRenew", false);
        if ((oldPurchaseMill != mills) || (oldAutoRenew != autoRenew)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("PurchaseTime", mills);
            editor.putBoolean("AutoRenew", autoRenew);
            editor.apply();
        }
    }

    // 將收據驗證資訊傳給服務端
    private void verifySubscriptionReceipt(String ownId) {
        // 將收據資訊傳給 Server 端以取得到期時間
        String url = getString(R.string.url_verify_subscription_receipt);
        // Posts the "subid=...&token=..." body to the receipt service. On result code 0 it saves
        // the expiry time; any other code shows the raw response in a dialog, and connection
        // failures are ignored.
        ReceiptVerifyTask task = new ReceiptVerifyTask(MainActivity.this, false, new ReceiptVerifyTask.ReceiptCallback() {
            @Override
            public void onSuccess(String response) {
                // Stays -1 when the response is not valid JSON or has no "resultCode", which leads
                // to the error dialog.
                int resultCode = -1;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                String expiryTimeMillis = null;
                if (null != jsonObject) {
                    try {
                        resultCode = jsonObject.getInt("resultCode");
                        if (0 == resultCode)
                            expiryTimeMillis = jsonObject.getString("expiryTimeMillis");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (0 == resultCode) {
                    long mills = 0;
                    // An empty or unparsable expiry leaves mills at 0, and saveEpochMills stores 0
                    // in that case.
                    if ((null != expiryTimeMillis) && (expiryTimeMillis.length() > 0)) {
                        long milliseconds = 0;
                        try {
                            milliseconds = Long.parseLong(expiryTimeMillis);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        mills = milliseconds;
                    }
                    // 取得訂閱到期的時間
                    saveEpochMills(MainActivity.this, mills);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    String message = String.format(Locale.getDefault(), getString(R.string.msg_receipt_verification_error), response);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            @Override
            public void onFailure() {

            }
        });
        task.execute(url, ownId);
    }

    // 查詢有效的訂閱資訊
    private void queryActiveSubscriptions(SubscriptionCallback callback) {
        // 訂閱版本且付款模組已初始化時才查詢
        if (isSubscriptionEdition && billingReady) {
            // Uses the weak-reference listener class rather than an anonymous one, so the pending
            // query does not hold the activity or the callback.
            if (null != billingClient) {
                PurchasesResponseListener listener = new QueryActiveSubscriptionsListener(this, callback);
                billingClient.queryPurchasesAsync("subs", listener);
            }
            return;
        }
        // Reached when the edition has no subscriptions or billing is not connected yet; the
        // caller gets onFailure instead of a result.
        if (null != callback)
            callback.onFailure();
    }

    // 顯示同步資料的詢問對話窗
    private void showSyncStudyRecordsDialog(boolean isForced) {
        // Sync needs a logged-in member with a stored id and password. When the user asked from
        // the menu (isForced), a toast explains why; the automatic reminder path just returns.
        if ((!isLoggedIn) || (null == memberUid) || (null == password)) {
            // 強迫動作時
            if (isForced) {
                // 告知使用者需先登入
                AppUtils.showToast(this, R.string.msg_must_log_in_before_sync_data);
            }
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_confirm_sync_study_resords);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String uploaded = AccountUtil.normalize(syncTime);
                if ((null != uploaded) && (0 == uploaded.length()))
                    uploaded = null;
                String download = AccountUtil.getEmail(MainActivity.this);
                if ((null != download) && (0 == download.length()))
                    download = null;
                Locale locale = Locale.getDefault();
                String url = String.format(locale, getString(R.string.url_new_data_sync), getString(R.string.renberio_domain_name));
                SyncTask task = new SyncTask(MainActivity.this, memberUid, password, syncTime, MainActivity.this);
                task.execute(url, uploaded, download); // 要求同步資料
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 顯示告知會員權益的對話窗
    private void showSubscriptionNotice() {
        // Only the subscription edition shows this notice; its subscribe button opens the
        // subscribe screen with request code 1002.
        if (!isSubscriptionEdition)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_subscription_notice);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openSubscribeActivity();
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 紀錄使用者訂閱到期的 Epoch 毫秒值
    private static void saveEpochMills(Context context, long mills) {
        // Stores the subscription expiry in epoch milliseconds; an unchanged value is not written
        // again.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        long oldMills = prefs.getLong("EpochMills", 0);
        if (oldMills == mills)
            return;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("EpochMills", mills);
        editor.apply();
    }

    // 解析已購項目
    private void parseRestoredPurchases(String xml) {
        // Parses the catalog XML from the restore request. It saves the bookshelf background URL
        // if it changed and adds every listed book not already on the shelf. Any exception stops
        // the work silently, skipping the success toast.
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            CatalogXmlHandler handler = new CatalogXmlHandler();
            reader.setContentHandler(handler);
            reader.parse(new InputSource(new StringReader(xml)));
            // 取得書櫃背景圖片路徑
            bookCoverUrl = handler.getPicUrl();
            // The stored URL is replaced only when there was none or it differs ignoring case;
            // bookCoverUrl is used by fragments built later.
            if (null != bookCoverUrl) {
                SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
                String oldUrl = prefs.getString("BookCoverUrl", null);
                if ((null == oldUrl) || (0 != bookCoverUrl.compareToIgnoreCase(oldUrl))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("BookCoverUrl", bookCoverUrl);
                    editor.apply();
                }
            }
            // 取得已購內容
            ArrayList<BookItem> ownBooks = handler.getBooks();
            if ((null != ownBooks) && (ownBooks.size() > 0)) {
                boolean needUpdate = false;
                Bookshelf db = Bookshelf.getInstance();
                Iterator<BookItem> iterator = ownBooks.iterator();
                while (iterator.hasNext()) {
                    BookItem book = iterator.next();
                    // Books already on the shelf are left untouched, so restoring twice adds
                    // nothing; new ones get an icon name of "<bookId>.png", a fresh timestamp and
                    // a generated unique id.
                    if (db.contains(book.bookId))
                        continue;
                    book.iconName = book.bookId + ".png";
                    book.addedDate = AppUtils.currentTimestamp();
                    book.large = false;
                    book.uniqueId = AppUtils.generateId();
                    db.addBook(book);
                    needUpdate = true;
                }
                if (needUpdate) {
                    if (TabType.TAB_BOOKSHELF == currentTab)
                        showCurrentTabFragment();
                }
            }
            // 通知更新結果
            AppUtils.showToast(this, getString(R.string.msg_restore_inapp_purchases_successfully));
        }
        catch (Exception e) {
            // 略過
        }
    }

    // 顯示評分對話窗
    private void showRatingDialog(boolean fromMenu) {
        // fromMenu changes the dialog: from the menu the "not now" row is hidden and the third
        // button reads Cancel and saves nothing; at start-up it offers "don't remind" and saves
        // that choice.
        LayoutInflater inflater = getLayoutInflater();
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_rating, null);
        if (null == layout)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        // The dismiss listener clears ratingDialogShowing however the dialog closes, including
        // back or outside taps, since the dialog is cancelable.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ratingDialogShowing = false;
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button btn = (Button) layout.findViewById(R.id.btn_goto_rating);
        if (null != btn) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 關閉詢問對話窗
                    dialog.dismiss();
                    // 如果已安裝 Play 市集，便使用 market Uri 開啟評論頁面
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    // The market: scheme opens the Play Store app; if no activity handles it,
                    // ActivityNotFoundException falls back to the store's web page for the same
                    // package.
                    Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        // 執行既有的 Play 市集
                        startActivity(rateIntent);
                    } catch (ActivityNotFoundException e) {
                        // 如果沒有 Play 市集，則使用一般瀏覽器開啟一般評論網頁
                        rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                        startActivity(rateIntent);
                    }
                }
            });
        }
        btn = (Button) layout.findViewById(R.id.btn_rating_not_now);
        if (null != btn) {
            // 若使用者由功能表上直接點選，則只允許完成動作
            LinearLayout notNowLayout = (LinearLayout) layout.findViewById(R.id.layout_not_now);
            if (null != notNowLayout) {
                notNowLayout.setVisibility((fromMenu) ? View.GONE : View.VISIBLE);
            }
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        btn = (Button) layout.findViewById(R.id.btn_no_rating_alert);
        if (null != btn) {
            String phrase = getString((fromMenu) ? R.string.cancel : R.string.msg_no_rating_alert);
            btn.setText(phrase);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // 若使用者由功能表上直接點選，不應紀錄
                    if (!fromMenu) {
                        // Sets NO_RATING_DIALOG_KEY so onPostCreate stops offering the rating
                        // dialog every tenth launch.
                        SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(NO_RATING_DIALOG_KEY, true);
                        editor.apply();
                    }
                }
            });
        }
    }

    // 告知使用者尚有未讀取的訊息
    private void showUnreadMessageNotice() {
        // Offers reading the messages, stopping the reminder (which still opens the messages), or
        // closing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_unread_message_notice);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.msg_read_message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 開啟程式訊息頁面
                Intent intent = new Intent(MainActivity.this, AppMessagesActivity.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.msg_donot_remind_anymore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 紀錄不再提醒的資訊
                dialog.dismiss();
                SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // CheckMessageKey false stops the daily unread-message check in onPostCreate.
                editor.putBoolean("CheckMessageKey", false);
                editor.apply();
                // 開啟程式訊息頁面
                Intent intent = new Intent(MainActivity.this, AppMessagesActivity.class);
                startActivity(intent);
            }
        });
        builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 開啟最後開啟的內容
    private void openLastBook(String id) {
        // In the subscription edition, a book that AdPolicy lists neither as an ad book nor as a
        // trial book needs an active subscription; without one the cannot-resume dialog is shown
        // instead.
        if (null == id)
            return;
        if (isSubscriptionEdition) {
            // 測試是否在限制名單中
            if (!AdPolicy.isAdBook(id) && !AdPolicy.isTrialBook(this, id)) {
                if (!AppUtils.isSubscribed(this)) {
                    showCannotResumeDialog();
                    return;
                }
            }
        }
        // The book type chooses the screen; reading and large reading books share one screen with
        // a BookLarge flag, and a type matching none of the three kinds opens nothing.
        SharedPreferences prefs = getSharedPreferences("BookshelfFragment", MODE_PRIVATE);
        int bookType = prefs.getInt("LastOpenBookType", 0);
        Intent intent = null;
        Bundle extras = null;
        if (BookItem.isReadingBook(bookType) || BookItem.isLargeReadingBook(bookType)) {
            intent = new Intent(this, ReadingCatalogActivity.class);
            extras = new Bundle();
            extras.putString("BookID", prefs.getString("LastOpenBookID", null));
            extras.putString("BookDeliveryID", prefs.getString("LastOpenBookDeliveryID", null));
            extras.putString("BookName", prefs.getString("LastOpenBookName", null));
            extras.putInt("BookTypeNo", bookType);
            extras.putBoolean("BookLarge", BookItem.isLargeReadingBook(bookType));
            intent.putExtras(extras);
        }
        else if (BookItem.isVocBook(bookType)) {
            intent = new Intent(this, VocMainActivity.class);
            extras = new Bundle();
            extras.putString("BookID", prefs.getString("LastOpenBookID", null));
            // The vocabulary screen receives the delivery id under "DeliveryID", while the reading
            // and test screens use "BookDeliveryID".
            extras.putString("DeliveryID", prefs.getString("LastOpenBookDeliveryID", null));
            extras.putString("BookName", prefs.getString("LastOpenBookName", null));
            extras.putInt("BookTypeNo", bookType);
            intent.putExtras(extras);
        }
        else if (BookItem.isTestBook(bookType)) {
            intent = new Intent(this, TestCatalogActivity.class);
            extras = new Bundle();
            extras.putString("BookID", prefs.getString("LastOpenBookID", null));
            extras.putString("BookDeliveryID", prefs.getString("LastOpenBookDeliveryID", null));
            extras.putString("BookName", prefs.getString("LastOpenBookName", null));
            extras.putInt("BookTypeNo", bookType);
            intent.putExtras(extras);
        }
        if (null != intent)
            startActivity(intent);
    }

    // 取得會員訂閱是否自動續約
    public static boolean isAutoRenew(Context context) {
        // Defaults to false when no purchase has been recorded, which keeps checkSubscription from
        // querying Play.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        boolean autoRenew = prefs.getBoolean("AutoRenew", false);
        return (autoRenew);
    }

    // 切換書櫃刪除模式
    private void toggleBookshelfDelete() {
        // 只有在書櫃時才會執行
        if (currentTab != TabType.TAB_BOOKSHELF)
            return;
        // 取出目前的書櫃 Fragment
        FragmentManager manager = getFragmentManager();
        // Does nothing unless the bookshelf fragment exists and reports that deleting is allowed
        // on its current view.
        Fragment fragment = manager.findFragmentByTag("Bookshelf");
        if (null == fragment)
            return;
        // 判斷內容區是否允許刪除
        boolean deleteAvailable = ((BookshelfFragment)fragment).isDeleteAvailable();
        if (!deleteAvailable)
            return;
        // Flips the mode and swaps the button image; the fragment itself is informed through
        // setDeleteMode when it changes its own mode.
        bookshelfDeleteMode = !bookshelfDeleteMode;
        bookshelfDeleteButton.setBackgroundResource((bookshelfDeleteMode) ? R.drawable.home_bt_deleteoff : R.drawable.home_bt_delete);
    }

    // 取得訂閱開始的時間
    private static long getPurchaseTime(Context context) {
        // Stored subscription purchase time in milliseconds, 0 when none was saved.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        long mills = prefs.getLong("PurchaseTime", 0);
        return (mills);
    }

    // 取得訂閱到期的 Epoch 毫秒值
    public static long getEpochMills(Context context) {
        // Subscription expiry in epoch milliseconds as saved from the receipt reply, 0 when none
        // was saved.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        long epochMills = prefs.getLong("EpochMills", 0);
        return (epochMills);
    }

    // 取得訂閱狀態
    private static int getSubscriptionState(Context context) {
        // 0 when never written, otherwise 1 or 2 as set by saveSubscriptionState.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        int subscriptionState = prefs.getInt("SubscriptionState", 0);
        return (subscriptionState);
    }

    // 增加試閱計數並回報目前的次數
    public static int incrementTrialCount(Context context) {
        // Read, add one and write back, so the first call returns 1; apply() saves in the
        // background.
        SharedPreferences prefs = context.getSharedPreferences("MainActivity", MODE_PRIVATE);
        int count = prefs.getInt("TrialCount", 0);
        count++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TrialCount", count);
        editor.apply();
        return (count);
    }

	// ****************************************************
    // ********************* Override *********************
    // ****************************************************

	// SyncTask.DataSyncListener 的實作
	@Override
	public void onSyncCompleted(String syncTime, int numberOfMyMebooks, int numberOfFinishedMebooks,
	                            int numberOfMyWords, int numberOfFinishedWords,
	                            String geptReadingPercentages, String ceecReadingPercentages, String toeicReadingPercentages) {
		// 紀錄同步資訊
		SharedPreferences.Editor editor = getSharedPreferences("MemberTag", MODE_PRIVATE).edit();
		// A sync time of 8 characters or fewer is not trusted, so the previous one is kept both in
		// memory and in the preferences.
		if ((null != syncTime) && (syncTime.length() > 8)) {
			this.syncTime = syncTime;
			editor.putString("SyncTime", syncTime);
		}
		// The counters and percentage strings are stored as received, apparently for the member
		// tab; the change counter is then reset so the reminder in onResume starts counting again.
		editor.putInt("SyncMyMebooks", numberOfMyMebooks);
		editor.putInt("SyncMyFinishedBooks", numberOfFinishedMebooks);
		editor.putInt("SyncMyWords", numberOfMyWords);
		editor.putInt("SyncMyFinishedWords", numberOfFinishedWords);
		editor.putString("SyncGeptPercentages", geptReadingPercentages);
		editor.putString("SyncCeecPercentages", ceecReadingPercentages);
		editor.putString("SyncToeicPercentages", toeicReadingPercentages);
		editor.apply();
		// 重設學習進度異動次數
		resetStudyProgressCount();
		// 重新顯示會員資訊
		if (TabType.TAB_MEMBER == currentTab)
			showCurrentTabFragment();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.msg_data_sync_succeed);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// BookshelfFragment.Listener 的實作

    @Override
    public void checkSubscription(SubscriptionCallback callback) {
        // Play is queried only when auto-renew is on and the subscription has lapsed. Otherwise
        // the callback gets false at once, and without the subscription edition or a connected
        // client it gets onFailure.
        if (isSubscriptionEdition && billingReady) {
            // 自動續約且訂閱已過期時，才查詢有效的訂閱資訊
            if (isAutoRenew(this) && !AppUtils.isSubscribed(this))
                queryActiveSubscriptions(callback);
            else if (null != callback)
                callback.onResult(false);
            return;
        }
        if (null != callback)
            callback.onFailure();
    }

    @Override
    public void onBookshelfTabChanged(int tabIndex) {
        // Only reacts while the bookshelf is the current tab, so reports from a fragment being
        // replaced are ignored.
        if (TabType.TAB_BOOKSHELF == currentTab) {
            // Sub-tab 7 shows the delete view, which hides clear and sort; sub-tabs 0 and 1 hide
            // sort. For index 3, clear and sort are both shown.
            boolean deleteVisible = (7 == tabIndex);
            boolean sortVisible = !((0 == tabIndex) || (1 == tabIndex));
            if (bookshelfClearButton != null)
                bookshelfClearButton.setVisibility((deleteVisible) ? View.GONE : View.VISIBLE);
            if (bookshelfSortButton != null)
                bookshelfSortButton.setVisibility((sortVisible && !deleteVisible) ? View.VISIBLE : View.GONE);
            // 切換書櫃的子頁籤後，才開啟待開啟的 Book
            if (hasPendingBook && (null != pendingBookId)) {
                // Cleared before showing, so the pending book opens only once even if the fragment
                // reports again.
                hasPendingBook = false;
                // 取出目前的書櫃
                FragmentManager manager = getFragmentManager();
                Fragment fragment = manager.findFragmentByTag("Bookshelf");
                if (null != fragment)
                    ((BookshelfFragment)fragment).showBook(pendingBookId, pendingBookName, pendingBookType);
            }
        }
    }

    @Override
    public void setDeleteMode(boolean deleteModeOn) {
        // Called by the fragment so the top-bar delete button image matches the fragment's own
        // delete mode.
        bookshelfDeleteMode = deleteModeOn;
        bookshelfDeleteButton.setBackgroundResource((bookshelfDeleteMode) ? R.drawable.home_bt_deleteoff : R.drawable.home_bt_delete);
    }

    // 開啟訂閱頁面
    @Override
    public void openSubscribe() {
        openSubscribeActivity();
    }

    // 系統時間不正確
    @Override
    public void onSystemTimeAbnormal() {
        // In the subscription edition an abnormal clock blocks use: the only button closes the
        // activity.
        if (!isSubscriptionEdition)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.msg_system_time_abnormal);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    // 自動續約且訂閱已過期時，重新檢查訂閱項目
    @Override
    public void recheckSubscription() {
        if (!isSubscriptionEdition)
            return;
        // Runs the full purchase check only for an auto-renewing subscription that appears to have
        // lapsed and only once billing is ready.
        if (billingReady && isAutoRenew(this) && !AppUtils.isSubscribed(this))
            checkSubscriptionPurchases();
    }

	// MemberTabFragment.MemberTabListener 的實作

    @Override
    public void onAccountChanged() {
        // Reloads the session from "MemberTag" after the member tab logs in or out, then updates
        // the button visibility and greeting; the nickname is read only when logged in.
        SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        memberUid = prefs.getString("UidKey", null);
        password = prefs.getString("PasswordKey", null);
        isLoggedIn = prefs.getBoolean("IsLoggedIn", false);
        if (isLoggedIn)
            nickname = prefs.getString("Nickname", null);
        else
            nickname = null;
        if (null != logoutButton)
            logoutButton.setVisibility((isLoggedIn) ? View.VISIBLE : View.GONE);
        if (null != editMemberButton)
            editMemberButton.setVisibility((isLoggedIn) ? View.VISIBLE : View.GONE);
        updateGreeting();
    }

    @Override
    public void onResumed() {
        // The member tab calls this on resume so the unread-message hint reflects the latest
        // message state.
        updateNewsHint();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    	// Request codes: 1004 help guide, 1005 member editor, 1002 subscribe screen, 1001 app
    	// settings.
    	switch (requestCode) {
    		case 1004: {
    			// 取出目前的設定
    			SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
    			// The FillGeptCeecToeic flag makes the fill run once across the help-guide path
    			// and the normal path in onPostCreate; it is saved before the task starts.
    			boolean alreadyDone = prefs.getBoolean("FillGeptCeecToeic", false);
    			if (!alreadyDone) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("FillGeptCeecToeic", true);
                    editor.apply();
                    // 填入 GEPT 閱讀試題和學習紀錄
        			fillGeptCeecToeic();
    			}
    			break;
            }
    		case 1005: {
    			// 取出目前的設定
    			SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
    			// 重新取出會員暱稱
    			String newNickname = prefs.getString("Nickname", null);
    			// The greeting is redrawn only when the editor saved a different, non-null
    			// nickname.
    			if ((null != newNickname) && !newNickname.equals(nickname)) {
    				// 更新問候話語
    				nickname = newNickname;
    				updateGreeting();
    			}
    			break;
            }
            // After the subscribe screen closes, purchases are queried again so a new subscription
            // is recorded.
            case 1002: {
                // 從訂閱頁面回復後
                if (isSubscriptionEdition && billingReady)
                    checkSubscriptionPurchases();
                break;
            }
    		case 1001: {
    			// Result 1 from the settings screen rebuilds the bookshelf only when it is the
    			// current tab.
    			if ((1 == resultCode) && (TabType.TAB_BOOKSHELF == currentTab)) {
    				// 結果為 1 時，更新書櫃畫面
    				showCurrentTabFragment();
    			}
    			break;
            }
        }
    }

    @Override	
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		// Set first, since the asset list, button visibility and drawer items below all depend on
		// it.
		isSubscriptionEdition = AppUtils.isSubscriptionBuild(this);
    	// 取出目前的設定
    	SharedPreferences prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
    	// 取出會員 ID 與登入密碼
    	memberUid = prefs.getString("UidKey", null);
        password = prefs.getString("PasswordKey", null);
        syncTime = prefs.getString("SyncTime", null);
        isLoggedIn = prefs.getBoolean("IsLoggedIn", false);
        if (isLoggedIn)
            nickname = prefs.getString("Nickname", null);
        else
            nickname = null;
        // Only the non-subscription edition carries the three built-in book icons.
        if (isSubscriptionEdition) {
        	buildInAssets = new String[] {
		        getString(R.string.buildin_user_guide_icon),
		        getString(R.string.buildin_voc_guide_icon),
	            getString(R.string.share_app_image)
            };
        }
        else {
        	buildInAssets = new String[] {
		        getString(R.string.buildin_user_guide_icon),
		        getString(R.string.buildin_voc_guide_icon),
	            getString(R.string.share_app_image),
		        getString(R.string.buildin_reading_book_icon),
		        getString(R.string.buildin_voc_book_icon),
		        getString(R.string.buildin_test_book_icon)
            };
        }
        // 判斷是否首次執行
        prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        // BuildInMoved makes the asset copy happen only once per install.
        boolean moved = prefs.getBoolean("BuildInMoved", false);
        if (!moved) {
        	// 首次執行，將原廠安裝的內容複製到指定目錄
        	copyBuildInAssets();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("BuildInMoved", true);
            editor.apply();
        }
        String dictionaryName = getString(R.string.renberio_word_db);
        // On the first run after RenberioWordDbUpgraded was introduced, any existing dictionary
        // file is deleted outright; on later runs it is deleted only when its size differs from
        // the asset. onPostCreate then calls copyIfMissing and open on the dictionary.
        boolean wordDbUpgraded = prefs.getBoolean("RenberioWordDbUpgraded", false);
        if (!wordDbUpgraded) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("RenberioWordDbUpgraded", true);
            editor.apply();
            // 首次檢查時，刪除既有的內建字典
            String path = String.format(Locale.getDefault(), "%s/", getApplicationInfo().dataDir);
            String dictionaryFilename = path + dictionaryName;
            if (FileUtils.exists(dictionaryFilename)) {
                FileUtils.delete(dictionaryFilename);
            }
        }
        else {
            // 內建字典與 Assets 中的大小不同時，刪除既有的內建字典
            String path = String.format(Locale.getDefault(), "%s/", getApplicationInfo().dataDir);
            String dictionaryFilename = path + dictionaryName;
            if (FileUtils.exists(dictionaryFilename)) {
            	if (isBuildInDbOutdated(dictionaryFilename, dictionaryName))
            		FileUtils.delete(dictionaryFilename);
            }
        }
		// Falls back to the default cover URL resource until a restore reply stores one.
		bookCoverUrl = prefs.getString("BookCoverUrl", getString(R.string.url_book_cover_default_path));
        updateGreeting();
		// 變更會員登出按鈕設定
	    logoutButton = (ImageButton) findViewById(R.id.btn_logout);
		if (null != logoutButton) {
			logoutButton.setVisibility((isLoggedIn) ? View.VISIBLE : View.GONE);
			// 登出按鈕動作
			logoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The logout button is hidden when logged out, but the handler checks again
					// before closing the drawer and asking for confirmation.
					if (!isLoggedIn)
						return;
					closeDrawerMenu();
					// 顯示確定登出對話窗
					showLogoutConfirm();
				}
			});
		}
        // 修改會員資料按鈕設定
        editMemberButton = (ImageButton) findViewById(R.id.btn_edit_member);
        if (null != editMemberButton) {
            editMemberButton.setVisibility((isLoggedIn) ? View.VISIBLE : View.GONE);
            // 變更會員資料按鈕動作
            editMemberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Editing member data first requires the password dialog; the editor opens
                    // only after the server confirms it.
                    closeDrawerMenu();
                    // 需提供使用者密碼，以驗證是否為會員本人
                    showVerifyPasswordDialog();
                }
            });
        }
	    topBar = (LinearLayout) findViewById(R.id.layout_top_bar);
	    bookshelfDeleteButton = (ImageButton) findViewById(R.id.btn_bookshelf_delete);
		if (null != bookshelfDeleteButton) {
			bookshelfDeleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleBookshelfDelete();
				}
			});
		}
		bookshelfClearButton = (ImageButton) findViewById(R.id.btn_bookshelf_clear);
		if (null != bookshelfClearButton) {
			bookshelfClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取出目前的書櫃 Fragment
					FragmentManager manager = getFragmentManager();
					Fragment fragment = manager.findFragmentByTag("Bookshelf");
					if (null != fragment) {
						((BookshelfFragment)fragment).clearBookshelf();
					}
				}
			});
		}
        bookshelfSortButton = (ImageButton) findViewById(R.id.btn_bookshelf_sort);
        if (null != bookshelfSortButton) {
            bookshelfSortButton.setVisibility(View.GONE);
            bookshelfSortButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 取出目前的書櫃 Fragment
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag("Bookshelf");
                    if (null != fragment) {
                        ((BookshelfFragment)fragment).sortBookshelf();
                    }
                }
            });
        }
		bookstoreSearchButton = (ImageButton) findViewById(R.id.btn_bookstore_search);
		if (null != bookstoreSearchButton) {
            bookstoreSearchButton.setVisibility((isSubscriptionEdition) ? View.GONE : View.VISIBLE);
            bookstoreSearchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 取出目前的書店 Fragment
					FragmentManager manager = getFragmentManager();
					Fragment fragment = manager.findFragmentByTag("Bookstore");
					if (null != fragment) {
						((BookstoreFragment)fragment).openSearch();
					}
				}
			});
		}
        bookstoreWantlistButton = (ImageButton) findViewById(R.id.btn_bookstore_wantlist);
        if (null != bookstoreWantlistButton) {
            bookstoreWantlistButton.setVisibility((isSubscriptionEdition) ? View.GONE : View.VISIBLE);
            bookstoreWantlistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 取出目前的書店 Fragment
                    FragmentManager manager = getFragmentManager();
                    Fragment fragment = manager.findFragmentByTag("Bookstore");
                    if (null != fragment) {
                        ((BookstoreFragment)fragment).openWantList();
                    }
                }
            });
        }
        ImageButton messageButton = (ImageButton) findViewById(R.id.btn_member_news);
        if (null != messageButton) {
            String storeId = getString(R.string.store_id);
            // For store id "IA" (case-insensitive) the app-messages area is hidden, though the
            // button still gets its handler.
            if (0 == storeId.compareToIgnoreCase("IA")) {
                RelativeLayout messageLayout = (RelativeLayout) findViewById(R.id.layout_app_messages);
                if (null != messageLayout)
                    messageLayout.setVisibility(View.GONE);
            }
            messageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, AppMessagesActivity.class);
                    startActivity(intent);
                }
            });
        }
        // 初始化抽屜式選單
        final Display display = getWindowManager().getDefaultDisplay();
        final Point sizePoint = new Point();
        display.getSize(sizePoint);
        final int screenWidth = sizePoint.x;
        drawerMenu = (LinearLayout) findViewById(R.id.layout_drawer_menu);
        ImageButton menuButton = (ImageButton) findViewById(R.id.btn_menu);
        if (null != menuButton) {
        	if (null != drawerMenu) {
        		// The drawer starts one screen width to the left and hidden, the same position
        		// closeDrawerMenu animates to.
        		drawerMenu.setTranslationX(-screenWidth);
        		drawerMenu.setVisibility(View.GONE);
        	}
	        menuButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	        	public void onClick(View v) {
	        		if (null == drawerMenu)
	        			return;
	        		// Each open snaps the drawer back to off screen and slides it in to x 0, so it
	        		// always enters from the left.
	        		drawerMenu.setTranslationX(-screenWidth);
		            drawerMenu.setVisibility(View.VISIBLE);
	        		drawerMenu.animate().translationX(0.0F);
		        	drawerOpen = true;
	        	}
	        });
        }
        ImageButton hideMenuButton = (ImageButton) findViewById(R.id.btn_hide_menu_drawer);
        if (null != hideMenuButton) {
        	hideMenuButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	        	public void onClick(View v) {
	        		if (null == drawerMenu)
	        			return;
					closeDrawerMenu();
	        	}
	        });
        }
        ImageButton closeDrawerButton = (ImageButton) findViewById(R.id.btn_close_drawer);
        if (null != closeDrawerButton) {
        	closeDrawerButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	        	public void onClick(View v) {
	        		if (null == drawerMenu)
	        			return;
					closeDrawerMenu();
	        	}
	        });
        }
        // 填入抽屜式功能表
		drawerMenuItems = getResources().getStringArray((isSubscriptionEdition) ? R.array.drawer_menu_items : R.array.drawer_menu_items_with_restore);
		ListView listView = (ListView) findViewById(R.id.listview1);
		if (null != listView) {
			listView.setAdapter(new DrawerMenuAdapter(this));
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    				// The two editions use different item arrays, so positions differ: the
    				// non-subscription menu adds two restore entries at 0 and 1, which moves every
    				// shared item down by two (About is 0 in one and 2 in the other).
    				if (isSubscriptionEdition) {
	            		if (0 == position)
	            			openAbout();
	            		else if (1 == position)
	            			shareApp();
	            		else if (2 == position) {
	            			// The flag is set before showing, to block the other prompts; the
	            			// dialog's dismiss listener clears it.
	            			ratingDialogShowing = true;
	            			showRatingDialog(true);
	            		}
	            		else if (3 == position)
	            			openAppSettings();
	            		else if (4 == position)
	            			openRecommend();
	            		else if (5 == position)
	            			showSyncStudyRecordsDialog(true);
    				}
    				else {
	            		// Restoring purchases needs a connected billing client; otherwise a toast
	            		// says Play is not available.
	            		if (0 == position) {
                            if (!billingReady)
		                        AppUtils.showToast(MainActivity.this, getString(R.string.msg_no_google_play_to_restore));
	                        else
                                restoreInAppPurchases();
	            		}
	            		else if (1 == position)
	            			restoreBuildInBooks();
	            		else if (2 == position)
	            			openAbout();
	            		else if (3 == position)
	            			shareApp();
	            		else if (4 == position) {
	            			ratingDialogShowing = true;
	            			showRatingDialog(true);
	            		}
	            		else if (5 == position)
	            			openAppSettings();
	            		else if (6 == position)
	            			openRecommend();
	            		else if (7 == position)
	            			showSyncStudyRecordsDialog(true);
    				}
	                // Any click closes the drawer after its action starts, including positions
	                // with no action.
	                closeDrawerMenu();
                }
            });
		}
		// 顯示繼續上次學習的按鈕
        ImageButton resumeButton = (ImageButton) findViewById(R.id.btn_resume);
		if (null != resumeButton) {
			// Enabled only when a last-opened book id is stored; onResume repeats this when the
			// user returns from another screen.
			resumeButton.setEnabled((null == getLastOpenBookId()) ? false : true);
			resumeButton.setOnClickListener(new View.OnClickListener() {
	       		@Override
	    		public void onClick(View v) {
	    			String id = getLastOpenBookId();
	    			if (null == id)
	    				return;
	    			openLastBook(id);
	    		}
			});
		}
		if (isSubscriptionEdition) {
			ImageButton subscribeButton = (ImageButton) findViewById(R.id.btn_subscribe);
			if (null != subscribeButton) {
				subscribeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        openSubscribeActivity();
					}
				});
			}
        }
        // 設定標籤動作
        currentTab = TabType.TAB_MEMBER;
        // Must follow the lookup of topBar above, because the initial highlight writes to topBar.
        setupTabButtons();
        // 初始化購買或訂閱作業
		BillingClient.Builder builder = BillingClient.newBuilder(this);
        builder.setListener(purchasesUpdatedListener);
        // enablePendingPurchases is set before build(); the built client is shared with
        // BillingManager so other screens can use the same connection.
        builder.enablePendingPurchases();
        billingClient = builder.build();
        final BillingManager manager = BillingManager.getInstance();
		if (null != manager)
            manager.setClient(billingClient);
        // Stays false until setup reports success, so calls from onPostCreate or onResume made
        // before then skip billing.
        billingReady = false;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                billingReady = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                // A non-zero response leaves billing unusable; the toast wording depends on the
                // edition.
                if (0 != responseCode) {
                    // 付款模組設定失敗時
                    int message = (isSubscriptionEdition) ? R.string.msg_no_google_account_to_subscribe :
                        R.string.msg_no_google_account_to_purchase;
                    AppUtils.showToast(MainActivity.this, getString(message));
                    return;
                }
                // On success, BillingManager is told the client is ready and, in the subscription
                // edition, the active plan is checked at once.
                billingReady = true;
                if (null != manager)
                    manager.onBillingReady();
                if (isSubscriptionEdition)
				    checkSubscriptionPurchases();
            }
        });
		// 廣告事前準備
		final String logTag = AppUtils.getLogTag(this);
        // Starts the mobile ads SDK early; completion is only logged under the app's log tag.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                Log.w(logTag, "AdMob is initialized.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The client is detached from BillingManager before its connection ends, so BillingManager
        // no longer holds a closed client; then each opened database is closed.
        super.onDestroy();
        // 移除付款代理程式與用戶端的關聯
        BillingManager manager = BillingManager.getInstance();
		if (null != manager)
            manager.setClient(null);
        // 關閉付款模組的資源釋放
        if (null != billingClient)
            billingClient.endConnection();
        // 關閉書櫃資料庫與學習紀錄資料庫
        if (null != bookcaseDb) {
            bookcaseDb.close();
        }
        if (null != readingDb) {
            readingDb.release();
        }
        if (null != bookversionDb) {
            bookversionDb.close();
        }
		if (null != dictionaryDb) {
            dictionaryDb.close();
			dictionaryDb = null;
		}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Another screen may bring this activity back with "ObtainedBookID"; the book is then
        // opened on the bookshelf through the pending-book path.
        Bundle extras = intent.getExtras();
        if (null != extras) {
            String id = extras.getString("ObtainedBookID", null);
            String name = extras.getString("ObtainedBookName", null);
            int bookType = extras.getInt("ObtainedBookType", 0);
            if (null != id) {
                // 開啟這本書
                openBookshelfBook(id, name, bookType);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // 開啟書櫃與學習紀錄資料庫
        bookcaseDb = new Bookshelf(this, "bookcase.sqlite");
        bookcaseDb.open();
        readingDb = new StudyStatsManager(this);
        readingDb.load();
        bookversionDb = new BookVersionDatabase(this, "bookversion.sqlite");
        bookversionDb.open();
        // 開啟內建字典
        dictionaryDb = new DictionaryDatabase(this);
        // A failed copy or open of the dictionary is logged and start-up continues.
        try {
            dictionaryDb.copyIfMissing();
            dictionaryDb.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // 顯示目前所選取的頁籤
        showCurrentTabFragment();
        // 判斷是否首次執行，若是，則顯示快速學習指南
		boolean showQuickGuide = false;
        SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        // ShowQuickGuide defaults to true, so the first launch writes false and opens the help
        // guide with request code 1004; its return triggers the GEPT/CEEC/TOEIC fill.
        boolean check = prefs.getBoolean("ShowQuickGuide", true);
        if (check) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ShowQuickGuide", showQuickGuide);
            editor.apply();
			showQuickGuide = true;
		}
        if (showQuickGuide) {
			Intent intent = new Intent(this, HelpActivity.class);
        	Bundle extras = new Bundle();
        	extras.putBoolean("ShowExitTip", true);
			intent.putExtras(extras);
            startActivityForResult(intent, 1004);
        }
        else {
        	// 填入 GEPT 閱讀試題與學習紀錄
       		// 取出目前的設定
	    	boolean alreadyDone = prefs.getBoolean("FillGeptCeecToeic", false);
	    	// Without the help guide, the fill happens here once; that launch counts as neither a
	    	// launch nor a prompt run.
	    	if (!alreadyDone) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("FillGeptCeecToeic", true);
                editor.apply();
                // 填入 GEPT 閱讀試題和學習紀錄
                fillGeptCeecToeic();
            }
            else {
                // 累計 App 啟動次數
                int count = prefs.getInt("LaunchCount", 0);
                // Launches are counted only after the fill has been done. From then on the rating
                // dialog appears on every tenth count (10, 20, 30...) unless the member chose not
                // to be reminded.
                count++;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("LaunchCount", count);
                editor.apply();
                boolean noAlert = prefs.getBoolean(NO_RATING_DIALOG_KEY, false);
                if (!noAlert) {
                    // 每 10 次啟動後，顯示評分對話窗
                    if (0 == (count % 10)) {
                        ratingDialogShowing = true;
                        showRatingDialog(false);
                    }
                }
                // At most one start-up prompt: the rating dialog wins, then the
                // subscription-expired notice, then the unread-message check.
                if (!ratingDialogShowing) {
                    // 檢查是否需告知會員權益
                    boolean checkMessage = prefs.getBoolean("CheckMessageKey", true);
                    // The expired notice needs state 2 and the flag set by
                    // checkSubscriptionPurchases; the flag is cleared before showing, so it
                    // appears once. The editor is the one opened for the launch count.
                    if (isSubscriptionEdition && (2 == getSubscriptionState(this)) &&
                        prefs.getBoolean("ShowSubscriptionNotice", false)) {
                        editor.putBoolean("ShowSubscriptionNotice", false);
                        editor.apply();
                        showSubscriptionNotice();
                    }
                    else if (checkMessage) {
                        // 測試資料庫中是否有新訊息，若有，告知會員，並提供按鈕直接進入程式訊息頁面。
                        // 取出目前的日期
                        String todayDate = AppUtils.currentDate();
                        // 取出上次檢查日期
                        String lastCheckDate = prefs.getString("LastCheckMessageDate", null);
                        // The unread-message check runs at most once per day, comparing today's
                        // date string with the last check date.
                        if ((null == lastCheckDate) || (todayDate.compareTo(lastCheckDate) != 0)) {
                            // 紀錄目前的日期
                            editor.putString("LastCheckMessageDate", todayDate);
                            editor.apply();
                            // 檢查訊息資料庫
                            MessageDatabase messageDatabase = new MessageDatabase(this);
                            messageDatabase.open();
                            boolean hasUnread = messageDatabase.hasUnreadMessages();
                            messageDatabase.close();
                            if (hasUnread)
                                showUnreadMessageNotice();
                        }
                    }
                }
            }
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
		// When billing is ready in the subscription edition, the current fragment is refreshed so
		// it reflects any subscription change made elsewhere.
		if (billingReady && isSubscriptionEdition)
            refreshCurrentTabFragment();
        ImageButton resumeButton = (ImageButton) findViewById(R.id.btn_resume);
        if (null != resumeButton) {
            // 使用者可能從其他的 Activity 中回來，也需變更按鈕狀態
            resumeButton.setEnabled((null == getLastOpenBookId()) ? false : true);
        }
        // 當程式從其他程式呼叫返回重新進到首頁時檢查進度異動次數，以告知使用者同步研讀資料
        if (isLoggedIn && !ratingDialogShowing) {
            // The sync reminder is on by default in the settings preferences, fires at most once
            // per day, and only when the study-progress change count has reached the threshold.
            SharedPreferences prefs = getSharedPreferences("AppSettingActivity", MODE_PRIVATE);
            boolean checkUpdate = prefs.getBoolean("SyncDataNotification", true);
            if (checkUpdate) {
                // 取出目前的日期
                String todayDate = AppUtils.currentDate();
                // 取出上次檢查日期
                prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
                String lastCheckDate = prefs.getString("LastResumeDate", null);
                if ((null == lastCheckDate) || (todayDate.compareTo(lastCheckDate) != 0)) {
                    // 紀錄目前的日期
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("LastResumeDate", todayDate);
                    editor.apply();
                    if (isStudyProgressThresholdReached()) {
                        showSyncStudyRecordsDialog(false);
                    }
                }
            }
		}
    }

    // 重設學習進度異動次數為 0
    public void resetStudyProgressCount() {
        // Called after a successful sync so the reminder count starts again from 0.
        SharedPreferences.Editor editor = getSharedPreferences("StudyProgressTag", MODE_PRIVATE).edit();
        editor.putInt("StudyProgressChangeCount", 0);
        editor.apply();
    }

    // 取出學習進度異動次數
    public int getStudyProgressChangeCount() {
        // 0 when the counter was never written.
        int count = getSharedPreferences("StudyProgressTag", MODE_PRIVATE).getInt("StudyProgressChangeCount", 0);
        return (count);
    }

    // 判斷研讀進度的異動閾值是否來到
    public boolean isStudyProgressThresholdReached() {
        int changeCount = getStudyProgressChangeCount();
        // 20 or more recorded progress changes trigger the sync reminder; 19 does not.
        if (changeCount >= 20)
            return (true);
        return (false);
    }

    // ****************************************************
    // ********************** Class ***********************
    // ****************************************************

    // 選單項目資料轉接器
    public class DrawerMenuAdapter extends BaseAdapter {
        /**
         * Builds drawer rows from the activity's drawerMenuItems, which must be set before the
         * list first asks for rows.
         */
        private final Context context;

        public DrawerMenuAdapter(Context cxt) {
            this.context = cxt;
        }

        @Override
	    public String getItem(int index) {
            String result = null;
            // Returns null while the item array is unset; getView then sets that null as the row
            // text.
            if (null != drawerMenuItems)
                result = drawerMenuItems[index];
			return (result);
        }

        @Override
  	    public long getItemId(int position) {
            // Every row reports id 0; the click handler uses only the position.
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup container) {
        	View rowView = view;
            // Inflates a row only when the list offers no recycled view, otherwise it reuses the
            // old row and just resets its text.
            if (null == rowView) {
				LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.layout_drawer_item, container, false);
            }
	        TextView textView = (TextView) rowView.findViewById(R.id.textItem);
	        if (null != textView) {
                String item = getItem(position);
                textView.setText(item);
            }
            return (rowView);
        }

        @Override		
  	    public int getCount() {
            // A null item array gives 0 rows, so the list stays empty rather than failing.
            return ((null != drawerMenuItems) ? drawerMenuItems.length : 0);
        }
    }

}
