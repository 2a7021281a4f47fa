/*
 * Runs a full-screen camera screen that takes one JPEG, saves it, shows a thumbnail and lets the
 * user confirm it for upload. onCreate builds a CameraPreview for the current facing and screen
 * size, and each later facing switch or configuration change swaps in a new one through
 * restartPreview. A capture tap waits, autofocuses and shoots, and jpegCallback writes the bytes
 * under chathu/photos on external storage and calls showPhoto. showPhoto shows a scaled copy,
 * reveals the upload button, then releases and rebuilds the preview. The static photoPath and
 * buttons are shared beyond this instance.
 */
package com.zenvovio.chathu5.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenvovio.chathu5.ChathuStartActivity;
import com.zenvovio.chathu5.R;
import com.zenvovio.chathu5.util.CommonUtils;
import com.zenvovio.chathu5.util.DeviceUtils;
import com.zenvovio.chathu5.util.ImageDownloader;
import com.zenvovio.chathu5.util.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressLint("NewApi")
public class CameraActivity extends Activity {

	private Context activityContext;
	public static ImageButton switchButton, captureButton;
	@SuppressWarnings("deprecation")
	private Display display;
	private CameraPreview preview;
	private LinearLayout previewLayout;
	private FrameLayout rootLayout;
	private Button uploadButton;
	private ImageView photoView;
	/**
	 * Each value is handed to every new CameraPreview as the camera id to open, so switching
	 * facing only takes effect through restartPreview.
	 */
	private int cameraFacing = FACING_BACK; // default camera
	public static int FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;
	public static int FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
	/**
	 * Set to the full-size JPEG path on every capture; showPhoto reads it back, so it must be
	 * assigned before showPhoto runs.
	 */
	public static String photoPath;

