package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Applies the play range picked from the dialog opened by PlayRangeClickListener.
 */
class PlayRangeSelectListener implements DialogInterface.OnClickListener {
  final PlayRangeClickListener clickListener;

  PlayRangeSelectListener(PlayRangeClickListener clickListener) {
    this.clickListener = clickListener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Maps the item index to playRange: 0 is all words (-1), 1 is levels 0 to 6 (-2), and 2 and up
    // is level which - 2, so item 5 plays level 3.
    if (1 == which) {
      // play the words with familiarity level 0 to 6
      clickListener.activity.playRange = -2;
    } else if (which >= 2) {
      // play the words with familiarity level equals to (which - 2)
      clickListener.activity.playRange = (which - 2);
    } else {
      // play all words
      clickListener.activity.playRange = -1;
    }
    // store it to app
    SharedPreferences settings = clickListener.activity.getSharedPreferences("VocUnitActivity", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    // Saved under the key onCreate reads, so the choice is restored next time.
    editor.putInt("PlayRange", clickListener.activity.playRange);
    editor.apply();

    // update the play range icon
    clickListener.activity.updatePlayRangeIcon(clickListener.button);
    // refresh the word list
    clickListener.activity.refreshWordList();
    // refresh the list
    clickListener.activity.wordAdapter.notifyDataSetChanged();

    // dismiss the dialog
    dialog.dismiss();
  }
}
