package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import java.util.HashMap;

import tw.com.renberio.mebooksub.R;

/**
 * The activity for selecting words for a word group.
 */
public class VocWordGroupEditWordsActivity extends AppCompatActivity {
  /**
   * The group name.
   */
  private String groupName;
  /**
   * names of all words.
   */
  private String[] allWords = null;
  /**
   * The map for words to be included in the WordGroup.
   */
  HashMap<String, String> selectedWords = new HashMap<String, String>();
  /**
   * the list view showing the word list
   */
  private ListView listView;
  /**
   * The adapter
   */
  private WordSelectAdapter selectAdapter;
  /**
   * The button to select all the words
   */
  private ImageButton selectAllButton;
  /**
   * True if the user has changed the list
   */
  private boolean changed = false;

  /**
   * Return whether the specified word is already selected.
   *
   * @param theWord a word
   * @return true if the word is selected
   */
  private boolean isWordSelected(String theWord) {
    // selectedWords is used as a set. Each selected word maps to itself, and a missing key means
    // not selected.
    return (null != selectedWords && 0 != selectedWords.size() &&
        selectedWords.get(theWord) != null);
  }

  /**
   * Return whether all the words are selected.
   *
   * @return true if all the words are selected.
   */
  private boolean isAllSelected() {
    // This compares counts only. It relies on selectedWords holding just words from allWords and
    // on allWords having no repeats. A null allWords counts as not all selected.
    return (null != allWords && selectedWords.size() == allWords.length);
  }

  /**
   * Update the icon for the button to select/deselect all the words.
   */
  private void updateSelectAllIcon() {
    if (selectAllButton == null) {
      return;
    }

    // When everything is selected, the button shows the deselect-all icon, since the next tap
    // clears the selection.
    selectAllButton.setBackgroundResource(isAllSelected() ? R.drawable.voc_wordbook_bt_none :
        R.drawable.voc_wordbook_bt_all);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set the layout.
    setContentView(R.layout.activity_voc_word_group_edit_words);

    // Params.
    Bundle theInfo = getIntent().getExtras();
    // The launching intent must carry extras. The group name and both word arrays come from it.
    groupName = theInfo.getString("GroupNameKey");
    allWords = theInfo.getStringArray("AllWordListKey");

    String[] selectedWordArray = theInfo.getStringArray("GroupWordListKey");
    // Initialize the group words.
    if( null != selectedWordArray ) {
      for (String theWord : selectedWordArray) {
        selectedWords.put(theWord, theWord);
      }
    }

    // Title.
    TextView textView_Title = (TextView) findViewById(R.id.textview_title);
    if( null != textView_Title ) {
      textView_Title.setText(groupName);
    }

    // Get my list view.
    listView = (ListView) findViewById(R.id.listview1);

    // Bind to our adapter.
    selectAdapter = new WordSelectAdapter(this);
    listView.setAdapter(selectAdapter);

    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    // Row taps do nothing. Selection changes only through each row's select button.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, final View view,
                              int position, long id) {
      }
    });

    // The OK button.
    ImageButton okButton = (ImageButton) findViewById(R.id.wordbook_bt_ok);
    if (null != okButton) {
      okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Without changes no result is set, so the caller receives the default cancelled result.
          if (changed) {
            // The string for selected words.
            String wordListString = null;

            // Create the string of words.
            for (int i = 0; i < allWords.length; ++i) {
              String theWord = allWords[i];
              if (isWordSelected(theWord)) {
                // Append the word to the string.
                if (null == wordListString) {
                  wordListString = theWord;
                } else {
                  wordListString = wordListString + ";" + theWord;
                }
              }
            }

            // Create the result to be returned to calling activity.
            Intent theIntent = new Intent();
            theIntent.putExtra("GroupWordsReturn", wordListString);
            theIntent.putExtra("GroupNameKey", groupName);
            setResult(RESULT_OK, theIntent);
          }

          // Finish myself.
          finish();
        }
      });
    }

    // The select/deselect all button.
    selectAllButton = (ImageButton) findViewById(R.id.wordbook_bt_all);
    if (null != selectAllButton) {
      // Initialize the icon.
      updateSelectAllIcon();
      // Register click listener.
      selectAllButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping toggles between all and none. changed is set even if the selection ends up the
          // same.
          if (isAllSelected()) {
            // Clear the storage.
            selectedWords.clear();
          } else {
            // Clear the storage.
            selectedWords.clear();
            // Append every word to the storage.
            if (null != allWords) {
              for (String theWord : allWords) {
                selectedWords.put(theWord, theWord);
              }
            }
          }

          // Update button UI.
          updateSelectAllIcon();

          // Flag changed status.
          changed = true;

          // Notify list view data change.
          selectAdapter.notifyDataSetChanged();
        }
      });
    }
  }

  /**
   * Provide views for showing all the data.
   */
  public class WordSelectAdapter extends BaseAdapter {
    private final Context context;

    public WordSelectAdapter(Context context) {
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
      return ((allWords == null) ? 0 : allWords.length);
    }

    @Override
    public String getItem(int position) {
      return ((allWords == null) ? null : allWords[position]);
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View rowView = convertView;

      // create from inflating
      // create a new view of my layout and inflate it in the row
      if (null == rowView) {
        LayoutInflater inflater = LayoutInflater.from(context);
        rowView = inflater.inflate(R.layout.list_cell_voc_group_edit_word, parent, false);
      }

      // get the word
      final String theWord = getItem(position);

      // Get the level.
      int level = 0;

      // Words without a stats entry show level 0.
      WordEntry theEntry = StudyStatsManager.getInstance().findWord(theWord);
      if( null != theEntry ) {
        level = theEntry.level;
      }

      // set the word
      TextView textView_Word = (TextView) rowView.findViewById(R.id.textview_word);
      if( null != textView_Word ) {
        textView_Word.setText(theWord);
      }

      // the familiarity level icon
      ImageView imageViewFL = (ImageView) rowView.findViewById(R.id.image_familiarity);
      if (null != imageViewFL) {
        setFamiliarityIcon(imageViewFL, level);
      }

      // the select button
      ImageButton buttonSelect = (ImageButton) rowView.findViewById(R.id.generic_btn_radio);
      if (null != buttonSelect) {
        // The tag and listener are set again on every bind because rows are recycled. The click
        // handler reads the word from the tag.
        buttonSelect.setTag(theWord);
        buttonSelect.setBackgroundResource(
            isWordSelected(theWord) ? R.drawable.bt_043b : R.drawable.bt_043a);
        // Only this row's icon and the select-all icon are updated directly, without redrawing the
        // whole list.
        final ImageButton finalButtonSelect = buttonSelect;
        buttonSelect.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Get the word.
            String theWord = (String) v.getTag();
            // Verify.
            if (null != selectedWords) {
              // flag changed.
              changed = true;
              // Is it already selected?
              if (null != selectedWords.get(theWord)) {
                // First, remove it from the storage.
                selectedWords.remove(theWord);
                // Then, update the display icon.
                finalButtonSelect.setBackgroundResource(R.drawable.bt_043a);
              } else {
                // First, add it to the storage.
                selectedWords.put(theWord, theWord);
                // Then, update the display icon.
                finalButtonSelect.setBackgroundResource(R.drawable.bt_043b);
              }
              // Update select all button icon.
              updateSelectAllIcon();
            }
          }
        });
      }

      // we are done here
      return rowView;
    }
  }
}
