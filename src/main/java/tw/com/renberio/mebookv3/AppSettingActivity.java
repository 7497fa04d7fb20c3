/*
 * Shows a four-row settings list built by the inner adapter: a sync-notification switch, a
 * member-tip switch, the storage location and a study-alarm entry. The two switches write their
 * state straight into the "AppSettingActivity" preferences, which onCreate reads back along with
 * the login flag from the "MemberTag" preferences. Tapping the storage row opens a confirmation
 * dialog and then either a choice list or a restore-to-internal prompt. Both paths end in
 * changeStorage, which saves the new location, redraws the list and re-checks the downloaded flag
 * of the books it recognises against files under the new root. Leaving through the close button or
 * the back key reports whether the location changed as the activity result.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.FileUtils;

public class AppSettingActivity extends AppCompatActivity {

    /**
     * Reads the outer activity's syncNotification, showMemberTip and memberLoggedIn fields.
     * onCreate loads them before it creates the adapter, so they are set before the list first
     * draws.
     */
    public class SettingAdapter extends BaseAdapter {
        private Context context;

        public SettingAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count is fixed. Each position must match a branch in getView and the click
            // handling in onCreate (2 = storage, 3 = study alarm).
            return 4;
        }

        @Override
        public Object getItem(int position) {
            // Rows carry no item data; they are told apart only by position, here and in the click
            // listener.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String title;
            int layout;
            // The position picks both the title string and the row layout. Positions outside 0 to
            // 3 return null.
            if (0==position) {
                title = getString(R.string.setting_sync_notification);
                layout = R.layout.list_cell_setting_sync;
            } else if (1==position) {
                title = getString(R.string.setting_member_tip);
                layout = R.layout.list_cell_setting_member_tip;
            } else if (2==position) {
                title = getString(R.string.setting_change_storage);
                layout = R.layout.list_cell_setting_storage;
            } else if (3==position) {
                title = getString(R.string.setting_study_alarm);
                layout = R.layout.list_cell_setting_generic;
            } else {
                return null;
            }
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            // A fresh row is inflated on each call rather than reusing convertView, so every value
            // set below comes from the current fields.
            convertView = layoutInflater.inflate(layout, parent, false);
            // A layout may lack the title view, so the lookup is null-checked before use.
            TextView textView = (TextView)convertView.findViewById(R.id.textview_title);
            if (null != textView) {
                textView.setText(title);
            }
            if (0==position) {
                Switch enableSync = (Switch)convertView.findViewById(R.id.switch_sync_notification);
                if (enableSync != null) {
                    // Only a logged-in member can flip the switch, but it shows the saved value
                    // either way.
                    enableSync.setEnabled(memberLoggedIn);
                    enableSync.setChecked(syncNotification);
                    enableSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The field is updated first so that a later redraw shows the new
                            // value. apply() then persists it without blocking the UI thread.
                            syncNotification = isChecked;
                            SharedPreferences preferences = getSharedPreferences("AppSettingActivity", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("SyncDataNotification", syncNotification);
                            editor.apply();
                        }
                    });
                }
                if (null != textView) {
                    // The title turns light grey along with the disabled switch when no member is
                    // logged in.
                    textView.setTextColor(memberLoggedIn ? 0xFF000000 : 0xFFA8A8A8);
                }
            } else if (1==position) {
                Switch showWarning = (Switch)convertView.findViewById(R.id.switch_show_member_tip);
                if (showWarning != null) {
                    showWarning.setEnabled(true);
                    showWarning.setChecked(showMemberTip);
                    showWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            showMemberTip = isChecked;
                            SharedPreferences preferences = getSharedPreferences("AppSettingActivity", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("ShowMemberTip", showMemberTip);
                            editor.apply();
                        }
                    });
                }
            } else if (2==position) {
                TextView storagePath = (TextView)convertView.findViewById(R.id.textview_storage_path);
                if (storagePath != null) {
                    // Any location above 0 is shown as the SD entry and 0 as device storage.
                    // changeStorage calls notifyDataSetChanged, so this label refreshes after a
                    // change.
                    int id = StorageHelper.getStorageLocation(context) > 0
                            ? R.string.bookshelf_sd_storage
                            : R.string.bookshelf_device_storage;
                    storagePath.setText(getString(id));
                }
            }

            return convertView;
        }
    }

    private SettingAdapter adapter;
    /**
     * Index picked in the single-choice dialog: 0 is device storage and 1 is the SD entry,
     * matching the order of the storages array.
     */
    private int storageChoice = 0;
    /**
     * Becomes true after any confirmed change succeeds and stays true. finishWithResult turns it
     * into result code 1.
     */
    private boolean storageChanged = false;
    /**
     * Loaded in onCreate; the switch listeners keep this and showMemberTip in step with the
     * preferences.
     */
    private boolean syncNotification;
    private boolean showMemberTip;
    private boolean memberLoggedIn;


    /**
     * When canChangeStorage is true, a warning is shown first and OK opens the choice list.
     * Otherwise the only possible move is back to internal storage. If the location is already 0,
     * a toast says nothing can change; else a prompt offers the restore.
     */
    private void showStorageDialog(boolean canChangeStorage) {

        AlertDialog alertDialog;
        if (canChangeStorage) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.setting_storage_change_warning);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // This runs only inside the canChangeStorage branch, so the list offers both
                    // locations.
                    showStorageChoice(canChangeStorage);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog = dialogBuilder.create();
        } else {
            int storage = StorageHelper.getStorageLocation(this);
            if (0 == storage) {
                AppUtils.showToast(this, R.string.setting_cannot_chage_storage);
                return;
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.setting_restore_storage_to_internal);
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // changeStorage returns false when the location is already 0; a change made
                    // earlier while the screen was open is kept.
                    storageChanged |= changeStorage(0);
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog = dialogBuilder.create();
        }
        alertDialog.show();

    }

    private void showStorageChoice(boolean canChangeStorage) {
        // When storage can't change, only the device entry is offered and it is preselected at
        // index 0. Otherwise both entries are offered with the current location checked.
        int storage = 0;
        String[] storages = null;
        if (canChangeStorage) {
            storages = new String[] { getString(R.string.bookshelf_device_storage), getString(R.string.bookshelf_sd_storage) };
            storage = StorageHelper.getStorageLocation(this);
        } else {
            storages = new String[] { getString(R.string.bookshelf_device_storage) };
        }
        // Start from the preselected item so confirming without a new selection keeps it
        storageChoice = storage;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_change_storage);
        builder.setSingleChoiceItems(storages, storage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap only records the index; nothing is applied until OK.
                storageChoice = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Limits the index to the two list entries. For example, picking the SD entry
                // gives 1 and calls changeStorage(1). The |= keeps an earlier true if this call
                // returns false.
                if (storageChoice <= 1) {
                    storageChanged |= changeStorage(storageChoice);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns false with no side effects when the location already equals storage. Otherwise it
     * saves the location, refreshes the storage row and reconciles download flags, then returns
     * true.
     */
    private boolean changeStorage(int storage) {
        if (StorageHelper.getStorageLocation(this) == storage) {
            return false;
        }
        StorageHelper.setStorageLocation(this, storage);

        adapter.notifyDataSetChanged();

        // Sync each book's downloaded flag with whether its file exists in the new storage
        Bookshelf bookshelf = Bookshelf.getInstance();
        List<BookItem> books = bookshelf.getBooks();
        for (BookItem bookItem : books) {
            // Only these four book kinds have a known marker file; every other book is skipped.
            if (!BookItem.isReadingBook(bookItem.bookType) && !BookItem.isLargeReadingBook(bookItem.bookType) &&
                    !BookItem.isVocBook(bookItem.bookType) && !BookItem.isTestBook(bookItem.bookType)) {
                continue;
            }
            String checkFile = null;
            if (BookItem.isReadingBook(bookItem.bookType) || BookItem.isLargeReadingBook(bookItem.bookType)) {
                // For example, bookId "b1" and deliveryId "x" give "<storage
                // path>/b1/x-01-03.syd".
                checkFile = String.format("%s/%s/%s-01-03.syd",
                        StorageHelper.getRootPath(this), bookItem.bookId, bookItem.deliveryId);
            } else if (BookItem.isVocBook(bookItem.bookType)) {
                if (BookItem.isSingleFileBookType(bookItem.bookType) || BookItem.isAltBookType(bookItem.bookType)) {
                    // These types are named after the folder, so bookId is used twice:
                    // "<storage path>/b1/b1.syd".
                    checkFile = String.format("%s/%s/%s.syd",
                            StorageHelper.getRootPath(this), bookItem.bookId, bookItem.bookId);
                } else {
                    checkFile = String.format("%s/%s/%s-01-03.syd",
                            StorageHelper.getRootPath(this), bookItem.bookId, bookItem.deliveryId);
                }
            } else if (BookItem.isTestBook(bookItem.bookType)) {
                // Test books are checked by a different file: bookId "b1" and deliveryId "x" give
                // "<storage path>/b1/x-02-01.sqlite".
                checkFile = String.format("%s/%s/%s-02-01.sqlite",
                        StorageHelper.getRootPath(this), bookItem.bookId, bookItem.deliveryId);
            }

            if (checkFile == null) {
                continue;
            }
            // The flag is only updated when it disagrees with the file's presence. The book is
            // identified by its bookId.
            if (bookItem.downloaded && !FileUtils.exists(checkFile)) {
                bookshelf.updateDownloadState(bookItem.bookId, false);
            } else if (!bookItem.downloaded && FileUtils.exists(checkFile)) {
                bookshelf.updateDownloadState(bookItem.bookId, true);
            }
        }

        return true;
    }

    private void finishWithResult() {
        // The codes are the plain values 1 or 0 rather than RESULT_OK, which is -1. The value 0 is
        // the same as RESULT_CANCELED.
        setResult(storageChanged ? 1 : 0);
        finish();
    }

    private void showAlarmSetting() {
        AlarmListDialog alarmListDialog = new AlarmListDialog();
        // Shown through the platform fragment manager, not the support one, under the tag "alarm
        // setting".
        alarmListDialog.show(getFragmentManager(), "alarm setting");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_setting);

        SharedPreferences prefs = getSharedPreferences("AppSettingActivity", MODE_PRIVATE);
        // Both switches default to on if never saved. The login flag defaults to false and comes
        // from the separate "MemberTag" file.
        syncNotification = prefs.getBoolean("SyncDataNotification", true);
        showMemberTip = prefs.getBoolean("ShowMemberTip", true);
        prefs = getSharedPreferences("MemberTag", MODE_PRIVATE);
        memberLoggedIn = prefs.getBoolean("IsLoggedIn", false);

        // The fields above must be read before this point, because getView reads them whenever the
        // list draws.
        adapter = new SettingAdapter(this);
        final ListView listView = (ListView)findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // These positions must match SettingAdapter.getView. Rows 0 and 1 respond only
                    // through their switches, not row clicks.
                    if (2 == position) {
                        boolean canChangeStorage = StorageHelper.canChangeStorage(AppSettingActivity.this);
                        showStorageDialog(canChangeStorage);
                    } else if (3 == position) {
                        showAlarmSetting();
                    }
                }
            });
        }

        ImageButton btnClose = (ImageButton)findViewById(R.id.bt_back);
        if (null != btnClose) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finishWithResult();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key also goes through finishWithResult so the storage result is set.
            // Returning true stops the default back handling.
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

}
