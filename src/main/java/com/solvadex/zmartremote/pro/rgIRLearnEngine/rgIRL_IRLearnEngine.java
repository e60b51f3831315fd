/*
 * Records about six seconds of 16-bit mono audio at 44.1 kHz into a scratch file, then turns the
 * recorded IR waveform into a code string that it hands to the delegate. learnProntoCodeString
 * starts a recording thread and three timers. When the record timer fires, stop() halts capture,
 * and an analysis thread reads the file back and runs analyzeData. Analysis builds a weighted
 * second-difference signal from the samples and splits the recording into sections and segments at
 * quiet gaps. It turns each segment into alternating pulse and space durations, picks the most
 * repeated segment, and tries the RC5, RC6 or SIRC patterns before falling back to a raw
 * Pronto-style hex string. prepareLearning must run before learning, because the recording thread
 * uses the recorder, buffer and output stream that it creates.
 */
package com.solvadex.zmartremote.pro.rgIRLearnEngine;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

// Learns IR remote codes from the signal recorded through the audio input.
public class rgIRL_IRLearnEngine {

	public static final String PACKAGE_NAME = "com.solvadex.zmartremote.pro";

	String audioRoute;
	private boolean isReceiving;
	public rgIRL_IRLearnEngineDelegate delegate;
	public boolean isInverted;

	byte[] recordingBuffer;
	FileOutputStream outStream;
	private Thread recordThread;

	boolean isInputAvailable;
	
	private final String TAG = "rgIRL_IRLearnEngine";

	private final String rgIRL_RecordingFileName = "irlearn.pcm";
	private final double rgIRL_SamplingFrequency = 44100;
	private final double rgIRL_PreferredRecordDuration = 6; // seconds
	private final int rgIRL_MaxNumRetryUponRecordingFailure = 2;
	private final double rgIRL_TimeOut = 12; // seconds
	/**
	 * Length of one sample in microseconds, 1000000 / 44100 ≈ 22.676; sample counts are multiplied
	 * by it to get durations, and durations are divided by it for the Pronto output.
	 */
	private final double rgIRL_MicroSecondsPerSample = 1000000 * 1.0 / rgIRL_SamplingFrequency;
	/**
	 * A quiet run longer than this many microseconds (about 6615 samples) before a loud sample
	 * starts a new section in findSections and marks that section as having a clear start.
	 */
	private final int rgIRL_MinLongSpaceTime = 150000;
	/**
	 * Quiet gap, in microseconds, that splits a section into segments; 10000 microseconds is about
	 * 441 samples.
	 */
	private final int rgIRL_MinGapTime = 10000;
	/**
	 * In recognizeSonyCodes, a space longer than this many microseconds after 12, 15 or 20 bits
	 * ends the code.
	 */
	private final int rgIRL_MinGapTime_Sony = 8000;
	private final boolean rgIRL_LircRawBuffer = true;
	/**
	 * A sample counts as loud only when its magnitude exceeds both this floor and a quarter of the
	 * largest magnitude in the recording.
	 */
	private final int rgIRL_MinAbsSampleValue = 900;
	/**
	 * findSegmentsInSection returns as soon as more than this many segments have been closed, so
	 * at most 31 are kept.
	 */
	private final int rgIRL_MaxSegmentsToAnalyze = 30;
	/**
	 * In analyzeData, the second segment must have at least this many look-alikes (itself
	 * included) before the first segment is treated as a one-time prefix.
	 */
	private final int rgIRL_RepeatMinSimilarSegments = 5;
	/**
	 * Used only in translateToProntoCode, where its ratio to the sampling rate is rounded into the
	 * header.
	 */
	private final double rgIRL_MajorFrequency = 4.145146E06;
	private long sum = 0;
	
	AudioRecord audioRecorder = null;
	/**
	 * Volatile because the recording thread loops on it while stop() clears it from a timer
	 * thread.
	 */
	volatile boolean isRecording;
	/**
	 * Bytes written by the recording thread in the current attempt; a value of zero after
	 * recording makes audioRecorderDidFinishRecording retry.
	 */
	int numBytesRecorded;
	/**
	 * Attempts left after the first one. Each empty recording spends one, and
	 * learnProntoCodeStringCore compares this against the full value to tell the first attempt
	 * from a retry.
	 */
	int numRetry;

	String recordFilePath = "/data" + Environment.getDataDirectory().getAbsolutePath() + "/" + PACKAGE_NAME + "/" + rgIRL_RecordingFileName;
	double recordDuration = rgIRL_PreferredRecordDuration;
	
	public boolean detectSonyCode = false;
	
	// Timers
	Timer recordTimer = new Timer();
	/**
	 * Each timer is cancelled and replaced rather than reused, because a cancelled java.util.Timer
	 * rejects any further schedule call.
	 */
	Timer timeOutTimer = new Timer();
	Timer levelTimer = new Timer();	
	
	/**
	 * Starts with two retries allowed and isInverted set; no recorder exists until prepareLearning
	 * is called.
	 */
	public rgIRL_IRLearnEngine() {
		isReceiving = false;
		audioRecorder = null;
		isRecording = false;

		numBytesRecorded = 0;
		isInverted = true;
		numRetry = rgIRL_MaxNumRetryUponRecordingFailure;
	}

	// levelMeterProcessor
	public LevelMeterProcessor levelMeterProcessor;
	
	/**
	 * Replaces any existing meter and drops its window state; the recording thread also creates a
	 * meter lazily if none is set.
	 */
	public void initLevelMeterProcessor() {
		levelMeterProcessor = new LevelMeterProcessor();

	}
	
	/**
	 * Combines two bytes with b1 as the high byte; the compound += narrows the int back to short,
	 * so 0xFF, 0xFE gives -2.
	 */
	public static short bytesToShort_BigEndian(byte b1, byte b2) {
		short sRet = 0;
		sRet += (b1 & 0xFF) << 8;
		sRet += (b2 & 0xFF);

		return sRet;
	}
	
	/**
	 * Little-endian counterpart: b1 is the low byte, which is the order the recorded PCM bytes are
	 * read in here. For b1 = 0x34 and b2 = 0x12 the result is 0x1234; the narrowing in += makes
	 * 0xFE, 0xFF come out as -2.
	 */
	public static short bytesToShort(byte b1, byte b2) {
		short sRet = 0;
		sRet += (b2 & 0xFF) << 8;
		sRet += (b1 & 0xFF);

		return sRet;
	}
	
