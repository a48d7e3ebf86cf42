/*
 * Captures mono 16-bit PCM microphone audio at 44.1 kHz for the audio encoder, trying a fixed list
 * of audio sources in order until one yields an initialized AudioRecord. init must succeed before
 * read is useful; stop and release end the capture.
 */
package com.tencent.pandora.srp.media.record;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.tencent.pandora.srp.util.log.LogUtil;

import java.nio.ByteBuffer;

public class SystemAudioRecord implements AudioRecorder {

	private static final String TAG = "PSR SystemAudioRecord";
	private static final boolean DEBUG = true;
	
	private static final int SAMPLE_RATE = 44100;
	private static final int CHANNEL_COUNT = 1;
	private static final int CHANNEL_MASK = AudioFormat.CHANNEL_IN_MONO;
	private static final int BITS_PER_SAMPLE = 16;
	private static final int BIT_RATE = 64000;
	
	public static final int SAMPLES_PER_FRAME = 1024; 			// AAC, frame/buffer/sec
    public static final int FRAMES_PER_BUFFER = 25; 			// AAC, bufferSize = AAC_SAMPLES_PER_FRAME * FRAMES_PER_BUFFER
	
    private AudioRecord mAudioRecord;
	/**
	 * Tried in this order; the first source whose AudioRecord reaches STATE_INITIALIZED is kept.
	 */
	private static final int[] AUDIO_SOURCES = new int[] {
		MediaRecorder.AudioSource.MIC,
		MediaRecorder.AudioSource.DEFAULT,
		MediaRecorder.AudioSource.CAMCORDER,
		MediaRecorder.AudioSource.VOICE_COMMUNICATION,
		MediaRecorder.AudioSource.VOICE_RECOGNITION,
	}; 
	
	@Override
	public int getChannelCount() {
		return CHANNEL_COUNT;
	}
	
	@Override
	public int getChannelMask() {
		return CHANNEL_MASK;
	}
		
	@Override
	public int getSampleRate() {
		return SAMPLE_RATE;
	}
	
	@Override
	public int getBitRate() {
		return BIT_RATE;
	}
	
	@Override
	public int getSamplesPerFrame() {
		return SAMPLES_PER_FRAME;
	}
	
	@Override
	public int getBitsPerSample() {
		return BITS_PER_SAMPLE;
	}
	
		
	@Override
	public boolean init() {

		boolean ret = false;

		try {			
			int N = AUDIO_SOURCES.length;
			final int min_buffer_size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
		            CHANNEL_MASK, AudioFormat.ENCODING_PCM_16BIT);
			
			// The default is 1024 × 25 = 25600 bytes; if the platform minimum is larger, it is
			// rounded up to a multiple of 1024 and doubled, so a minimum of 30000 gives (29 + 1) ×
			// 1024 × 2 = 61440.
			int buffer_size = SAMPLES_PER_FRAME * FRAMES_PER_BUFFER;
		    if (buffer_size < min_buffer_size)
		        buffer_size = ((min_buffer_size / SAMPLES_PER_FRAME) + 1) * SAMPLES_PER_FRAME * 2;
		    
		    for (int i = 0; i < N; i++) {
				try {
					mAudioRecord = new AudioRecord(
							AUDIO_SOURCES[i],
							SAMPLE_RATE,
			                CHANNEL_MASK,
			                AudioFormat.ENCODING_PCM_16BIT,
			                buffer_size);
			        // An uninitialized record is released at once so the loop can try the next
			        // source.
			        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			        	mAudioRecord.release();
			        	mAudioRecord = null;
			        }
				} catch (final Exception e) {
					mAudioRecord = null;
				}
				if (mAudioRecord != null) break;
			}
		    if (mAudioRecord != null) {
		    	mAudioRecord.startRecording();
				int state = mAudioRecord.getRecordingState();
		    	// A record that does not enter the recording state makes init return false with
		    	// the record still held; the service then calls stop and release on it.
		    	if (state != AudioRecord.RECORDSTATE_RECORDING) {
					LogUtil.e(TAG, "audioRecord permission denied");
		    		return ret;
		    	}		    	
		    	ret = true;
		    }
		
		} catch(Exception e) {
			LogUtil.e(TAG, "Init AudioCapture", e);
		}
		return ret;
	}
	
	@Override
	public void stop() {

		if(mAudioRecord != null) {
			try{
				mAudioRecord.stop();
			} catch (Exception e) {
				LogUtil.e(TAG, "Stop exception", e);
			}
		}

	}
	
	@Override
	public void release() {
		if(mAudioRecord != null)
			mAudioRecord.release();
	}

	/**
	 * Returns 0 instead of failing when no record was created.
	 */
	@Override
	public int read(ByteBuffer buf, int nSize) {
		if(mAudioRecord != null)
			return mAudioRecord.read(buf, nSize);
		return 0;
	}
	
	@Override
	public int read(byte[] audioData, int offsetInBytes, int sizeInBytes) {
		if(mAudioRecord != null)
			return mAudioRecord.read(audioData, offsetInBytes, sizeInBytes);
		return 0;
	}
}
