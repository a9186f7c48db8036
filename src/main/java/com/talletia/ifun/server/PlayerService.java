/*
 * Runs one static MediaPlayer that plays tracks from MusicShowActivity's playlist by index. Start
 * intents carry a command (play by default, or pause to toggle), an index and a start offset.
 * startPlayback loads and starts that track and spawns a thread that pushes the playback position
 * into MusicShowActivity's progress bar once a second. When a track ends, onCompletion advances
 * the shared currentIndex, wrapping to the first track, and plays again.
 */
package com.talletia.ifun.server;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import com.talletia.ifun.activity.MusicShowActivity;

import java.io.IOException;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,Runnable{
	public static MediaPlayer mediaPlayer=null;
	private boolean playing;
	private boolean looping=false;
	
	private int command;
	private int actionPlay=1;
	private int actionPause=2;
	
	private int position;
	private int seekMsec;
	private volatile Thread progressThread;
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/** 当前音乐播放结束调用 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Advances only when the player reports a position above zero. Example: with three tracks
		// and currentIndex 2, the index becomes 3, which is not below the size, so it wraps to 0;
		// both branches then start that track and send a broadcast.
		if (mediaPlayer.getCurrentPosition() > 0) {
			MusicShowActivity.currentIndex = MusicShowActivity.currentIndex + 1;

			//如果是最后一首音乐播放结束后，播放第一首音乐
			if (MusicShowActivity.currentIndex >= MusicShowActivity.playlist.size()) {
				MusicShowActivity.currentIndex = 0;
				position = MusicShowActivity.currentIndex;
				startPlayback();
		        Intent intentMusic = new Intent("updateNamer");
		        sendBroadcast(intentMusic);

			} else {
				position = MusicShowActivity.currentIndex;
				startPlayback();
				Intent intentMusic = new Intent("updateName");
				sendBroadcast(intentMusic);
			}

			
		}
	}
	
	/**服务创建**/
	@Override
	public void onCreate() {
		super.onCreate();
		
		//如果mediaPlayer创建过，先销毁，再重新创建。
		if(mediaPlayer!=null){
			// The player is static, so one left by an earlier service instance is reset and
			// released before a new one is made.
			playing=false;
			mediaPlayer.reset(); //恢复到未初始化的状态		
			mediaPlayer.release();
			mediaPlayer=null;
		}
		mediaPlayer=new MediaPlayer();
		mediaPlayer.setOnCompletionListener(this);
		playing=true;
		
	}
	
	/**服务销毁**/
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mediaPlayer!=null){
			playing=false;
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer=null;
		}
	}
	
	/**服务开始，含有intent参数**/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if(intent==null){
			return super.onStartCommand(intent, flags, startId);
		}
		// Missing extras default to play, index 0 and offset 0 ms.
		command=intent.getIntExtra("MSG", actionPlay);
		position=intent.getIntExtra("position", 0);
		seekMsec=intent.getIntExtra("msec",0);
		if(command==actionPlay){
			playing=true;
			startPlayback();
		}
		if(command==actionPause){
			if(mediaPlayer.isPlaying()){
				mediaPlayer.pause();
				playing=false;
			}else{
				playing=true;
				mediaPlayer.start();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**开启线程，用于更新进度条**/
	@Override
	public void run() {
		// Each thread loops only while it is still the latest progressThread; startPlayback
		// replaces that volatile field, so an older thread leaves its loops within about a second.
		while (playing && Thread.currentThread() == progressThread) {
			int current=0;
			int total= mediaPlayer.getDuration();
			// The duration is not known yet, so the thread waits a second and checks again.
			if (total <= 0) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			while (mediaPlayer != null && current< total && Thread.currentThread() == progressThread) {
				try {
					Thread.sleep(1000);
					
					if(mediaPlayer != null){
						current = mediaPlayer.getCurrentPosition();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					
				}
				if(mediaPlayer != null && mediaPlayer.isPlaying()){
					MusicShowActivity.progressBar.setProgress(current);
				}
			}

		}
	}
	
	//播放音乐
	private void startPlayback(){
		try {
			mediaPlayer.reset();
			Uri myUri=Uri.parse(MusicShowActivity.playlist.get(position).getUri());
			mediaPlayer.setDataSource(this, myUri);
			mediaPlayer.prepare();
			mediaPlayer.start();
			// The offset applies once and is then cleared, so later tracks reached through
			// onCompletion start from the beginning.
			mediaPlayer.seekTo(seekMsec);
			seekMsec=0;
			//设置当前歌曲的循环播放
			mediaPlayer.setLooping(looping);
		
			// The bar's maximum and its progress both come from the player in milliseconds, so
			// they share one unit.
			MusicShowActivity.progressBar.setMax(mediaPlayer.getDuration());
			//开启线程，用于更新进度条
			progressThread=new Thread(this);
			progressThread.start();
		} catch (IOException e) {
			System.out.println(e.getLocalizedMessage());
		}
		
	}

}
