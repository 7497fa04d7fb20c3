/*
 * Hosts a book's study screens behind four tabs (course, plan, wordbook and record) and swaps one
 * fragment at a time into the content area. onCreate reads the book identifiers, picks the plan
 * tab when the plan preferences say a plan exists, and wires the tab and home buttons.
 * onPostCreate then opens the book content through ContentManager, opens the wordbook and progress
 * databases, records the change in today's word count, and only after that shows the first
 * fragment. Course and lesson choices reported by CourseFragment are saved as the start point for
 * the next content open, and onDestroy closes the databases and the content.
 */
package tw.com.renberio.mebookv3;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;

import tw.com.renberio.mebooksub.R;

public class VocMainActivity extends AppCompatActivity implements CourseFragment.ChapterSelectListener {
	private String bookId = null;
	private String deliveryId = null;
	private String bookName = null;
	private int bookTypeNo = 0;
	
	/**
	 * Decides which fragment showCurrentFragment builds and which tab is drawn highlighted; each
	 * tab listener sets it before calling that method.
	 */
	private TabType currentTab = TabType.TAB_COURSE;
	/**
	 * Controls whether exitIfAllowed finishes the activity; onPostCreate sets it false while
	 * content opens, then back to true on either outcome.
	 */
	private boolean contentReady = true;
	
	/**
	 * Both databases are created only when content opens, so they stay null after a failed open,
	 * which is why onDestroy checks them.
	 */
	private WordbookDatabase wordbookDb = null;
	private ProgressDatabase progressDb = null;
	