	/**
	 * Returns the high byte (bits 8 to 15) when isHigh is set, otherwise the low byte.
	 */
	byte shortToByte(short data, boolean isHigh) {
		if (isHigh) return (byte) ((data >> 8) & 0xFF);
		else return (byte) (data & 0xFF);
	}

	
	/**
	 * Writes the whole array to a file in external storage, replacing any existing file; I/O
	 * errors are only printed.
	 */
	void writeToFile(byte[] bytes, String fileName) {
		try {
			String filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
			
			File file = new File(filePath);
			FileOutputStream outputStream = new FileOutputStream(file);
			
			outputStream.write(bytes);
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * OutputStream.write(int) keeps only the low 8 bits of each value, so each int becomes one
	 * byte; 300 is written as 44.
	 */
	void writeToFile(int[] data, String fileName) {
		try {
			String filePath = Environment.getExternalStorageDirectory() + "/" + fileName;
			
			File file = new File(filePath);
			FileOutputStream outputStream = new FileOutputStream(file);
			for (int i = 0; i < data.length; i++) {
				outputStream.write(data[i]);
			}
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases any previous recorder, then builds a 44.1 kHz mono 16-bit AudioRecord with the
	 * smallest buffer the platform allows and reopens the scratch file for writing, which
	 * truncates it. Any exception makes it return false, including the case where no recorder
	 * exists because the buffer size was not positive. Otherwise it returns whether a recorder
	 * exists.
	 */
	public boolean prepareLearning() {
		boolean ready = false;
		
		try {
			if (audioRecorder != null) {
				audioRecorder.stop();
				audioRecorder.release();
			}
			
			int sampleRateInHz = (int) rgIRL_SamplingFrequency;
			int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			
			int recordingBufSize = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfiguration, audioFormat);
			
			if (recordingBufSize > 0) {
				recordingBuffer = new byte[recordingBufSize];
				audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateInHz, channelConfiguration, audioFormat, recordingBufSize);
				
				// fall back to the default source if the microphone could not be initialized
				if (audioRecorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
					audioRecorder.release();
					audioRecorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRateInHz, channelConfiguration, audioFormat, recordingBufSize);
				}
			}
			
			isRecording = false;
			
			numBytesRecorded = 0;
			// Leaves the new recorder stopped, so the recording thread's state check calls
			// startRecording.
			audioRecorder.stop();
			
			if (outStream != null) outStream.close();
			// The recording thread appends raw PCM chunks to this stream;
			// audioRecorderDidFinishRecording closes it and reads the file back.
			outStream = new FileOutputStream(new File(recordFilePath));
		} catch (Exception e) {
			return ready;
		}
		
		ready = (audioRecorder != null);
		
		return ready;
	}
	
	/**
	 * Entry point for a learning run: restores the full retry budget so that the core starts the
	 * time-out timer.
	 */
	public void learnProntoCodeString() {
		numRetry = rgIRL_MaxNumRetryUponRecordingFailure;
		learnProntoCodeStringCore();
	}
	
	/**
	 * Starts one recording attempt. A thread streams audio into the scratch file, one timer calls
	 * stop() after six seconds, and another reports the signal level to the delegate every 100 ms.
	 */
	void learnProntoCodeStringCore() {
		// the time-out is only started on the first attempt, not on retries
		if (numRetry == rgIRL_MaxNumRetryUponRecordingFailure) {
			if (timeOutTimer != null) {
				timeOutTimer.cancel();
			}
			timeOutTimer = null;
			timeOutTimer = new Timer();
			
			// Fires after 12 seconds unless stop() cancels it first; TimeOutCheck then cancels the
			// timers and reports failure.
			timeOutTimer.schedule(new TimeOutCheck(), (long) (rgIRL_TimeOut * 1000));
		}
		
		
		// Commands to start recording
		isRecording = true;

		// recording thread
		recordThread = new Thread(new Runnable() {
			public void run() {
				// A retry reuses the same recorder, so recording is only started if it is not
				// already running.
				if (audioRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					audioRecorder.startRecording();
				}

				if (levelMeterProcessor != null) {
					levelMeterProcessor.reset();
				}

				// The loop ends once stop() clears isRecording; reads that return no bytes or an
				// error code are skipped by the numRead check.
				while (isRecording) {
					int numRead = audioRecorder.read(recordingBuffer, 0, recordingBuffer.length);
					if (numRead > 0) {
						try {
							outStream.write(recordingBuffer, 0, numRead);
						} catch (IOException e) {
							e.printStackTrace();
						} catch (ArrayIndexOutOfBoundsException e) {
							e.printStackTrace();
						}
						
						numBytesRecorded += numRead;
					
						if (levelMeterProcessor == null) {
							levelMeterProcessor = new LevelMeterProcessor();
						}
						
						// Only the first 20 bytes (ten samples) of each chunk reach the level
						// meter, so the level is sampled rather than computed over all the audio.
						levelMeterProcessor.init(recordingBuffer, numRead);
						levelMeterProcessor.run();
					}
				}
			}
		});

		recordThread.start();
		
		// recordTimer
		if (recordTimer != null) {
			recordTimer.cancel();
		}
		recordTimer = null;
		recordTimer = new Timer();
		// Six seconds after this attempt starts, RecordTimerCallback calls stop(), which starts
		// the analysis.
		recordTimer.schedule(new RecordTimerCallback(), (long) (rgIRL_PreferredRecordDuration * 1000));
		
		if (levelTimer != null) levelTimer.cancel();
		levelTimer = null;
		levelTimer = new Timer();
		// Polls isReceiving every 100 ms, starting at once.
		levelTimer.schedule(new LevelTimerCallback(), 0, 100);
	}
	
	/**
	 * Runs on the analysis thread: waits one second, then starts a new attempt without a new
	 * time-out, because numRetry is now below its starting value.
	 */
	void retry() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		learnProntoCodeStringCore();
	}
	
