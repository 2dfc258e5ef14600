/*
 * Runs one jigsaw game on screen, from load through pause, save, resume and solve. onCreate sets
 * up the pause button, the preview dialog and the menu, registers this activity as the static
 * listener for puzzle-loaded and piece-snapped events, and reads the intent extras. About 300 ms
 * later it loads a fresh puzzle (mode 100) or the saved file (mode 101). onPuzzleLoaded attaches
 * the PuzzleView, starts the chronometer and fades out the loading overlay. onPause saves to the
 * same path that the resume mode reads, and a solve or a RESULT_OK from the pause screen finishes
 * the activity.
 */
package com.cydelin.dolphins.jigsaw.puzzle;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydelin.dolphins.jigsaw.puzzle.enums.Difficulty;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Piece;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.Puzzle;
import com.cydelin.dolphins.jigsaw.puzzle.modelview.PuzzleView;
import com.cydelin.dolphins.jigsaw.puzzle.start.AdHelper;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;

public class PlayPuzzleActivity extends Activity implements
		Puzzle.PuzzleLoaded, Piece.PieceSnaped {
	public PuzzleView pv;
	private Dialog preview_dialog;
	private ImageView preview_view;

	private String puzzleGameLocationInAssetFolder;
	/**
	 * Game mode 100 starts a new puzzle and 101 resumes the saved file; havyWork loads nothing for
	 * any other value.
	 */
	private int puzzleGameMode = 100;

	/**
	 * Grid size passed both to loadPuzzle and to the save path, so the same image at another size
	 * has its own save file.
	 */
	int puzzleDimension = 3;
	private Difficulty difficulty;
	boolean pausingActivity = false;
	/**
	 * Set only by onPuzzleLoaded; until then onStart keeps the loading overlay shown.
	 */
	boolean puzzleIsLoaded = false;

	/**
	 * Set true by onPuzzleLoaded and onResume and false by onPause, so onResume resets the base
	 * only when the clock is stopped.
	 */
	boolean isChronometerRunnig = false;
	/**
	 * Blocks repeated pause taps during the 500 ms delay before the pause screen opens; onResume
	 * clears it.
	 */
	boolean pausePressedLock = false;
	public static RelativeLayout rlAdViewHolder;
	TextView txtLoading;
	RelativeLayout rlLoading;
	private AlertDialog alert;
	private AlertDialog.Builder builder;
	private ImageView imgBanerShadow, btnPause;

	/**
	 * Static, so other classes can read the clock; it is reassigned on every onCreate.
	 */
	public static Chronometer chronometer; // Chronometer instance
	RelativeLayout rlRoot;

	@Override
	public void onStart() {
		super.onStart();

		// The overlay is reset to full opacity because animateLoading leaves it at alpha 0 and
		// GONE.
		if (!this.puzzleIsLoaded) {
			this.rlLoading.setVisibility(View.VISIBLE);
			ViewHelper.setAlpha(this.rlLoading, 1);

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.solve);

		AdHelper.getInstance(this).addAdMobBanner(
				(RelativeLayout) findViewById(R.id.rlAdViewHolder));

		PuzzlesByCategory.refreshOnBack = false;

		// get txtLoading and apply the custom font
		this.txtLoading = (TextView) this.findViewById(R.id.txtLoading);
		((UIApplication) this.getApplicationContext()).setCustomFontText(
				this.txtLoading, true);

		btnPause = (ImageView) findViewById(R.id.btnPause);
		if (btnPause != null)
			btnPause.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!PlayPuzzleActivity.this.pausePressedLock) {
						// Taken before the delayed launch, so a second tap within the 500 ms is
						// ignored.
						PlayPuzzleActivity.this.pausePressedLock = true;
						((UIApplication) PlayPuzzleActivity.this
								.getApplicationContext())
								.playSound(112);
						Intent intent = new Intent(
								PlayPuzzleActivity.this.getApplicationContext(),
								PausedPuzzleGameActivity.class);
						// Only the displayed clock text is sent, not the elapsed milliseconds.
						intent.putExtra("elapsedChrono",
								chronometer.getText().toString());

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// Request code 10 is matched in onActivityResult to end this game
								// when the pause screen returns RESULT_OK.
								PlayPuzzleActivity.this.startActivityForResult(
										intent,
										10);
							
							}
						}, 500);
					}
				}
			});

		builder = new AlertDialog.Builder(this);
		// Initialize the preview dialog
		preview_view = (ImageView) getLayoutInflater().inflate(
				R.layout.preview_puzzle, null);
		preview_view.setImageBitmap(UIApplication.puzzleGameImage);

		preview_dialog = new Dialog(this);
		preview_dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		preview_dialog.setContentView(preview_view);
		preview_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				preview_dialog.dismiss();
			}
		});

		// Show the menu
		Button menu = (Button) findViewById(R.id.menu);
		// The item order must match the switch indices 0, 1 and 2 below.
		CharSequence items[] = new CharSequence[] {
				getString(R.string.show_cover), getString(R.string.solve),
				getString(R.string.reset) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int i) {
				switch (i) {
				case 0:
					preview_dialog.show();
					break;
				case 1:
					pv.solve();
					break;
				case 2:
					pv.shuffle();
					break;
				}
			}
		});
		alert = builder.create();
		menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				alert.show();
			}
		});

		// init AdViewHolder
		rlAdViewHolder = (RelativeLayout) this.findViewById(R.id.rlAdViewHolder);

		// init Root view
		this.rlRoot = (RelativeLayout) this.findViewById(R.id.rlRoot);
		if (this.rlRoot != null)
			((UIApplication) this.getApplicationContext()).loadTiledBackground(
					this.rlRoot, false);

		this.rlLoading = (RelativeLayout) this.findViewById(R.id.rlLoading);

		// start loading time
		UIApplication.startTime = System.currentTimeMillis();

		// register for puzzle loaded event - after puzzle is loaded
		Puzzle.puzzleLoadedEvent = this;
		// Both listeners are static fields, so callbacks go only to the activity that last ran
		// onCreate.
		Piece.pieceSnapedEvent = this;

		Intent intent = getIntent();
		this.puzzleDimension = intent.getIntExtra("puzzleDimension", 3);
		this.puzzleGameLocationInAssetFolder = intent
				.getStringExtra("puzzleGameLocation");
		this.puzzleGameMode = intent.getIntExtra("puzzleGameMode", 100);
		// Difficulty is always EASY for a new activity; only onRestoreInstanceState replaces it.
		this.difficulty = Difficulty.EASY;

		chronometer = (Chronometer) findViewById(R.id.chronometer); // initiate
																	// a
																	// chronometer

		this.pv = new PuzzleView(getApplicationContext());

		// The empty ticks make this a one-shot delay: havyWork runs on the main thread about 300
		// ms after onCreate returns.
		new CountDownTimer(300, 100) {
			public void onTick(long millisUntilFinished) {
			}

			public void onFinish() {
				PlayPuzzleActivity.this.havyWork();
			}
		}.start();

	}

	/**
	 * After a further 100 ms, fades the overlay to alpha 0 over one second while the loading text
	 * spins 720 degrees and moves to y = 100, then hides both views.
	 */
	public void animateLoading() {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {

				PlayPuzzleActivity.this.rlLoading.animate()
						.setInterpolator(new AccelerateInterpolator())
						.setDuration(1000).alpha(0);
				PlayPuzzleActivity.this.txtLoading
						.animate()
						.setInterpolator(new AccelerateInterpolator())
						.setDuration(1000)
						.rotationYBy(720)
						.y(100)
						.setListener(new Animator.AnimatorListener() {

							@Override
							public void onAnimationStart(Animator animation) {

							}

							@Override
							public void onAnimationRepeat(Animator animation) {

							}

							@Override
							public void onAnimationEnd(Animator animation) {

								if (PlayPuzzleActivity.this.txtLoading != null)
									PlayPuzzleActivity.this.txtLoading
											.setVisibility(View.GONE);

								if (PlayPuzzleActivity.this.rlLoading != null) {
									ViewHelper.setAlpha(
											PlayPuzzleActivity.this.rlLoading,
											0);
									PlayPuzzleActivity.this.rlLoading
											.setVisibility(View.GONE);
								}

								// DOUBLE ENSURE DISABLE
								new CountDownTimer(500, 100) {
									public void onTick(long millisUntilFinished) {
									}

									// Applies the same hiding again 500 ms after the animation
									// ends.
									public void onFinish() {
										if (PlayPuzzleActivity.this.txtLoading != null)
											PlayPuzzleActivity.this.txtLoading
													.setVisibility(View.GONE);

										if (PlayPuzzleActivity.this.rlLoading != null) {
											ViewHelper
													.setAlpha(
															PlayPuzzleActivity.this.rlLoading,
															0);
											PlayPuzzleActivity.this.rlLoading
													.setVisibility(View.GONE);
										}

									}
								}.start();

							}

							@Override
							public void onAnimationCancel(Animator animation) {

							}
						});

			}
		}, 100);
	}

	/**
	 * The File is built only to test whether a saved game exists at the path that onPause writes.
	 * Mode 100 zeroes the shared time and move count and then loads a fresh puzzle. Mode 101 with
	 * no saved file also loads a fresh puzzle but keeps those counters.
	 */
	void havyWork() {
		File puzzle = new File(
				((UIApplication) this.getApplicationContext()).path(
						this.puzzleGameLocationInAssetFolder,
						this.puzzleDimension));
		if (this.puzzleGameMode == 100) {
			UIApplication.gameElispedTime = 0;
			UIApplication.numOfMoves = 0;
			this.pv.loadPuzzle(this.puzzleDimension, this.difficulty,
					this.puzzleGameLocationInAssetFolder);
		} else if (this.puzzleGameMode == 101) {
			if (puzzle.exists()) {
				// resume puzzle
				this.pv.loadPuzzle(((UIApplication) this
						.getApplicationContext()).path(
						this.puzzleGameLocationInAssetFolder,
						this.puzzleDimension));

			} else {
				// no saved puzzle, start a new one
				this.pv.loadPuzzle(this.puzzleDimension, this.difficulty,
						this.puzzleGameLocationInAssetFolder);
			}

		}

	}

	@Override
	public void onResume() {
		super.onResume();
		AdHelper.getInstance(this).onReload(AdHelper.ACTION_AD_ONLY);

		// Lets the pause button work again after returning from the pause screen.
		this.pausePressedLock = false;

		if (this.rlRoot != null)
			((UIApplication) this.getApplicationContext()).loadTiledBackground(
					this.rlRoot, false);

		// chronometer restart on resume
		if (chronometer != null) {
			if (!isChronometerRunnig) {
				Log.e("LOGS", "Chronometer restart");
				// The base is set back by the stored elapsed time, so with gameElispedTime = 90000
				// the clock shows 01:30 and keeps counting from there.
				chronometer.setBase(SystemClock.elapsedRealtime()
						- UIApplication.gameElispedTime);
				chronometer.start();
				isChronometerRunnig = true;
			}
		}

	}

	@Override
	public void onPause() {
		// Saving on every pause means a later mode-101 start or a restore finds the current board
		// at this path.
		super.onPause();

		// save every onPause
		this.pv
				.savePuzzle(((UIApplication) this.getApplicationContext()).path(
						this.puzzleGameLocationInAssetFolder,
						this.puzzleDimension));

		// chronometer stop on pause
		Log.e("LOGS", "Chronometer stop");
		chronometer.stop();
		isChronometerRunnig = false;
		this.pausingActivity = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		AdHelper.getInstance(this).onStop();

		// Puzzle resources are freed only when the activity is really ending, not when it is
		// merely hidden behind the pause or solved screen.
		if (this.isFinishing()) {
			if (this.pv != null)
				this.pv.freePuzzleResources();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the pause screen uses code 10; any result other than RESULT_OK leaves the game
		// running.
		if (requestCode == 10) {
			if (resultCode == Activity.RESULT_OK) {
				this.finish();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("puzzleGameLocationInAssetFolder",
				this.puzzleGameLocationInAssetFolder);
		outState.putInt("puzzleDimension", this.puzzleDimension);
		// Stored as text and read back through Difficulty.getEnumFromString on restore.
		outState.putString("difficulty", this.difficulty.toString());

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// The restored location, dimension and difficulty replace the intent values, and the saved
		// file is loaded at once; the delayed load resumes it too instead of starting anew.
		super.onRestoreInstanceState(savedInstanceState);
		this.puzzleGameMode = 101;
		this.puzzleGameLocationInAssetFolder = savedInstanceState
				.getString("puzzleGameLocationInAssetFolder");
		this.puzzleDimension = savedInstanceState.getInt("puzzleDimension");
		this.difficulty = Difficulty.getEnumFromString(savedInstanceState
				.getString("difficulty"));
		this.pv.loadPuzzle(((UIApplication) this.getApplicationContext()).path(
				this.puzzleGameLocationInAssetFolder, this.puzzleDimension));
	}

	@Override
	public void onPuzzleLoaded() {
		this.puzzleIsLoaded = true;

		// Records how long loading took since startTime was set in onCreate.
		UIApplication.time = System.currentTimeMillis()
				- UIApplication.startTime;

		if (this.pv != null) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.rlPuzzleViewHolder);
			this.pv.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			// Removing first keeps addView from failing if this view is already attached to the
			// holder when the callback fires again.
			rl.removeView(this.pv);
			rl.addView(this.pv);

			// chronometer start on puzzle loaded
			Log.e("LOGS", "Chronometer start");

			// Continues from gameElispedTime, which havyWork set to zero for a new game.
			chronometer.setBase(SystemClock.elapsedRealtime()
					- UIApplication.gameElispedTime);
			chronometer.start();
			isChronometerRunnig = true;

			// The pause button's bottom edge becomes the scroll limit for the puzzle view.
			PuzzleView.setScroolLimits(this.btnPause.getBottom());
		}

		if (rlLoading != null) {
			animateLoading();
		}
	}

	@Override
	public void onPieceSnaped() {
		if (PuzzleView.puzzle != null) {
			// A value of exactly 1 means every piece is placed; any other value only plays the
			// snap sound.
			if (PuzzleView.puzzle.percent_complete() == 1) {
				// puzzleSolved
				puzzleSolved();
			} else {
				((UIApplication) this.getApplicationContext())
						.playSound(117);
			}
		}
	}

	void puzzleSolved() {
		((UIApplication) this.getApplicationContext())
				.playSound(119);

		Log.e("LOGS", "Chronometer get text");
		// get the elapsed chronemeter TEXT from the chronometer and send is to
		// PuzzleSolvedActivity class
		Intent intent = new Intent(this, PuzzleSolvedActivity.class);
		// The solved screen gets the same clock text format as the pause screen.
		intent.putExtra("elapsedChrono", chronometer.getText().toString());
		startActivity(intent);

		// notify calling activity that the current puzzle is solved - the
		// current activity should be finished at this point
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		// mark the puzzle as updated
		UIApplication.puzzleUpdated = true;

		// The shared flag is set before the default handling finishes this activity.
		super.onBackPressed();
	}

}
