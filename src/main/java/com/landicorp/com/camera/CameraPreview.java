/*
 * openCamera must run first: it opens a camera, sets the preview size and binds this view's
 * holder. startPreview, stopPreview, takePicture and releaseCamera then act on that same camera
 * field and do nothing while it is null. Preview starts only once setPreviewing(true) has been
 * called. The surface callbacks bind the display again and stop the preview.
 */
package com.landicorp.com.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.landicorp.com.storage.FileHelper;
import com.landicorp.com.util.AndComLibUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera preview in a SurfaceView: opens the front or back camera, shows its preview at the size
 * nearest the one asked for, and saves each picture as IMG_<time>.jpg in the save path.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String TAG = "landi_tag_CameraPreview";
	private boolean front;
	/**
	 * Wanted preview size; nearest compares areas, width times height, against it.
	 */
	private int width, height;
	/**
	 * Put directly in front of the file name, so it must end with a separator to name a folder.
	 */
	private String savePath = "";
	private Camera camera;
	/**
	 * Gate for startPreview, including the restart after a picture.
	 */
	private boolean previewing;

	public CameraPreview(Context context, boolean front, int width, int height) {
		super(context);
		this.front = front;
		this.width = width;
		this.height = height;
		getHolder().addCallback(this);
	}

	public void setSavePath(String path) {
		savePath = path;
	}

	/** Opens the camera facing the chosen way; true when it is open. */
	public synchronized boolean openCamera() {
		// An open camera is kept as it is, with no new size or binding.
		if (camera != null) {
			return true;
		}
		int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Stops at the first camera of the chosen facing that opens; one that throws is logged,
		// and the next is tried.
		for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
			Camera.getCameraInfo(id, info);
			if (info.facing == facing) {
				try {
					camera = Camera.open(id);
				} catch (RuntimeException e) {
					AndComLibUtil.log(TAG, "open camera " + id + ": " + e);
				}
			}
		}
		if (camera == null) {
			return false;
		}
		Camera.Parameters params = camera.getParameters();
		Camera.Size size = nearest(params.getSupportedPreviewSizes());
		// Null when no sizes are reported; the camera then keeps its own preview size.
		if (size != null) {
			params.setPreviewSize(size.width, size.height);
			camera.setParameters(params);
		}
		try {
			// A failure is only logged; surfaceCreated binds the holder again when the surface is
			// created.
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			AndComLibUtil.log(TAG, "preview display: " + e);
		}
		return true;
	}

	public void setPreviewing(boolean previewing) {
		this.previewing = previewing;
	}

	public synchronized void startPreview() {
		if (camera != null && previewing) {
			camera.startPreview();
		}
	}

	public synchronized void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	/** Takes a picture and saves it in the save path. */
	public synchronized void takePicture() {
		if (camera == null) {
			AndComLibUtil.log(TAG, "takePicture: camera not open");
			return;
		}
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera cam) {
				// Named by the current time in milliseconds, so two pictures in the same
				// millisecond share one file.
				String path = savePath + "IMG_" + System.currentTimeMillis() + ".jpg";
				FileOutputStream out = null;
				try {
					// Makes any missing parent folders first, so the stream can open.
					new FileHelper().createFile(path);
					out = new FileOutputStream(path);
					out.write(data);
					AndComLibUtil.log(TAG, "picture saved: " + path);
				} catch (IOException e) {
					AndComLibUtil.log(TAG, "picture not saved: " + e);
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
					}
				}
				// the preview stops while a picture is taken; go on if it is wanted
				startPreview();
			}
		});
	}

	public synchronized void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	private Camera.Size nearest(List<Camera.Size> sizes) {
		Camera.Size best = null;
		if (sizes != null) {
			for (Camera.Size s : sizes) {
				// Strict less-than keeps the earlier of two equal distances. Example: asked
				// 640x480 (307200); 800x600 is 172800 away, 352x288 is 205824 away, so 800x600
				// wins.
				if (best == null || Math.abs(s.width * s.height - width * height)
						< Math.abs(best.width * best.height - width * height)) {
					best = s;
				}
			}
		}
		return best;
	}

	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				AndComLibUtil.log(TAG, "preview display: " + e);
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	/**
	 * Only stops the preview; the camera stays open until releaseCamera.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}
}
