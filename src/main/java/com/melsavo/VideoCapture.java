/*
 * Records a video as soon as the preview surface exists, saving it as an mp4 under the public
 * Movies directory, and closes when the button is pressed or the surface is destroyed. onCreate
 * reads the resolution and flash mode from the default shared preferences, opens the camera, sizes
 * the preview surface and registers for surface callbacks. surfaceCreated then runs initRecorder,
 * which sets the flash, hands the unlocked camera to a MediaRecorder, picks a profile and output
 * file and prepares it, before starting. stopRecording is the one teardown path; its null checks
 * mean a second call only finishes the activity again.
 */
package com.melsavo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoCapture extends Activity implements SurfaceHolder.Callback, KeyEvent.Callback {

	private SurfaceHolder surfaceHolder;
	private Camera camera;
	private MediaRecorder mediaRecorder;
	private int videoResolutionW;
	private int videoResolutionH;
	String[] widthHeight;
	SharedPreferences prefs;
	String flashMode;
	private File video;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.video_layout);

		// Make sure SD card is mounted.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Toast.makeText(this, "SD Card not available, please mount SD card to capture photos and images.", Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as "W x H", so splitting on " x " gives width then height, e.g.
		// "1280 x 720" gives 1280 and 720.
		widthHeight = prefs.getString("video_quality", "720 x 480").split(" x ");
		videoResolutionW = Integer.parseInt(widthHeight[0]); // 720 is a default value here;
		videoResolutionH = Integer.parseInt(widthHeight[1]); // 480 is a default value here;
		flashMode = prefs.getString("video_flash_modes", "auto");
		SurfaceView surfaceView = this.findViewById(R.id.surface_camera);

		try {
			// On failure camera stays null and finish() is requested, but the rest of onCreate
			// still runs.
			camera = Camera.open();
		} catch (Throwable t) {
			Toast.makeText(this, "Camera has failed to load, check another process isn't using it.", Toast.LENGTH_LONG).show();
			this.finish();
		}
		
		// Size the camera surface behind the video capture button to the video resolution, scaled down to fit the screen.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        Rect mRectFrame = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
        
        float resScale = 0;	// Used if camera resolution is larger than screen size.
        int surfaceWidth = 0;
        int surfaceHeight = 0;
        // Example: on an 800-pixel-wide screen a 1280 x 720 video gives resScale 1.6 and a surface
        // of 800 x 450, keeping the aspect ratio, while 720 x 480 is narrower than the screen and
        // is used unscaled. Equal widths take the else branch with scale 1.
        resScale = (float)videoResolutionW / (float)mRectFrame.width();
        if (videoResolutionW < mRectFrame.width()) {
        	Log.d("CameraTest", "Automatic res is less than device height");
        	surfaceWidth = videoResolutionW;
        	surfaceHeight = videoResolutionH;
        } else {
        	Log.d("CameraTest", "Automatic res is more than device height");
        	// Scale the camera resolution down to screen resolution.
        	surfaceWidth = Math.round((float)videoResolutionW / resScale);
        	surfaceHeight = Math.round((float)videoResolutionH / resScale);
        }
        
		ImageButton stopBut = this.findViewById(R.id.video_button);
		stopBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopRecording();
			}
			
		});
		// Set before the surface is created, so the preview is laid out at this size when
		// surfaceCreated fires.
		surfaceView.getLayoutParams().width = surfaceWidth;
		surfaceView.getLayoutParams().height = surfaceHeight;
		
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void stopRecording() {
		if (mediaRecorder != null) {
			// The recorder is reset and released before the camera is relocked, because the
			// recorder holds the camera that initRecorder unlocked.
			mediaRecorder.reset();
			mediaRecorder.release();
			camera.lock();
			// Asks the media scanner to index the finished file so it shows up in media apps.
			if (video != null) {
				this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(video)));
			}
		}
		if (camera != null) {
			camera.release();
		}
		mediaRecorder = null;
		camera = null;
		VideoCapture.this.finish();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("EZCamWidget", "surfaceChanged().");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("EZCamWidget", "surfaceCreated().");
		try {
			initRecorder();
		} catch (IOException e) {
			Log.e("EZCamWidget", "Error initiating media recorder.");
		}
		try {
			// If initRecorder bailed out early, mediaRecorder is null or unprepared and start
			// throws; the Throwable catch sends that case to stopRecording as well.
			mediaRecorder.start();
		} catch (Throwable t) {
			Log.e("EZCamWidget", "Error starting media recorder.");
			stopRecording();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopRecording();
	}

	private void initRecorder() throws IOException {
		Camera.Parameters params = camera.getParameters();
		Log.d("MelsaVo", "flashMode: " + flashMode);
		params.setFlashMode(flashMode);
		try {
			camera.setParameters(params);
		} catch (Throwable t) {
			Toast.makeText(this, "Unknown error setting camera parameters. Ensure video settings are setup correctly.", Toast.LENGTH_LONG).show();
			Log.e("MelsaVo", t.getMessage());
			this.finish();
			return;
		}
		mediaRecorder = new MediaRecorder();
		// The camera must be unlocked before setCamera so the recorder process can use it;
		// stopRecording calls lock() to take it back.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// Only the height picks the profile: 144 gives QCIF, 240 gives QVGA, and 480 gives 480P
		// with the exact preferred size, e.g. 640 x 480. Any other height, such as 720, falls back
		// to the 480P profile without setVideoSize. Sources must already be set before setProfile.
		switch (videoResolutionH) {
			case 144:
				mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QCIF));
				break;
	        case 240:
	        	mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA));
	        	break;
	        case 480:
	        	mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
	        	mediaRecorder.setVideoSize(videoResolutionW, videoResolutionH);
	        	break;
	        default: Log.i("EZCamWidget", "480 quality set - default - " + videoResolutionH);
	        		 mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
	        		 break;
		
		}
		// Kept in a field so stopRecording can ask the media scanner to index this file.
		video = getOutputMediaFile();
		if (video == null) {
			// No output location available; abandon recording.
			this.stopRecording();
			return;
		}
		mediaRecorder.setOutputFile(video.getPath());
		// The preview surface has to be attached before prepare().
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		try {
			mediaRecorder.prepare();
		} catch (IllegalStateException e) {
			Log.d("CameraTest", "IllegalStateException preparing MediaRecorder: " + e.getMessage());
			this.stopRecording();
		} catch (IOException e) {
			Log.d("CameraTest", "IOException preparing MediaRecorder: " + e.getMessage());
			this.stopRecording();
		}
	}
	

	/** Create a File for saving a video */
	private static File getOutputMediaFile() {
		// Returns null when the EZCamLiteVideos folder is missing and cannot be created, which
		// initRecorder treats as a reason to stop.
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),"EZCamLiteVideos");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("MelsaVo", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		
		// Names follow VIDEO_yyyyMMdd_HHmmss.mp4 in local time, so two recordings started within
		// the same second get the same path.
		return new File(mediaStorageDir.getPath() + File.separator
				+ "VIDEO_" + timeStamp + ".mp4");
	}

}
