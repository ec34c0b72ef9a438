/*
 * Runs a two-device air-hockey match drawn on a SurfaceView. A background PhysicsLoop thread steps
 * the DmBall, resolves mallet hits and redraws, padding each pass to about 15 ms. Touch events on
 * the UI thread move this player's mallet. The intent's "argument" JSON sets the host or client
 * role and the rival's address, and a DmPluginHelper carries JSON messages for ball state, scores,
 * replay and exit, with incoming ones arriving in onMessaged. Play starts only when the helper's
 * service connects and calls onGameStart. Fields such as paused, isStopped, the scores and
 * mMalletPoint are shared by both threads, and lockObj plus thread interrupts wake the loop from
 * its idle and pause sleeps.
 */
package com.brivanix.kuaiya.game.airhockey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.brivanix.kuaiya.game.airhockey.play.R;
import com.brivanix.kuaiya.game.common.DmGameCommon;
import com.brivanix.kuaiya.game.common.DmLog;
import com.brivanix.kuaiya.ui.DmVibrator;
import com.brivanix.library.plugin.service.client.DmPluginHelper;
import com.umeng.analytics.game.UMGameAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance handles its own button clicks, the plugin service callbacks and the surface
 * lifecycle, so all three paths share the fields below.
 */
public class DmGameAirHockey extends Activity implements View.OnClickListener,
		DmPluginHelper.PluginCallback, SurfaceHolder.Callback {
	private static final String GAME_SOUND_ENABLED = "game_sound_enabled";
	private static final String GAME_VIBRATE_ENABLED = "game_vibrate_enabled";
	public final static int REQUEST_CODE = 555;
	public final static String GAME_NAME = "AirHockey";
	/**
	 * NORMAL_INDEX and RED_INDEX select the second dimension of scoreBmps. NONE is only passed to
	 * drawScore to skip a digit, which makes a changed score blink.
	 */
	private static final int NORMAL_INDEX = 0;
	private static final int RED_INDEX = 1;
	private static final int NONE = 2;
	public static final String TAG = "AirHockey";
	/**
	 * scoreBmps has rows 0 to 7, so a score of WIN_SCORE is the highest digit that can be drawn.
	 */
	private static final int WIN_SCORE = 7;
	/**
	 * A changed score alternates between red and hidden in four steps of this many milliseconds,
	 * 1000 ms in all.
	 */
	private static final int FLASH_TIME = 250;
	/**
	 * Counted in whole seconds; doDraw shows the red digits 3, 2, 1 in turn.
	 */
	private static final int COUNT_DOWN_TIME = 3;
	/**
	 * Fraction of screen height below the centre where a ball is served, e.g. height 1920 gives y
	 * = 960 + 384 = 1344.
	 */
	private static final float BALL_POSITION = 0.2f;
	private MediaPlayer mPlayer;
	DmVibrator vibrator;
	private String rivalDevice = "";
	private String localDevice = "";
	/**
	 * Set only by the restart button just before replayGame, so that only the pressing side sends
	 * the replay message.
	 */
	private boolean sendReplayMsg;

	/**
	 * Mutable touch or ball position in surface pixels; time holds the sample's wall-clock
	 * milliseconds and is used for mallet velocity.
	 */
	public static class Point {
		public int x;
		public int y;
		public long time;

		public Point(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	private SurfaceView mSurface;
	private View mCloseBtn;
	private View mControlBtn; // 退出界面旗下的按钮
	private View mExitBtn;
	private View mRestartBtn;
	private ImageView mSoundBtn;
	private ImageView mVibrateBtn;
	private SurfaceHolder mHolder;
	private DmBall mBall;
	private Point mMalletPoint = new Point(50, 50); // 拍子的位置
	/**
	 * Sliding window of recent touch samples, shared by the touch thread and the physics loop and
	 * guarded by locking on the list itself.
	 */
	private ArrayList<Point> mMalletPoints;
	private PhysicsLoop pLoop;
	/**
	 * Monitor the physics loop waits on while idle; wakeUp notifies it.
	 */
	private Object lockObj = new Object();
	private boolean shouldWait; // 如果按键时间超过一定数量且球已停止的话，使界面挂起
	/**
	 * Time when the loop first saw the idle conditions; the loop blocks once more than 1000 ms
	 * have passed since then.
	 */
	private long stopTime;
	private int mScreenWidth;
	private int mMalletPointWindowSize = 5; // 鼠标/屏幕经过的coordinate数
	/**
	 * The starting value is replaced in initCoordinate by half the mallet bitmap width minus 20.
	 */
	private int mMalletRadius = 55;
	private int mScreenHeight;
	private float density;
	private int surfaceLocation; // 除去顶部通知栏后的界面的Y偏移量
	// 以下是表示游戏区域虚拟边框的变量
	private int xMin;
	private int xMax;
	private int yMax;
	private int bottomLeftX;
	private int bottomRightX;
	// 以下表示分数的x、y坐标。
	private int scoreOtherX;
	private int scoreOtherY;
	private int scoreMeX;
	private int scoreMeY;
	private int winMsgX;
	private int winMsgY;
	// [分数][NORMAL_INDEX / RED_INDEX]
	private Bitmap[][] scoreBmps = new Bitmap[8][2];
	private Bitmap mWinBmp;
	private Bitmap mGoalBmp;
	private Bitmap mBackgroundBmp;
	private Bitmap mScoreBoxBmp;
	private Bitmap mMalletBmp;
	private Bitmap ballBmp;
	private Bitmap mLoseBmp;
	private Bitmap mFrame;
	private int mMalletWidth;
	private int mGoalBmpWidth;
	private int mGoalBmpHeight;
	private int scoreBoxX;
	private int scoreBoxY;
	private int mBallWidth;
	/**
	 * Replaced in initCoordinate by half the ball bitmap width minus 10.
	 */
	private int mBallRadius = 40;
	private int otherScore = 0;
	private int myScore = 0;
	/**
	 * Both flags are set when a score changes and cleared by doDraw once the flash ends. While
	 * either is set the loop does not go idle.
	 */
	private boolean otherScoreChanged;
	private boolean myScoreChanged;
	private long scoreChangedTime;
	/**
	 * Cleared only by safeStop, which ends the loop's while condition.
	 */
	private boolean running = true;
	/**
	 * While true the loop sleeps in 100-second chunks; onResume, surfaceChanged and replayGame
	 * clear it and interrupt the thread to resume.
	 */
	private boolean paused = false;
	/**
	 * True from onGameStart until doDraw sees COUNT_DOWN_TIME seconds pass. Touches and collisions
	 * are ignored meanwhile.
	 */
	private boolean countingDown;
	/**
	 * Makes the countdown sound play once per countdown; reset when the countdown ends.
	 */
	private boolean playCountingDown = true;
	private long startTime;
	private GameSoundManager soundManager;
	private boolean soundEnabled = true;
	private boolean vibrateEnabled = true;
	private boolean win;
	private boolean lose;
	/**
	 * True for the second after the ball leaves through this side's bottom, until the loop serves
	 * it again; touches are dropped meanwhile.
	 */
	private boolean down = false;
	private ImageView mServiceImageView;
	private static final int TYPE_HOST = 0;
	private static final int TYPE_CLIENT = 1;
	/**
	 * Defaults to TYPE_HOST (0) until the launch arguments are parsed.
	 */
	private int mType;
	/**
	 * True between a touch down or move and the touch up. It changes how the ball is clamped in
	 * doDraw and enables the mallet push-out in the loop.
	 */
	private boolean isTouching;
	private Rect frameSrcRect;
	private Rect frameDescRect;
	private Rect goalSrcRect;
	private Rect goalDescRect;
	private Rect backgroundSrcRect;
	private Rect backgroundDescRect;
	public static boolean isInGame = false;
	/**
	 * Set by the loop when DmBall.update reports the ball stopped or not on screen; wakeUp clears
	 * it.
	 */
	private boolean isStopped;
	public static boolean isWaitingClient = false;
	/**
	 * Time of the last goal against this side, used to delay the next serve by one second.
	 */
	private long downTime;
	private final String SERVICE_ACTION = "com.brivanix.library.plugin.service.DmPluginSdkService";

	/**
	 * Taken from the launch arguments and passed to the DmPluginHelper.
	 */
	private int sessionId = 0;
	private DmPluginHelper ph = null;

	/**
	 * initBmp must run before initCoordinate, which reads bitmap sizes, and both need the screen
	 * size read just above. setupView then uses mScreenHeight to place the control panel.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dm_airhockey_main);
		soundManager = GameSoundManager.getInstance(getApplicationContext());
		vibrator = DmVibrator.getInstance(getApplicationContext());
		soundEnabled = getPreferences(MODE_PRIVATE).getBoolean(GAME_SOUND_ENABLED, true);
		vibrateEnabled = getPreferences(MODE_PRIVATE).getBoolean(GAME_VIBRATE_ENABLED, true);
		soundManager.setEnableSound(soundEnabled);
		vibrator.setGameVibratorEnabled(vibrateEnabled);
		mMalletPoints = new ArrayList<Point>();
		final WindowManager wm = getWindowManager();
		Display d = wm.getDefaultDisplay();
		mScreenWidth = d.getWidth();
		mScreenHeight = d.getHeight();

		initBmp();
		initCoordinate();
		setupView();
		density = getResources().getDisplayMetrics().density;
		int[] location = new int[2];
		mSurface.getLocationOnScreen(location);
		// The surface's on-screen Y offset is only known after layout. The listener ignores passes
		// that still read 0, stores the first nonzero value and removes itself. Touch Y values are
		// shifted by this offset into surface coordinates.
		mSurface.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						int[] l = new int[2];
						mSurface.getLocationOnScreen(l);
						if (l[1] == 0) {
							return;
						}
						surfaceLocation = l[1];
						mSurface.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		mHolder = mSurface.getHolder();
		// The surface callbacks start the physics loop once the surface exists.
		mHolder.addCallback(this);
		mPlayer = MediaPlayer.create(this, R.raw.zapya_game_airhockey_collision);
		// Expected keys: sessionId, isHost, host, clients and an optional serviceAction.
		String data = getIntent().getStringExtra("argument");
		try {
			JSONObject json = new JSONObject(data);
			sessionId = json.getInt("sessionId");
			int isHost = json.getInt("isHost");
			String host = json.getString("host");
			String msgAction = json.optString("serviceAction",
					"com.brivanix.library.plugin.service.DmPluginSdkService");
			JSONArray clients = json.getJSONArray("clients");
			// Only the first client is used. The host's rival is clients[0]; a client's rival is
			// the host, and its own address is clients[0].
			if (isHost == 1) {
				mType = TYPE_HOST;
				rivalDevice = clients.getString(0);
				localDevice = host;
			} else {
				mType = TYPE_CLIENT;
				rivalDevice = host;
				localDevice = clients.getString(0);
			}
			DmLog.d(TAG, data);
			// Binding is asynchronous; onServiceConnected later starts the first round.
			ph = new DmPluginHelper(sessionId);
			ph.bindService(this, msgAction);
			ph.registerCallback(this);
		} catch (Exception e) {
			// Bad JSON or a missing key is only logged; the helper is then never created, so no
			// service callback arrives to start the game.
			DmLog.e(TAG, e.toString());
		}
		mServiceImageView = (ImageView) findViewById(R.id.imageview_service);
		mServiceImageView.setOnClickListener(this);
		UMGameAgent.init(this);
	}

	@Override
	public void onResume() {
		// The loop may be in its long pause sleep, so it is interrupted to resume at once.
		super.onResume();
		if (paused) {
			paused = false;
			pLoop.interrupt();
		}
		UMGameAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loop sees this on its next pass and switches to its long sleep.
		paused = true;
		UMGameAgent.onPause(this);
	}

	@Override
	public void onDestroy() {
		// Stops the loop, releases sound and bitmaps, unbinds the service and resets the static
		// flags before the process exits.
		super.onDestroy();
		if (mPlayer != null) {
			mPlayer.release();
		}

		if (pLoop != null) {
			pLoop.safeStop();
			pLoop = null;
		}

		soundManager.release();

		clearBmp();

		if (ph != null) {
			ph.unbindService(this);
			ph = null;
		}

		isInGame = false;
		isWaitingClient = false;
		System.exit(0);
	}

	@Override
	public void onClick(View v) {
		// Restart sets sendReplayMsg so that replayGame notifies the rival; the sound and vibrate
		// toggles update their icon, apply the setting and persist it.
		if (v == mCloseBtn || v == mExitBtn) {
			soundManager.playSound("GAME_PRESS_BUTTON");
			exitGame();
		} else if (v == mRestartBtn) {
			soundManager.playSound("GAME_PRESS_BUTTON");
			sendReplayMsg = true;
			replayGame();
		} else if (v == mSoundBtn) {
			soundEnabled = !soundEnabled;
			setSoundBtnState();
			soundManager.setEnableSound(soundEnabled);
			savePref();
		} else if (v == mVibrateBtn) {
			vibrateEnabled = !vibrateEnabled;
			setVibrateBtnState();
			vibrator.setGameVibratorEnabled(vibrateEnabled);
			savePref();
		} else if (v == mServiceImageView) {
			try {
				String url = "http://www.service-terms.example/Agreement";
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				if (intent.resolveActivity(getPackageManager()) != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void savePref() {
		// Stores both toggles together under the keys onCreate reads, each defaulting to true.
		getPreferences(MODE_PRIVATE).edit().putBoolean(GAME_SOUND_ENABLED, soundEnabled)
				.putBoolean(GAME_VIBRATE_ENABLED, vibrateEnabled).commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 reacts only to the first press, not to auto-repeat. Returning true
		// keeps the default back handling from closing the activity without confirmation.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.dm_game_ask_exit);
			builder.setPositiveButton(R.string.dm_dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DmGameAirHockey.this.exitGame();
						}
					});
			builder.setNegativeButton(R.string.dm_dialog_no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 设置拍子的位置。
	private void adjustMalletPoint() {
		// Clamps the mallet centre inside the side walls and the screen height, e.g. xMin 49 and
		// radius 55 give a smallest x of 104.
		if (mMalletPoint.x > xMax - mMalletRadius) {
			mMalletPoint.x = xMax - mMalletRadius;
		} else if (mMalletPoint.x < xMin + mMalletRadius) {
			mMalletPoint.x = xMin + mMalletRadius;
		}

		if (mMalletPoint.y > mScreenHeight - mMalletRadius) {
			mMalletPoint.y = mScreenHeight - mMalletRadius;
		} else if (mMalletPoint.y < mMalletRadius) {
			mMalletPoint.y = mMalletRadius;
		}
		// Near a side wall or the bottom, within 1.5 ball radii, an overlapping mallet is moved
		// out so that its centre sits exactly R = mallet radius + ball radius from the ball along
		// the line between the two centres.
		if (mBall != null && mBall.isOnScreen()) {
			if (mBall.getX() < xMin + mBallRadius * 1.5
					|| mBall.getX() > xMax - mBallRadius * 1.5
					|| mBall.getY() > yMax - mBallRadius * 1.5) {
				float dx = Math.abs(mMalletPoint.x - mBall.getX());
				float dy = Math.abs(mMalletPoint.y - mBall.getY());
				int R = mMalletRadius + mBallRadius;
				if (dx * dx + dy * dy < R * R) {
					// Same-x and same-y cases are handled apart because the slope dy / dx below
					// would divide by zero when dx is 0.
					if (mMalletPoint.x == mBall.getX()) {
						if (mMalletPoint.y > mBall.getY()) {
							if (mMalletPoint.y - mBall.getY() < R) {
								mMalletPoint.y = (int) mBall.getY() + R;
							}
						} else {
							if (mBall.getY() - mMalletPoint.y < R) {
								mMalletPoint.y = (int) mBall.getY() - R;
							}
						}
					} else if (mMalletPoint.y == mBall.getY()) {
						if (mMalletPoint.x > mBall.getX()) {
							if (mMalletPoint.x - mBall.getX() < R) {
								mMalletPoint.x = (int) mBall.getX() + R;
							}
						} else {
							if (mBall.getX() - mMalletPoint.x < R) {
								mMalletPoint.x = (int) mBall.getX() - R;
							}
						}
					} else {
						// Example: dx 30, dy 40, R 100 gives rate 1.333, DX = sqrt(10000 / 2.777)
						// = 60 and DY = 80, so the centres end 100 apart on the same side as
						// before.
						float rate = dy / dx;
						float DX = (float) Math.sqrt(R * R / (rate * rate + 1));
						float DY = DX * rate;
						if (mMalletPoint.x > mBall.getX()) {
							mMalletPoint.x = (int) (mBall.getX() + DX);
						} else if (mMalletPoint.x < mBall.getX()) {
							mMalletPoint.x = (int) (mBall.getX() - DX);
						}

						if (mMalletPoint.y > mBall.getY()) {
							mMalletPoint.y = (int) (mBall.getY() + DY);
						} else if (mMalletPoint.y < mBall.getY()) {
							mMalletPoint.y = (int) (mBall.getY() - DY);
						}

					}
					// The push can move the mallet past the top or bottom edge, so y is clamped
					// again.
					if (mMalletPoint.y > mScreenHeight - mMalletRadius) {
						mMalletPoint.y = mScreenHeight - mMalletRadius;
					} else if (mMalletPoint.y < mMalletRadius) {
						mMalletPoint.y = mMalletRadius;
					}
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false in every case leaves the event unconsumed.
		if (paused || countingDown) {
			return false;
		}
		// During the second after a goal, touches neither move the mallet nor leave samples
		// behind.
		if (down) {
			synchronized (mMalletPoints) {
				mMalletPoints.clear();
			}
		} else {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// Each sample stores surface coordinates and a timestamp for the velocity in
				// handleCollision.
				Point p = new Point((int) event.getX(), (int) event.getY()
						- surfaceLocation);
				p.time = System.currentTimeMillis();
				synchronized (mMalletPoints) {
					mMalletPoints.add(p);
				}
				mMalletPoint.x = (int) event.getX();
				mMalletPoint.y = (int) event.getY() - surfaceLocation;
				adjustMalletPoint();
				isTouching = true;
				// A touch may come while the loop is blocked on lockObj, so it is woken.
				wakeUp();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				isTouching = true;
				Point p = new Point((int) event.getX(), (int) event.getY()
						- surfaceLocation);
				p.time = System.currentTimeMillis();
				synchronized (mMalletPoints) {
					mMalletPoints.add(p);
					// Only the last mMalletPointWindowSize samples are kept; the velocity uses the
					// first and last of them.
					if (mMalletPoints.size() > mMalletPointWindowSize) {
						mMalletPoints.remove(0);
					}
				}
				mMalletPoint.x = (int) event.getX();
				mMalletPoint.y = (int) event.getY() - surfaceLocation;
				adjustMalletPoint();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				isTouching = false;
				synchronized (mMalletPoints) {
					// Dropping the samples on lift means a later hit, before new moves arrive,
					// gets zero mallet velocity.
					mMalletPoints.clear();
				}
			}
		}
		return false;
	}

	private void clearBmp() {
		// Score bitmaps are checked one by one for null and earlier recycling.
		for (Bitmap[] bmps : scoreBmps) {
			for (Bitmap bmp : bmps) {
				if (bmp != null && !bmp.isRecycled()) {
					bmp.recycle();
				}
			}
		}
		mWinBmp.recycle();
		mLoseBmp.recycle();
		mGoalBmp.recycle();
		mBackgroundBmp.recycle();
		mScoreBoxBmp.recycle();
		mMalletBmp.recycle();
		ballBmp.recycle();
		mFrame.recycle();
	}

	private void initBmp() {
		// Score digits 0 to 7, each in a normal and a red version, indexed as
		// scoreBmps[score][NORMAL_INDEX or RED_INDEX].
		scoreBmps[0][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_0)).getBitmap();
		scoreBmps[0][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_0)).getBitmap();
		scoreBmps[1][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_1)).getBitmap();
		scoreBmps[1][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_1)).getBitmap();
		scoreBmps[2][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_2)).getBitmap();
		scoreBmps[2][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_2)).getBitmap();
		scoreBmps[3][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_3)).getBitmap();
		scoreBmps[3][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_3)).getBitmap();
		scoreBmps[4][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_4)).getBitmap();
		scoreBmps[4][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_4)).getBitmap();
		scoreBmps[5][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_5)).getBitmap();
		scoreBmps[5][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_5)).getBitmap();
		scoreBmps[6][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_6)).getBitmap();
		scoreBmps[6][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_6)).getBitmap();
		scoreBmps[7][NORMAL_INDEX] = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.score_7)).getBitmap();
		scoreBmps[7][RED_INDEX] = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.score_red_7)).getBitmap();
		mWinBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.you_win))
				.getBitmap();
		mLoseBmp = ((BitmapDrawable) getResources()
				.getDrawable(R.drawable.you_lose)).getBitmap();
		mGoalBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.goal))
				.getBitmap();
		mBackgroundBmp = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.bg)).getBitmap();
		mScoreBoxBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.score_box))
				.getBitmap();

		mMalletBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.beat))
				.getBitmap();
		ballBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.ball))
				.getBitmap();
		mFrame = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.game_frame)).getBitmap();
	}

	private void initCoordinate() {
		// Centres the score box. The rival's digit sits in the box's upper half and this player's
		// in the lower half, e.g. height 1920, box 400 and digit 100 give box y 760, rival digit y
		// 810 and own digit y 1010.
		scoreBoxX = (mScreenWidth - mScoreBoxBmp.getWidth()) / 2;
		scoreBoxY = (mScreenHeight - mScoreBoxBmp.getHeight()) / 2;
		scoreOtherX = (mScreenWidth - scoreBmps[0][NORMAL_INDEX].getWidth()) / 2;
		scoreOtherY = (mScreenHeight - mScoreBoxBmp.getHeight() / 2 - scoreBmps[0][NORMAL_INDEX]
				.getHeight()) / 2;
		scoreMeX = scoreOtherX;
		scoreMeY = (mScreenHeight + mScoreBoxBmp.getHeight() / 2 - scoreBmps[0][NORMAL_INDEX]
				.getHeight()) / 2;
		winMsgX = (mScreenWidth - mWinBmp.getWidth()) / 2;
		winMsgY = mScreenHeight / 3;
		backgroundSrcRect = new Rect(0, 0, mBackgroundBmp.getWidth(),
				mBackgroundBmp.getHeight());
		backgroundDescRect = new Rect(0, 0, mScreenWidth, mScreenHeight);

		mGoalBmpWidth = mGoalBmp.getWidth();
		mGoalBmpHeight = mGoalBmp.getHeight();
		goalSrcRect = new Rect(0, 0, mGoalBmpWidth, mGoalBmpHeight);
		goalDescRect = new Rect(0, mScreenHeight - mGoalBmpHeight,
				mScreenWidth, mScreenHeight);

		mMalletWidth = mMalletBmp.getWidth();
		// The collision circle is smaller than the drawn one, e.g. a 150-pixel bitmap gives radius
		// 55; the ball does the same with 10.
		mMalletRadius = mMalletBmp.getWidth() / 2 - 20;

		mBallWidth = ballBmp.getWidth();
		mBallRadius = ballBmp.getWidth() / 2 - 10;

		frameSrcRect = new Rect(0, 0, mFrame.getWidth(), mFrame.getHeight());
		frameDescRect = new Rect(0, 0, mScreenWidth, mScreenHeight);

		float r1 = (float) 44 / 960;
		// Walls are a fixed fraction of width from each side, e.g. width 1080 gives xMin 49 and
		// xMax 1031.
		xMin = (int) (mScreenWidth * r1);
		xMax = mScreenWidth - xMin;
		float r2 = 0.970726f;
		yMax = (int) (mScreenHeight * r2);
		// bottomLeftX and bottomRightX mark one sixth of the width in from each side and are
		// handed to DmBall with the walls.
		bottomLeftX = (int) (mScreenWidth * 0.16666667f);
		bottomRightX = mScreenWidth - (int) (mScreenWidth * 0.16666667f);
		DmLog.d("Donald", "x" + xMax + "," + xMin);
	}

	private void setupView() {
		mSurface = (SurfaceView) findViewById(R.id.surface);
		mCloseBtn = findViewById(R.id.close_btn);
		mControlBtn = findViewById(R.id.control_btn);
		mExitBtn = findViewById(R.id.exit_btn);
		mRestartBtn = findViewById(R.id.restart_btn);
		mSoundBtn = (ImageView) findViewById(R.id.sound_btn);
		mVibrateBtn = (ImageView) findViewById(R.id.vibrate_btn);
		mCloseBtn.setOnClickListener(this);
		mExitBtn.setOnClickListener(this);
		mRestartBtn.setOnClickListener(this);
		mSoundBtn.setOnClickListener(this);
		mVibrateBtn.setOnClickListener(this);
		setSoundBtnState();
		setVibrateBtnState();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mControlBtn
				.getLayoutParams();
		// The restart and exit panel starts at half the screen height.
		params.setMargins(0, mScreenHeight / 2, 0, 0);
	}

	private void setSoundBtnState() {
		if (soundEnabled) {
			mSoundBtn.setImageResource(R.drawable.sound_open);
		} else {
			mSoundBtn.setImageResource(R.drawable.sound_closed);
		}
	}

	private void setVibrateBtnState() {
		if (vibrateEnabled) {
			mVibrateBtn.setImageResource(R.drawable.shack_open);
		} else {
			mVibrateBtn.setImageResource(R.drawable.shack_closed);
		}
	}

	private void replayGame() {
		// Also reached from onMessaged, so the view change is posted to the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mControlBtn.setVisibility(View.GONE);
			}
		});
		myScore = 0;
		otherScore = 0;
		win = false;
		lose = false;
		isTouching = false;
		// A finished round left the loop paused, so it is resumed here.
		if (paused) {
			paused = false;
			pLoop.interrupt();
		}
		// Only the side that pressed restart sends EVENT_SEND_REPLAY. The receiver calls replayGame
		// with the flag off, so it sends nothing back.
		if (sendReplayMsg) {
			sendReplayMsg = false;
			JSONObject json = new JSONObject();
			try {
				json.put("game", GAME_NAME);
				json.put("event", DmGameCommon.EVENT_SEND_REPLAY);
			} catch (JSONException e) {
			}
			try {
				ph.sendMessageByIp(json.toString(), rivalDevice);
			} catch (RemoteException e) {
				DmLog.e(TAG, e.toString());
			}

		}
		// Starts a fresh countdown and serves again as host or client.
		onGameStart(mType, rivalDevice);
	}

	/**
	 * Tells the rival with EVENT_SEND_EXIT and this device's display name. The rival shows it in a
	 * toast and closes.
	 */
	private void exitGame() {
		// If the name lookup fails the message still goes out with an empty display name.
		String me = "";
		try {
			me = ph.getNameByIp(localDevice);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		JSONObject json = new JSONObject();
		try {
			json.put("game", GAME_NAME);
			json.put("event", DmGameCommon.EVENT_SEND_EXIT);
			json.put("displayName", me);
			ph.sendMessageByIp(json.toString(), rivalDevice);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
			DmLog.e(TAG, e.toString());
		}
		// The activity closes whether or not the send succeeded.
		finish();
	}

	private void wakeUp() {
		// Acts only while the loop is marked stopped. It resets the idle tracking so the loop
		// needs a new idle second before it waits again, then notifies under lockObj as
		// wait/notify requires.
		if (isStopped && null != pLoop) {
			isStopped = false;
			shouldWait = false;
			stopTime = System.currentTimeMillis();
			synchronized (lockObj) {
				lockObj.notify();
			}
		}
	}

	private void resetMallet() {
		// Mallet starts centred horizontally, resting on the bottom edge.
		mMalletPoint = new Point(mScreenWidth / 2, mScreenHeight - mMalletRadius);
	}
	private void onGameStart(int type, String rivalDevice) {
		// Resets the countdown, clears the sample window and replaces the ball. Only the host
		// serves onto the screen; the client's ball stays off screen until an EVENT_BALL_MESSAGE
		// restores its state.
		this.rivalDevice = rivalDevice;
		countingDown = true;
		down = false;
		mMalletPoints.clear();
		startTime = System.currentTimeMillis();
		if (type == TYPE_CLIENT) {
			mBall = new DmBall(false, xMin, xMax, bottomLeftX, bottomRightX,
					yMax, mScreenWidth, mBallRadius, density);
		} else {
			mBall = new DmBall(true, xMin, xMax, bottomLeftX, bottomRightX, yMax,
					mScreenWidth, mBallRadius, density);
			mBall.putOnScreen(mScreenWidth / 2, mScreenHeight / 2
					+ (int) (mScreenHeight * BALL_POSITION), 0, 0, 0);
		}
		resetMallet();
		mBall.setSoundManagerAndVibrator(soundManager, vibrator);
	}

	private void draw() {
		Canvas c = null;
		try {
			// lockCanvas can return null while the surface is not ready; the frame is then
			// skipped, and the canvas is posted only if it was locked.
			c = mHolder.lockCanvas();
			if (c != null) {
				doDraw(c);
			}
		} finally {
			if (c != null) {
				mHolder.unlockCanvasAndPost(c);
			}
		}
	}

	private void drawScore(Canvas c, int myIndex, int otherIndex) {
		// The score value picks the bitmap row; NONE skips that digit for this frame.
		if (otherIndex != NONE) {
			Bitmap otherBmp = scoreBmps[otherScore][otherIndex];
			c.drawBitmap(otherBmp, scoreOtherX, scoreOtherY, null);
		}
		if (myIndex != NONE) {
			Bitmap myBmp = scoreBmps[myScore][myIndex];
			c.drawBitmap(myBmp, scoreMeX, scoreMeY, null);
		}

	}

	private void doDraw(Canvas c) {
		// Layers are drawn back to front: background, frame, then countdown, result or score box,
		// then mallet and ball.
		c.drawBitmap(mBackgroundBmp, backgroundSrcRect, backgroundDescRect,
				null);
		c.drawBitmap(mFrame, frameSrcRect, frameDescRect, null);
		if (countingDown) {
			// Whole seconds since start, e.g. 0.4 s shows digit 3, 1.5 s digit 2, 2.9 s digit 1,
			// and at 3 s the countdown ends.
			long timeDiff = (System.currentTimeMillis() - startTime) / 1000;
			if (timeDiff < COUNT_DOWN_TIME) {
				if (playCountingDown) {
					soundManager.playSound("GAME_COUNT_DOWN");
					playCountingDown = false;
				}
				Bitmap bmp = scoreBmps[(int) (COUNT_DOWN_TIME - timeDiff)][RED_INDEX];
				c.drawBitmap(bmp, scoreOtherX, scoreOtherY, null);
				return;
			} else {
				countingDown = false;
				playCountingDown = true;
			}
		}

		if (win || lose) {
			// Setting paused sends the loop into its long sleep on the next pass, so the result
			// image stays on screen until replay.
			paused = true;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mControlBtn.setVisibility(View.VISIBLE);
				}
			});
			if (win) {
				soundManager.playSound("GAME_WIN");
				c.drawBitmap(mWinBmp, winMsgX, winMsgY, null);
				return;
			} else if (lose) {
				soundManager.playSound("GAME_LOSE");
				c.drawBitmap(mLoseBmp, winMsgX, winMsgY, null);
				return;
			}
		} else {
			c.drawBitmap(mScoreBoxBmp, scoreBoxX, scoreBoxY, null);
			if (!myScoreChanged && !otherScoreChanged) {
				drawScore(c, NORMAL_INDEX, NORMAL_INDEX);
			} else {
				// score board flash
				long timeDiff = System.currentTimeMillis() - scoreChangedTime;
				// From the score change: 0 to 250 ms red, to 500 hidden, to 750 red, to 1000
				// hidden, then the flags clear and normal digits return.
				if (timeDiff < FLASH_TIME) {
					drawScore(c, myScoreChanged ? RED_INDEX : NORMAL_INDEX,
							otherScoreChanged ? RED_INDEX : NORMAL_INDEX);
				} else if (timeDiff < FLASH_TIME * 2) {
					drawScore(c, myScoreChanged ? NONE : NORMAL_INDEX,
							otherScoreChanged ? NONE : NORMAL_INDEX);
				} else if (timeDiff < FLASH_TIME * 3) {
					drawScore(c, myScoreChanged ? RED_INDEX : NORMAL_INDEX,
							otherScoreChanged ? RED_INDEX : NORMAL_INDEX);
				} else if (timeDiff < FLASH_TIME * 4) {
					drawScore(c, myScoreChanged ? NONE : NORMAL_INDEX,
							otherScoreChanged ? NONE : NORMAL_INDEX);
				} else {
					myScoreChanged = false;
					otherScoreChanged = false;
					drawScore(c, NORMAL_INDEX, NORMAL_INDEX);
				}
			}
		}
		// Checked after the score is drawn, so the final score shows for one frame before the
		// result image.
		if (myScore >= WIN_SCORE) {
			win = true;
		} else if (otherScore >= WIN_SCORE) {
			lose = true;
		}
		if (win || lose) {
			return;
		}
		c.drawBitmap(mMalletBmp, mMalletPoint.x - mMalletWidth / 2,
				mMalletPoint.y - mMalletWidth / 2, null);
		if (mBall != null && mBall.isOnScreen()) {
			float x = mBall.getX();
			float y = mBall.getY();
			// A coordinate of -1 means the ball has no position to draw.
			if (x != -1 && y != -1) {
				// The drawn position is clamped inside the walls and above yMax by one radius.
				if (x <= xMin + mBallRadius) {
					x = xMin + mBallRadius;
				}
				if (x >= xMax - mBallRadius) {
					x = xMax - mBallRadius;
				}
				if (y >= yMax - mBallRadius) {
					y = yMax - mBallRadius;
				}
				if (!isTouching) {
					// When not touching, a ball in a bottom corner is lifted to two radii above
					// yMax. The clamped position is written back to the ball, and the mallet is
					// then moved out of it.
					if (x < xMin + mBallRadius * 1.5 && y > yMax - mBallRadius * 1.05) {
						y = yMax - mBallRadius * 2;
					}
					if (x > xMax - mBallRadius * 1.5 && y > yMax - mBallRadius * 1.05) {
						y = yMax - mBallRadius * 2;
					}
					mBall.setX(x);
					mBall.setY(y);
					adjustMalletPoint();
				}
				c.drawBitmap(ballBmp, x - mBallWidth / 2, y - mBallWidth
						/ 2, null);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		DmLog.d(TAG, "surfaceCreated");
		// A surface made again after the app returns from the background keeps the loop that
		// onResume woke.
		if (pLoop == null) {
			pLoop = new PhysicsLoop();
			pLoop.start();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		DmLog.d(TAG, "surfaceChanged");
		// Ends a pause set by surfaceDestroyed or onPause once the surface is usable again.
		if (paused) {
			paused = false;
			pLoop.interrupt();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		DmLog.d(TAG, "surfaceDestroyed");
		// Keeps the loop from drawing while no surface exists.
		paused = true;
	}

	private boolean isCircleCollision(Point ball, int r1, Point mallet, int r2) {
		// Touching circles count as a hit, e.g. radii 40 and 55 with centres 95 apart return true.
		double distance = Math.sqrt(Math.pow(ball.x - mallet.x, 2.0)
				+ Math.pow(ball.y - mallet.y, 2.0));
		if (distance > r1 + r2) {
			return false;
		}
		return true;
	}

	/**
	 * Placeholder for first and last when fewer than two samples exist; velocity then stays 0.
	 */
	private Point INVALID_POINT = new Point(-1, -1);

	private void handleCollision() {
		// Returns early when there is no ball or no overlap.
		if (mBall == null) {
			return;
		}
		Point ballCenter = mBall.getBallCenter();
		if (!isCircleCollision(ballCenter, mBallRadius, mMalletPoint,
				mMalletRadius)) {
			return;
		}
		float vX = 0;
		float vY = 0; // 拍子的速度
		Point last = INVALID_POINT;
		Point first = INVALID_POINT;

		synchronized (mMalletPoints) {
			int size = mMalletPoints.size();
			if (size > 1) {
				last = mMalletPoints.get(size - 1);
				first = mMalletPoints.get(0);
				// Velocity in pixels per millisecond across the window, e.g. first (100, 500) at
				// 1000 ms and last (160, 420) at 1040 ms give vX 1.5 and vY -2.
				long timeDiff = last.time - first.time;
				if (timeDiff > 0) {
					vX = (float) (last.x - first.x) / timeDiff;
					vY = (float) (last.y - first.y) / timeDiff;
				}
			}
		}

		// 判断拍子相对于球的方位决定球反弹的方向和拍子速度叠加后的表达
		DmBall.BOUNCE_TYPE bounceType = DmBall.BOUNCE_TYPE.TOP;

		// The bounce side comes from where the ball centre lies against bands half a mallet radius
		// wide around the mallet centre, e.g. mallet (500, 800) with radius 55 and ball (450, 760)
		// give TOPLEFT. TOP stays when no case matches.
		if (ballCenter.x < mMalletPoint.x - mMalletRadius / 2
				&& ballCenter.y < mMalletPoint.y - mMalletRadius / 2) {
			bounceType = DmBall.BOUNCE_TYPE.TOPLEFT;
		} else if (ballCenter.x > mMalletPoint.x + mMalletRadius / 2
				&& ballCenter.y < mMalletPoint.y - mMalletRadius / 2) {
			bounceType = DmBall.BOUNCE_TYPE.TOPRIGHT;
		} else if (ballCenter.x < mMalletPoint.x - mMalletRadius / 2
				&& ballCenter.y > mMalletPoint.y + mMalletRadius / 2) {
			bounceType = DmBall.BOUNCE_TYPE.BOTTOMLEFT;
		} else if (ballCenter.x > mMalletPoint.x + mMalletRadius / 2
				&& ballCenter.y > mMalletPoint.y + mMalletRadius / 2) {
			bounceType = DmBall.BOUNCE_TYPE.BOTTOMRIGHT;
		} else if (ballCenter.x < mMalletPoint.x
				&& (ballCenter.y > mMalletPoint.y - mMalletRadius / 2 && ballCenter.y < mMalletPoint.y
						+ mMalletRadius / 2)) {
			bounceType = DmBall.BOUNCE_TYPE.LEFT;
		} else if (ballCenter.x > mMalletPoint.x
				&& (ballCenter.y > mMalletPoint.y - mMalletRadius / 2 && ballCenter.y < mMalletPoint.y
						+ mMalletRadius / 2)) {
			bounceType = DmBall.BOUNCE_TYPE.RIGHT;
		} else if ((ballCenter.x > mMalletPoint.x - mMalletRadius / 2 && ballCenter.x < mMalletPoint.x
				+ mMalletRadius / 2) && ballCenter.y > mMalletPoint.y) {
			bounceType = DmBall.BOUNCE_TYPE.BOTTOM;
		}

		mBall.doBounce(bounceType, vX, vY);
		// A hit while the sound is still playing stays silent; otherwise the player is released
		// and created anew for each hit.
		if (!soundEnabled) {
			return;
		}
		try {
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					return;
				}
				mPlayer.release();
			}
			mPlayer = MediaPlayer.create(this,
					R.raw.zapya_game_airhockey_collision);
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.start();
		} catch (Exception e) {
		}

	}

	/**
	 * Single background thread created in surfaceCreated. Each pass handles collisions, steps the
	 * ball, draws, may go idle, serves after a goal and pads the frame.
	 */
	private class PhysicsLoop extends Thread {

		@Override
		public void run() {
			while (running) {
				// The long sleep is broken early by interrupt from onResume, surfaceChanged,
				// replayGame or safeStop.
				if (paused) {
					try {
						sleep(100000);
					} catch (InterruptedException e) {
					}
				} else {

					try {
						long t = System.currentTimeMillis();
						if (mBall != null) {
							// No collisions during the countdown or while the ball is off this
							// screen.
							if (!countingDown && mBall.isOnScreen()) {
								handleCollision();
							}
							// The returned code drives what follows. NOT_ON_SCREEN and STOPPED mark
							// the ball as stopped. UP sends the ball state to the rival. DOWN scores
							// a point for the rival. CENTER needs no action. Any other value makes
							// the ball rebound.
							int position = mBall.update();
							// 拍子与球重叠时，把拍子推离球
							if (isTouching && !isCircleCollision(mBall.getBallCenter(), mBallRadius - 10,
									mMalletPoint, mMalletRadius)) {
							} else if (isTouching) {
								// While touching, a mallet overlapping deeper than the reduced
								// ball radius allows is moved away by a share of its offset, e.g.
								// distance 60 with radii 40 and 55 gives rate 0.368, so a 60-pixel
								// x offset grows by 22.
								Point ball = mBall.getBallCenter(); // 球的坐标
								double distance = Math.sqrt(Math.pow(ball.x - mMalletPoint.x, 2.0)
										+ Math.pow(ball.y - mMalletPoint.y, 2.0)); // 球和拍子的圆心距
								double rate = 1 - distance / (mBallRadius + mMalletRadius);
								int xDiff = mMalletPoint.x - ball.x;
								int yDiff = mMalletPoint.y - ball.y;
								mMalletPoint.x += (int) (xDiff * rate);
								mMalletPoint.y += (int) (yDiff * rate);
							}

							if (position != DmBall.NOT_ON_SCREEN) {
								isStopped = false;
								if (position == DmBall.UP) {
									ph.sendMessageByIp(mBall.getState(), rivalDevice);
								} else if (position == DmBall.DOWN) {
									// The cap keeps the score inside the scoreBmps rows.
									if (otherScore < WIN_SCORE) {
										otherScore++;
									}
									otherScoreChanged = true;
									scoreChangedTime = System
											.currentTimeMillis();
									JSONObject json = new JSONObject();
									try {
										json.put("game", GAME_NAME);
										json.put("event", DmGameCommon.EVENT_SEND_SCORE);
										// The keys are swapped on purpose: the receiver's
										// "myScore" is this side's otherScore. Its EVENT_SEND_SCORE
										// case reads them back without swapping.
										json.put("myScore", otherScore);
										json.put("otherScore", myScore);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									ph.sendMessageByIp(json.toString(),
											rivalDevice);
									// Starts the one-second delay before this side serves, and
									// puts the mallet back at its start.
									down = true;
									resetMallet();
									downTime = System.currentTimeMillis();
								} else if (position == DmBall.STOPPED) {
									isStopped = true;
								}else if (position != DmBall.CENTER) {
									mBall.doRebound();
								} 
							} else { // ball stopped
								isStopped = true;
							}
						}
						draw();
						
						// 球停止且无操作超过一秒后挂起线程，直到wakeUp()
						boolean wait = isStopped && !countingDown
								&& !myScoreChanged && !otherScoreChanged
								&& !isTouching && !down;

						// The loop sleeps only after two checks. On the first frame that meets the
						// idle conditions it records stopTime. On later frames that still meet
						// them (shouldWait holds the previous frame's result) it blocks on lockObj
						// once more than 1000 ms have passed, unless wakeUp() has cleared isStopped
						// since. It stays blocked until wakeUp() notifies it or safeStop()
						// interrupts it.
						if (wait && !shouldWait) {
							stopTime = System.currentTimeMillis();
						} else if (wait && shouldWait
								&& System.currentTimeMillis() - stopTime > 1000) {
							synchronized (lockObj) {
								try {
									DmLog.d("Donald", "wait@@@@@@@@@@@@@@@");
									if (isStopped) {
										lockObj.wait();
									}
								} catch (InterruptedException e) {
								}
							}
						}
						// Keeps this pass's idle result for the next pass's two-step check.
						shouldWait = wait;
						// 重新放球
						if (down && otherScore != WIN_SCORE && myScore != WIN_SCORE) {
							// After one second the side that conceded serves from the usual spot,
							// unless either score has reached WIN_SCORE.
							if (System.currentTimeMillis() - downTime > 1000) {
								down = false;
								mBall.putOnScreen(mScreenWidth / 2, mScreenHeight
										/ 2 + (int) (mScreenHeight * BALL_POSITION),
										0, 0, 0);
							}
						}
						// Pads each pass to 15 ms, e.g. 6 ms of work gives a 9 ms sleep, and none
						// when the work took 15 ms or more.
						long extra = Math.max(0, 15
								- (System.currentTimeMillis() - t));
						if (extra != 0) {
							sleep(extra);
						}
					} catch (Exception e) {
						// A failure in one pass is logged and the loop continues with the next.
						DmLog.e(TAG, e.toString());
					}
				}
			}
		}

		public void safeStop() {
			// The interrupt breaks a sleep; lockObj.wait is not interrupted while another thread
			// holds the lock.
			running = false;
			interrupt();
		}

	}

	private void exitSelf() {
	}

	@Override
	public void onMessaged(String message) {

		JSONObject json = null;
		int systemEvent;
		try {
			// Text that is not JSON is ignored.
			json = new JSONObject(message);
			if (json == null) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		// optInt returns 0 when the key is absent, so plugin messages take the else branch.
		systemEvent = json.optInt("SystemEventFlag");

		// A nonzero SystemEventFlag marks a broadcast from the host service. Only a "what" of
		// SYSTEM_EVENT_USER_REMOVE about the current rival ends the game.
		if (systemEvent != 0) {// Message sent by system broadcast
			if (json.optInt("what") == DmPluginHelper.SYSTEM_EVENT_USER_REMOVE) {
				String who = json.optString("who");
				if (!who.equals(rivalDevice)) {
					return;
				}

				finish();
			}
		} else { // Message sent by plugin

			// Unknown event codes fall through the switch and are ignored.
			int action = json.optInt("event");
			switch (action) {
			case DmGameCommon.EVENT_BALL_MESSAGE:
				// The loop may be idle on lockObj, so it is woken before the ball takes the
				// rival's state.
				wakeUp();
				mBall.restoreState(json);
				break;
			case DmGameCommon.EVENT_SEND_EXIT:
				String user = json.optString("displayName");
				// The rival's display name is put into the exit tip, shown, and this side closes
				// too.
				final String msg = String.format(getResources().getString(
						R.string.dm_game_exit_tips), user);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(DmGameAirHockey.this, msg,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				break;
			case DmGameCommon.EVENT_SEND_SCORE:
				myScoreChanged = true;
				scoreChangedTime = System.currentTimeMillis();
				// Both scores are replaced with the rival's values, so the two screens agree after
				// each goal.
				otherScore = json.optInt("otherScore");
				myScore = json.optInt("myScore");
				wakeUp();
				break;
			case DmGameCommon.EVENT_SEND_REPLAY:
				// sendReplayMsg is false here, so no replay message is sent back.
				replayGame();
				break;
			}
		}
	}

	@Override
	public void onServiceDisconnected() {
		DmLog.i("AirHockey", "service disconnected");
		// The tip is formatted with an empty name, since there is no rival name to show.
		final String msg = String.format(getResources().getString(
				R.string.dm_game_exit_tips),"");
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(DmGameAirHockey.this, msg,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}

	@Override
	public void onServiceConnected() {
		DmLog.i("AirHockey", "service connected");
		// The first round starts only here, once messages to the rival can be sent.
		onGameStart(mType, rivalDevice);
	}

}
