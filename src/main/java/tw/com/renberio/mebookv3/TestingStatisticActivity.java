/*
 * Shows how many of a book's quiz answers are correct, both as a count and as a percentage of the
 * selection-question total passed in by the caller. onCreate reads the correct count once from the
 * book's quiz history database, fills four text views and makes the back button close the screen.
 */
package tw.com.renberio.mebookv3;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import tw.com.renberio.mebooksub.R;

public class TestingStatisticActivity extends AppCompatActivity {
	private String bookId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_testing_statistic);
		
		bookId = getIntent().getStringExtra("BookID");
		String bookName = getIntent().getStringExtra("BookName");
		// If the extra is absent, 100 is used as the total.
		int totalSelectionQuestions = getIntent().getIntExtra("BookTotalSelectionQuestions", 100);
		int correctCount = 0;
		if(totalSelectionQuestions == 0) {
			totalSelectionQuestions = 100; // Prevent divide by ZERO
		}
		
		// Uses the same file name pattern as the catalog screen, so both screens read the same
		// history.
		String dbFileName = String.format("%s-quizhistory.sqlite", bookId);
		QuizHistoryDatabase qdb = new QuizHistoryDatabase(this, dbFileName);
		qdb.openDatabase();
		correctCount = qdb.getCorrectCount();
		qdb.closeDatabase();
		
		TextView v = (TextView)findViewById(R.id.textview_bookname);
		if(v != null) {
			v.setText(bookName);
		}
		v = (TextView)findViewById(R.id.textview_progress_percentage);
		if(v != null) {
			// For example, 45 correct of 60 gives 4500 / 60 and shows "75.00%".
			v.setText(String.format("%.02f%%", ((float)correctCount) * 100.0 / totalSelectionQuestions));
		}
		v = (TextView)findViewById(R.id.textview_correct_count_number);
		if(v != null) {
			v.setText(String.format("%d", correctCount));
		}
		v = (TextView)findViewById(R.id.textview_total_count_number);
		if(v != null) {
			v.setText(String.format("%d", totalSelectionQuestions));
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.bt_back);
		if(btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		
		return;
	}
}
