/*
 * An activity that quizzes the user on a batch of phrases, showing each row's text in the chosen
 * language and checking the typed English answer. onCreate queries twenty consecutive ids for a
 * positive group, or the flagged rows otherwise, and calls resetGame to show the start screen. The
 * start button reveals the quiz controls; submit or the keyboard's Enter/Done runs checkAnswer,
 * which records an AnswerRecord and moves the cursor to the index held in answeredCount. Once
 * every row is answered, completed is set and submit, skip or next open the score dialog, whose OK
 * button opens a result dialog listing the records. The cursor, counters, completed flag and
 * record list are state shared by all of these steps.
 */
package com.bratedex.app.englishphrase.Activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.bratedex.app.englishphrase.R;
import com.bratedex.app.englishphrase.Utils.MyJNIService;

import java.util.ArrayList;

import ads.BannerAppCompatActivity;
import adapters.ResultAdapter;
import models.AnswerRecord;
import utils.AppUtils;
import utils.AudioPlayer;
import utils.DatabaseManager;
import utils.PrefsHelper;

public class Actitivy_Input_Game extends BannerAppCompatActivity implements View.OnClickListener
{
	ImageButton spareButtonG;
	ImageButton spareButtonI;
	ImageButton spareButtonB;
	ImageButton practiceButton;
	ImageButton backButton;
	ImageButton restartButton;
	/**
	 * Both buttons dismiss the result dialog and show the banner again, since showResultDialog
	 * hides it while the dialog is open.
	 */
	View.OnClickListener resultClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				int id = v.getId();
				switch (id)
				{
					case R.id.back_btn:
						{
							if (resultDialog != null)
							{
								if (resultDialog.isShowing())
									resultDialog.dismiss();
							}

							AdView adView = findViewById(R.id.adView);
							if (adView == null)
								return;
							adView.setVisibility(View.VISIBLE);
							break;
						}

					case R.id.cancel_button:
						{
							if (resultDialog != null)
							{
								if (resultDialog.isShowing())
									resultDialog.dismiss();
							}

							AdView adView = findViewById(R.id.adView);
							if (adView == null)
								return;
							adView.setVisibility(View.VISIBLE);
							break;
						}
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}

		}

	};

	/**
	 * OK builds and shows the result dialog first, then dismisses the score dialog; cancel only
	 * dismisses.
	 */
	View.OnClickListener scoreClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			try
			{
				int id = v.getId();
				switch (id)
				{
					case R.id.ok_button:
						{
							Actitivy_Input_Game.this.showResultDialog();
							if(scoreDialog==null)
								return;
							if(scoreDialog.isShowing())
								scoreDialog.dismiss();
							break;
						}
					case R.id.cancel_button:
						{
							if(scoreDialog==null)
								return;
							if(scoreDialog.isShowing())
								scoreDialog.dismiss();
							break;
						}
					default:
						return;
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

	};

	private SQLiteDatabase database;
	TextView questionText;
	TextView feedbackText;
	TextView hintText;
	Button submitButton;
	Button skipButton;
	Button nextButton;
	Button startButton;
	Button resultOkButton;
	ImageButton resultCloseButton;
	/**
	 * Question text of the row currently asked, copied into each AnswerRecord so the result list
	 * can show what was asked.
	 */
	String lastPhrase = "";
	/**
	 * Holds AnswerRecord items in answer order; resetGame replaces it with a new list, and the
	 * result dialog's adapter reads it.
	 */
	ArrayList answerRecords;
	int groupIndex;

	Dialog scoreDialog= null;
	Dialog resultDialog;
	Button scoreCloseButton;
	Button scoreOkButton;
	TextView titleText;
	boolean practiceMode;
	/**
	 * Number of rows answered so far, which is also the cursor index of the next question: after 3
	 * answers the cursor sits on row 3.
	 */
	private int answeredCount=0;
	private int correctCount=0;
	private int wrongCount = 0;
	private boolean completed = false;
	Cursor phraseCursor;
	EditText answerInput;
	Activity activity;
	Context appContext;
	Activity currentActivity;
	String themePreference;
	String language="";
	/**
	 * Removes at most one trailing c, so "a.." becomes "a." and an empty string is returned
	 * unchanged.
	 */
	private String stripTrailingChar(String str, char c) {
		if (str.length() > 0 && str.charAt(str.length() - 1) == c) {
			return str.substring(0, str.length() - 1);
		}
		return str;
	}
	/**
	 * Puts the screen back in its start state with only the start button visible and the cursor on
	 * row 0. completed is left as it is; the start button's handler clears it. Any exception, such
	 * as a null cursor when the query failed, is swallowed.
	 */
	private void resetGame() {
		try {
			this.restartButton.setVisibility(View.GONE);
			countFullscreenClick();
			this.answerRecords = new ArrayList();
			this.questionText.setVisibility(View.VISIBLE);
			this.questionText.setText("");
			this.feedbackText.setVisibility(View.GONE);
			this.feedbackText.setText("");
			this.submitButton.setVisibility(View.GONE);
			this.skipButton.setVisibility(View.GONE);
			this.nextButton.setVisibility(View.GONE);
			this.answerInput.setVisibility(View.GONE);
			this.hintText.setVisibility(View.GONE);
			this.answerInput.setText("");
			this.answerInput.setHint("");
			this.startButton.setVisibility(View.VISIBLE);
			this.phraseCursor.moveToFirst();
			this.answeredCount = 0;
			this.correctCount = 0;
			this.wrongCount = 0;
		} catch (Exception e) {}
	}
	/**
	 * Does nothing while a score dialog is already showing, so repeated taps do not stack dialogs.
	 * show is skipped when this activity is finishing, because showing a window for a finishing
	 * activity can fail.
	 */
	public synchronized void showScoreDialog(final Activity activity, int score, int wrongScore) {
		try {
			if (scoreDialog != null && scoreDialog.isShowing())
				return;
			scoreDialog = new Dialog(activity);
			scoreDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.inputgame_score_result,null, false);
			scoreDialog.setCanceledOnTouchOutside(false);
			scoreDialog.setContentView(view);
			TextView correctScoreText = view.findViewById(R.id.correct_score);
			TextView wrongScoreText = view.findViewById(R.id.wrong_score);
			correctScoreText.setText(""+score);
			wrongScoreText.setText(""+wrongScore);
			scoreOkButton = scoreDialog.findViewById(R.id.ok_button);
			scoreOkButton.setOnClickListener(this.scoreClickListener);
			scoreCloseButton = scoreDialog.findViewById(R.id.cancel_button);
			scoreCloseButton.setOnClickListener(this.scoreClickListener);
			if(!this.activity.isFinishing()) {
				scoreDialog.show();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * An empty or blank answer only shows a toast and does not count. Otherwise the keyboard is
	 * hidden. While the round is unfinished, the answer is graded against the current row; once
	 * completed, the call only opens the score dialog.
	 */
	void checkAnswer() {
		int answerLength = Actitivy_Input_Game.this.answerInput.getText().toString().trim().length();
		if(answerLength==0) {
			Toast.makeText(this, "Please input your answer!", Toast.LENGTH_SHORT).show();
			return;
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(this.answerInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		try {
			if (!this.completed) {
				// Both sides are lowercased, runs of whitespace or Unicode space separators are
				// folded into one space, and one trailing period is dropped. For example, "  Good
				// Morning. " and "good morning" both become "good morning".
				String typedAnswer = this.answerInput.getText().toString().trim().toLowerCase().replaceAll("[\\p{Zs}\\s]+", " ");
				typedAnswer = stripTrailingChar(typedAnswer, '.');
				// Column 1 is the en column, column 2 the selected language and column 3 the flag,
				// following the SELECT order in onCreate.
				String answer = this.phraseCursor.getString(1).toLowerCase().replaceAll("[\\p{Zs}\\s]+", " ");
				answer = stripTrailingChar(answer, '.');
				boolean flagged = this.phraseCursor.getInt(3) == 1;
				AnswerRecord answerRecord;
				if (answer.equals(typedAnswer)) {
					this.feedbackText.setBackgroundColor(0xFF00FF00);
					this.correctCount++;
					// The record keeps the raw typed text for display, not the normalized form
					// used for the comparison.
					answerRecord = new AnswerRecord(flagged, true, answer, this.answerInput.getText().toString());
				} else {
					this.feedbackText.setBackgroundColor(0xFFFF0000);
					this.wrongCount++;
					answerRecord = new AnswerRecord(flagged, false, answer, this.answerInput.getText().toString());
				}
				answerRecord.setPhrase(this.lastPhrase);
				this.answerRecords.add(answerRecord);
				// Shows correct/answered/percent, counting the current answer before answeredCount
				// is incremented. With 3 correct out of 5, the text is "3/5/60.00%".
				this.feedbackText.setText(this.correctCount + "/" + (this.answeredCount + 1) + "/" + String.format("%.2f", this.correctCount * 100.0F / (this.answeredCount + 1)) + "%");
				this.answeredCount++;
				// The last answer marks the round completed; the cursor is not moved, so later
				// skip or next taps go to the score dialog.
				if (this.answeredCount == this.phraseCursor.getCount()) {
					this.completed = true;

					// click counter cycles through 0..6
					int nClick = PrefsHelper.getInt(getApplicationContext() ,"pref_number_click",0);
					// This runs only once per finished round, because completed blocks further
					// grading until the start button clears it. A stored 6 becomes 7, which wraps
					// to 0.
					nClick++;
					if(nClick>=7)
						nClick = 0;
					PrefsHelper.putInt(getApplicationContext() ,"pref_number_click",nClick);
				} else {
					// Moves to the next row and shows its translated text as the new question.
					this.phraseCursor.moveToPosition(this.answeredCount);
					this.questionText.setText(this.phraseCursor.getString(2));
					this.lastPhrase = this.phraseCursor.getString(2);
				}
				this.answerInput.setText("");
				this.answerInput.setHint("");
			} else {
				showScoreDialog(this.currentActivity, this.correctCount, this.wrongCount);
			}
		} catch (Exception ex) {}
	}

	/**
	 * Hides the banner before building the dialog; the result listener restores it. Inside the
	 * dialog the restart button is hidden, and both close buttons share resultClickListener.
	 */
	synchronized void showResultDialog()
	{
		try
		{
			if(resultDialog!=null)
			{
				if(resultDialog.isShowing())
					return;
			}
			AdView adView = findViewById(R.id.adView);
			if(adView!=null)
				adView.setVisibility(View.GONE);

			this.resultDialog = new Dialog(this,android.R.style.Theme_Material_Light_Dialog_Alert);
			this.resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			View view = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.result_dialog,null,false);

			resultDialog.setCanceledOnTouchOutside(false);
			resultDialog.setContentView(view);
			resultCloseButton = view.findViewById(R.id.back_btn);
			ImageButton resultRestartButton = view.findViewById(R.id.restart_btn);
			TextView resultTitle = view.findViewById(R.id.title);
			resultTitle.setText("Result");
			resultRestartButton.setVisibility(View.GONE);

			resultCloseButton.setOnClickListener(resultClickListener);
			ListView listView = view.findViewById(R.id.result_list);
			// The adapter is given the live answerRecords list, so it shows every answer recorded
			// in the current round.
			ResultAdapter adapter = new ResultAdapter(this, R.layout.result_row, this.answerRecords);
			listView.setAdapter(adapter);

			resultOkButton = this.resultDialog.findViewById(R.id.cancel_button);
			resultOkButton.setOnClickListener(resultClickListener);

			// Checks the activity field, which onCreate sets to this, to avoid showing a window
			// for a finishing activity.
			if(!activity.isFinishing()) {
				resultDialog.show();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	public void onClick(View v) {
		try {
			int id = v.getId();
			// Stays 1 unless the practice toggle switches practice mode off. The next button's
			// completed branch therefore always stores 1.
			int practiceFlag = 1;
			DatabaseManager databaseManager;
			switch (id)
			{
				case R.id.vocab_learning_mode_change_btn:
					// Flips practiceMode, swaps the icon and writes the new flag (0 or 1) for this
					// group through DatabaseManager.
					if(practiceMode) {
						practiceMode = false;
						practiceButton.setImageResource(R.drawable.ic_flag_outline_white);
						practiceFlag = 0;
					}
					else {
						practiceMode = true;
						practiceButton.setImageResource(R.drawable.ic_bookmark_blue_24dp);
					}
					databaseManager = DatabaseManager.getInstance();
					databaseManager.updatePracticeFlag( "practice",practiceFlag, this.groupIndex);
					return;
				case R.id.restart_btn:
					resetGame();
					return;
				case R.id.back_btn:
					// When the ad is hidden, the first back tap only hides the keyboard and clears
					// that state; a later tap finishes the activity.
					if (isAdHidden()) {
						AppUtils.hideKeyboard(activity);
						setAdHidden(false);
						return;
					}
					this.finish();
					return;
				case R.id.submit_btn:
					checkAnswer();
					return;
				case R.id.skip_btn:
					if(this.completed) {
						showScoreDialog(this.currentActivity, this.correctCount, this.wrongCount);
						return;
					}
					// Reveals the English answer of the current row in a toast without counting it
					// or moving on.
					this.phraseCursor.moveToPosition(this.answeredCount);
					Toast.makeText(this, this.phraseCursor.getString(1),Toast.LENGTH_SHORT).show();
					return;
				case R.id.next_btn:
					if(!this.completed)
					{
						// play the current phrase's audio; the native decoder may be unavailable
						try {
							// Passes the blob in column 4 through the native service and plays the
							// returned bytes. Error is caught as well as Exception, so a failure
							// at the native level does not crash the activity.
							MyJNIService.initialize();
							byte[] data = MyJNIService.PlayBuffer(this.phraseCursor.getBlob(4));
							AudioPlayer.getInstance().play(data,this.activity,null);
						} catch (Exception | Error e) {}
						return;
					}
					// After a finished round, next shows the score and also stores flag 1 for the
					// group with the bookmark icon.
					showScoreDialog(this.currentActivity, this.correctCount, this.wrongCount);
					practiceButton.setImageResource(R.drawable.ic_bookmark_blue_24dp);
					databaseManager = DatabaseManager.getInstance();
					databaseManager.updatePracticeFlag( "practice",practiceFlag, this.groupIndex);
					return;
				case R.id.repeat_btn:
					// The restart button appears even when there are no rows; the empty check
					// follows.
					this.restartButton.setVisibility(View.VISIBLE);
					// An empty cursor, for instance no flagged rows in bookmark mode, leaves the
					// start screen in place.
					if (this.phraseCursor.getCount() <= 0) {
						Toast.makeText(this.currentActivity, "Please bookmark the pharse, there is no phase items in bookmark!", Toast.LENGTH_SHORT).show();
						return;
					}
					this.questionText.setVisibility(View.VISIBLE);
					this.feedbackText.setVisibility(View.VISIBLE);
					this.submitButton.setVisibility(View.VISIBLE);
					this.skipButton.setVisibility(View.VISIBLE);
					this.nextButton.setVisibility(View.VISIBLE);
					this.answerInput.setVisibility(View.VISIBLE);
					this.hintText.setVisibility(View.VISIBLE);
					this.startButton.setVisibility(View.GONE);
					// Shows the row the cursor is on, which is row 0 after resetGame, and reopens
					// grading by clearing completed.
					this.questionText.setText(this.phraseCursor.getString(2));
					this.lastPhrase = this.phraseCursor.getString(2);
					this.completed = false;
					return;
				default:
					return;
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Theme value "2" selects the dark theme and its layout; any other value, including the
		// default "1", uses the light theme.
		themePreference = PreferenceManager.getDefaultSharedPreferences(this).getString("theme_preference_updated", "1");

		if(themePreference.equals("2")) {
			setTheme(R.style.DarkTheme);
			setContentView(R.layout.activity_actitivy_input_game);
		}else {
			setTheme(R.style.AppTheme);
			setContentView(R.layout.activity_actitivy_vocab_multi_game);
		}
		practiceButton = findViewById(R.id.vocab_learning_mode_change_btn);

		practiceButton.setVisibility(View.VISIBLE);
		practiceButton.setOnClickListener(this);

		this.appContext = this;
		this.activity = this;

		spareButtonB = findViewById(R.id.spareButtonB);
		spareButtonG = findViewById(R.id.spareButtonG);
		spareButtonI = findViewById(R.id.spareButtonI);
		this.titleText = findViewById(R.id.title);
		this.backButton = findViewById(R.id.back_btn);
		this.restartButton = findViewById(R.id.restart_btn);
		spareButtonB.setVisibility(View.GONE);
		spareButtonG.setVisibility(View.GONE);
		spareButtonI.setVisibility(View.GONE);

		this.backButton.setOnClickListener(this);
		this.restartButton.setOnClickListener(this);
		// This preference is inserted into the query as a column name, so it picks which column
		// becomes the question text; the default is "en".
		language = PreferenceManager.getDefaultSharedPreferences(this).getString("language_preference","en");
		this.currentActivity = this;
		attachLayoutListener();

		this.questionText = findViewById(R.id.questionText);
		this.feedbackText = findViewById(R.id.feedbackText);

		this.hintText = findViewById(R.id.hiddenWordText);

		this.submitButton = findViewById(R.id.submit_btn);

		this.skipButton = findViewById(R.id.skip_btn);
		this.nextButton = findViewById(R.id.next_btn);
		this.startButton = findViewById(R.id.repeat_btn);
		this.answerInput = findViewById(R.id.answerInput);


		Bundle extras = getIntent().getExtras();
		this.groupIndex = extras.getInt("group");
		// Flag 0 starts with practice mode off; any other value turns it on.
		int flag = extras.getInt("flag");
		if(flag == 0)
		{
			this.practiceMode = false;
			practiceButton.setImageResource(R.drawable.ic_flag_outline_white);
		}
		else
		{
			this.practiceMode = true;
			practiceButton.setImageResource(R.drawable.ic_bookmark_blue_24dp);
		}

		// Returning false lets the touch carry on to the view after the keyboard is hidden.
		this.questionText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(Actitivy_Input_Game.this.activity);
				return false;
			}
		});

		try
		{

			this.database = DatabaseManager.getInstance().open(this.appContext);
			// each group covers 20 phrases
			int dbID_begin = (groupIndex-1)*20 +1;
			int dbID_end = dbID_begin + 20 - 1;
			String sql = null;
			if(this.groupIndex>0)
			{
				sql = "SELECT _id, en, "
						+ language
						+ ", flag ,data" + " FROM "
						+ "englishphrase"
						+" where " +
						" (_id >= " + dbID_begin + ")" +
						" AND  (_id <= " + dbID_end + ")" +
						" ORDER by _id ASC";
			}
			else {
				// no group: practise the bookmarked phrases
				practiceButton.setVisibility(View.GONE);
				sql = "SELECT _id, en, "
						+ language
						+ ", flag ,data" + " FROM "
						+ "englishphrase"
						+" where flag = " + 1 +
						" ORDER by _id ASC ";
			}
			// The cursor stays open for the whole activity and is closed in onDestroy.
			this.phraseCursor = this.database.rawQuery(sql, null);

			answerInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView editText, int actionId, KeyEvent event) {
					// The && binds first, so this fires on an Enter key event or on
					// IME_ACTION_DONE. Returning true consumes the action so the editor does not
					// handle it as well.
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
						checkAnswer();
						return true;
					}
					return false;
				}
			});

			// A positive group gets a title such as "Chapter 41 -> 60"; bookmark mode uses a fixed
			// string.
			if(this.groupIndex>0)
				this.titleText.setText(getResources().getString(R.string.chapter) + " " + dbID_begin + " -> " + dbID_end);
			else
				this.titleText.setText(this.appContext.getString(R.string.wrong_phrase_learner));
			this.submitButton.setOnClickListener(this);
			this.startButton.setOnClickListener(this);
			this.skipButton.setOnClickListener(this);
			this.nextButton.setOnClickListener(this);

			// Called after the listeners are attached, so the screen opens in its start state.
			resetGame();
			showAdWhenLaidOut();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returning true makes the inflated menu appear.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_vocabulary_lesson_actitivty, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			// Closes the cursor only once and drops the reference; close errors are ignored.
			if (this.phraseCursor != null && !this.phraseCursor.isClosed()) {
				this.phraseCursor.close();
				this.phraseCursor = null;
			}
		} catch (Exception ex) {}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			// The repeat menu item does the same as the restart button. Home finishes the
			// activity, like the back button.
			case R.id.repeat:
				resetGame();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
	}

	protected void onPause() {
		super.onPause();
	}

	protected void onResume() {
		super.onResume();
	}
}
