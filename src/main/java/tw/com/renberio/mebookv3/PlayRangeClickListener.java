/*
 * Shows a dialog of play-range choices when the play-range button is tapped;
 * PlayRangeSelectListener applies the pick through the activity and button held here.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import tw.com.renberio.mebooksub.R;

class PlayRangeClickListener implements View.OnClickListener {
  final ImageButton button;
  final VocUnitActivity activity;

  PlayRangeClickListener(VocUnitActivity activity, ImageButton button) {
    this.activity = activity;
    this.button = button;
  }

  @Override
  public void onClick(View v) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.select_play_range);
    // The item index sets the range: 0 plays all, 1 plays levels 0 to 6, and index 2 or more plays
    // level index minus 2.
    builder.setItems(R.array.unit_play_range, new PlayRangeSelectListener(this));
    builder.create().show();
  }
}
