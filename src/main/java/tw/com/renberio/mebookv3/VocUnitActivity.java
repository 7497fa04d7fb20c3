package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.com.renberio.mebooksub.R;
import tw.com.soyong.utility.WordQuery;

/**
 * This activity lists the words of the current unit together with their
 * familiarity levels, filtered by the selected play range.
 */
public class VocUnitActivity extends AppCompatActivity {
  /**
   * ID of the book
   */
  private String bookId;
  /**
   * word catalog of this book
   */
  private CatalogItem book = null;
  /**
   * all the word in this book
   */
  private ArrayList<String> allWords = new ArrayList<String>();
  /**
   * the words shown, filtered by the play range
   */
  private ArrayList<String> unitWords = new ArrayList<String>();
  /**
   * the list view showing the word list
   */
  private ListView listView;
  /**
   * The adapter
   */
  WordAdapter wordAdapter;
  /**
   * back button
   */
  ImageButton backButton;
  /**
   * the play range
   */
  int playRange = -1;
  /**
   * reset button
   */
  ImageButton resetButton;
  /**
   * edit button
   */
  ImageButton editButton;
  /**
   * ok button
   */
  ImageButton okButton;
  /**
   * Edit mode. True if the user is editing familiarity levels.
   */
  private boolean editMode = false;


