/*
 * Plays short game sound effects through one shared SoundPool created on the first getInstance
 * call. The constructor loads seven raw resources and maps each string constant to its sample id.
 * playSound looks the id up and plays it on a new thread at a volume matching the music stream.
 * Nothing plays until the pool reports a load completion, nor while sound is disabled.
 */
package com.brivanix.kuaiya.game.airhockey;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.brivanix.kuaiya.game.airhockey.play.R;

import java.util.HashMap;

public class GameSoundManager implements SoundPool.OnLoadCompleteListener{
	
	private HashMap<String, Integer> soundPoolMap = new HashMap<String, Integer>();
	/**
	 * Created by the first getInstance call and kept for the life of the process.
	 */
	private static GameSoundManager instance;
	private SoundPool soundPool;
	private AudioManager audioMgr;
    private Context mContext;
	private boolean loaded;
	
	public static final String GAME_COUNT_DOWN = "GAME_COUNT_DOWN";
	public static final String GAME_TOUCH_BALL = "GAME_TOUCH_BALL";
	public static final String GAME_TOUCH_WALL = "GAME_TOUCH_WALL";
    public static final String GAME_IN_GOAL = "GAME_IN_GOAL";
    public static final String GAME_WIN = "GAME_WIN";
    public static final String GAME_LOSE = "GAME_LOSE";
    public static final String GAME_PRESS_BUTTON = "GAME_PRESS_BUTTON";

    private boolean isEnableSound;

	
	private GameSoundManager(Context context){
		mContext = context;
		// Allows at most 10 sounds at once, routed on the music stream.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap.put(GAME_COUNT_DOWN, soundPool.load(mContext, R.raw.game_count_down, 2));
		soundPoolMap.put(GAME_TOUCH_BALL, soundPool.load(mContext, R.raw.game_touch_ball, 2));
		soundPoolMap.put(GAME_TOUCH_WALL, soundPool.load(mContext, R.raw.game_touch_wall, 2));
        soundPoolMap.put(GAME_IN_GOAL, soundPool.load(mContext, R.raw.game_goal, 2));
        soundPoolMap.put(GAME_WIN, soundPool.load(mContext, R.raw.game_you_win, 2));
        soundPoolMap.put(GAME_LOSE, soundPool.load(mContext, R.raw.game_you_lose, 2));
        soundPoolMap.put(GAME_PRESS_BUTTON, soundPool.load(mContext, R.raw.game_press_button, 2));
		audioMgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		soundPool.setOnLoadCompleteListener(this);
		isEnableSound = true;
	}
	
	/**
	 * Synchronized so two threads can't build two pools; the first context is kept and later ones
	 * are ignored.
	 */
	public static synchronized GameSoundManager getInstance(Context context){
		if(instance == null){
			instance = new GameSoundManager(context);
		}
		return instance;
	}
	
	public void playSound(final String type){
		if(loaded && isEnableSound){
			Thread t = new Thread(){
				public void run(){
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					float streamVolumeCurrent = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
					float streamVolumeMax = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					// Left and right use the same fraction of max volume, e.g. 6 of 15 plays at
					// 0.4; priority 1, no loop, normal rate.
					float volumeRatio = streamVolumeCurrent/streamVolumeMax;
					soundPool.play(soundPoolMap.get(type), volumeRatio, volumeRatio, 1, 0, 1.0f);
				}
			};
			t.start();
		}
	}

	public void release(){
		soundPool.release();
	}

    public void setEnableSound(boolean sound){
        isEnableSound = sound;
    }

	@Override
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		// Set by the pool's completion callback; playSound stays silent until then.
		loaded = true;
	}
}