	/**
	 * Runs on the analysis thread after the recording thread has ended. An empty recording is
	 * retried while numRetry allows, so a run has up to three attempts. Otherwise the scratch file
	 * is read back, copied to external storage and decoded, and the delegate gets the code and
	 * whether it is non-null. With no bytes and no retries left, the delegate gets null and false.
	 */
	void audioRecorderDidFinishRecording() {
		boolean success = false;		
		String learnedCode = null;

		if (numBytesRecorded == 0) {
			// nothing recorded: retry while attempts are left
			if (numRetry > 0) {
				--numRetry;
				retry();
				return;
			}
			
		} else {
			// Convert to byte array
			byte[] pcmData = null;
			
			try {
				// Read the recorded PCM file back into pcmData
				outStream.close();
				
				// Copies the whole recording into memory in 1024-byte chunks; six seconds at 44100
				// samples per second and two bytes per sample is about 529200 bytes.
				File file = new File(recordFilePath);
				FileInputStream inputStream = new FileInputStream(file);
				ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();  
		          
		        int buffersize = 1024;
		        byte[] buffers = new byte[buffersize];
		          
		        int len = 0;
		        while ((len = inputStream.read(buffers))!=-1) {
		        	byteOutStream.write(buffers, 0, len);
		        }
		        byteOutStream.close();
		        inputStream.close();
		          
		        pcmData = byteOutStream.toByteArray();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Keeps a copy of the raw recording in external storage under a fixed name,
			// overwritten on each run.
			writeToFile(pcmData, "pro_recording.pcm");
			
			learnedCode = decodeData(pcmData, pcmData.length, isInverted);
			success = (learnedCode != null);

		}
		
		// callback
		if (delegate != null) delegate.irLearnDidFinishedLearning(learnedCode, success);
	}
	
	/**
	 * Cancels all three timers, then, only if a recording is in progress, stops the recorder and
	 * hands analysis to a new thread. A second call finds isRecording false and does nothing more,
	 * so analysis starts once per attempt.
	 */
	public void stop() {
		if (timeOutTimer != null) timeOutTimer.cancel();
		if (recordTimer != null) recordTimer.cancel();
		if (levelTimer != null) levelTimer.cancel();
		
		timeOutTimer = null;
		recordTimer = null;
		levelTimer = null;
		
		if (isRecording) {
			// Stop recording
			audioRecorder.stop();
			// Clearing the flag ends the recording thread's loop; the join below waits for that
			// thread to exit, which also makes numBytesRecorded visible to the analysis thread.
			isRecording = false;
			
			// Then analyze the recording in another thread
			Thread analyzingThread = new Thread(new Runnable() {
				public void run() {
					// The recording thread ends its last write before the file is read back.
					try { recordThread.join(); } catch (InterruptedException e) { }
					audioRecorderDidFinishRecording();
				}
			});
			analyzingThread.start();
		}
	}	

	/**
	 * Decodes recorded 16-bit PCM bytes through analyzeData and returns the code string or null.
	 */
	public String decodeData(byte[] data, int bytesRecorded, boolean inverted) {
		// analyze data
		return analyzeData(data, inverted);
	}

	// Returns rgIRL_IRDecoderContext
	public rgIRL_IRDecoderContext preScan(byte[] data) {

		Assert.assertTrue(data.length % 2 == 0);
		if (data.length % 2 != 0) {
			return null;
		}
		
		try {
			rgIRL_IRDecoderContext decoderContext = new rgIRL_IRDecoderContext();
			// Four arrays with one int per sample: x holds the samples, d the difference across
			// two samples, dd the change in d, and c the detection signal. Together they take
			// about eight times the input size in bytes, and an OutOfMemoryError here is caught
			// below and logged, and the method returns null.
			int[] x = new int[data.length / 2];
			int[] d = new int[data.length / 2];
			int[] dd = new int[data.length / 2];
			int[] c = new int[data.length / 2];
			
			// Starting the extremes at zero keeps xMax non-negative and xMin non-positive even
			// when all the data has one sign.
			int xMax = 0, xMin = 0, cMax = 0, cMin = 0;

			// segment pattern chosen by device brand
			rgIRL_IRSegmentPattern segmentPattern;
			
			// start the process
			for (int i = 0; i < data.length / 2; ++i) {
				x[i] = bytesToShort(data[i * 2], data[i * 2 + 1]);
				xMax = Math.max(xMax, x[i]);
				xMin = Math.min(xMin, x[i]);
				
				// d needs two earlier samples and dd needs an earlier d, so the first two entries
				// stay zero.
				if (i < 2) {
					d[i] = 0;
					dd[i] = 0;
				} else {
					d[i] = x[i] - x[i - 2];
					dd[i] = d[i] - d[i - 1];
				}
				
				// c is large where the slope changes sharply, takes the sign of the slope plus a
				// fifth of the level, and is scaled by full scale 32767. Example: dd = 2000, d =
				// 3000 and x = 3000 give 2000 × 3600 / 32767 ≈ 219.
				c[i] = (int) (Math.abs(dd[i]) * (1.0 * d[i] + 0.2 * x[i])/32767.0);
				cMax = Math.max(cMax, c[i]);
				cMin = Math.min(cMin, c[i]);
			}
		
			// Largest magnitudes on either side of zero, used later to scale thresholds; a
			// recording whose cMax stays below 1000 is rejected below.
			int xMaxAbs = Math.max(Math.abs(xMax), Math.abs(xMin));
			int cMaxAbs = Math.max(Math.abs(cMax), Math.abs(cMin));

			// cMax decides whether the current signal can be analyzed
			if (cMax < 1000) {
				// invalid signal: False alarm. Quit the decoding process
				return null;
			}
			
			if (c == null || dd == null) return null;
			
			decoderContext.x = x;
			decoderContext.d = d;
			decoderContext.dd = dd;
			decoderContext.c = c;

			decoderContext.xMax = xMax;
			decoderContext.xMin = xMin;
			decoderContext.cMax = cMax;
			decoderContext.cMin = cMin;
			decoderContext.xMaxAbs = xMaxAbs;
			decoderContext.cMaxAbs = cMaxAbs;
			
			// The threshold pattern depends on the device brand. Samsung devices get a lower
			// threshold over the first 2300 samples of each segment; all others get a flat ratio
			// of 0.1.
			String brand = Build.BRAND;
			String brandInLowerCase = brand.toLowerCase(Locale.US);
			if (brandInLowerCase.contains("htc")) {
				segmentPattern = new rgIRL_IRSegmentStandardPattern(0.1);
			} else if (brandInLowerCase.contains("samsung")) {
				// The ratio rises from 7/105 ≈ 0.067 at segment offset 0 to 0.1 at offset 2300,
				// which is about 52 ms.
				rgIRL_IRSegmentEaseInPattern segmentEaseInPattern = new rgIRL_IRSegmentEaseInPattern(7.0/105, 0.1);
				segmentEaseInPattern.easeInStartIndex = 0;
				segmentEaseInPattern.easeInEndIndex = 2300;
				
				segmentPattern = segmentEaseInPattern;
			} else {
				segmentPattern = new rgIRL_IRSegmentStandardPattern(0.1);
			}
			
			decoderContext.segmentPattern = segmentPattern;
			
			return decoderContext;
		} catch (OutOfMemoryError e) {
			// Logs the input length and the error to Crashlytics, then falls through to return
			// null.
			Crashlytics.log("data length = " + Integer.toString(data.length));
			Crashlytics.log(e.getMessage());
			Crashlytics.logException(e);
		}

		return null;
	}

	/**
	 * Runs the whole decoding pipeline on PCM bytes and returns RC5, RC6 or Pronto-style text, or
	 * null when any step rejects the signal.
	 */
	public String analyzeData(byte[] data, boolean inverted) {

		rgIRL_IRDecoderContext decoderContext = preScan(data);
		if (decoderContext != null) {
			// segment detection			
			int segmentThreshold = rgIRL_MinGapTime;
			double sectionThresholdRatio = 0.25;
			int sectionThreshold = rgIRL_MinAbsSampleValue;

			
			// Step 1. Find sections
			ArrayList<rgIRL_IRSection> sections = findSections(decoderContext, sectionThresholdRatio, sectionThreshold, rgIRL_MinLongSpaceTime);
			
			// Attack the section with the most segments
			int maxSegments = 0;
			// The section with the most segments wins; on a tie the earlier one is kept because
			// the comparison is strict.
			rgIRL_IRSection maxSection = sections.get(0);
			for (int i = 0; i < sections.size(); ++i) {
				sections.get(i).segments = findSegmentsInSection(decoderContext, sectionThresholdRatio, sectionThreshold, segmentThreshold, sections.get(i));
				if (sections.get(i).segments.size() > maxSegments) {
					maxSegments = sections.get(i).segments.size();
					maxSection = sections.get(i);
				}
			}
			
			/* Step 2. find valid segment */

			// step 2.1 decode segments via rgIRL_IRSegment.buffer
			int totalErrors = 0; // For engineering and monitoring only
			// Fills each segment's buffer with pulse and space durations.
			for (int i = 0; i < maxSection.segments.size(); ++i) {
				analyzeSegment(decoderContext, maxSection.segments.get(i));
				totalErrors += maxSection.segments.get(i).errorCount;
			}
			
			/* Step 3. find the largest group of valid segments using brute-force approach */

			// step 3.1 count the number of similar segments
			// initiate the counter	
			for (int i = 0; i < maxSection.segments.size(); ++i) maxSection.segments.get(i).similarSegmentCounter = 1;
			// Compares every pair once, and a match raises both counters, so each counter ends as
			// one plus the number of segments it matches.
			for (int i = 0; i < maxSection.getCount(); ++i) {
				for (int j = i + 1; j < maxSection.getCount(); ++j) {
					if (pulselengthCheck(maxSection.segments.get(i).buffer.data(), maxSection.segments.get(i).buffer.count(), maxSection.segments.get(j).buffer.data(), maxSection.segments.get(j).buffer.count())) {
						// found a duplicate
						++maxSection.segments.get(j).similarSegmentCounter;
						++maxSection.segments.get(i).similarSegmentCounter;
					}
				}
			}

			// step 3.2 find the maximum count of similar segments group
			int maxSimilarSegmentCounter = 0;
			for (int i = 0; i < maxSection.segments.size(); ++i) {
				int similarSegmentCounter = maxSection.segments.get(i).similarSegmentCounter;
				if (similarSegmentCounter > maxSimilarSegmentCounter) {
					maxSimilarSegmentCounter = similarSegmentCounter;
				}
			}
			
			// step 3.3 collect all similar segments
			ArrayList<rgIRL_IRSegment> similarSegs = new ArrayList<rgIRL_IRSegment>();
			for (int i = 0; i < maxSection.segments.size(); ++i) {
				rgIRL_IRSegment curSegment = maxSection.segments.get(i);
				// Using >= against the maximum keeps exactly the segments whose counter equals it;
				// with counts 1, 4, 4, 2 the two segments with 4 are kept.
				if (curSegment.similarSegmentCounter >= maxSimilarSegmentCounter) {
					similarSegs.add(curSegment);
				}
			}
			
			// Step 4. Format output into Pronto Code
			rgIRL_IRSegment repeatSegment = similarSegs.get(similarSegs.size() - 1);
			// The repeat segment is the last of the most-repeated group. The once segment stays
			// empty, so nothing is sent once, unless the checks below find a prefix.
			rgIRL_IRSegment onceSegment = new rgIRL_IRSegment();

			{
				rgIRL_IRSegment viceRepeatSegment = new rgIRL_IRSegment();
				int indexOfRepeatSegment = maxSection.segments.indexOf(repeatSegment);

				// Segment 0 is considered as a one-time prefix only when the repeat segment is not
				// the first one and its section starts after a long quiet gap. Segment 1 must also
				// match the repeat segment and have at least five look-alikes.
				if (indexOfRepeatSegment >= 1 && repeatSegment.irSection.hasClearStart) {
					// This will rule out other possible conditions 

					viceRepeatSegment = maxSection.segments.get(1);

					if (viceRepeatSegment.similarSegmentCounter >= rgIRL_RepeatMinSimilarSegments) {

						if (pulselengthCheck(viceRepeatSegment.buffer.data(), viceRepeatSegment.buffer.count(), repeatSegment.buffer.data(), repeatSegment.buffer.count())) {
							// The second segment repeats, so the first one is sent once
							onceSegment = maxSection.segments.get(0);
						}
					}
				}
			}

			// Step 5. Determine whether to use RC5, RC6, SIRC or Pronto code
			String result = null;

			// RC5 and RC6 recognition write into the array they scan, so each gets its own clone;
			// a match is returned at once, without the Pronto fallback.
			if (!detectSonyCode) {
				result = recognizeRC5Codes(repeatSegment.buffer.data().clone());

				// if not rc5, try rc6
				if (result == null) {
					result = recognizeRC6Codes(repeatSegment.buffer.data().clone());
				}

				if (result != null) return result;
			} else {
				// when detecting Sony codes, only SIRC signals are accepted
				result = recognizeSonyCodes(repeatSegment.buffer.data());
				// In Sony mode a failed SIRC match rejects the recording, while a successful one
				// still returns the Pronto string built below rather than the SIRC text.
				if (result == null) {
					return null;
				}
			}

			result = translateToProntoCode(onceSegment, repeatSegment);
			return result;
		} else {
			
			return null;
		}
	}
		
	
	/**
	 * Scans windows of localWindowSize samples, from startIndex plus one window up to endIndex
	 * minus two windows. Returns the first window extreme that crosses threshold in its sign
	 * direction: the largest value for a positive threshold, the smallest for a negative one. The
	 * running extreme starts at zero, and ties pick the later index. A zero threshold never
	 * matches and gives -1, as does an empty scan range.
	 */
	int findLocalPeak(int[] data, int startIndex, int endIndex, int threshold, int localWindowSize) {
		for (int i = startIndex + localWindowSize; i <= endIndex - localWindowSize - localWindowSize; i += localWindowSize) {
			int rMax = 0;
			int rMaxIndex = i;
			for (int w = 0; w < localWindowSize; ++w) {
				if (threshold > 0) rMax = Math.max(rMax, data[i + w]);
				else rMax = Math.min(rMax, data[i + w]);
			
				if (rMax == data[i + w]) {
					rMaxIndex = i + w;
				}
			}
			
			if ((data[rMaxIndex] > threshold && threshold > 0) || (data[rMaxIndex] < threshold && threshold < 0)) {
				return rMaxIndex;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the index of the largest (max) or smallest value in start..end inclusive, with ties
	 * going to the later index. The extreme starts at zero, so when looking for a maximum over
	 * all-negative data, only a zero entry could be returned, otherwise -1.
	 */
	int findLocalPeak(int[] data, int startIndex, int endIndex, boolean max) {
		int maxIndex = -1;
		int rMax = 0;

		for (int i = startIndex; i <= endIndex; ++i) {
			if (max) rMax = Math.max(rMax, data[i]);
			else rMax = Math.min(rMax, data[i]);
			
			if (rMax == data[i]) {
				maxIndex = i;
			}
		}

		return maxIndex;
		
	}
	
	/**
	 * Turns one segment of c into alternating durations. Each strong c extreme marks an edge, and
	 * the sample distance between consecutive edges becomes a pulse if the later edge is negative
	 * and a space otherwise. Two same-signed edges in a row mean one edge was missed, so
	 * findMissingPeak searches between them. If nothing is found, the combined stretch is added as
	 * one duration and errorCount goes up. The result is stored in segment.buffer.
	 */
	void analyzeSegment(rgIRL_IRDecoderContext decoderContext, rgIRL_IRSegment segment) {
		int[] c = decoderContext.c;
		
		// The threshold base is the largest |c| inside this segment, not across the whole
		// recording.
		int cMaxAbs = 0;
		for (int i = segment.range.location; i < segment.range.location + segment.range.length; ++i) {
			cMaxAbs = Math.max(Math.abs(c[i]), cMaxAbs);
		}
		
		int localWindowSize = 5;
		rgIRL_ReceiveBuffer buffer = new rgIRL_ReceiveBuffer(120);
		
		buffer.clearBuffer();
		
		int lastPeakIndex = segment.range.location;
		int lastPeak = 0;
		segment.errorCount = 0;
		int firstPeak = 0;


		// Steps through windows of five samples and takes the strongest |c| in each; a last
		// partial window is skipped.
		for (int i = segment.range.location; i < segment.range.location + segment.range.length - localWindowSize; i += localWindowSize) {
			int rMaxAbs = 0;
			int rMaxAbsIndex = i;
			for (int w = 0; w < localWindowSize; ++w) {
				rMaxAbs = Math.max(Math.abs(rMaxAbs), Math.abs(c[i + w]));
				if (rMaxAbs == Math.abs(c[i + w])) {
					rMaxAbsIndex = i + w;
				}
			}
			
			// With cMaxAbs 5000 and a ratio of 0.1, a window must exceed 500 to count as an edge.
			double threshold = cMaxAbs * decoderContext.segmentPattern.thresholdRatio(i - segment.range.location);
			if (Math.abs(rMaxAbs) > threshold) {
				// Valid local max/min
				if (lastPeak == 0) {
					// This is the first peak
					firstPeak = c[rMaxAbsIndex];
					lastPeak = firstPeak;
					lastPeakIndex = rMaxAbsIndex;
				} else {
					// An edge within five samples (about 113 microseconds) of the previous one is
					// ignored as part of the same edge.
					if (rMaxAbsIndex > lastPeakIndex + localWindowSize) {
						// A new valid index, far enough from the last one
						if ((lastPeak > 0 && c[rMaxAbsIndex] > 0) || (lastPeak < 0 && c[rMaxAbsIndex] < 0)) {
							// Since the signs are the same, there is a peak in between that we missed
							int findLocalPeakThreshold = (int) (Math.signum(-lastPeak) * threshold * 0.5);
							// Searches for an edge of the opposite sign at half the threshold with
							// a three-sample window: after a positive edge with threshold 500, it
							// looks for c below -250.
							int peakIndex = findMissingPeak(decoderContext, lastPeakIndex, rMaxAbsIndex, findLocalPeakThreshold, 3);

							if (peakIndex > 0) {
								// The missing edge splits the stretch: the first part is a pulse
								// when the last edge was positive, and the second part takes its
								// type from the sign of the new edge.
								addPeakToBuffer(buffer, peakIndex - lastPeakIndex, lastPeak > 0);								
								addPeakToBuffer(buffer, rMaxAbsIndex - peakIndex, c[rMaxAbsIndex] < 0);
							} else {
								// So we could only add one peak to buffer.  This will be an error!
								addPeakToBuffer(buffer, rMaxAbsIndex - lastPeakIndex, c[rMaxAbsIndex] < 0);
								++segment.errorCount;
							}
							
						} else {
							// The signs are opposite.  We add one valid pulse/space
							addPeakToBuffer(buffer, rMaxAbsIndex - lastPeakIndex, c[rMaxAbsIndex] < 0);
						}
						
						lastPeak = c[rMaxAbsIndex];
						lastPeakIndex = rMaxAbsIndex;
					}
				}
			}
			
		}
		
		// If the segment ends with a peak of the same sign as the first one, look for the missing peak before the end
		if ((lastPeak > 0 && firstPeak > 0) || (lastPeak < 0 && firstPeak < 0)) {
			// Same half-threshold search, using the ratio at the last edge's offset and running to
			// the segment's last sample; when an edge is found, the duration up to it is added and
			// it becomes the last edge.
			int findMissingPeak_threshold = (int) (Math.signum(-lastPeak) * cMaxAbs * decoderContext.segmentPattern.thresholdRatio(lastPeakIndex - segment.range.location) * 0.5);
			int _peakIndex = findMissingPeak(decoderContext, lastPeakIndex, segment.range.location + segment.range.length - 1, findMissingPeak_threshold, 3);

			if (_peakIndex > 0) {				
				addPeakToBuffer(buffer, _peakIndex - lastPeakIndex, lastPeak > 0);
				lastPeakIndex = _peakIndex;
			}
		}
		
		if (buffer.count() > 0) {
			// Valid buffer found
			// Append the remainder of the segment at the end of the IR signal
			if (1.0 * (segment.range.location + segment.range.length - lastPeakIndex) > 7.5) {
				// The tail after the last edge becomes the final duration when it exceeds 7.5
				// samples (about 170 microseconds); it is a pulse only when the first edge was
				// negative.
				addPeakToBuffer(buffer, segment.range.location + segment.range.length - lastPeakIndex, firstPeak < 0);
			}
		}
		
		// Update flush buffer
		buffer.flushBuffer();
		
		// Update segment
		segment.buffer = buffer;
	}
	
	
	/**
	 * Tries up to four searches between start and end and stops at the first hit. The order is: c
	 * with the given threshold and window; x at half its peak magnitude, in the same sign, with
	 * 20-sample windows; c at half the threshold; then the plain extreme of x in the threshold's
	 * direction. A result on either boundary is turned into -1, since it would give a zero-length
	 * duration.
	 */
	int findMissingPeak(rgIRL_IRDecoderContext context, int start, int end, int threshold, int windowSize) {
		
		int peakIndex = findLocalPeak(context.c, start, end, threshold, windowSize);
		if (peakIndex < 0) {
			// second attempt with x
			peakIndex = findLocalPeak(context.x, start, end, (int) (0.5 * context.xMaxAbs * Math.signum(threshold)), 4 * 5);
		}
		
		if (peakIndex < 0) {
			// third attempt with c, but with reduced threshold
			peakIndex = findLocalPeak(context.c, start, end, (int)(threshold * 0.5), windowSize);
		}

		if (peakIndex < 0) {
			peakIndex = findLocalPeak(context.x, start, end, Math.signum(threshold) > 0);
		}
		
		if (peakIndex == start || peakIndex == end) {
			peakIndex = -1;
		}
		
		return peakIndex;
	}
	
	/**
	 * Converts a sample count to microseconds, logs it, and appends it as a pulse or a space; 24
	 * samples become about 544 microseconds.
	 */
	void addPeakToBuffer(rgIRL_ReceiveBuffer buffer, int numSamples, boolean isPulse) {
		Log.i(TAG, String.format("add peak: %d, isPulse:%d", numSamples, isPulse ? 1 : 0));
		
		double pulseLength = numSamples * rgIRL_MicroSecondsPerSample;
		if (isPulse) {
			buffer.addPulse(pulseLength);
		} else {
			buffer.addSpace(pulseLength);
		}
	}
	
	/**
	 * Splits the whole recording into sections at quiet runs longer than
	 * minDurationBetweenSegments. A sample is loud when |x| exceeds both xThresholdRatio of the
	 * peak and xAbsThreshold. The first loud sample opens a section, and any later loud sample
	 * after a long enough quiet run closes the current section and opens another. Each section
	 * runs up to the next section's start, and the last one runs to the end of the data.
	 */
	ArrayList<rgIRL_IRSection> findSections(rgIRL_IRDecoderContext decoderContext, double xThresholdRatio, int xAbsThreshold, int minDurationBetweenSegments) {

		int[] x = decoderContext.x;
		int xMaxAbs = decoderContext.xMaxAbs;

		ArrayList<rgIRL_IRSection> sections = new ArrayList<rgIRL_IRSection>();

		int totalLowCount = 0;
		rgIRL_IRSection section = null;

		int i = 0;

		// Finding sections
		for (i = 0; i < x.length; ++i) {
			if (Math.abs(x[i]) > xMaxAbs * xThresholdRatio && Math.abs(x[i]) > xAbsThreshold) {
				// a new section begins
				double durationSinceLastEvent = totalLowCount * rgIRL_MicroSecondsPerSample;
				// Leading quiet also counts, so the first section gets hasClearStart when the
				// recording opens with a long enough silence.
				if (durationSinceLastEvent > minDurationBetweenSegments) {
					if (section != null) {
						section.sectionRange.length = i - section.sectionRange.location;
						sections.add(section);
					}
					section = new rgIRL_IRSection();
					section.sectionRange.location = i;
					section.hasClearStart = true; // means it meets minDurationBetweenSegments
				}
				if (section == null) {
					section = new rgIRL_IRSection();
					section.sectionRange.location = i;
				}
				totalLowCount = 0;
			} else {
				// a signal below the threshold is detected
				++totalLowCount;
			}
		}

		section.sectionRange.length = i - section.sectionRange.location;
		sections.add(section);

		return sections;
	}

	/**
	 * Same loud/quiet test as findSections, but only inside one section and with the shorter gap.
	 * Each segment's range runs up to the next segment's start, so it includes its trailing quiet.
	 * Each segment is linked to its section for the once/repeat decision in analyzeData.
	 */
	ArrayList<rgIRL_IRSegment> findSegmentsInSection(rgIRL_IRDecoderContext decoderContext, double xThresholdRatio, int xAbsThreshold, int minDurationBetweenSegments, rgIRL_IRSection section) {
		int[] x = decoderContext.x;
		int xMaxAbs = decoderContext.xMaxAbs;

		ArrayList<rgIRL_IRSegment> segments = new ArrayList<rgIRL_IRSegment>();

		int totalLowCount = 0;
		rgIRL_IRSegment segment = null;

		int i = 0;

		// Process only in specified section
		for (i = section.sectionRange.location; i < section.sectionRange.location + section.sectionRange.length; ++i) {
			if (Math.abs(x[i]) > xMaxAbs * xThresholdRatio && Math.abs(x[i]) > xAbsThreshold) {
				// a new segment begins
				double durationSinceLastEvent = totalLowCount * rgIRL_MicroSecondsPerSample;

				// The null check lets the first loud sample open a segment even without a
				// preceding gap.
				if (durationSinceLastEvent > minDurationBetweenSegments || segment == null) {
					if (segment != null) {
						segment.range.length = i - segment.range.location;
						segment.irSection = section;
						segments.add(segment);

						// Returns when the 31st segment is closed; the segment in progress at that
						// point is not added.
						if (segments.size() > rgIRL_MaxSegmentsToAnalyze) {
							return segments;
						}
					}

					segment = new rgIRL_IRSegment();
					segment.range.location = i;
				}
				totalLowCount = 0;
			} else {
				// a signal below the threshold is detected
				++totalLowCount;
			}
		}

		segment.range.length = i - segment.range.location;
		segment.irSection = section;
		segments.add(segment);

		return segments;
	}	
	
	/**
	 * Two duration lists match only if they have the same count and each compared entry differs by
	 * at most a quarter of the first list's value. That tolerance is clamped to 68.03 to 453.51
	 * microseconds (3 to 20 samples), and with an even count the last entry is left out. Example:
	 * 560 gives a tolerance of 140, 4500 is capped at 453.5, and 200 is raised to 68.03.
	 */
	boolean pulselengthCheck(double[] basedata1, int count1,  double[] basedata2, int count2) {
		boolean result = false;
		
		if (count1 == count2) {
			int N = count1;
			
			if (count1 % 2 == 0) {
				N = N - 1;
			}
			
			for (int i = 0; i < N; ++i) {
				double ratio = 0.25;
				
				// tolerance is a quarter of the duration, kept between 3 and 20 samples
				double sub = Math.min(453.51473922902494, Math.abs(ratio * basedata1[i]));
				sub = Math.max(68.02721088435374, sub);
				
				if (Math.abs(basedata1[i] - basedata2[i]) > sub) {
					return result;
				}
			}
			
			return true;
		}
		
		return result;
	}
	
	/**
	 * Builds a hex string: a header of four four-digit fields, then every once duration followed
	 * by every repeat duration, each converted to a count of sample periods. Both buffers must
	 * hold whole pulse/space pairs. Any duration over 65535 periods, or any exception, yields
	 * null.
	 */
	String translateToProntoCode(rgIRL_IRSegment onceSegment, rgIRL_IRSegment repeatSegment) {
		String prontoCodeString = null;
		
		try {
			if (onceSegment.buffer.count() % 2 != 0 || repeatSegment.buffer.count() % 2 != 0) {
				return null;
			}

			// header: format, frequency divisor, once and repeat pair counts
			prontoCodeString = "";
			// The header fields are 0000, the ratio 4145146 / 44100 ≈ 93.99 rounded to 94 and
			// printed as 005e, and the pair counts of the once and repeat buffers.
			prontoCodeString = prontoCodeString.concat(String.format("0000 %04x %04x %04x ", (short) Math.round(rgIRL_MajorFrequency / rgIRL_SamplingFrequency), onceSegment.buffer.count() / 2, repeatSegment.buffer.count() / 2));

			int i;
			for (i = 0; i < onceSegment.buffer.count(); ++i) {
				// Each microsecond value is truncated to an int, divided by 22.676 and rounded:
				// 560 becomes 24.70, so 25, printed as 0019.
				int numSamples = (int) Math.round((int) onceSegment.buffer.data()[i] / rgIRL_MicroSecondsPerSample);
				if (numSamples > 65535) {
					String str = "original data: ";
					for (int m = 0; m < onceSegment.buffer.count(); ++m) {
						str += String.format("%.0f ", onceSegment.buffer.data()[m]);
					}
					return null;					
				}
				
				prontoCodeString = prontoCodeString.concat(String.format("%04x ", numSamples));
			}

			for (i = 0; i < repeatSegment.buffer.count(); ++i) {
				int numSamples = (int) Math.round((int) repeatSegment.buffer.data()[i] / rgIRL_MicroSecondsPerSample);
				if (numSamples > 65535) {
					String str = "original data: ";
					for (int m = 0; m < repeatSegment.buffer.count(); ++m) {
						str += String.format("%.0f ", repeatSegment.buffer.data()[m]);
					}
					return null;					
				}
				
				prontoCodeString = prontoCodeString.concat(String.format("%04x ", numSamples));
			}
		} catch (Exception e) {
			prontoCodeString = null;
		}
		
		return prontoCodeString;
	}

	// Decoding rc5 format
	String recognizeRC5Codes(double[] rawData) {
		// header
		double[] rc5_pattern_header = {889, -889, 889};

		// Matches an RC5 frame in microsecond durations: the three-element header, then twelve
		// two-element bit patterns, then a trailing gap of at least 30000. Even positions are read
		// as pulses and odd ones as spaces, which invert tracks. When a duration is longer than
		// the pattern needs, its excess is written back into the array as the next duration and
		// the polarity flips. Returns a string with two fields taken from the 12-bit value, or
		// null.
		int rc5_header_bits = 3;
		double rc5_biphase_min_gap = 30000;
		double[] rc5_biphase_pattern_one = {-889, 889};
		double[] rc5_biphase_pattern_zero = {889, -889};
		int rc5_bits = 6;
		boolean rc5_bit_order = true;
		int rc5_raw_bits = rc5_bits + 6;

		rgIRL_Range range = new rgIRL_Range(0, 3);
		int index = 0;
		boolean invert = false;
		double[] remain = {0};
		long result = 0;

		boolean success = true;

		// First check header
		if (compareDataWithPattern(rawData, index, rc5_pattern_header, rc5_header_bits, invert, remain)) {
			// After the header, position 3 is odd, so invert starts true. It stays true exactly
			// when range.location is odd, because each step back by one also flips it.
			invert = true;
			range.location += 3;

			// Here we get our rc5 command
			for (int bitCount = 0; bitCount < rc5_raw_bits; ++bitCount) {

				// Stepping back one position re-reads the element whose excess was left over; that
				// element is then overwritten with only the excess.
				if (remain[0] != 0.0) {
					range.location--;
				}

				index = range.location;

				// the remainder of the last duration becomes the next one
				if (remain[0] != 0.0) {
					checkReceiveBuffer();
					// This overwrites the array in place, so analyzeData hands each recognizer its own
					// copy of the segment buffer.
					rawData[index] = remain[0];
					checkReceiveBuffer();
					if (invert) invert = false;
					else invert = true;
				}
				remain[0] = 0.0;

				// A one is a space then a pulse and a zero is a pulse then a space, each half near
				// 889 microseconds within 35%.
				if (compareDataWithPattern(rawData, index, rc5_biphase_pattern_one, 2, invert, remain)) {
					// matches the one pattern
					if (rc5_bit_order) {
						result = (result << 1) + 1;
					} else {
						result |= (1 << bitCount);
					}
				}

				else if(compareDataWithPattern(rawData, index, rc5_biphase_pattern_zero, 2, invert, remain)) {
					if(rc5_bit_order) {
						result = (result << 1) + 0;
					} else {
						result &= ~(1 << bitCount);
					}
				}

				else {
					// neither zero nor one
					success = false;
					break;
				}

				range.location += 2;
			}

			// check whether there is a gap after the code
			if (success) {
				// The gap after the last bit is either the excess left in remain or the next whole
				// duration.
				long trailingGap = 0;
				if (remain[0] != 0.0) {
					trailingGap = (long) remain[0];
				} else {
					trailingGap = (long) rawData[range.location];
				}

				if (trailingGap < rc5_biphase_min_gap) {
					success = false;
				}
			}

		} else {
			success = false;
		}

		String prontoCodeString = null;
		
		if (success) {
			prontoCodeString = "5000 0000 0000 0001 ";
			// Bits 6 to 10 and bits 0 to 5 of the 12-bit value form the two fields, and bit 11 is
			// not included; for 0x143 this gives 0005 and 0003.
			prontoCodeString = prontoCodeString.concat(String.format("%04x ", (result & 0x7C0) >> 6));
			prontoCodeString = prontoCodeString.concat(String.format("%04x ", result & 0x3F));

		}

		return prontoCodeString;
	}

	/**
	 * Same walk as recognizeRC5Codes, with a two-element header and 21 bits. Short halves near 444
	 * read as normal bits and double halves near 889 as toggle bits, whose positions are recorded
	 * in rc6_toggle_bit_mask.
	 */
	String recognizeRC6Codes(double rawData[]) {
		// init rc6 parameters
		double[] rc6_pattern_header = {2666, -889};
		double rc6_biphase_min_gap = 30000;				// means command delimitation.
		double[] rc6_biphase_pattern_one = {444, -444};
		double[] rc6_biphase_pattern_zero = {-444, 444};
		double[] rc6_biphase_togglebit_pattern_one = {889, -889};
		double[] rc6_biphase_togglebit_pattern_zero = {-889, 889};
		int rc6_bits = 8;
		boolean rc6_bit_order = true;
		int rc6_raw_bits = rc6_bits + 13;

		rgIRL_Range range = new rgIRL_Range(0, 3);
		int index = 0;
		boolean invert = false;
		double[] remain = {0};
		long result = 0;
		long rc6_toggle_bit_mask = 0;
		
		boolean success = true;

		// First check header
		if (compareDataWithPattern(rawData, index, rc6_pattern_header, 2, invert, remain)) {
			// Position 2 is even, so invert starts false and again tracks odd positions.
			invert = false;
			range.location += 2;

			// Here we get our rc6 command
			for (int bitCount = 0; bitCount < rc6_raw_bits; ++bitCount) {


				if (remain[0] != 0.0) {
					range.location--;
				}

				index = range.location;

				// the remainder of the last duration becomes the next one
				if (remain[0] != 0.0) {
					rawData[index] = remain[0];
					if (invert) invert = false;
					else invert = true;
				}
				remain[0] = 0.0;

				// The normal patterns are tried first. An 889 duration fails them because an
				// element that is not the last may not exceed its pattern, so it falls through to
				// the toggle patterns.
				if (compareDataWithPattern(rawData, index, rc6_biphase_pattern_one, 2, invert, remain)) {
					// matches the one pattern
					if (rc6_bit_order) {
						result = (result << 1) + 1;
						rc6_toggle_bit_mask = (rc6_toggle_bit_mask << 1);
					} else {
						result |= (1 << bitCount);
					}
					range.location += 2;
				}

				else if(compareDataWithPattern(rawData, index, rc6_biphase_pattern_zero, 2, invert, remain)) {
					if(rc6_bit_order) {
						result = (result << 1) + 0;
						rc6_toggle_bit_mask = (rc6_toggle_bit_mask << 1);
					} else {
						result &= ~(1 << bitCount);
					}
					range.location += 2;
				}

				else if(compareDataWithPattern(rawData, index, rc6_biphase_togglebit_pattern_one, 2, invert, remain)) {
					// double-length bit: the toggle bit
					if (rc6_bit_order) {
						result = (result << 1) + 1;
						rc6_toggle_bit_mask = (rc6_toggle_bit_mask << 1) + 1;
					} else {
						result |= (1 << bitCount);
						rc6_toggle_bit_mask |= (1 << bitCount);
					}
					range.location += 2;
				}

				else if(compareDataWithPattern(rawData, index, rc6_biphase_togglebit_pattern_zero, 2, invert, remain)) {
					if(rc6_bit_order) {
						result = (result << 1) + 0;
						rc6_toggle_bit_mask = (rc6_toggle_bit_mask << 1) + 1;
					} else {
						result &= ~(1 << bitCount);
						rc6_toggle_bit_mask &= ~(1 << bitCount);
					}
					range.location += 2;
				}

				else {
					// not matched pattern, return
					success = false;
					break;
				}
			}

			// check whether there is a gap after the code
			if (success) {
				long trailingGap = 0;
				if (remain[0] != 0.0) {
					trailingGap = (long) remain[0];
				} else {
					trailingGap = (long) rawData[range.location];
				}

				// Both checks must pass: a gap of at least 30000 after the last bit, and a toggle
				// mask of exactly 0x10000. That mask means one double-length bit, read fifth of
				// the 21, since the 16 later shifts move it to bit 16.
				if (trailingGap < rc6_biphase_min_gap) {
					success = false;
				}

				// toggle bit pattern detect
				if (rc6_toggle_bit_mask != 0x10000) {
					success = false;
				}

			}
		} else {
			success = false;
		}

		String prontoCodeString = null;
		
		if (success) {
			// The two fields are bits 8 to 15 and bits 0 to 7, so only the low 16 bits of the
			// value appear.
			prontoCodeString = "6000 0000 0000 0001 ";
			prontoCodeString = prontoCodeString.concat(String.format("%04x ", (result & 0xFF00) >> 8));
			prontoCodeString = prontoCodeString.concat(String.format("%04x ", result & 0xFF));

		}

		return prontoCodeString;
	}
	
	/**
	 * Matches a Sony SIRC frame: a 2400/600 header, then bits that are a 1200 or 600 pulse
	 * followed by a 600 space, stored least significant bit first. The loop has no bit limit. It
	 * ends successfully only at a space longer than 8000 after exactly 12, 15 or 20 bits, and any
	 * other mismatch or over-long space fails. Returns the value in hex after a fixed prefix, or
	 * null.
	 */
	String recognizeSonyCodes(double[] rawData) {
		// init sirc (SIRC) parameters  
		double[] sirc_pattern_header = {2400, -600};  // header bit
	    double[] sirc_biphase_pattern_one = {1200, -600};  // SIRC '1': 1200us pulse, 600us space
	    double[] sirc_biphase_pattern_zero = {600, -600};  // SIRC '0': 600us pulse, 600us space
	    double[] sirc_biphase_flag_pattern_last = {45000, -10};
	    int sirc_bit_order = 0;  // LSB first

		int sirc_raw_bits = 0;
		double sircLength = 0;
		
		
		rgIRL_Range range = new rgIRL_Range(0, 3);
		int index = 0;
		boolean invert = false;
		double[] remain = {0};
		long result = 0;
		
		boolean success = true;

		// First check header
		if (compareDataWithPattern(rawData, index, sirc_pattern_header, 2, invert, remain)) {
			invert = false;
			range.location += 2;
			sircLength += Math.abs(sirc_pattern_header[0]) + Math.abs(sirc_pattern_header[1]);

			// Here we get our sirc command
			for (int bitCount = 0; ; ++bitCount) {

				if (remain[0] != 0.0) {
					range.location--;
				}
				
				// When the previous space was longer than 600, range.location has stepped back
				// onto that space, so rawData[index] is its full length rather than a pulse.
				index = range.location;

				// a long gap after 12, 15 or 20 bits ends the code
				if (rawData[index] > rgIRL_MinGapTime_Sony && (sirc_raw_bits == 12 || sirc_raw_bits == 15 || sirc_raw_bits == 20)) {
					success = true;
					break;
				}
				
				// An over-long space is allowed only as the end of the frame, so reaching this
				// point with an excess fails.
				if (remain[0] != 0.0) {
					success = false;
					break;
				}
				remain[0] = 0.0;

				// bits is 12, 15 or 20
				if (compareDataWithPattern(rawData, index, sirc_biphase_pattern_one, 2, invert, remain)) {
					// matches the one pattern
					if (sirc_bit_order == 1) {
						result = (result << 1) + 1;
					} else {
						// Sets bit bitCount for a one; a zero needs no change because result
						// starts at 0.
						result |= (1 << bitCount);
					}
					
					sircLength += Math.abs(sirc_biphase_pattern_one[0]) + Math.abs(sirc_biphase_pattern_one[1]);
				}

				else if(compareDataWithPattern(rawData, index, sirc_biphase_pattern_zero, 2, invert, remain)) {
					if(sirc_bit_order == 1) {
						result = (result << 1) + 0;
					} else {
						result &= ~(1 << bitCount);
					}
					
					sircLength += Math.abs(sirc_biphase_pattern_zero[0]) + Math.abs(sirc_biphase_pattern_zero[1]);
				}

				else {
					// not matched pattern, return
					success = false;
					break;
				}
				
				range.location += 2;
				++sirc_raw_bits;
			}

			// check the total length of the code including the final gap
			if (success) {
				// Compares the nominal frame length plus the final gap against 45000 within 35%,
				// so the total must be above 29250 and below 60750. Example: a 3000 header, seven
				// ones at 1800 and five zeros at 1200 give 21600, and a leftover gap of 23400
				// makes 45000. The fixed second entry of 10 always matches the -10 pattern entry
				// once the polarity flip negates it.
				double[] tempResult = new double[2];
				tempResult[0] = 10;
				tempResult[1] = 10;
				
				if (remain[0] != 0.0) {
					tempResult[0] = remain[0];
				} else {
					tempResult[0] = rawData[range.location];
				}
				
				tempResult[0] += sircLength;

				if (!compareDataWithPattern(tempResult, 0, sirc_biphase_flag_pattern_last, 2, false, remain)) {
					success = false;
				}

			}
		} else {
			success = false;
		}

		String prontoCodeString = null;
		
		if (success) {
			prontoCodeString = "SIRC Code - ";
			prontoCodeString = prontoCodeString.concat(String.format("%x", result));

		}

		return prontoCodeString;
	}	
	
	/**
	 * Checks patternLength durations from index against pattern, flipping the sign of every other
	 * one. With invert false, even offsets are taken as read and odd ones are negated, so spaces
	 * compare against negative pattern values. Each duration must lie within 35% of its pattern
	 * value; only the last may be longer, in which case its excess goes into remain[0] and it
	 * still matches. Callers clear remain[0] themselves, since a match within tolerance leaves it
	 * unchanged. An index error or any other exception counts as no match.
	 */
	boolean compareDataWithPattern(double[] rawData, int index, double[] pattern, int patternLength, boolean invert, double[] remain) {
		boolean match = false;

		try {
			double currentDuration;
			double[] tempData = new double[2];
			if (invert) {
				tempData[0] = -rawData[index + 0];
				tempData[1] = +rawData[index + 1];
			} else {
				tempData[0] = +rawData[index + 0];
				tempData[1] = -rawData[index + 1];
			}

			// A local copy, so the caller's invert is unchanged.
			boolean temp_invert = invert;

			for (int i = 0; i < patternLength; ++i) {
				double RC5_check_deviation_factor = 0.35;
				
				double deviation_value = Math.abs(pattern[i] * RC5_check_deviation_factor);
			
				if (temp_invert)
				{
					currentDuration = -rawData[index + i];
				}
				else
				{
					currentDuration = rawData[index + i];
				}

				if (temp_invert) temp_invert = false;
				else temp_invert = true;


				// Example: pattern 889 gives a tolerance of 311.15, so about 578 to 1200 pass;
				// 1778 in the last place passes with 889 left in remain.
				if (Math.abs(currentDuration - pattern[i]) < deviation_value) {
					continue;
				}
				else if (Math.abs(currentDuration) > Math.abs(pattern[i])) {
					if (i != patternLength - 1) {
						return false; // error
					}

					// last bit
					double remainTime = Math.abs(currentDuration) - Math.abs(pattern[i]);
					remain[0] = remainTime; // we must return this value for post process.
					match = true;
				}
				else
					return false; // error
			}

			match = true;

		} catch (Exception e) {
			match = false;
		}

		return match;
	}

	// dummy
	void checkReceiveBuffer() {
		
	}
	
	/**
	 * Keeps a moving sum of absolute sample values over the last ten samples fed to it and sets
	 * the engine's isReceiving when that sum exceeds 2000. The recording thread calls init and
	 * then run for each chunk, so the window carries over between chunks. Example: ten samples of
	 * magnitude 250 sum to 2500 and count as receiving.
	 */
	public class LevelMeterProcessor implements Runnable {
		private final int windowSize = 10;
		private short[] window = new short[windowSize];
		private int windowIndex = 0;
		private long windowSum = 0;

		private byte[] processorBuffer;
		
		public LevelMeterProcessor() {
			super();
		}
		
		// init buffer for processing
		public void init(byte buffer[], int numRecorded) {
			// Copies at most 20 bytes (ten samples); with an odd count, run ignores the last byte.
			int processorBufferSize = Math.min(20, numRecorded);
			processorBuffer = new byte[processorBufferSize];
			System.arraycopy(buffer, 0, processorBuffer, 0, processorBufferSize);
		}

		/**
		 * Zeroes the window and the sum; windowIndex keeps its position, which does not matter
		 * since every slot is zero.
		 */
		public void reset() {
			// Reset
			for (int i = 0; i < windowSize; ++i) {
				window[i] = 0;
			}
			windowSum = 0;
		}


		public void run() {
			for (int i = 0; i < processorBuffer.length / 2; ++i) {
				short data = bytesToShort(processorBuffer[i*2], processorBuffer[i*2+1]);

				// Adds the new magnitude and drops the one it overwrites, which keeps windowSum
				// equal to the sum of the window's magnitudes.
				windowSum += Math.abs(data) - Math.abs(window[windowIndex]);
				window[windowIndex] = data;

				++windowIndex;

				if (windowIndex >= windowSize) windowIndex = 0;

				// The level timer reads isReceiving every 100 ms; sum mirrors the latest window
				// sum.
				isReceiving = Math.abs(windowSum) > 2000;
				sum = windowSum;
			}
		}
	}

	/**
	 * Gives the fraction of a segment's peak |c| that a window must exceed in analyzeSegment, as a
	 * function of the sample offset within the segment; the base version returns
	 * mainThresholdRatio at every offset.
	 */
	public abstract class rgIRL_IRSegmentPattern {
		public double mainThresholdRatio = 1.0;

		public rgIRL_IRSegmentPattern(double mainRatio) {
			mainThresholdRatio = mainRatio;
		}

		public double thresholdRatio(int index) {
			return mainThresholdRatio;
		}

	}

	/**
	 * Flat ratio at every offset.
	 */
	public class rgIRL_IRSegmentStandardPattern extends rgIRL_IRSegmentPattern {
		public rgIRL_IRSegmentStandardPattern(double mainRatio) {
			super(mainRatio);
		}

		@Override
		public double thresholdRatio(int index) {
			return mainThresholdRatio;
		}
	}

	/**
	 * The segment pattern that eases in the threshold ratio
	 */
	public class rgIRL_IRSegmentEaseInPattern extends rgIRL_IRSegmentPattern {
		/**
		 * Offsets, relative to the segment start, between which the ratio rises linearly; when
		 * both are equal the pattern is flat.
		 */
		public int easeInStartIndex; 
		public int easeInEndIndex;
		public double easeInStartRatio; 
		
		public rgIRL_IRSegmentEaseInPattern(double startRatio, double mainRatio) {
			super(mainRatio);
			
			easeInStartRatio = startRatio;
			easeInStartIndex = easeInEndIndex = 0;

		}
		
		/**
		 * Both ratios are equal, so no ease-in takes effect even over a range.
		 */
		public rgIRL_IRSegmentEaseInPattern(double ratio) {
			this(ratio, ratio);
		}
		
		@Override
		public double thresholdRatio(int index) {
			
			if (easeInStartIndex == easeInEndIndex) return mainThresholdRatio;
			if (index < easeInStartIndex || index > easeInEndIndex) return mainThresholdRatio;
			
			// linear interpolation from easeInStartRatio to mainThresholdRatio
			double x = 1.0 * (index - easeInStartIndex) / (easeInEndIndex - easeInStartIndex);
			// Example with 7/105 rising to 0.1 over offsets 0 to 2300: offset 1150 gives 0.0667 +
			// 0.0333 × 0.5 ≈ 0.083.
			double range = mainThresholdRatio - easeInStartRatio;
			
			return easeInStartRatio + range * x;
		}
	}
	
	// rgIRL_IRDecoderContext: data shared by the decoding steps
	public class rgIRL_IRDecoderContext {
		/**
		 * Filled once by preScan and read by findSections, findSegmentsInSection, analyzeSegment
		 * and findMissingPeak.
		 */
		int[] c;
		int[] d;
		int[] dd;
		rgIRL_IRSegmentPattern segmentPattern;
		int[] x;

		int xMax = 0;
		int xMin = 0;
		int cMax = 0;
		int cMin = 0;
		int xMaxAbs = 0;
		int cMaxAbs = 0;
	}

	/**
	 * Runs on the record timer's own thread, so stop() and the analysis thread it starts are
	 * triggered from there.
	 */
	class RecordTimerCallback extends TimerTask {
		@Override
		public void run() {
			if (recordTimer != null) recordTimer.cancel();
			recordTimer = null;
			
			// Stop record
			stop();
		}
	}
	
	/**
	 * Reports isReceiving to the delegate every 100 ms, true or false, from the timer thread.
	 */
	class LevelTimerCallback extends TimerTask {
		@Override
		public void run() {
			levelTimerCallback();
		}
		
		void levelTimerCallback() {

			if (delegate != null) {
				if (isReceiving) {
					delegate.irLearnDidReceiveSignal(true);
				} else {
					delegate.irLearnDidReceiveSignal(false);
				}
			}
		}
	}
	
	/**
	 * Fires 12 seconds after the first attempt unless stop() cancelled it; it cancels all timers
	 * and reports failure with a null code.
	 */
	class TimeOutCheck extends TimerTask {
		@Override
		public void run() {
			// cancel all timers

			if (timeOutTimer != null) timeOutTimer.cancel();
			if (recordTimer != null) recordTimer.cancel();
			if (levelTimer != null) levelTimer.cancel();
			timeOutTimer = null;
			recordTimer = null;
			levelTimer = null;

			if (delegate != null) delegate.irLearnDidFinishedLearning(null, false);
		}
	}
	
	
}
