/*
 * Streams the emulator's 16-bit PCM sound at 44100 Hz to a streaming AudioTrack. init reads the
 * preferences, tells the engine how to produce sound, allocates a transfer buffer of the engine's
 * reported length, and sizes the track buffer from bytes per video frame times the buffer-count
 * preference, raised to the platform minimum. Each write() pushes the engine's last written bytes
 * from that shared buffer and adds up the bytes sent and the time spent blocking, which
 * getBufferingSamples and getWaitTime report. uninit stops and releases the track and clears the
 * counters.
 */
package com.garsario.emucommon;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.garsario.nes.EmuEngine;
import com.garsario.nesemu.R;

public class EmuAudio {
	
	private static final int	AUDIO_DEF_BUFF_COUNT		= 8;
	private static final int	AUDIO_DEF_VOLUME			= 100;
	private static final boolean AUDIO_DEF_ENABLE			= true;
	private static final int	AUDIO_SAMPLE_RATE			= 44100;
	
	// attributes
	private boolean 	mEnable = AUDIO_DEF_ENABLE;
	private byte[]      mAudioBuf = null;	
	private AudioTrack 	mAudioTrack = null;
	private int 		mAudioVolume = AUDIO_DEF_VOLUME;
	private int 		mAudioBufferCount = AUDIO_DEF_BUFF_COUNT;
	private int			mTotalWritten = 0;
	private int			mWaitTime = 0;
	private int			mBufferSize = 0;
	
	private boolean 	mStereo = false;
	
	public static final int PREF_AUDIO_ENABLE = R.string.pref_key_audio_enable;
	public static final int PREF_AUDIO_VOLUME = R.string.pref_key_audio_volume;
	public static final int PREF_AUDIO_BUFF_COUNT = R.string.pref_key_audio_buffer;
	
	/**
	 * Stores defaults only for keys that are missing; the channel layout is fixed here and reused
	 * by every later init.
	 */
	public EmuAudio(Context context, boolean stereo) {
		setDefaultPreferences(context);
		mStereo = stereo;
	}
	
	public synchronized void init(Context context) {
	
		mWaitTime = 0;
		mTotalWritten = 0;
		
		loadPreferences(context);
		
		if (!mEnable)
			EmuEngine.setSoundSettings(false, 0, 0, false);
		else {
			EmuEngine.setSoundSettings(true, AUDIO_SAMPLE_RATE, 16, mStereo);
			int buffSize = EmuEngine.getSoundBufferLength();
			
			// A length of -1 means the engine has no buffer, so no track is created and write,
			// pause and resume do nothing.
			if ( buffSize != -1 ) {
				mAudioBuf = new byte[buffSize];
				
				int minBufSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
						 mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO :
							 AudioFormat.CHANNEL_CONFIGURATION_MONO,
							 AudioFormat.ENCODING_PCM_16BIT);

				// For example, mono gives 44100 * 1 * 2 = 88200 bytes per second; at 60 frames per
				// second that is 1470 bytes per frame, and times the default count of 8 it is
				// 11760 bytes.
				mBufferSize = getSoundBufferSizePerFrame(AUDIO_SAMPLE_RATE,
						 mStereo ? 2 : 1,
						 16) * mAudioBufferCount;
						 
				if (mBufferSize < minBufSize)
					mBufferSize = minBufSize;

				mAudioTrack = new AudioTrack(
						AudioManager.STREAM_MUSIC,
						AUDIO_SAMPLE_RATE,
						mStereo ? AudioFormat.CHANNEL_CONFIGURATION_STEREO :
								  AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT,
						mBufferSize,
						AudioTrack.MODE_STREAM);
	
				if (mAudioTrack != null) {
					// Maps the 0..100 volume preference linearly onto the track's gain range; with
					// a range of 0..1, a volume of 50 gives 0.5.
					float volf = (AudioTrack.getMaxVolume() - AudioTrack.getMinVolume()) * mAudioVolume / 100.0f + AudioTrack.getMinVolume();
					mAudioTrack.setStereoVolume(volf, volf);
					mAudioTrack.play();
				}
			}
		}
	}

	private int getSoundBufferSizePerFrame(int sampleRate, int channels, int bitsPerSample) {
		// bitsPerSample / 8 is integer division, so 16 bits gives 2 bytes per sample.
		float bytesPerSecond = sampleRate * channels * (bitsPerSample / 8);
		return (int)(bytesPerSecond / EmuEngine.getFrameRate());
	}

	public synchronized void uninit() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
		
		mAudioBuf = null;
				
		mWaitTime = 0;
		mTotalWritten = 0;
		mBufferSize = 0;
	}
	
	public synchronized void reset() {
		if (mAudioTrack != null)
			mAudioTrack.flush();
	}
	
	public synchronized void pause() {
		if (mAudioTrack != null)
			mAudioTrack.pause();
	}
	
	public synchronized void resume() {
		if (mAudioTrack != null)
			mAudioTrack.play();
	}
	
	public boolean isEnabled() {
		return mEnable;
	}
	
	public byte[] getBuffer() {
		return mAudioBuf;
	}
	
	public int getBufferLen() {
		if (mAudioBuf == null)
			return 0;
		
		return mAudioBuf.length;
	}
	
	public void loadPreferences(Context context) {
		mEnable = EmuPreferences.getBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		mAudioVolume = EmuPreferences.getInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		mAudioBufferCount = EmuPreferences.getInt(context, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
	}
	
	public void setDefaultPreferences(Context context) {
		EmuPreferences.setDefBoolean(context, PREF_AUDIO_ENABLE, AUDIO_DEF_ENABLE);
		EmuPreferences.setDefInt(context, PREF_AUDIO_VOLUME, AUDIO_DEF_VOLUME);
		EmuPreferences.setDefInt(context, PREF_AUDIO_BUFF_COUNT, AUDIO_DEF_BUFF_COUNT);
	}
	
	public synchronized void write() {
		if (mAudioTrack != null && mAudioBuf != null) {
			 // Timing the blocking write measures how long the caller waited for room in the track
			 // buffer.
			 long t0 = System.currentTimeMillis();
			 
			 int written = mAudioTrack.write(mAudioBuf, 0, EmuEngine.getSoundLastWrittenSize());

			 mWaitTime += (int) (System.currentTimeMillis() - t0);

			 mTotalWritten += written;
		}
	}
	
	public int getBufferingSamples() {
		if (mAudioTrack == null)
			return 0;
		// mTotalWritten counts bytes; the head counts frames of 16-bit samples, one per channel.
		return mTotalWritten / (mStereo ? 4 : 2) - mAudioTrack.getPlaybackHeadPosition();
	}
	
	public int getTrackBufferSize() {
		return mBufferSize;
	}
	
	/**
	 * Reading resets the total, so each call returns the milliseconds spent blocking since the
	 * previous call.
	 */
	public long getWaitTime() {
		long ret = mWaitTime;
		mWaitTime = 0;
		return ret;
	}
}
