/*
 * Records 16-bit PCM audio from the camcorder source in 10 ms chunks and passes each chunk to a
 * static callback. Calls must come in order: initRecording sizes the shared direct buffer and
 * creates the AudioRecord, startRecording starts capture and spawns the reader thread, and
 * stopRecording signals that thread, waits for it, then releases the recorder. The reader thread
 * and the caller share the audioRecord and byteBuffer fields, and every instance shares the one
 * callback.
 */
package com.alderex.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.webrtc.Logging;
import org.webrtc.ThreadUtils;
import org.webrtc.audio.WebRtcAudioUtils;

public class LocalAudioRecorder {
	private static String TAG = "LocalAudioRecorder";
	
	/**
	 * With 100 buffers per second, each read covers 10 ms of audio.
	 */
	private static final int BUFFERS_PER_SECOND = 100;
	private static final int BITS_PER_SAMPLE = 16;
	private static final long AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS = 2000;
  
	private static final int BUFFER_SIZE_FACTOR = 2;
	private static final int CALLBACK_BUFFER_SIZE_MS = 1000 / BUFFERS_PER_SECOND;
	
	private final Context context;
	private ByteBuffer byteBuffer;
	private AudioRecord audioRecord;
	private AudioRecordThread audioThread;

	public LocalAudioRecorder(Context context) {
		this.audioRecord = null;
		this.audioThread = null;
		this.context = context;
	}

	/**
	 * Returns frames per buffer on success, or -1 if a recorder already exists, the buffer size
	 * query fails or construction fails.
	 */
	public int initRecording(int sampleRate, int channels) {
		Logging.d(TAG, "initRecording(sampleRate=" + sampleRate + ", channels=" + channels + ")");
	
		if (audioRecord != null) {
			return -1;
		}
		// Example: 48000 Hz stereo gives 4 bytes per frame and 480 frames, so the buffer is 1920
		// bytes; integer division turns 22050 Hz into 220 frames.
		final int bytesPerFrame = channels * (BITS_PER_SAMPLE / 8);
		final int framesPerBuffer = sampleRate / BUFFERS_PER_SECOND;
		byteBuffer = ByteBuffer.allocateDirect(bytesPerFrame * framesPerBuffer);
	    Logging.d(TAG, "byteBuffer.capacity: " + byteBuffer.capacity());
	    // Any channel count other than 1 is treated as stereo.
	    final int channelConfig = channelCountToConfiguration(channels);
	    final int minBufferSize = AudioRecord.getMinBufferSize(
	        sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
	    if (minBufferSize == AudioRecord.ERROR || minBufferSize == AudioRecord.ERROR_BAD_VALUE) {
	      return -1;
	    }
	    Logging.d(TAG, "AudioRecord.getMinBufferSize: " + minBufferSize);
	
	    // Use a larger buffer size than the minimum required when creating the
	    // AudioRecord instance to ensure smooth recording under all conditions.
	    int bufferSizeInBytes = Math.max(BUFFER_SIZE_FACTOR * minBufferSize, byteBuffer.capacity());
	    Logging.d(TAG, "bufferSizeInBytes: " + bufferSizeInBytes);
	    try {
	        audioRecord = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, sampleRate, channelConfig,
	            AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
	    } catch (IllegalArgumentException e) {
	      // Runs while audioRecord is still null, so the release does nothing and the allocated
	      // byteBuffer stays.
	      releaseAudioResources();
	      return -1;
	    }
	    if (audioRecord == null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
	      releaseAudioResources();
	      return -1;
	    }
	    
	    return framesPerBuffer;
	}
	
	/**
	 * Requires a successful initRecording first, because audioRecord is dereferenced without a
	 * null check.
	 */
	public boolean startRecording() {
	    Logging.d(TAG, "startRecording");
	    try {
	    	audioRecord.startRecording();
	    } catch (IllegalStateException e) {
	    	return false;
	    }
	    if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
	      return false;
	    }
	    // The reader thread is created only once the recorder really reports the recording state.
	    audioThread = new AudioRecordThread("AudioRecordJavaThread");
	    audioThread.start();
	    return true;
	}

