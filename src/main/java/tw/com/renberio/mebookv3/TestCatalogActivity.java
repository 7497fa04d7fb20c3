/*
 * Shows a book's test chapter list, read from a per-delivery SQLite menu, and tracks how much of
 * the book's quiz has been answered. onCreate reads the book identifiers from the launching
 * intent. loadMenu then fills the shared menuItems list and the question counters, and
 * CatalogAdapter draws its rows from that list. Tapping a row whose content flag is 1 records that
 * row as the latest chapter and opens the quiz screen with request 1001. Every resume recounts the
 * answered questions from quiz history, stores a whole-number percentage in the book's preferences
 * and redraws the progress bar.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.renberio.mebooksub.R;

public class TestCatalogActivity extends AppCompatActivity {
	/**
	 * Names the per-book preferences file and is the prefix of the quiz history database name;
	 * comes from the "BookID" extra.
	 */
	private String bookId = null;
	private String deliveryId = null;
	private String bookName = null;
	
	/**
	 * Menu rows in menu_id order; loadMenu assigns a new list before the adapter is built, so the
	 * adapter's getCount has a list to read.
	 */
	private ArrayList<MenuItem2> menuItems = null;
	private CatalogAdapter adapter = null;
	/**
	 * Number of sequence rows whose table and qid are both non-null; the denominator for both the
	 * stored and the displayed progress.
	 */
	private int totalQuestions = 0;
	private int doneQuestions = 0;
	/**
	 * Sequence rows whose table is one of four listening/reading types; passed to the statistics
	 * screen as its total.
	 */
	private int selectionQuestions = 0;
	/**************************************************
	 Save user's study progress
	 **************************************************/
	private void saveProgress() {
		// The answered count is refreshed before any percentage is computed, so updateProgressBar,
		// which runs right after this in onResume, draws the new value.
		String dbFileName = String.format("%s-quizhistory.sqlite", bookId);
		QuizHistoryDatabase qdb = new QuizHistoryDatabase(this, dbFileName);
		qdb.openDatabase();
		doneQuestions = qdb.getAnsweredCount();
		qdb.closeDatabase();
		if(bookId != null) {
			SharedPreferences sp = getSharedPreferences(bookId, android.content.Context.MODE_PRIVATE);
			int oldPercent = sp.getInt("BookProgress", 0);
			int newPercent = 0;
			if(totalQuestions > 0) {
				// Integer division truncates: 7 answered of 30 gives 700 / 30 = 23.
				newPercent = (doneQuestions * 100) / totalQuestions;
			}
			// The value is written only when it changed, so a stored 23 that is still 23 causes no
			// write.
			if(newPercent != oldPercent) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("BookProgress", newPercent);
				editor.apply();
			}
		}
		return;
	}
	/**************************************************
	 Update study progress bar
	 **************************************************/
	private void updateProgressBar() {
		float progressFloat = 0.0f;
		if(totalQuestions > 0) {
			// A float percentage is used here, so 7 of 30 gives 23.33 and the text shows "23.3%".
			progressFloat = (doneQuestions * 100.0f) / (float)totalQuestions;
		}
		TextView v = (TextView)findViewById(R.id.textBookProgress);
		if(v != null) {
			v.setText(String.format(Locale.getDefault(), "%.01f%%", progressFloat));
		}
		View bar = findViewById(R.id.view_book_done_colorbar);
		if(bar != null) {
			// The done and remain bars have zero width and share the row by weight: 23.33 becomes
			// weights 23 and 77, splitting the width 23:77.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (int)progressFloat);
			bar.setLayoutParams(lp);
		}
		bar = findViewById(R.id.view_book_remain_colorbar);
		if(bar != null) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 100 - (int)progressFloat);
			bar.setLayoutParams(lp);
		}
	}
	//--------------------------------------------------------
	public static int getBookProgress(Context c, String bookId) {
		// Reads the percentage that saveProgress stored; returns 0 for a null context, an empty or
		// null id, or a book with nothing stored yet.
		if(c == null || bookId == null || bookId.length() == 0) {
			return 0;
		}
		int retVal = 0;
		SharedPreferences sp = c.getSharedPreferences(bookId, Context.MODE_PRIVATE);
		retVal = sp.getInt("BookProgress", 0);
		return retVal;
	}
	//--------------------------------------------------------
	private void closeScreen() {
		finish();
		return;
	}
	//--------------------------------------------------------
	private int getLatestChapterIndex() {
		// A result of -1 means no chapter has been opened, so no row position matches it in
		// getView and no row is highlighted.
		int retVal = -1;

		SharedPreferences sp = getSharedPreferences(bookId, android.content.Context.MODE_PRIVATE);
		retVal = sp.getInt("LatestChapterIndex", -1);

		return retVal;
	}
	//--------------------------------------------------------
	private void loadMenu() {
		// A fresh list is used so the adapter shows only rows from this load; if the database
		// fails to open, the list stays empty.
		menuItems = new ArrayList<>();
		
		String menuFileName = String.format("%s-02-01.sqlite", deliveryId);
		ContentDatabase cdb = new ContentDatabase(this, menuFileName, bookId);
		cdb.openDatabase();
		
		if(cdb.isOpened()) {
			SQLiteDatabase sdb = cdb.getDatabase();
			if(sdb != null) {
				Cursor cur = null;
				try {
					// content_yn becomes contentFlag; a value of 1 marks rows that open a quiz,
					// and other values mark rows that only display text.
					cur = sdb.rawQuery("SELECT menu_id, menu_name, content_yn FROM menu ORDER BY menu_id", null);
					if(cur.moveToFirst()) {
						do {
							MenuItem2 menuItem = new MenuItem2();
							menuItem.menuId = cur.getString(0);
							menuItem.menuName = cur.getString(1);
							menuItem.contentFlag = cur.getInt(2);
							menuItems.add(menuItem);
						}while(cur.moveToNext());
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					if(cur != null) {
						cur.close();
					}
				}
				String sql = "SELECT [table], [qid] from sequence ORDER BY [test_order]";
				// Questions counted before a failure still count
				int questionCount = 0;
				try {
					cur = sdb.rawQuery(sql, null);
					if(cur.moveToFirst()) {
						do {
							String qtype = cur.getString(0);
							String id = cur.getString(1);
							// Rows with a null table or id are skipped and count toward neither
							// total.
							if(qtype != null && id != null) {
								questionCount++;
								// Matching ignores case, so "Reading_Independent" also counts;
								// other table names add only to the overall question count.
								if(qtype.compareToIgnoreCase("listening_integrated") == 0) {
									selectionQuestions++;
								}else if(qtype.compareToIgnoreCase("reading_integrated") == 0) {
									selectionQuestions++;
								}else if(qtype.compareToIgnoreCase("listening_independent") == 0) {
									selectionQuestions++;
								}else if(qtype.compareToIgnoreCase("reading_independent") == 0) {
									selectionQuestions++;
								}
							}
						}while(cur.moveToNext());
					}
				}catch(Exception e) {
					e.printStackTrace();
				}finally {
					if(cur != null) {
						cur.close();
					}
				}
				totalQuestions = questionCount;
			}
			// Closed only when the database was opened, whether or not the queries succeeded.
			cdb.close();
		}
		
		return;
	}
	//--------------------------------------------------------
	//--------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_catalog);

		// Get parameters passed from last activity
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			bookId = extras.getString("BookID", null);
			deliveryId = extras.getString("BookDeliveryID", null);
			bookName = extras.getString("BookName", null);
			getIntent().getIntExtra("BookTypeNo", 0);
		}
		
		TextView v = (TextView)findViewById(R.id.textview_book_name);
		if(v != null) {
			v.setText(bookName);
		}
		
		// Must run before the question count is shown and before the adapter is built, because
		// both read what it fills.
		loadMenu();
		
		v = (TextView)findViewById(R.id.textview_question_count);
		if(v != null) {
			v.setText(String.format(Locale.getDefault(), "%s%d", getString(R.string.testing_statistics_total_count), totalQuestions));
		}
		
		adapter = new CatalogAdapter(this);
		ListView lView = (ListView)findViewById(R.id.listview1);
		if(lView != null) {
			lView.setAdapter(adapter);
			lView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			lView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					MenuItem2 menuItem = adapter.getItem(position);
					if(menuItem == null) {
						return;
					}
					
					// Rows whose flag is not 1 ignore taps.
					if(1 == menuItem.contentFlag) {
						if(bookId != null) {
							SharedPreferences sp = getSharedPreferences(bookId, Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							// The position is stored so that getView highlights this row;
							// onResume's notifyDataSetChanged redraws the list when the user comes
							// back.
							editor.putInt("LatestChapterIndex", position);
							editor.apply();
						}
						Intent it = new Intent(TestCatalogActivity.this, VocQuizActivity.class);
						it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("menu_id", menuItem.menuId);
						bundle.putString("BookID", bookId);
						bundle.putString("DeliveryID", deliveryId);
						bundle.putBoolean("ShowGotoHome", true);
						it.putExtras(bundle);
						// Request code 1001 is the one onActivityResult checks.
						startActivityForResult(it, 1001);
					}
				}
			});
		}
		
		ImageButton btn = (ImageButton)findViewById(R.id.btn_back);
		if(btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeScreen();
				}
			});
		}
		findViewById(R.id.btn_test_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent it = new Intent(TestCatalogActivity.this, TestingStatisticActivity.class);
				it.putExtra("BookID", bookId);
				it.putExtra("BookName", bookName);
				// The selection-question count becomes the statistics screen's denominator.
				it.putExtra("BookTotalSelectionQuestions", selectionQuestions);
				startActivity(it);
			}
		});
		
		return;
	}
	//--------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 from the quiz request saves progress and closes this screen; any
		// other result leaves the list showing, and onResume refreshes it.
		if(requestCode == 1001) {
			if(2 == resultCode) {
				saveProgress();
				closeScreen();
			}
		}
		return;
	}
	//--------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and takes the same path as the back button.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			closeScreen();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//--------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		// Saving first refreshes doneQuestions, so the bar and the stored percentage agree.
		saveProgress();
		updateProgressBar();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		return;
	}
	//--------------------------------------------------------
	public class CatalogAdapter extends BaseAdapter {
		private final Context context;
		
		//--------------------------------------------------------
		public CatalogAdapter(Context context) {
			this.context = context;
		}
		//--------------------------------------------------------
		public int getCount() {
			return menuItems.size();
		}
		//--------------------------------------------------------
		public MenuItem2 getItem(int position) {
			return menuItems.get(position);
		}
		//--------------------------------------------------------
		public long getItemId(int position) {
			return position;
		}
		//--------------------------------------------------------
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = null;
			ImageView iv = null;
			
			LayoutInflater inflater = LayoutInflater.from(context);
			// Recycled views are reused, so the background is set on every call to clear a
			// highlight left from another position.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.list_cell_test_chapter, parent, false);
			}
			// Reads the preferences once for each row drawn.
			if(getLatestChapterIndex() == position) {
				convertView.setBackgroundResource(R.drawable.selector_test_catalog_selected_item);
			}else {
				convertView.setBackgroundResource(R.drawable.selector_test_catalog_item_bkgnd);
			}

			MenuItem2 menuItem = getItem(position);

			iv = (ImageView)convertView.findViewById(R.id.image_arrow);
			if(iv != null) {
				if(1 == menuItem.contentFlag) {
					iv.setVisibility(View.VISIBLE);
				}else {
					// INVISIBLE keeps the arrow's space, so rows without the arrow keep the same
					// layout.
					iv.setVisibility(View.INVISIBLE);
				}
			}

			// Indent by the number of '_' in the menu id
			int levels = 0;
			char c;
			for(int i = 0; i < menuItem.menuId.length(); i++) {
				c = menuItem.menuId.charAt(i);
				if('_' == c) {
					levels++;
				}
			}
			// Each underscore adds three spaces, so the menu id "1_2_3" has two underscores and
			// gets six spaces.
			String space = "";
			for(int i = 0; i < levels; i++) {
				space += "   ";
			}

			v = (TextView) convertView.findViewById(R.id.textViewName);
			if(v != null) {
				// Indentation is applied only to rows with flag 1; other rows start at the left
				// edge.
				v.setText((1 == menuItem.contentFlag ? space : "") + menuItem.menuName);
			}

			return convertView;
		}
	}
}
