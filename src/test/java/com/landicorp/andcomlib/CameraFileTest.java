/*
 * Opens the camera and file screens from the main menu with external storage marked mounted. The
 * camera test registers one back-facing camera, starts a preview, takes a picture and waits for a
 * single IMG_*.jpg under LandiTest. The file test first checks the toast for an empty count, then
 * runs two passes and checks the result line and the size of the written file.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;

import com.landicorp.com.storage.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CameraFileTest {

	private static final File SD = Environment.getExternalStorageDirectory();

	@Test
	public void cameraPreviewsAndSavesAPicture() throws Exception {
		// Storage is marked mounted before the screen opens, because the picture is looked for
		// under external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// Registers camera 0 as back-facing so the preview has a camera to open.
		ShadowCamera.addCameraInfo(0, back);
		CameraActivity screen = Launcher.openScreen(Launcher.open(), "照相测试", CameraActivity.class);

		screen.previewButton.performClick();
		// Index 1, the second landi_tag log line, is expected to report the open result.
		assertEquals("openCamera:true", ShadowLog.getLogsForTag("landi_tag").get(1).msg);
		screen.picButton.performClick();
		final File folder = new File(Environment.getExternalStorageDirectory(), "LandiTest");
		// The picture may be saved asynchronously, so the looper is pumped until exactly one
		// matching file exists.
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String[] jpgs = folder.list(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.startsWith("IMG_") && name.endsWith(".jpg");
					}
				});
				// folder.list returns null while the folder does not exist yet, which counts as
				// not done.
				return jpgs != null && jpgs.length == 1;
			}
		});
	}

	@Test
	public void fileTestWritesAndReadsBackItsFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final FileActivity screen = Launcher.openScreen(Launcher.open(), "文件测试", FileActivity.class);

		screen.startButton.performClick();
		// An empty count field is rejected with a toast before any run starts.
		assertEquals("请输入正确的执行次数", ShadowToast.getTextOfLatestToast());

		screen.countInput.setText("2");
		screen.startButton.performClick();
		Launcher.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the output splits into two \r\n-separated lines, matching the
				// count of 2.
				return screen.outputView.getText().toString().split("\r\n").length == 2;
			}
		});
		File file = new File(Environment.getExternalStorageDirectory(), "LandiTest/file_test.dat");
		// The first line names the file path and reports true.
		assertTrue(screen.outputView.getText().toString().startsWith("file test " + file.getPath() + ": true"));
		assertEquals(FileHelper.TEST_SIZE, file.length());
	}
}
