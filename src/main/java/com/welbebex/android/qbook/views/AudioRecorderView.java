/*
 * Records microphone audio into numbered segment files and shows a live level meter and a progress
 * bar on a transparent surface. surfaceCreated lays out the bars and starts a drawing thread.
 * startRecording or nextSegment starts a MediaRecorder and a CountDownTimer. Every 50 ms the timer
 * updates the shared rectangles under the holder lock and wakes the thread to redraw. stopSegment
 * ends a segment, and finishRecording joins segments 1, 2, ... into one file without an index and
 * then deletes them. When the timer runs out it stops the drawing loop and posts a Placeholder on
 * the event bus.
 */
package com.welbebex.android.qbook.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.welbebex.android.qbook.AppConfig;
import com.welbebex.android.qbook.Recorder;
import com.welbebex.android.qbook.misc.Placeholder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class AudioRecorderView extends SurfaceView implements Recorder, SurfaceHolder.Callback, Runnable {

	/**
	 * Countdown for the current segment; each startSegment replaces it and stopSegment cancels it.
	 */
	private CountDownTimer timer;
	/**
	 * Total time in milliseconds that the progress bar spans across all segments.
	 */
	private static int MAX_DURATION = 30 * 1000; // milliseconds
	
	private final SurfaceHolder holder;
	/**
	 * Loop flag for the drawing thread; set by surfaceCreated and cleared by finishRecording,
	 * surfaceDestroyed and the timer's onFinish.
	 */
	private boolean isRunning = false;
	private Thread thread = null;
	private int surfaceHeight = 0, surfaceWidth = 0;

	/**
	 * Meter level, at most 0.99, that jumps up with loud input and eases down, so the meter falls
	 * slowly.
	 */
	private float smoothedAmplitude = 0.0f;

	/**
	 * Time left on the current timer at its last tick; nextSegment passes it on, so all segments
	 * share one time limit.
	 */
	private long remainingMs = 0;
	/**
	 * 1-based index of the segment file being written; startRecording resets it.
	 */
	private int fileIndex = 1;
	private final int pageId;
	/**
	 * When true, files are named after captureId with an .mp3 suffix instead of after pageId.
	 */
	private Boolean captureMode = false;
	private int captureId = 0;

	private float progressWidth;

	private float barWidth;
	private float strokeWidth;
	private final Paint outlinePaint;
	private final Paint frameStrokePaint;
	private final Paint backgroundPaint;
	private final Paint greenBarPaint;
	private final Paint orangeBarPaint;
	private final Paint redBarPaint;
	private final Paint darkGreenBarPaint;
	private final Paint darkOrangeBarPaint;
	private final Paint darkRedBarPaint;
	private final Paint inactivePaint;
	private final Paint dotPaint;
	private final Paint progressPaint;

	/**
	 * onTick writes these under the holder lock while the drawing thread reads them.
	 */
	private final RectF barBounds;
	private final RectF progressBounds;
	private final RectF meterEdgeBounds;
	private final RectF meterBounds;
	private final RectF peakBounds;

	/**
	 * Created by the first startSegment, reused after reset between segments, and released and set
	 * to null when the surface is destroyed.
	 */
	public MediaRecorder recorder;
	
	public AudioRecorderView(Context context, int pageId, Boolean capture, int captureId) {
		super(context);

		// Draws above the window with a transparent format, so only the meter and bar show over
		// the page beneath.
		this.setZOrderOnTop(true);

		// Throws ClassCastException unless the context is an Activity.
		Activity activity = (Activity)context;
		this.pageId = pageId;

		holder = getHolder();
		holder.setFormat(PixelFormat.TRANSPARENT);
		holder.addCallback(this);

		captureMode = capture;
		this.captureId = captureId;

		outlinePaint = new Paint();
		frameStrokePaint = new Paint();
		backgroundPaint = new Paint();
		greenBarPaint = new Paint();
		orangeBarPaint = new Paint();
		redBarPaint = new Paint();
		darkGreenBarPaint = new Paint();
		darkOrangeBarPaint = new Paint();
		darkRedBarPaint = new Paint();
		inactivePaint = new Paint();
		dotPaint = new Paint();
		progressPaint = new Paint();

		barBounds = new RectF();
		progressBounds = new RectF();
		meterEdgeBounds = new RectF();
		meterBounds = new RectF();
		peakBounds = new RectF();

		initPaints();
	}

	/**
	 * Must run while holding the holder lock, as run does. Waits up to 2.5 s, or less if
	 * notifyFrame is called after a tick, and releases the lock meanwhile so onTick can update the
	 * rectangles.
	 */
	private void waitForFrame() {
		try {
			holder.wait(2500);
		} catch (InterruptedException e) {
			Log.e("AudioRecorderView", e.getMessage());
		}
	}

	/**
	 * Returns the file for the current fileIndex under recording/ in app-specific external
	 * storage, creating the folder first so MediaRecorder can open its output.
	 */
	private File getRecordingAudioFile() 
	{
		File file;
		String path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
		file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}

		file = new File(file, getRecordingFileName(this.fileIndex, true));

		return file;
	}

	/**
	 * Scales a 950x185 design to the surface. For a 950x185 surface the progress track spans x
	 * 224..890 and y 60..79, strokeWidth is 670/48 (about 13.96), and the meter rectangles start
	 * with zero width at x 224, between y 13 and 78.
	 */
	private void layoutBars(float width, float height) {
		float smallGap = 224f;
		float thinheight = 60f;
		float gap = 890f;
		float meterWidth = 670f;
		float barh = 19f;
		float apparentHeight = 185f;
		float apparentWidth = 950f;
		float space = smallGap * width / apparentWidth;
		float barwidth = meterWidth * width / apparentWidth;
		barBounds.left = space;
		barBounds.top = thinheight * height / apparentHeight;
		barBounds.right = gap * width / apparentWidth;
		barBounds.bottom = (thinheight + barh) * height / apparentHeight;
		progressBounds.left = barBounds.left;
		progressBounds.top = barBounds.top;
		// Starts with zero width; onTick widens it as time passes.
		progressBounds.right = barBounds.left;
		progressBounds.bottom = barBounds.bottom;
		float top = Math.round(height * 0.07f);
		float bottom = top + Math.round(height * 0.35f);
		// Meter steps are one strokeWidth wide; onTick rounds the level to whole steps.
		strokeWidth = barwidth / 48.0f;
		barWidth = barBounds.right - barBounds.left;
		frameStrokePaint.setStrokeWidth(strokeWidth);
		meterEdgeBounds.left = space;
		meterEdgeBounds.top = top;
		meterEdgeBounds.right = space;
		meterEdgeBounds.bottom = bottom;

		meterBounds.left = space;
		meterBounds.top = top;
		meterBounds.right = space;
		meterBounds.bottom = bottom;

		peakBounds.left = space;
		peakBounds.top = top;
		peakBounds.right = space;
		peakBounds.bottom = bottom;
	}

	private void initPaints() {
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStrokeWidth(3);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		frameStrokePaint.setColor(Color.BLACK);
		frameStrokePaint.setStrokeWidth(5);
		frameStrokePaint.setStyle(Paint.Style.STROKE);
		frameStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		backgroundPaint.setColor(Color.argb(255, 235, 255, 213));
		backgroundPaint.setStyle(Paint.Style.FILL);

		progressPaint.setColor(Color.BLACK);
		progressPaint.setStyle(Paint.Style.FILL);
		greenBarPaint.setColor(Color.GREEN);
		greenBarPaint.setStyle(Paint.Style.FILL);
		inactivePaint.setColor(Color.GRAY);
		inactivePaint.setStyle(Paint.Style.FILL);
		
		darkGreenBarPaint.setColor(Color.argb(255, 0, 185, 0));
		darkGreenBarPaint.setStyle(Paint.Style.FILL);
		orangeBarPaint.setColor(Color.argb(255, 255, 146, 0));
		orangeBarPaint.setStyle(Paint.Style.FILL);
		darkOrangeBarPaint.setColor(Color.argb(255, 199, 114, 0));
		darkOrangeBarPaint.setStyle(Paint.Style.FILL);
		redBarPaint.setColor(Color.RED);
		redBarPaint.setStyle(Paint.Style.FILL);
		darkRedBarPaint.setColor(Color.argb(255, 203,0, 0));
		darkRedBarPaint.setStyle(Paint.Style.FILL);
		
		dotPaint.setColor(Color.argb(255, 0, 102, 0));
		dotPaint.setStyle(Paint.Style.FILL);

	}

    /**
     * Wakes the drawing thread from waitForFrame; notify needs the holder lock, so it is taken
     * here.
     */
    private void notifyFrame()
    {
    	synchronized (holder) {
			holder.notify();
	    }
    }
    
    /**
     * Deletes segment files 1, 2, ... up to 50 and stops at the first missing index; the merged
     * file, which has no index, is kept.
     */
    private void deleteOldRecordings()
    {
    	String path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
    	SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
    	String lang = sharedpreferences.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
    	File file = new File(path);
    	if (file.exists())
    	{
    		for (int idx = 1; idx <= 50; ++idx)
    		{	
    			File file1 = new File(file, getRecordingFileName(idx, true));
    			if (file1.exists())
    			{
    				file1.delete();
    			}
    			else
    			{
    				break;
    			}
    		}
    	}
    }
    
    /**
     * Takes the language from the Main.CurrentLanguage preference, else AppConfig's default. With
     * language en and pageId 5, segment 2 is recording_en_5_2.mp4 and the merged file is
     * recording_en_5.mp4. In capture mode with captureId 3 they are recording_en_capture_3_2.mp3
     * and recording_en_capture_3.mp3.
     */
    public String getRecordingFileName(int index, boolean segment)
    {
    	SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
    	String lang = sharedpreferences.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
    	if (captureMode == false)
		{
			return "recording_"+ lang+"_"+ this.pageId + (segment ? ("_" + index) : "" )+".mp4";
		}
		else
		{
			return "recording_"+ lang+"_capture_"+ this.captureId + (segment ? ("_" + index) : "" )+".mp3";
		}
    }
    
    @Override
    public void run() 
    {
    	// Runs until isRunning is cleared; each pass redraws under the holder lock and then waits
    	// for the next tick.
    	while (isRunning) {
    		synchronized(holder)
    		{
    			if (holder != null && holder.getSurface().isValid())
    			{
    				Canvas canvas = holder.lockCanvas();
    				
    				if ((canvas != null) && (surfaceWidth > 0) && (surfaceHeight > 0)) 
    				{
    					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    					
    					// integer scaling from the 950x185 layout
    					float space = surfaceWidth * 224 / 950;
    					// For a 950x185 surface: space 224, vspace 100, bottom 128 and barwidth
    					// 678, so each of the 48 slot widths is 14.125.
    					float vspace = surfaceHeight * 100 / 185;
    					float bottom = surfaceHeight * 28 / 185 + vspace;
    					float barwidth = surfaceWidth * 678 / 950;
    					float top = Math.round(surfaceHeight * 0.07f);
    					float numBars = 48;
    					float smallOffsetX = (barwidth / (numBars));
    					barWidth = barwidth;
    					frameStrokePaint.setStrokeWidth(strokeWidth);
    					// Only even slots are drawn, leaving a gap of the same width after each:
    					// 14 green slots here, then 2 orange and 8 red in the next loops, 24 in
    					// all.
    					for (int i = 0; i < 28; i += 2)
    					{
    						RectF slotRect = new RectF();
    						slotRect.left = i * smallOffsetX + space;
    						slotRect.top = vspace;
    						slotRect.right = slotRect.left + smallOffsetX;
    						slotRect.bottom = bottom;
    						// Slots past the meter's right edge are gray; slots fully inside the
    						// meter take the dark shade, and the rest the bright one.
    						if (slotRect.right > meterEdgeBounds.right)
    						{
    							canvas.drawRect(slotRect, inactivePaint);
    						}
    						else if ((slotRect.left > meterBounds.left) && (slotRect.right < meterBounds.right))
    						{
    							canvas.drawRect(slotRect, darkGreenBarPaint);
    						}
    						else
    						{
    							canvas.drawRect(slotRect, greenBarPaint);
    						}
    					}
    					
    					for (int i = 28; i < 32; i += 2)
    					{
    						RectF slotRect = new RectF();
    						slotRect.left = i * smallOffsetX + space;
    						slotRect.top = vspace;
    						slotRect.right = slotRect.left + smallOffsetX;
    						slotRect.bottom = bottom;
    						if (slotRect.right > meterEdgeBounds.right)
    						{
    							canvas.drawRect(slotRect, inactivePaint);
    						}
    						else if ((slotRect.left > meterBounds.left) && (slotRect.right < meterBounds.right))
    						{
    							canvas.drawRect(slotRect, darkOrangeBarPaint);
    						}
    						else
    						{
    							canvas.drawRect(slotRect, orangeBarPaint);
    						}
    					}
    					
    					for (int i = 32; i < 48; i += 2)
    					{
    						RectF slotRect = new RectF();
    						slotRect.left = i * smallOffsetX + space;
    						slotRect.top = vspace;
    						slotRect.right = slotRect.left + smallOffsetX;
    						slotRect.bottom = bottom;
    						if (slotRect.right > meterEdgeBounds.right)
    						{
    							canvas.drawRect(slotRect, inactivePaint);
    						}
    						else if ((slotRect.left > meterBounds.left) && (slotRect.right < meterBounds.right))
    						{
    							canvas.drawRect(slotRect, darkRedBarPaint);
    						}
    						else
    						{
    							canvas.drawRect(slotRect, redBarPaint);
    						}
    					}
    						
    					// The progress track is drawn after the slots, and the black progress fill
    					// goes over it.
    					canvas.drawRect(barBounds, backgroundPaint);
    					canvas.drawRect(progressBounds, progressPaint);

    					holder.unlockCanvasAndPost(canvas);
    					
    				}
    				
    				// Waits even when nothing was drawn, so a null canvas or zero size doesn't
    				// make the loop spin.
    				waitForFrame();
    			}
    		}
    	}
    }
    
	/**
	 * Stops drawing and merges all segment files into one; the segments are deleted only once the
	 * merge is written, so a failed merge leaves them in place.
	 */
	public void finishRecording() 
	{
		// Stops the drawing loop first; the merge below runs on the calling thread.
		isRunning = false;
		
		String path = getContext().getExternalFilesDir(null).getAbsolutePath() + "/recording/";
		List<Movie> list = new ArrayList<Movie>();
		
		SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
    	String lang = sharedpreferences.getString("Main.CurrentLanguage", AppConfig.getInstance().getDefaultLanguage());
		try 
		{	
			File file = new File(path);
	    	if (file.exists())
	    	{
	    		// Collects segments 1, 2, ... up to 50 and stops at the first missing file, so the
	    		// list is in recording order.
	    		for (int idx = 1; idx <= 50; ++idx)
	    		{	
	    			File file1 = new File(file, getRecordingFileName(idx, true));
	    			
	    			if (file1.exists())
	    			{
	    				Log.i("KIWA_I", file1.getPath());
	    				Log.i("KIWA_I", file1.getAbsolutePath());
	    				list.add(MovieCreator.build(file1.getPath()));
	    			}
	    			else
	    			{
	    				break;
	    			}
	    		}
	    	}
	    	
	    	if (list.size() > 0)
	    	{
	    		List<Track> videoTracks = new LinkedList<Track>();
		        List<Track> audioTracks = new LinkedList<Track>();

				for (Movie m : list) 
				{
					for (Track t : m.getTracks()) 
					{
			        	// Groups tracks by handler, sound or video; each group is appended end to
			        	// end in segment order.
			        	if (t.getHandler().equals("soun")) {
			        		audioTracks.add(t);
			        	}
			        	if (t.getHandler().equals("vide")) {
		        			videoTracks.add(t);
			        	}
					}
					
		        }

			    Movie result = new Movie();
			
			    if (audioTracks.size() > 0) {
			        result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
			    }
			
			    if (videoTracks.size() > 0) {
			        result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
			    } 
			    
			    // The index is ignored because segment is false, so this gives the merged file
			    // name.
			    File file2 = new File(file, getRecordingFileName(0, false));
			    
			    Container out = new DefaultMp4Builder().build(result);
			
			    FileChannel fc = new RandomAccessFile(file2, "rw").getChannel();
			    out.writeContainer(fc);
			    // A file opened in rw mode keeps old bytes past what is written, so truncating at
			    // the write position drops the tail of a longer earlier file.
			    fc.truncate(fc.position());
			    fc.close();
	    	}
	    	
			
		} catch (IOException | RuntimeException e1) {
			// A segment cut short, as when recording stops at once, has no movie box and throws
			// a RuntimeException.
			e1.printStackTrace();
			return;
		} 
		
		deleteOldRecordings();
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Takes the size from the surface frame; surfaceChanged does nothing, so this is the only
		// place the layout is computed.
		this.surfaceWidth = holder.getSurfaceFrame().right
				- holder.getSurfaceFrame().left;
		this.surfaceHeight = holder.getSurfaceFrame().bottom
				- holder.getSurfaceFrame().top;
		layoutBars(surfaceWidth, surfaceHeight);

		// Starts a new drawing thread for each created surface.
		isRunning = true;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Ends the drawing loop before the recorder is stopped and released.
		isRunning = false;

		stopSegment();
		
		if (recorder != null) 
		{
			recorder.release();
			// A later recording makes a new one, since a released recorder can't be set up again.
			recorder = null;
		}
	}

	public void stopCapture() 
	{
		stopSegment();
	}
	
	/**
	 * Starts the next file with the time left. Call stopSegment first: setting up a recorder that
	 * is still recording throws, and startSegment only logs that and returns.
	 */
	public void nextSegment()
	{
		++fileIndex;
		startSegment(remainingMs);
	}
	
	/**
	 * Clears old segments, then writes segment 1 with 30 100 ms on the timer.
	 */
	public void startRecording() {
		deleteOldRecordings();
		fileIndex = 1;
		startSegment(MAX_DURATION + 100);
	}
	
	/**
	 * Follows MediaRecorder's setup order: source, then output format, then encoder settings and
	 * file, then prepare and start.
	 */
	public void startSegment(long duration)
	{
		File file = getRecordingAudioFile();

		if (recorder == null) {
			recorder = new MediaRecorder();
		}
		
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioSamplingRate(44100);
			recorder.setAudioEncodingBitRate(192 * 1000);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(file.getAbsolutePath());

			recorder.prepare();
			recorder.start();
			Log.i("KIWA_I", "Set Can Stop True 3");
		} catch (Exception e) {
			// Without a started recorder there is no level to show, and no timer is started.
			Log.e("AudioRecorderView", "Error: " + e.getMessage());
			return;
		}

		// Ticks every 50 ms to drive the meter; duration is this segment's time limit.
		timer = new CountDownTimer(duration, 50) {
			@Override
			public void onFinish() {
				// Stops the drawing loop and posts Placeholder on the app event bus; the recorder
				// itself is not stopped here.
				isRunning = false;
				AppConfig.getEventBus().post(new Placeholder());
			}

			@Override
			public void onTick(long millisUntilFinished) {
				// The drawing thread reads the rectangles under the holder lock.
				synchronized (holder) {
					remainingMs = millisUntilFinished;
					// Measures progress from MAX_DURATION, so a segment started with remainingMs
					// carries on where the last one stopped; 15 000 ms left fills half the bar.
					float time = MAX_DURATION - millisUntilFinished;
					progressWidth = time * (barBounds.right - barBounds.left) / MAX_DURATION;
					progressBounds.right = barBounds.left + progressWidth;
					// getMaxAmplitude gives the peak since the previous call, up to 32767, so this
					// lies in 0..1 and is then clamped to 0.02..0.9.
					float amplitude = recorder.getMaxAmplitude() / 32768.0f;
					if (amplitude < 0.02f) {
						amplitude = 0.02f;
					} else if (amplitude > 0.9f) {
						amplitude = 0.9f;
					}

					// The level rises at once to 110% of the input and falls by a tenth of the gap
					// per tick: level 0.5 with input 0.3 gives 0.5 - 0.02 = 0.48.
					if (amplitude * 1.1f > smoothedAmplitude) {
						smoothedAmplitude = amplitude * 1.1f;
					} else {
						smoothedAmplitude = smoothedAmplitude
								- ((smoothedAmplitude - amplitude) * 0.1f);
					}

					// Counts the level in whole strokeWidth steps, so the meter edge moves one
					// step at a time.
					int w = Math.round(barWidth * smoothedAmplitude / strokeWidth);

					meterBounds.right = Math.round(meterBounds.left + w * strokeWidth);
			
					meterEdgeBounds.right = meterBounds.right;
					// meterEdgeBounds is the last step, and run compares each slot against its
					// right edge.
					meterEdgeBounds.left = meterBounds.right - strokeWidth;
					// peakBounds follows the raw amplitude, not the smoothed level.
					int w0 = Math.round(barWidth * amplitude / strokeWidth);
					peakBounds.right = Math.round(peakBounds.left + w0 * strokeWidth);
				}
				
				// Wakes the drawing thread to draw the new values.
				notifyFrame();
			}
		}.start();

	}

	public void stopSegment()
	{
		// Nothing to stop when no segment was started, or the recorder is released. The recorder
		// is reset even when stop throws, which happens if too little audio was captured.
		if (timer == null || recorder == null) {
			return;
		}
		timer.cancel();
		
		try {
			recorder.stop();
		} catch (Exception e) {
			Log.w("AudioRecorderView", "Error: " + e.toString());
		}

		// reset returns the recorder to its initial state, so startSegment can set it up again for
		// the next file.
		recorder.reset();
	}

}
