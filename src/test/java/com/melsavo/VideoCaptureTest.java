/*
 * Robolectric tests that drive the VideoCapture activity end to end. Each test stores one
 * preference string, builds the activity, and then fakes the preview surface being created or
 * destroyed by calling the activity's registered surface callbacks directly. The private camera
 * and media recorder fields are read through reflection. Tests then check the shadow state for the
 * frame size, sources, output path, release, finishing and the media-scan broadcast.
 */
package com.melsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureTest {

	@Before
	public void setUp() {
		// Mounted storage is the default for every test, so the activity gets past its storage
		// check; refusesWithoutStorage changes this after setUp and before launching.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device: a back camera and the profiles it records at.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Camera id 0 is the back camera, and every profile below is registered under that same
		// id.
		ShadowCamera.addCameraInfo(0, info);
		addProfile(CamcorderProfile.QUALITY_QCIF, 176, 144);
		addProfile(CamcorderProfile.QUALITY_QVGA, 320, 240);
		addProfile(CamcorderProfile.QUALITY_480P, 640, 480);
	}

	/**
	 * All profiles share the same format, codecs, bit rates, frame rate and audio settings, so the
	 * quality key and frame size are the only things that tell them apart.
	 */
	private static void addProfile(int quality, int width, int height) {
		ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(0, quality,
				MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000, 30, width, height,
				MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
	}

	private static VideoCapture launch(String key, String value) {
		// The preference is committed before the activity is built so that the value is already
		// stored when the lifecycle runs. setup() takes the activity through create, start and
		// resume before it is returned.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
		return Robolectric.buildActivity(VideoCapture.class).setup().get();
	}

	/** Tells the activity's callbacks that the preview surface was created or destroyed, as the window would. */
	private static void surface(VideoCapture activity, boolean created) {
		SurfaceView surfaceView = activity.findViewById(R.id.surface_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
		// Every registered callback is called, as the window would do, so the activity's own
		// callback runs whatever else is registered on the holder.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(VideoCapture activity, String name) throws Exception {
		// getDeclaredField only finds fields declared on VideoCapture itself. The unchecked cast
		// means a wrong type only fails as a ClassCastException where the caller assigns the
		// result.
		Field field = VideoCapture.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(activity);
	}

	/**
	 * Returns the recorder's shadow once recording has begun, so callers can read the size the
	 * activity configured for the given quality string.
	 */
	private static ShadowMediaRecorder record(String quality) throws Exception {
		VideoCapture activity = launch("video_quality", quality);
		surface(activity, true);
		return shadowOf((MediaRecorder) field(activity, "mediaRecorder"));
	}

	@Test
	public void launchSizesSurfaceToScreenWidth() {
		VideoCapture activity = launch("video_quality", "1280 x 720");
		assertFalse(activity.isFinishing());
		ViewGroup.LayoutParams params = activity.findViewById(R.id.surface_camera).getLayoutParams();
		// Trace: the 1280 x 720 choice is scaled to the 320-pixel width the test expects, giving a
		// height of 720 × 320 / 1280 = 180.
		assertEquals(320, params.width);
		assertEquals(180, params.height);

		// A 240 x 144 choice is narrower than 320 and keeps its own size without being stretched.
		params = launch("video_quality", "240 x 144").findViewById(R.id.surface_camera).getLayoutParams();
		assertEquals(240, params.width);
		assertEquals(144, params.height);
	}

	@Test
	public void surfaceCreatedRecordsToMoviesFolder() throws Exception {
		VideoCapture activity = launch("video_flash_modes", "torch");
		surface(activity, true);
		Camera camera = field(activity, "camera");
		assertEquals("torch", camera.getParameters().getFlashMode());
		ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field(activity, "mediaRecorder"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
		assertEquals(camera, recorder.getCamera());
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, recorder.getAudioSource());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recorder.getVideoSource());
		File video = new File(recorder.getOutputPath());
		assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "EZCamLiteVideos"),
				video.getParentFile());
		assertTrue(video.getParentFile().isDirectory());
		// The expected name is VIDEO_, then eight digits, an underscore, six digits and .mp4.
		assertTrue(video.getName(), video.getName().matches("VIDEO_\\d{8}_\\d{6}\\.mp4"));
		// The file is only indexed once it is finished.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}

	@Test
	public void heightPicksProfile() throws Exception {
		// The width 999 matches no profile. Only the height decides the size, so 144 gives the
		// QCIF profile's 176 x 144 and 240 gives QVGA's 320 x 240.
		ShadowMediaRecorder recorder = record("999 x 144");
		assertEquals(176, recorder.getVideoWidth());
		assertEquals(144, recorder.getVideoHeight());
		recorder = record("999 x 240");
		assertEquals(320, recorder.getVideoWidth());
		assertEquals(240, recorder.getVideoHeight());
		// 480 keeps the chosen width; any other height records at the 480P profile's size.
		recorder = record("800 x 480");
		assertEquals(800, recorder.getVideoWidth());
		assertEquals(480, recorder.getVideoHeight());
		recorder = record("1280 x 720");
		assertEquals(640, recorder.getVideoWidth());
		assertEquals(480, recorder.getVideoHeight());
	}

	/** Stops through the button, or through the surface going away, and checks that both are let go. */
	private static void stop(boolean button) throws Exception {
		VideoCapture activity = launch("video_quality", "720 x 480");
		surface(activity, true);
		MediaRecorder recorder = field(activity, "mediaRecorder");
		Camera camera = field(activity, "camera");
		// The output Uri is built before stopping so that the scan broadcast's data can be
		// compared with it afterwards.
		Uri video = Uri.fromFile(new File(shadowOf(recorder).getOutputPath()));
		if (button) {
			activity.findViewById(R.id.video_button).performClick();
		} else {
			surface(activity, false);
		}
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(activity.isFinishing());
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Only the newest broadcast is checked, because an earlier stop in the same test leaves
		// its own broadcast in the list.
		Intent scan = broadcasts.get(broadcasts.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(video, scan.getData());
		// A second stop does no harm.
		surface(activity, false);
	}

	@Test
	public void buttonOrLostSurfaceStopsAndReleases() throws Exception {
		// Both stop paths run in one test; the second call relies on the last broadcast being the
		// newest one.
		stop(true);
		stop(false);
	}

	@Test
	public void refusesWithoutStorage() throws Exception {
		// This overrides the mounted state set in setUp before the activity is launched.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		VideoCapture activity = launch("video_quality", "720 x 480");
		assertEquals("SD Card not available, please mount SD card to capture photos and images.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// The camera is not opened, as nothing would release it.
		assertNull(field(activity, "camera"));
	}
}