	private enum TabType {
		TAB_COURSE,
		TAB_PLAN,
		TAB_WORDBOOK,
		TAB_RECORD,
	}
	//--------------------------------------------------------
	private boolean showCurrentFragment() {
		// Each call builds a new fragment and replaces whatever occupies layout_content; it
		// returns false only when currentTab matches none of the four branches.
		boolean retVal = false;

		Fragment f = null;
		if(TabType.TAB_COURSE == currentTab) {
			f = CourseFragment.newInstance(this, bookId, deliveryId, bookName);
		}else if(TabType.TAB_PLAN == currentTab) {
			f = PlanFragment.newInstance(bookId, bookName);
		}else if(TabType.TAB_WORDBOOK == currentTab) {
			f = WordbookFragment.newInstance(bookId);
		}else if(TabType.TAB_RECORD == currentTab) {
			f = RecordFragment.newInstance(bookId, deliveryId, bookName, bookTypeNo);
		}else {
			f = null;
		}

		if(f != null) {
			FragmentManager mgr = getFragmentManager();
			FragmentTransaction trans = mgr.beginTransaction();
			trans.replace(R.id.layout_content, f, "");
			trans.commit();
			retVal = true;
		}
		return retVal;
	}
	//--------------------------------------------------------
	private void resetTabButtons() {
		RelativeLayout layout;
		ImageButton iBtn;

		iBtn = (ImageButton)findViewById(R.id.btn_course);
		if(iBtn != null) {
			iBtn.setBackgroundResource(R.drawable.tab_12a);
		}
		iBtn = (ImageButton)findViewById(R.id.btn_plan);
		if(iBtn != null) {
			iBtn.setBackgroundResource(R.drawable.tab_22a);
		}
		iBtn = (ImageButton)findViewById(R.id.btn_wordbank);
		if(iBtn != null) {
			iBtn.setBackgroundResource(R.drawable.tab_32a);
		}
		iBtn = (ImageButton)findViewById(R.id.btn_record);
		if(iBtn != null) {
			iBtn.setBackgroundResource(R.drawable.tab_42a);
		}
		
		layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_course);
		if(layout != null) {
			layout.setBackgroundResource(R.drawable.tab_11a);
		}
		layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_plan);
		if(layout != null) {
			layout.setBackgroundResource(R.drawable.tab_21a);
		}
		layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_wordbank);
		if(layout != null) {
			layout.setBackgroundResource(R.drawable.tab_31a);
		}
		layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_record);
		if(layout != null) {
			layout.setBackgroundResource(R.drawable.tab_41a);
		}
		
		return;
	}
	//--------------------------------------------------------
	private void showMessageDialog(String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setMessage(message);
		// Pressing OK also finishes the activity, so after a failed content open the user leaves
		// this screen.
		b.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				VocMainActivity.this.finish();
			}
		});
		AlertDialog d = b.create();
		d.show();
		return;
	}
	//--------------------------------------------------------
	// Close this activity
	//--------------------------------------------------------
	private void exitIfAllowed() {
		// When contentReady is false the call does nothing, so back and home are ignored while
		// content is opening.
		boolean retry = true;
		if(contentReady) {
			retry = false;
		}
		if(!retry) {
			finish();
			return;
		}
	}
	private void setupTabButtons() {
		RelativeLayout layout;
		ImageButton iBtn;
		
		iBtn = (ImageButton)findViewById(R.id.btn_course);
		if(iBtn != null) {
			// Each of the four buttons follows the same steps: highlight it if it is the current
			// tab, then install its click listener.
			if(TabType.TAB_COURSE == currentTab) {
				resetTabButtons();
				iBtn.setBackgroundResource(R.drawable.tab_12b);
				layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_course);
				if(layout != null) {
					layout.setBackgroundResource(R.drawable.tab_11b);
				}
			}
			final ImageButton courseBtn = iBtn;
			iBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout layout;
					// Tapping the tab that is already current returns early, so its fragment is
					// not rebuilt.
					if(TabType.TAB_COURSE == currentTab) {
						return;
					}
					// Set before showCurrentFragment, which reads this field to choose the
					// fragment.
					currentTab = TabType.TAB_COURSE;
					
					resetTabButtons();
					courseBtn.setBackgroundResource(R.drawable.tab_12b);
					layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_course);
					if(layout != null) {
						layout.setBackgroundResource(R.drawable.tab_11b);
					}
					showCurrentFragment();
					return;
				}
			});
		}
		
		iBtn = (ImageButton)findViewById(R.id.btn_plan);
		if(iBtn != null) {
			if(TabType.TAB_PLAN == currentTab) {
				resetTabButtons();
				iBtn.setBackgroundResource(R.drawable.tab_22b);
				layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_plan);
				if(layout != null) {
					layout.setBackgroundResource(R.drawable.tab_21b);
				}
			}
			final ImageButton planBtn = iBtn;
			iBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout layout;
					// The same early return as the course tab applies to the plan, wordbook and
					// record tabs.
					if(TabType.TAB_PLAN == currentTab) {
						return;
					}
					currentTab = TabType.TAB_PLAN;
					
					resetTabButtons();
					planBtn.setBackgroundResource(R.drawable.tab_22b);
					layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_plan);
					if(layout != null) {
						layout.setBackgroundResource(R.drawable.tab_21b);
					}
					showCurrentFragment();
					return;
				}
			});
		}
		
		iBtn = (ImageButton)findViewById(R.id.btn_wordbank);
		if(iBtn != null) {
			if(TabType.TAB_WORDBOOK == currentTab) {
				resetTabButtons();
				iBtn.setBackgroundResource(R.drawable.tab_32b);
				layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_wordbank);
				if(layout != null) {
					layout.setBackgroundResource(R.drawable.tab_31b);
				}
			}
			final ImageButton wordbankBtn = iBtn;
			iBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout layout;
					if(TabType.TAB_WORDBOOK == currentTab) {
						return;
					}
					currentTab = TabType.TAB_WORDBOOK;
					
					resetTabButtons();
					wordbankBtn.setBackgroundResource(R.drawable.tab_32b);
					layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_wordbank);
					if(layout != null) {
						layout.setBackgroundResource(R.drawable.tab_31b);
					}
					showCurrentFragment();
					return;
				}
			});
		}
		
		iBtn = (ImageButton)findViewById(R.id.btn_record);
		if(iBtn != null) {
			if(TabType.TAB_RECORD == currentTab) {
				resetTabButtons();
				iBtn.setBackgroundResource(R.drawable.tab_42b);
				layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_record);
				if(layout != null) {
					layout.setBackgroundResource(R.drawable.tab_41b);
				}
			}
			final ImageButton recordBtn = iBtn;
			iBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RelativeLayout layout;
					if(TabType.TAB_RECORD == currentTab) {
						return;
					}
					currentTab = TabType.TAB_RECORD;
					
					resetTabButtons();
					recordBtn.setBackgroundResource(R.drawable.tab_42b);
					layout = (RelativeLayout)findViewById(R.id.tab_bkgnd_record);
					if(layout != null) {
						layout.setBackgroundResource(R.drawable.tab_41b);
					}
					showCurrentFragment();
					return;
				}
			});
		}
		
		return;
	}
	//--------------------------------------------------------
	private boolean openContent() {
		String contentFileName;

		SharedPreferences sp = getSharedPreferences("VocMainActivity", Context.MODE_PRIVATE);
		// The start point saved by onCourseSelected or onLessonSelected; it defaults to course 0,
		// lesson 0.
		int initCourseIdx = sp.getInt("InitialChapterKey", 0);
		int initLessonIdx = sp.getInt("InitialSectionKey", 0);

		// Single-file and alt types use the book id twice, as root/B/B.syd; other types use the
		// delivery id, as root/B/D-01-03.syd.
		if(BookItem.isSingleFileBookType(bookTypeNo) || BookItem.isAltBookType(bookTypeNo)) {
			contentFileName = String.format("%s/%s/%s.syd", StorageHelper.getRootPath(this), bookId, bookId);
		}else {
			contentFileName = String.format("%s/%s/%s-01-03.syd", StorageHelper.getRootPath(this), bookId, deliveryId);
		}

		if(ContentManager.getInstance().open(contentFileName, bookId, initCourseIdx, initLessonIdx)) {
			return true;
		}else {
			return false;
		}
	}
	//--------------------------------------------------------
	@Override
	public void onLessonSelected(int courseIdx, int lessonIdx) {
		// Saves both indexes so the next openContent starts at this lesson.
		SharedPreferences.Editor editor = getSharedPreferences("VocMainActivity", Context.MODE_PRIVATE).edit();
		editor.putInt("InitialChapterKey", courseIdx);
		editor.putInt("InitialSectionKey", lessonIdx);
		editor.apply();
		return;
	}
	//--------------------------------------------------------
	@Override
	public void onCourseSelected(int courseIdx) {
		SharedPreferences.Editor editor = getSharedPreferences("VocMainActivity", Context.MODE_PRIVATE).edit();
		editor.putInt("InitialChapterKey", courseIdx);
		// The lesson resets to 0, so choosing a course starts at its first lesson.
		editor.putInt("InitialSectionKey", 0);
		editor.apply();
		return;
	}
	//--------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voc_main);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			bookId = extras.getString("BookID", null);
			deliveryId = extras.getString("DeliveryID", null);
			bookName = extras.getString("BookName", null);
			bookTypeNo = extras.getInt("BookTypeNo", 0);
		}

		SharedPreferences sp = getSharedPreferences("PlanFragment", Context.MODE_PRIVATE);
		// The key is the book id followed by "PlannedAlready", read from the "PlanFragment"
		// preferences; true opens the plan tab first.
		boolean bPlannedAlready = sp.getBoolean(bookId + "PlannedAlready", false);
		if(bPlannedAlready) {
			currentTab = TabType.TAB_PLAN;
		}else {
			currentTab = TabType.TAB_COURSE;
		}

		// Runs after currentTab is chosen so the first highlight matches it; no fragment is shown
		// here, because onPostCreate shows one once content opens.
		setupTabButtons();

		ImageButton iBtn = (ImageButton)findViewById(R.id.btn_home);
		if(iBtn != null) {
			// The home button's drawable depends on whether the book is an alt type.
			iBtn.setBackgroundResource(BookItem.isAltBookType(bookTypeNo) ? R.drawable.tab_72 : R.drawable.tab_62);
			iBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					exitIfAllowed();
					return;
				}
			});
		}
		
		return;
	}
	//--------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(wordbookDb != null) {
			wordbookDb.closeDatabase();
		}
		if(progressDb != null) {
			progressDb.closeDatabase();
		}
		
		// The content is closed here whether or not it opened.
		ContentManager.getInstance().close();
		
		return;
	}
	//--------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed even when exitIfAllowed does nothing.
			exitIfAllowed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	//--------------------------------------------------------
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Cleared first so back and home are ignored until the open finishes.
		contentReady = false;
		if(openContent()) {
			contentReady = true;
			String dbFileName = String.format("%s-wordbook.sqlite", bookId);
			wordbookDb = new WordbookDatabase(this, dbFileName);
			wordbookDb.openDatabase();
			dbFileName = String.format("%s-progress.sqlite", bookId);
			progressDb = new ProgressDatabase(this, dbFileName);
			progressDb.openDatabase();
			if(progressDb.isOpened()) {
				Calendar c = Calendar.getInstance();
				// Builds a day key of year, month and day, with the month shifted by one because
				// Calendar months start at zero.
				String today = String.format("%4d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
				int wordCount = progressDb.getWordCount(today);
				int newWordCount = 0;
				ArrayList<String> allSessions = ContentManager.getInstance().getSessionIds();
				if(allSessions != null && allSessions.size() > 0) {
					StudyStatsManager statsManager = StudyStatsManager.getInstance();
					if(statsManager != null) {
						for(String s : allSessions) {
							// Sums the word counts that StudyStatsManager reports for every
							// session id of the opened content.
							newWordCount += statsManager.getWordCount(s);
						}
					}
				}
				if(newWordCount != wordCount) {
					// Passes the difference: a stored 40 and a sum of 55 passes 15, and a sum of
					// 30 passes -10.
					progressDb.addWordCount(today, (newWordCount - wordCount));
				}
			}
			
			// The first fragment appears only after the content and both databases have been
			// opened.
			showCurrentFragment();
		}else {
			showMessageDialog(getResources().getString(R.string.msg_fail_to_open_content));
			// Set back to true so that, if the dialog is dismissed some other way, back and home
			// can still close the screen.
			contentReady = true;
		}
		
		return;
	}
}