  /**
   * The method is for toggling the familiarity level for the word between 7
   * and 0, for the bulb button.
   *
   * @param view the bulb button
   */
  private void toggleFamiliarityDialog(View view) {
    // The bulb button carries its word as a tag, which getView sets. A view without a tag does
    // nothing.
    String word = (String) view.getTag();
    if (word == null) {
      return;
    }
    StudyStatsManager manager = StudyStatsManager.getInstance();
    if (manager == null) return;

    // This preference file also holds PlayRange. The flag defaults to true, so the dialog keeps
    // appearing until the user picks the do-not-remind button.
    SharedPreferences sp = getSharedPreferences("VocUnitActivity", Context.MODE_PRIVATE);
    boolean showDialog = sp.getBoolean("ShowLevelChangeDialog", true);
    // The level is read once here and captured by the dialog buttons, so the toggle acts on the
    // level the word had when the bulb was tapped. Level 7 goes to 0, and any other level goes to
    // 7.
    int familiarity = manager.getFamiliarity(word);
    if (showDialog) {
      // show dialog
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

      alertDialogBuilder.setMessage(StudyStatsManager.MAX_LEVEL != familiarity ? R.string.msg_change_familiarity_to_7 :
          R.string.msg_change_familiarity_to_0);
      alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (StudyStatsManager.MAX_LEVEL != familiarity) {
            manager.setFamiliarity(word, StudyStatsManager.MAX_LEVEL);
          } else {
            manager.setFamiliarity(word, 0);
          }
          // This only redraws rows and does not refilter unitWords. Under a play range, the word
          // stays listed with its new level until refreshWordList runs.
          wordAdapter.notifyDataSetChanged();
        }
      });

      alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });

      // This applies the same toggle as OK and then clears the flag, so later taps switch the
      // level without asking.
      alertDialogBuilder.setNeutralButton(R.string.msg_confirm_and_not_remind_again, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          if (StudyStatsManager.MAX_LEVEL != familiarity) {
            manager.setFamiliarity(word, StudyStatsManager.MAX_LEVEL);
          } else {
            manager.setFamiliarity(word, 0);
          }
          wordAdapter.notifyDataSetChanged();
          // do not show it again.
          SharedPreferences.Editor editor = sp.edit();
          editor.putBoolean("ShowLevelChangeDialog", false);
          editor.apply();
        }
      });

      AlertDialog alertDialog = alertDialogBuilder.create();

      alertDialog.show();
    } else {
      // do not show dialog
      if (StudyStatsManager.MAX_LEVEL != familiarity) {
        manager.setFamiliarity(word, StudyStatsManager.MAX_LEVEL);
      } else {
        manager.setFamiliarity(word, 0);
      }
      // notify UI
      wordAdapter.notifyDataSetChanged();
    }
  }

  /**
   * update the play range icon to match the value stored in "playRange" value
   *
   * @param playButton the play range button
   */
  void updatePlayRangeIcon(ImageButton playButton) {
    if (playButton == null) return;

    // Levels 0 to 7 have their own icons, and -2 shows the 0-to-6 icon. Any other value, including
    // -1, shows the play-all icon.
    playButton.setBackgroundResource(
        0 == playRange ? R.drawable.unit_btn_play_level0 :
            (1 == playRange ? R.drawable.unit_btn_play_level1 :
                (2 == playRange ? R.drawable.unit_btn_play_level2 :
                    (3 == playRange ? R.drawable.unit_btn_play_level3 :
                        (4 == playRange ? R.drawable.unit_btn_play_level4 :
                            (5 == playRange ? R.drawable.unit_btn_play_level5 :
                                (6 == playRange ? R.drawable.unit_btn_play_level6 :
                                    (7 == playRange ? R.drawable.unit_btn_play_level7 :
                                        (-2 == playRange ? R.drawable.unit_btn_play_level0to6 :
                                            (R.drawable.unit_btn_play_levelall)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
    );
  }

  /**
   * Reset the familiarity levels for the words in this unit to "newFamiliarityLevel"
   *
   * @param newFamiliarityLevel the new familiarity level value
   */
  private void resetFamiliarity(int newFamiliarityLevel) {
    // Levels outside 0 to 7 are ignored without showing the dialog.
    if (newFamiliarityLevel < 0 || newFamiliarityLevel > StudyStatsManager.MAX_LEVEL) {
      return;
    }

    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

    alertDialogBuilder.setMessage(R.string.msg_confirm_reset_all_familiarity_to_0);
    alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The manager is looked up only when OK is tapped. If it is missing, nothing changes.
        StudyStatsManager manager = StudyStatsManager.getInstance();
        if (manager == null) {
          return;
        }
        // Only the words currently listed, as filtered by the play range, are reset, not every
        // word of the book.
        for (String word : unitWords) {
          manager.setFamiliarity(word, newFamiliarityLevel);
        }
        wordAdapter.notifyDataSetChanged();
      }
    });

    alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });

    AlertDialog alertDialog = alertDialogBuilder.create();

    alertDialog.show();
  }

  /**
   * Adjust the "UnitWords" based on the value of "playRange".
   */
  final void refreshWordList() {
    // Without a manager, unitWords is left as it was.
    StudyStatsManager manager = StudyStatsManager.getInstance();

    if (manager == null) {
      return;
    }

    if (-1 == playRange) {
      // This shares the same list object as allWords rather than a copy, and no familiarity filter
      // applies.
      unitWords = allWords;
      return;
    }
    if (-2 == playRange) {
      unitWords = new ArrayList<String>();

      for (String word : allWords) {
        int level = manager.getFamiliarity(word);

        // -2 keeps words at levels 0 to 6 and leaves out the level-7 words, which show a lit bulb.
        if (level >= 0 && level < StudyStatsManager.MAX_LEVEL) {
          unitWords.add(word);
        }
      }
      return;
    }

    // play word with familiarity level equal to playRange
    unitWords = new ArrayList<String>();

    // Any other value keeps words whose level equals playRange exactly, so playRange 3 lists only
    // level-3 words. A value that matches no level yields an empty list.
    for (String word : allWords) {
      int level = manager.getFamiliarity(word);
      if (level == playRange) {
        unitWords.add(word);
      }
    }
  }

  /**
   * Exit the editing mode.
   */
  private void exitEditMode() {
    // This reverses the edit button's listener. The redraw hides the level buttons and brings back
    // the bulbs in every row.
    editMode = false;
    // hide buttons
    if (null != resetButton) resetButton.setVisibility(View.INVISIBLE);
    if (null != okButton) okButton.setVisibility(View.INVISIBLE);
    // show buttons
    if (null != backButton) backButton.setVisibility(View.VISIBLE);
    if (null != editButton) editButton.setVisibility(View.VISIBLE);
    // update the list view
    wordAdapter.notifyDataSetChanged();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // set the layout
    setContentView(R.layout.activity_voc_unit);

    // params
    bookId = getIntent().getExtras().getString("BookID", null);

    // get the word catalog of this book
    ContentManager theManager = ContentManager.getInstance();
    book = theManager.getCurrent();

    // With no current catalog, the title keeps its layout text and allWords stays empty.
    if (null != book) {
      // set title
      TextView textView_Title = (TextView) findViewById(R.id.textview_title);
      if( null != textView_Title ) {
        String title = book.title;

        if (null != title) {
          textView_Title.setText(title);
        }
      }
      // get all words
      WordQuery theQuery = WordQuery.getInstance();
      // allWords must be filled before refreshWordList below builds unitWords from it.
      allWords = theQuery.getWordList(book.id);
    }

    // get my list view
    listView = (ListView) findViewById(R.id.listview1);

    // Bind to our adapter.
    wordAdapter = new WordAdapter(this);
    listView.setAdapter(wordAdapter);

    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view,
                              int position, long id) {
          // start the learning activity for the selected word
          Intent i = new Intent(VocUnitActivity.this, VocContentActivity.class);

          // store parameters
          Bundle theBundle = new Bundle();
          if (null != book) {
            theBundle.putString("UnitName", book.title);
          }
          theBundle.putInt("ContentMode", 0);
          // The filtered list is passed whole, so WordIndex, the row position, points into the
          // same list the user sees.
          theBundle.putSerializable("WordArray", unitWords);
          theBundle.putInt("WordIndex", position);  // word index
          theBundle.putString("BookID", bookId);

          i.putExtras(theBundle);

          // DO IT!
          startActivity(i);
      }
    });

    // back button
    backButton = (ImageButton) findViewById(R.id.catalog_bt_back);
    if (null != backButton) {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }

    // get application preferences
    SharedPreferences settings = getSharedPreferences("VocUnitActivity", Context.MODE_PRIVATE);
    // -1, the default, means all words. Stored values above 7 fall back to it.
    playRange = settings.getInt("PlayRange", -1);
    if (playRange > 7) {
      playRange = -1;
    }

    // generate the word list for this unit
    refreshWordList();

    // play range button
    ImageButton playRangeButton = (ImageButton) findViewById(R.id.unit_btn_play_range);
    if (null != playRangeButton) {
      updatePlayRangeIcon(playRangeButton);
      // The listener keeps this activity and the button, so the chosen range can update playRange,
      // the icon and the list.
      playRangeButton.setOnClickListener(new PlayRangeClickListener(this, playRangeButton));
    }

    // edit button
    editButton = (ImageButton) findViewById(R.id.unit_btn_edit_familiarity);
    if (null != editButton) {
      // resetButton and okButton are assigned further down in onCreate. This listener reads them
      // only when clicked, after they are set.
      editButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // enter edit mode
          editMode = true;
          // show buttons
          if (null != resetButton) resetButton.setVisibility(View.VISIBLE);
          if (null != okButton) okButton.setVisibility(View.VISIBLE);
          // hide buttons
          if (null != backButton) backButton.setVisibility(View.INVISIBLE);
          editButton.setVisibility(View.INVISIBLE);
          // update the list view
          wordAdapter.notifyDataSetChanged();
        }
      });
    }

    // reset button
    resetButton = (ImageButton) findViewById(R.id.unit_btn_reset_familiarity);
    if (null != resetButton) {
      resetButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Reset always targets level 0 for the words currently listed.
          resetFamiliarity(0);
        }
      });
    }

    // ok button
    okButton = (ImageButton) findViewById(R.id.unit_btn_ok);
    if (null != okButton) {
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // exit edit mode
          exitEditMode();
        }
      });
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // back button
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // if we are in edit mode, exit edit mode
      if (editMode) {
        // In edit mode, Back only leaves edit mode. Otherwise it closes the activity.
        exitEditMode();
      } else {
        finish();
      }
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    // Rows are redrawn to show levels that may have changed while another activity was in front.
    // unitWords itself is not refiltered here.
    super.onResume();
    // update list view
    wordAdapter.notifyDataSetChanged();
  }

  /**
   * Provide views for showing all the data.
   */
  public class WordAdapter extends BaseAdapter {
    private final Context context;

    WordAdapter(Context context) {
      this.context = context;
    }

    /**
     * set the bitmap of the familiarity level on the given "imageView"
     *
     * @param imageView       the image view to displaying the familiar level
     * @param familiarityLevel the familiarity level
     */
    private void setFamiliarityIcon(ImageView imageView, int familiarityLevel) {
      if( null == imageView ) {
        return;
      }

      // Levels 1 to 7 have their own icon. Any other value, including 0, shows remember0.
      imageView.setBackgroundResource(1 == familiarityLevel ? R.drawable.remember1 :
          (2 == familiarityLevel ? R.drawable.remember2 :
              (3 == familiarityLevel ? R.drawable.remember3 :
                  (4 == familiarityLevel ? R.drawable.remember4 :
                      (5 == familiarityLevel ? R.drawable.remember5 :
                          (6 == familiarityLevel ? R.drawable.remember6 :
                              (7 == familiarityLevel ? R.drawable.remember7 :
                                  R.drawable.remember0))))))
      );
    }

    @Override
    public int getCount() {
      return ((unitWords == null) ? 0 : unitWords.size());
    }

    @Override
    public String getItem(int position) {
      return ((unitWords == null) ? null : unitWords.get(position));
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Rows are recycled, so every text, tag, visibility and listener below is set again for this
      // position.
      View rowView = convertView;

      // create from inflating
      // create a new view of my layout and inflate it in the row
      if (null == rowView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        rowView = inflater.inflate(R.layout.list_cell_voc_unit, parent, false);
      }
      final String word = unitWords.get(position);
      // A word with no stats entry is shown as level 0.
      WordEntry theEntry = StudyStatsManager.getInstance().findWord(word);
      final int level;
      if (theEntry != null) {
        level = theEntry.level;
      } else {
        level = 0;
      }

      // set the word
      TextView textView_Word = (TextView) rowView.findViewById(R.id.textview_word);
      if( null != textView_Word ) {
        textView_Word.setText(word);
      }

      // the bulb button
      ImageButton bulbButton = (ImageButton) rowView.findViewById(R.id.unit_btn_bulb);
      if (null != bulbButton) {
        // show bulb button only in non-edit mode
        bulbButton.setVisibility(editMode ? View.GONE : View.VISIBLE);
        // adjust button image
        bulbButton.setBackgroundResource(
            StudyStatsManager.MAX_LEVEL == level ? R.drawable.unit_btn_bulb_on : R.drawable.unit_btn_bulb_off);
        // The tag is reset on every bind because a recycled row may still hold the previous word.
        bulbButton.setTag(word); // remember the word for onClick method
        bulbButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            toggleFamiliarityDialog(v);
          }
        });
      }

      // the familiarity level icon
      ImageView imageViewFL = (ImageView) rowView.findViewById(R.id.image_familiarity);
      if (null != imageViewFL) {
        setFamiliarityIcon(imageViewFL, level);
      }

      // show the familiarity level changing buttons only in edit mode
      ImageButton levelUpButton = (ImageButton) rowView.findViewById(R.id.unit_btn_inc_level);
      if (null != levelUpButton) {
        if (editMode) {
          levelUpButton.setVisibility(View.VISIBLE);
          // In edit mode the up button is disabled at 7 and the down button at 0. These match the
          // bounds checked in the click handlers.
          levelUpButton.setEnabled(level < StudyStatsManager.MAX_LEVEL);
        } else {
          levelUpButton.setVisibility(View.GONE);
        }

        levelUpButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            StudyStatsManager manager = StudyStatsManager.getInstance();
            if (manager == null) {
              return;
            }
            // The level is read again at click time instead of using the value captured at bind
            // time. Repeated taps before a redraw therefore still step from the stored level.
            int currentFamiliarity = manager.getFamiliarity(word);
            if (currentFamiliarity < StudyStatsManager.MAX_LEVEL) {
              // The list is redrawn only when the manager reports that the change was stored.
              if (manager.setFamiliarity(word, currentFamiliarity + 1)) {
                // notify UI
                wordAdapter.notifyDataSetChanged();
              }
            }
          }
        });
      }

      ImageButton levelDownButton = (ImageButton) rowView.findViewById(R.id.unit_btn_dec_level);
      if (null != levelDownButton) {
        if (editMode) {
          levelDownButton.setVisibility(View.VISIBLE);
          levelDownButton.setEnabled(level > 0);
        } else {
          levelDownButton.setVisibility(View.GONE);
        }

        levelDownButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            StudyStatsManager manager = StudyStatsManager.getInstance();
            if (manager == null) {
              return;
            }
            int currentFamiliarity = manager.getFamiliarity(word);
            if (currentFamiliarity > 0) {
              if (manager.setFamiliarity(word, currentFamiliarity - 1)) {
                // notify UI
                wordAdapter.notifyDataSetChanged();
              }
            }
          }
        });
      }

      // we are done here
      return rowView;
    }
  }
}
