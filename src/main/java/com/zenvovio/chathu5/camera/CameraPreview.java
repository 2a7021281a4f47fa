package com.zenvovio.chathu5.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.zenvovio.chathu5.util.Logger;

import java.io.IOException;
import java.util.List;

@SuppressLint("NewApi")
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	private Context context;
	private SurfaceHolder holder;
	public Camera camera;
	private int pictureWidth = 800, pictureHeight = 600;
	private int rotation, cameraId;
	

	/**
	 * The camera is not opened here; surfaceCreated opens it once the view's surface exists.
	 */
	CameraPreview(Context context, int width, int height, int cameraId) {
		super(context);
		this.context = context;
		this.pictureWidth = width;
		this.pictureWidth = width;
		this.pictureHeight = height;
		this.pictureHeight = height;
		this.rotation = cameraId==CameraActivity.FACING_FRONT  ? 90 : 180;
		this.cameraId = cameraId;
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		holder = getHolder();
		holder.addCallback(this);
		// deprecated setting, but required on Android versions prior to 3.0
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	// Open the camera, set its orientation and parameters and attach the
	// preview display. Closes the activity if the camera cannot be opened.
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera = Camera.open(cameraId);
			updateOrientation(cameraId, camera);
		} catch (Exception e) {
			Logger.logAll("cam err", "Cannot start preview", e);
			e.printStackTrace();
			((Activity) context).finish();
			return;
		}
		try {
			Camera.Parameters params = camera.getParameters();
			// The screen size passed in is the picture size if the camera supports it, else the
			// camera keeps its own (an unsupported size makes setParameters throw).
			if (params.getSupportedPictureSizes().contains(camera.new Size(pictureWidth, pictureHeight)))
				params.setPictureSize(pictureWidth, pictureHeight);
			List<Camera.Size> pvSizes = params.getSupportedPreviewSizes();
			// The first listed preview size is used, whatever its aspect.
			Camera.Size s = pvSizes.get(0);
			params.setPreviewSize(s.width, s.height);

			params.setPictureFormat(ImageFormat.JPEG);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				params.set("orientation", "portrait");
				params.set("rotation", 90);
			} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				params.set("orientation", "landscape");
				params.set("rotation", 0);
			}
			camera.setParameters(params);

		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void updateOrientation(int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		// set the orientation on the screen to fit with that of the camera
		int degrees = 0;
		Display display = ((Activity) context).getWindowManager()
				.getDefaultDisplay();
		switch (display.getRotation()) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}

		// Example: a back camera mounted at 90 on a display at ROTATION_0 gives 90. A front camera
		// at 270 gives 270, which is mirrored to 90.
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(result);
	}

	/**
	 * Releasing here frees the camera for the next CameraPreview; if camera is already null, the
	 * exception is logged.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (Exception e1) {
			Logger.logAll("cam surfaceDestroyed", e1.toString());
		}
	}

	/**
	 * Same as surfaceDestroyed but silent; does nothing visible when camera is already null.
	 */
	public void releaseCamera() {
		try {
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (Exception e1) {
		}
	}

	// Start the preview whenever the surface changes.
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		try {
			// Restarts the preview on every surface change; the failure is logged if the camera
			// never opened.
			camera.startPreview();
		} catch (Exception e) {
			Logger.logAll("cam surfaceChanged", e.toString());
		}
	}
}