	public boolean stopRecording() {
	    Logging.d(TAG, "stopRecording");
	    if (audioThread != null) {
	      audioThread.stopThread();
	    }
	    // Waits up to 2 s; on timeout it logs and still releases the recorder and returns true.
	    // Without a thread (recording never started) there is nothing to wait for.
	    if (audioThread != null && !ThreadUtils.joinUninterruptibly(audioThread, AUDIO_RECORD_THREAD_JOIN_TIMEOUT_MS)) {
	      Logging.e(TAG, "Join of AudioRecordJavaThread timed out");
	    }
	    // The release comes after the join, so a thread that finishes in time reads no more from a
	    // released recorder.
	    audioThread = null;
	    releaseAudioResources();
	    return true;
	}

	private void releaseAudioResources() {
	    if (audioRecord != null) {
	      audioRecord.release();
	      audioRecord = null;
	    }
	}

	private int channelCountToConfiguration(int channels) {
	    return (channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO);
	}

	private class AudioRecordThread extends Thread {
	    /**
	     * Volatile because stopThread writes it from the caller's thread while run reads it in the
	     * loop.
	     */
	    private volatile boolean keepAlive = true;
	
	    public AudioRecordThread(String name) {
	      super(name);
	    }
	
	    @Override
	    public void run() {
	      // Urgent audio priority keeps the 10 ms reads from falling behind.
	      Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	      Logging.d(TAG, "AudioRecordThread" + WebRtcAudioUtils.getThreadInfo());
	
	      while (keepAlive) {
	    	  final int bytesRead = audioRecord.read(
	    			  byteBuffer, byteBuffer.capacity());
	    	  // Only full buffers are delivered; a short read is logged and the loop goes on, and
	    	  // only ERROR_INVALID_OPERATION ends it.
	    	  if(bytesRead == byteBuffer.capacity()){
	    		  if(dataReceiveCallback != null){
	    			  // The buffer is direct, with no array behind it: a copy of the bytes read goes on.
	    			  byte[] data = new byte[bytesRead];
	    			  // get moves the position to capacity, and the rewind then resets it so the
	    			  // next get copies from the start again.
	    			  byteBuffer.get(data);
	    			  // The offset is always 0 and the size always equals the buffer capacity, for
	    			  // example 1920 bytes.
	    			  dataReceiveCallback.onRecordDataReceived(data,0,bytesRead);
	        		  ((Buffer) byteBuffer).rewind();
	    		  }
	    	  }else{
	    		  String errorMessage = "AudioRecord.read failed: " + bytesRead;
	    		  Logging.e(TAG, errorMessage);
	    		  if (bytesRead == AudioRecord.ERROR_INVALID_OPERATION) {
	    			  keepAlive = false;
	    		  }
	    	  }
	      }
	
	      // The recorder is stopped here on the reader thread once the loop ends, before
	      // stopRecording releases it.
	      try {
	          if (audioRecord != null) {
		    	  audioRecord.stop();
		      }
	      } catch (IllegalStateException e) {
	          Logging.e(TAG, "AudioRecord.stop failed: " + e.getMessage());
	      }
	    }
	
	    // Stops the inner thread loop and also calls AudioRecord.stop().
	    // Does not block the calling thread.
	    public void stopThread() {
	      Logging.d(TAG, "stopThread");
	      keepAlive = false;
	    }
  }

	/**
	 * Receives each copied chunk on the reader thread, not on the thread that started recording.
	 */
	public interface LocalAudioRecordDataReceive {
		void onRecordDataReceived(byte[] audioData,int offsetInBytes, int sizeInBytes);
	}
	
	/**
	 * Static and checked on every loop pass, so setting it to null drops the later chunks, and
	 * replacing it affects every instance.
	 */
	public static LocalAudioRecordDataReceive dataReceiveCallback;
}