	// -----------------------------------------------------------------------------------------
	// Called when the shutter fires
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
		}
	};

	// Handles data for raw picture
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	// -------------------------------------------------------
	// Saves the jpeg picture and shows it
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {

		// If external storage is missing, the user is warned and the activity is closed without
		// saving; otherwise the bytes go to a new timestamped file named "c<timestamp>.jpg".
		public void onPictureTaken(byte[] data, Camera camera) {
			FileOutputStream outputStream = null;
			try {
				if (!ImageDownloader.isExternalStorageMounted()) {
					CommonUtils
							.showOffsetToast(
									activityContext,
									"Az SD kártya nem elérhető, USB-n van?",
									R.layout.mytoastred, R.anim.animalpha_in,
									R.anim.top_out30_alphaout);
					closeCamera();
				}
				else {
				String photoName = "c" + CommonUtils.getFileTimestamp() + ".jpg";
				// Write to SD Card
				File dir = new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/" + "chathu/photos");
				CameraActivity.photoPath = Environment
						.getExternalStorageDirectory().getPath()
						+ "/"
						+ "chathu/photos" + "/" + photoName;
				// Creates chathu/photos and any missing parent on first use, so FileOutputStream
				// does not fail on a missing folder.
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}
				outputStream = new FileOutputStream(photoPath);
				outputStream.write(data);
				outputStream.flush();
				outputStream.close();
				// Runs only after the file is fully written and closed, because showPhoto decodes
				// it from photoPath.
				showPhoto();
			}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Reached on both the success and failure paths, so the stream is closed even when
				// write throws.
				try {
					if (outputStream != null) outputStream.close();
				} catch (IOException e) {
				}
			}
		}
	};

	// -----------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Logger.log("onConfigurationChanged");

		// Builds a new preview so the camera is reopened with the display size and rotation that
		// apply after the change.
		restartPreview();
	}

	/**
	 * Does nothing until preview has been created. Otherwise it drops the old view and adds a
	 * fresh CameraPreview; the new view's surfaceCreated opens the camera for cameraFacing.
	 */
	private void restartPreview() {
		if (preview != null) {
			previewLayout.removeView(preview);
			preview = new CameraPreview(activityContext, display.getWidth(),
					display.getHeight(), cameraFacing);
			previewLayout.addView(preview);
		}
	}

	// -------------------------------------------------------
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		activityContext = this;
		CommonUtils
				.showWarningToast(activityContext,
						"Ha csinálsz egy képet, azt rögtön belinkeli a közösbe/privátba! (Különben lépj ki!)");
		display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		rootLayout = (FrameLayout) findViewById(R.id.FLRoot);
		previewLayout = (LinearLayout) findViewById(R.id.preview);
		preview = new CameraPreview(activityContext, screenWidth, screenHeight,
				cameraFacing);
		// The preview made just above is never added, so this call replaces it with a fresh one
		// and attaches that to the layout.
		restartPreview();

		captureButton = (ImageButton) findViewById(R.id.buttonClick);
		captureButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Before take picture wait a moment
				Handler handler = new Handler(Looper.getMainLooper());
				// Waits 300 ms on the main thread, then autofocuses. The picture is taken whether
				// or not focus succeeded, and any earlier thumbnail and upload button fade out.
				handler.postDelayed(new Runnable() {
					public void run() {
						// autofocus, then take the picture
						preview.camera
								.autoFocus(new Camera.AutoFocusCallback() {
									public void onAutoFocus(boolean success,
											Camera camera) {
										preview.camera.takePicture(null, null,
												jpegCallback);
										if (uploadButton != null)
											animateOut(uploadButton,
													R.anim.animalpha_out);
										if (photoView != null)
											animateOut(photoView,
													R.anim.animalpha_out);
									}
								});
					}
				}, 300);

			}
		});
		switchButton = (ImageButton) findViewById(R.id.buttonChangeCam);
		switchButton.setImageResource(R.drawable.switchcam);
		switchButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		switchButton.setPadding(40, 40, 40, 40);
		captureButton.setBackgroundResource(R.drawable.round_button);
		switchButton.setBackgroundResource(R.drawable.round_button);
		switchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles between the two facings; restartPreview then reopens the camera on the
				// other lens.
				if (cameraFacing == FACING_FRONT)
					cameraFacing = FACING_BACK;
				else
					cameraFacing = FACING_FRONT;
				restartPreview();
			}
		});
		// camera count is only available from api lvl 9
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// one cam only
			if (Camera.getNumberOfCameras() == 1)
				switchButton.setVisibility(View.GONE);
		} else
			switchButton.setVisibility(View.GONE);
		switchButton.bringToFront();
		applyBackground();
	}

	// ===========================
	// ===========================
	// ===========================
	private void applyBackground() {
		// Paints both the root frame and the preview container in the app's theme colour.
		int bg = CommonUtils.getThemeColor();
		Activity activity = (Activity) activityContext;
		FrameLayout root = (FrameLayout) activity.findViewById(R.id.FLRoot);
		root.setBackgroundColor(bg);
		previewLayout.setBackgroundColor(bg);
	}

	// ===========================
	// ===========================
	// ===========================
	private void showPhoto() {
		int left = 0, top = 0;
		// set preview resized photo
		if (photoView != null)
			rootLayout.removeView(photoView);
		// A new ImageView is built for each capture, replacing the previous thumbnail. If resizing
		// throws, the empty view is still added, and left and top stay 0.
		photoView = new ImageView(activityContext);
		int w = getWindowManager().getDefaultDisplay().getWidth();
		try {
			Bitmap photo = resizePhoto(CameraActivity.photoPath, 1100);
			photoView.setImageBitmap(photo);

			float aspect = (float) photo.getWidth() / photo.getHeight();
			// The thumbnail spans about 54% of the screen width and keeps the photo's aspect. For
			// a 1080-wide screen and an 1100x825 photo, lw = 583 and lh = 437, giving left = 443
			// and top = 30 + 437 - 110 = 357.
			int lw = (int) (w / 1.85f), lh = (int) (lw / aspect);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(lw, lh);
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(30, 30, 10, 10);
			photoView.setLayoutParams(lp);

			photoView.setBackgroundResource(R.drawable.imgborder);
			photoView.setScaleType(ImageView.ScaleType.FIT_XY);

			animateIn(photoView, R.anim.animrotate_in);

			left = lw - 140;
			top = lp.topMargin + lh - 110;
		} catch (Exception e) {
			e.printStackTrace();
		}
		rootLayout.addView(photoView);
		// Buttons
		if (uploadButton == null) { // once
			uploadButton = createUploadButton(left, top, "Feltölt",
					new View.OnClickListener() {
						public void onClick(View v) {
							CommonUtils
									.showOffsetToast(
											activityContext,
											"Kép elkészítve, feltöltöm!",
											R.layout.mytoastgreen,
											R.anim.animalpha_in,
											R.anim.top_out30_alphaout);
							// Raises a static flag on ChathuStartActivity and closes the camera;
							// the upload itself is not started here.
							ChathuStartActivity.pendingCameraResult = true;
							closeCamera();
						}

					});
			rootLayout.addView(uploadButton);
		}
		uploadButton.bringToFront();
		animateIn(uploadButton, R.anim.animrotate_in);

		// Restart preview
		preview.releaseCamera();
		restartPreview();
	}

	// ===========================
	// ===========================
	// ===========================
	private void animateIn(final View v, final int anim) {
		// Made visible before animating, because animateOut leaves the view INVISIBLE when its
		// animation ends.
		v.setVisibility(View.VISIBLE);
		Animation a = AnimationUtils.loadAnimation(activityContext, anim);
		v.startAnimation(a);
		a.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	private void animateOut(final View v, final int anim) {
		Animation a = AnimationUtils.loadAnimation(activityContext, anim);
		v.startAnimation(a);
		a.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.INVISIBLE);
			}
		});
	}

	// ===========================
	// ===========================
	// ===========================
	private Button createUploadButton(int left, int top, String caption,
			View.OnClickListener listener) {
		// The button is a square a quarter of the screen width, for example 270x270 on a 1080-wide
		// screen. It is centred horizontally, 40 px above the bottom edge.
		final int btnWidth = DeviceUtils.getScreenWidth(activityContext) / 4, btnHeight = btnWidth;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(btnWidth,
				btnHeight);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		lp.setMargins(0, 0, 0, 40);

		Button btn = new Button(activityContext);
		btn.setLayoutParams(lp);
		btn.setText(caption);
		btn.setOnClickListener(listener);
		btn.setBackgroundResource(R.drawable.round_button);
		return btn;
	}

	// ===========================
	// ===========================
	// ===========================
	// Resize image so its longer side is maxLength, save it and return it
	private Bitmap resizePhoto(final String photoPath, int maxLength)
			throws Exception {
		// Writes the scaled image to chathu/photos/resized.jpg, overwriting it on every call, and
		// returns the scaled bitmap. A failed save is only logged, so the bitmap is still
		// returned.
		File dir = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + "chathu/photos");
		String path = Environment.getExternalStorageDirectory().getPath() + "/"
				+ "chathu/photos" + "/" + "resized.jpg";
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}

		int w, h;
		Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
		w = bitmap.getWidth();
		h = bitmap.getHeight();
		float aspect = (float) w / h;
		// Scales the longer side to maxLength and the other by the aspect ratio. 1600x1200 becomes
		// 1100x825 and 1200x1600 becomes 825x1100; a square image takes the else branch and
		// becomes 1100x1100.
		if (w > h) {
			w = maxLength;
			h = (int) (w / aspect);
		} else {
			h = maxLength;
			w = (int) (h * aspect);
		}
		bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);

		// Replace old file

		File file = new File(path);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, PhotoUploader.jpegQuality, out);
			out.flush();

		} catch (Exception e) {
			Logger.logAll("resizePic err", e.toString());
			e.printStackTrace();
		}

		return bitmap;
	}

	// ------------------------------
	// MY FUNCTIONS
	// ------------------------------
	private void closeCamera() {
		// Stops and releases the camera and drops the preview, then always finishes the activity.
		// If preview or its camera is already null, the exception is logged and the finish still
		// happens.
		try {
			preview.camera.stopPreview();
			preview.camera.release();
			preview.camera = null;
			preview = null;
		} catch (Exception e1) {
			Logger.logAll("cam surfaceDestroyed jpegCallback", e1.toString());
		}
		((Activity) activityContext).finish();
	}
}
