/*
 * Shows a camera preview on the fragment's SurfaceView and turns it into a photo or a video file
 * in the app's external files directory, then ends the activity with that file's path. The camera
 * is opened in onResume and released in onPause. The surface callbacks start and stop the preview
 * on whatever camera is open at that moment. A non-null mRecorder marks recording: the record
 * button toggles on it, and takePhoto refuses to shoot while it is set. mDegrees, fed from outside
 * through orientationChange, rotates the saved photo and becomes the video's orientation hint.
 */
package fm.finch.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import fm.finch.agentapp.R;
import fm.finch.utils.PictureUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview with a shutter for a photo and a button that starts and stops a video. The file
 * goes back to the caller in the extras NewPostCameraFragment.isPhoto and NewPostCameraFragment.filename.
 */
public class NewPostCameraFragment extends Fragment implements SurfaceHolder.Callback {

	private static final String LOG = "NewPostCameraFragment";

	/**
	 * Null when Camera.open failed or after onPause; takePhoto, startRecording and the surface
	 * callbacks all check for that.
	 */
	private Camera mCamera;
	private MediaRecorder mRecorder;
	private SurfaceHolder mHolder;
	private Button mBtnRecord;
	private String mVideoFilename;
	// угол поворота устройства, применяется к снимку
	private int mDegrees = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_new_post_camera, container, false);
		mHolder = ((SurfaceView) v.findViewById(R.id.camera_preview)).getHolder();
		mHolder.addCallback(this);
		v.findViewById(R.id.btnShutter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				takePhoto();
			}
		});
		mBtnRecord = (Button) v.findViewById(R.id.btnRecord);
		mBtnRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A second press stops the recording and returns the video, so one activity result
				// carries one file.
				if (mRecorder == null) {
					startRecording();
				} else {
					stopRecording();
					finishWith(false, mVideoFilename);
				}
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Opening throws a RuntimeException when the camera is busy or absent; the toast is
			// shown and mCamera stays null.
			mCamera = Camera.open();
		} catch (RuntimeException e) {
			Toast.makeText(getActivity(), "Камера недоступна", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The recording is stopped first because the recorder holds the unlocked camera, and
		// stopRecording relocks it before the release below.
		stopRecording();
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
	}

	public void orientationChange(int degrees) {
		mDegrees = degrees;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
		} catch (IOException e) {
			Log.d(LOG, "Ошибка превью: " + e.getMessage());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
		}
	}

	private void takePhoto() {
		// No photo while recording, since the camera is unlocked to the MediaRecorder then.
		if (mCamera == null || mRecorder != null) {
			return;
		}
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				File file = newFile(".jpg");
				try {
					FileOutputStream out = new FileOutputStream(file);
					// The bytes are decoded so the photo can be rotated by mDegrees and
					// recompressed at quality 90; bytes that can't be decoded are written as they
					// came, unrotated.
					Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (bitmap != null) {
						PictureUtils.rotateBitmap(bitmap, mDegrees).compress(Bitmap.CompressFormat.JPEG, 90, out);
					} else {
						out.write(data);
					}
					out.close();
					finishWith(true, file.getAbsolutePath());
				} catch (IOException e) {
					Log.d(LOG, "Ошибка сохранения снимка: " + e.getMessage());
				}
			}
		});
	}

	private void startRecording() {
		if (mCamera == null) {
			return;
		}
		mVideoFilename = newFile(".mp4").getAbsolutePath();
		// MediaRecorder can use the camera only once this process unlocks it; sources come before
		// the output format, encoders after it, and prepare last, the order MediaRecorder
		// requires.
		mCamera.unlock();
		mRecorder = new MediaRecorder();
		mRecorder.setCamera(mCamera);
		mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mRecorder.setOrientationHint(mDegrees);
		mRecorder.setOutputFile(mVideoFilename);
		mRecorder.setPreviewDisplay(mHolder.getSurface());
		try {
			mRecorder.prepare();
			mRecorder.start();
			mBtnRecord.setText("Стоп");
		} catch (IOException | RuntimeException e) {
			Log.d(LOG, "Ошибка записи видео: " + e.getMessage());
			mRecorder.release();
			mRecorder = null;
			mCamera.lock();
		}
	}

	private void stopRecording() {
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			mCamera.lock();
		}
	}

	private File newFile(String extension) {
		return new File(getActivity().getExternalFilesDir(null), "newpost_" + System.currentTimeMillis() + extension);
	}

	private void finishWith(boolean isPhoto, String filename) {
		Intent data = new Intent();
		data.putExtra("NewPostCameraFragment.isPhoto", isPhoto);
		data.putExtra("NewPostCameraFragment.filename", filename);
		// RESULT_OK is set only here, so leaving without a shot gives the caller the activity's
		// default cancelled result.
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}
}
