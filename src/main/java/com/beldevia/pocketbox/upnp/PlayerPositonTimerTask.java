/*
 * Copies the current player's position, duration and playing flag into the MediaRenderer's
 * AVTransport each time the task runs. The player can be a BDCloudVideoView, a
 * RemoteMusicService.PlayerBinder or a MediaPlayer; any other or null player yields 0 ms and not
 * playing. When the player gives no duration, run falls back to the media info duration, then to a
 * duration attribute in the track metadata.
 */
package com.beldevia.pocketbox.upnp;

import android.media.MediaPlayer;

import com.baidu.cloud.videoplayer.widget.BDCloudVideoView;
import com.talletia.ifun.server.RemoteMusicService;

import java.util.TimerTask;

import org.jupnp.model.ModelUtil;
import org.jupnp.support.model.AVTransport;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;

public class PlayerPositonTimerTask extends TimerTask
{
	private Object mPlayer = null;
	private MediaRenderer mediaRenderer = null;

	public PlayerPositonTimerTask( Object player )
	{
		mPlayer = player;
		mediaRenderer = MediaRenderer.getInstance();
	}

	public PlayerPositonTimerTask()
	{
		mediaRenderer = MediaRenderer.getInstance();
	}

	@Override
	public void run()
	{
		// Holds the renderer's monitor so this read-modify-write of transport info does not
		// interleave with other code synchronized on it.
		synchronized( mediaRenderer ) {
			try {
				AVTransport avTransport = mediaRenderer.getAVTransport();

				if( avTransport != null ) {
					PositionInfo pi = avTransport.getPositionInfo();
					int playerPosition = getPlayerPosition();
					int playerDuration = getPlayerDuration();

					MediaInfo mi = avTransport.getMediaInfo();

					// Media info durations are time strings in seconds; "0:03:20" becomes 200 s,
					// then 200000 ms.
					if( playerDuration <= 0 && mi.getMediaDuration() != null ) {
						playerDuration = (int)ModelUtil.fromTimeString( mi.getMediaDuration() ) * 1000;
					}

					// Only an exact 0 reaches the metadata scan; a negative player duration with
					// no media info duration stays negative.
					if( playerDuration == 0 ) {
						try {
							String durationstr = "duration=\"";
							String trackMetaData = pi.getTrackMetaData();

							if( trackMetaData != null && !trackMetaData.isEmpty() ) {
								int duration = trackMetaData.indexOf( durationstr );
								if( duration != -1 ) {
									int start = duration + durationstr.length();
									// A missing closing quote makes substring throw; the catch
									// leaves the duration at 0.
									int end = trackMetaData.indexOf( "\"", start );

									playerDuration = (int)ModelUtil.fromTimeString( trackMetaData.substring( start,
											end ) ) * 1000;
								}

							}

						} catch( final Exception e ) {
							e.printStackTrace();
						}
					}

					// Example: duration 200000 and position 199400 differ by 600, so position
					// snaps to 200000.
					if( playerDuration > playerPosition && ( playerDuration - playerPosition ) <= 1000 ) {
						playerPosition = playerDuration;
					}

					// Integer division truncates, so 65999 ms reports as 65 s for both relative
					// and absolute time.
					PositionInfo posInfo = new PositionInfo(
							pi,
							playerPosition / 1000,
							playerPosition / 1000 );
					posInfo.setTrackDuration( ModelUtil.toTimeString( playerDuration / 1000 ) );

					// Rebuilt so the last argument, the absolute count, is 1 while playing and
					// Integer.MAX_VALUE otherwise.
					posInfo = new PositionInfo( posInfo.getTrack().getValue(), posInfo.getTrackDuration(), posInfo.getTrackMetaData(), posInfo.getTrackURI(), posInfo.getRelTime(), posInfo.getAbsTime(), posInfo.getRelCount(), isPlaying() ? 1 : Integer.MAX_VALUE );
					avTransport.setPositionInfo( posInfo );

					avTransport.setMediaInfo( new MediaInfo(
							mi.getCurrentURI(),
							mi.getCurrentURIMetaData(),
							mi.getNumberOfTracks(),
							ModelUtil.toTimeString( playerDuration / 1000 ),
							mi.getPlayMedium() ) );
				}
			} catch( Exception e ) {
				// Keeps exceptions from escaping run, which would end the java.util.Timer thread
				// driving this task.
				e.printStackTrace();
			}
		}
	}

	private int getPlayerPosition()
	{
		int ret = 0;

		if( mPlayer instanceof BDCloudVideoView ) {
			final BDCloudVideoView player = ( (BDCloudVideoView)mPlayer );
			ret = player.getCurrentPosition();
		} else if( mPlayer instanceof RemoteMusicService.PlayerBinder ) {
			ret = ( (RemoteMusicService.PlayerBinder)mPlayer ).getCurrentPosition();
		} else if( mPlayer instanceof MediaPlayer ) {
			final MediaPlayer mp = ( (MediaPlayer)mPlayer );
			ret = mp.getCurrentPosition();
		}

		return ret;
	}

	private int getPlayerDuration()
	{
		int ret = 0;

		if( mPlayer instanceof BDCloudVideoView ) {
			final BDCloudVideoView player = ( (BDCloudVideoView)mPlayer );
			ret = player.getDuration();
		} else if( mPlayer instanceof RemoteMusicService.PlayerBinder ) {
			ret = ( (RemoteMusicService.PlayerBinder)mPlayer ).getDuration();
		} else if( mPlayer instanceof MediaPlayer ) {
			final MediaPlayer mp = ( (MediaPlayer)mPlayer );
			ret = mp.getDuration();
		}

		return ret;
	}

	private boolean isPlaying()
	{
		boolean ret = false;

		if( mPlayer instanceof BDCloudVideoView ) {
			final BDCloudVideoView player = ( (BDCloudVideoView)mPlayer );
			ret = player.getCurrentPlayerState() == BDCloudVideoView.PlayerState.STATE_PLAYING;
		} else if( mPlayer instanceof RemoteMusicService.PlayerBinder ) {
			// play state 2 means playing
			ret = ( (RemoteMusicService.PlayerBinder)mPlayer ).getPlayState() == 2;
		} else if( mPlayer instanceof MediaPlayer ) {
			final MediaPlayer mp = ( (MediaPlayer)mPlayer );
			ret = mp.isPlaying();
		}

		return ret;
	}
}
