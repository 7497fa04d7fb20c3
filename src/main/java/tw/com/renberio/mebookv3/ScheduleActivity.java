/*
 * Shows a day-by-day study schedule from an int[][] passed in the intent extra "ScheduleTableKey".
 * onCreate reads the table and wires the back button; onPostCreate then posts addScheduleRows to
 * run 100 ms later. That method inflates one row per shown day, each followed by a delimiter, into
 * the scrolling LinearLayout. In each row, columns 0–6 hold per-level counts and column 7 holds a
 * first-time count. The practice figure is the sum of columns 1–6, and the total is column 7 plus
 * that sum.
 */
package tw.com.renberio.mebookv3;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

public class ScheduleActivity extends AppCompatActivity {
    /**
     * Null when the extra is missing, in which case no rows are added.
     */
    private int[][] scheduleTable = null;

    private void addScheduleRows(int[][] table) {
        LinearLayout scrollview = (LinearLayout) findViewById(R.id.ll_scrollview);
        if (scrollview == null) {
            return;
        }

        if (table == null) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        // Rows are days and columns are levels. The column count comes from row 0, and each shown
        // row needs at least 8 columns, since indexes 0–7 are read below.
        int days = table.length;
        int levels = table[0].length;

        for (int i = 0; i < days; ++i) {
            // A day is empty when none of its columns is positive; column 7 counts here too,
            // because levels spans every column.
            boolean empty = true;

            for (int n = 0; n < levels; ++n) {
                if (table[i][n] > 0) {
                    empty = false;
                    break;
                }
            }

            // Empty days after the first are skipped, so day numbers can jump. For example, the
            // rows read 1, 2, 5 when days 3 and 4 are empty.
            if (i > 0 && empty) {
                continue;
            }

            // 第一行一定要顯示
            LinearLayout rowView = (LinearLayout) inflater.inflate(
                    R.layout.layout_schedule_row,
                    scrollview, false);
            if (rowView == null) {
                break;
            }

            TextView tvDay = rowView.findViewById(R.id.textview_day);
            if (tvDay != null) {
                String text = null;
                // Only the first row uses the plan_the_day format; later rows show the bare day
                // number.
                if (i == 0) {
                    text = String.format(getResources().getString(R.string.plan_the_day),
                            (i + 1));
                } else {
                    text = String.format("%d", i + 1);
                }
                tvDay.setText(text);
            }

            TextView tvV1 = rowView.findViewById(R.id.textview_level1);
            // Level 1 is displayed but left out of practiceTotal. A count of zero or less leaves
            // its cell as the layout defines it.
            if (tvV1 != null && table[i][0] > 0) {
                String text = String.format("%d", table[i][0]);
                tvV1.setText(text);
            }

            int practiceTotal = 0;

            TextView tvV2 = rowView.findViewById(R.id.textview_level2);
            if (tvV2 != null && table[i][1] > 0) {
                String text = String.format("%d", table[i][1]);
                tvV2.setText(text);
                practiceTotal += table[i][1];
            }

            TextView tvV3 = rowView.findViewById(R.id.textview_level3);
            if (tvV3 != null && table[i][2] > 0) {
                String text = String.format("%d", table[i][2]);
                tvV3.setText(text);
                practiceTotal += table[i][2];
            }

            TextView tvV4 = rowView.findViewById(R.id.textview_level4);
            if (tvV4 != null && table[i][3] > 0) {
                String text = String.format("%d", table[i][3]);
                tvV4.setText(text);
                practiceTotal += table[i][3];
            }

            TextView tvV5 = rowView.findViewById(R.id.textview_level5);
            if (tvV5 != null && table[i][4] > 0) {
                String text = String.format("%d", table[i][4]);
                tvV5.setText(text);
                practiceTotal += table[i][4];
            }

            TextView tvV6 = rowView.findViewById(R.id.textview_level6);
            if (tvV6 != null && table[i][5] > 0) {
                String text = String.format("%d", table[i][5]);
                tvV6.setText(text);
                practiceTotal += table[i][5];
            }

            TextView tvV7 = rowView.findViewById(R.id.textview_level7);
            if (tvV7 != null && table[i][6] > 0) {
                String text = String.format("%d", table[i][6]);
                tvV7.setText(text);
                practiceTotal += table[i][6];
            }

            // Column 7 is shown even when it is zero, unlike the level columns.
            TextView tft = rowView.findViewById(R.id.textview_first_time);
            if (tft != null) {
                String text = String.format("%d", table[i][7]);
                tft.setText(text);
            }

            TextView practice = rowView.findViewById(R.id.textview_practice);
            if (practice != null) {
                String text = String.format("%d", practiceTotal);
                practice.setText(text);
            }

            TextView total = rowView.findViewById(R.id.textview_total);
            if (total != null) {
                // Example: row {3, 2, 0, 1, 0, 0, 0, 4} shows practice 3 (2+1) and total 7 (4+3).
                // The 3 in level 1 counts toward neither figure.
                String text = String.format("%d", table[i][7] + practiceTotal);
                total.setText(text);
            }

            scrollview.addView(rowView);
            // Every shown row is followed by a delimiter, including the last row.
            LinearLayout dl = (LinearLayout) inflater.inflate(
                    R.layout.layout_schedule_delimiter, scrollview, false);
            if (dl != null) {
                scrollview.addView(dl);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        Intent intent = getIntent();
        // The extra must be an int[][] serialized into the intent; the cast fails for any other
        // type.
        scheduleTable = (int[][]) intent.getSerializableExtra("ScheduleTableKey");

        ImageButton BackBtn = (ImageButton) findViewById(R.id.common_bt_back);
        if (BackBtn != null) {
            BackBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (scheduleTable != null) {
            // Row building is posted to the main thread's queue with a 100 ms delay instead of
            // running inside onPostCreate.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addScheduleRows(scheduleTable);
                }
            }, 100);
        }
    }
}
