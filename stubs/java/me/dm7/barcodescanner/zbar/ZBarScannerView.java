/*
 * Stand-in for the ZBarScannerView of me.dm7.barcodescanner:zbar, whose native ZBar decoder no JVM here can
 * load. It opens android.hardware.Camera (a device: under Robolectric its shadow stands in), shows the
 * preview, decodes each preview frame with zxing for the formats set, and hands the first barcode read to the
 * result handler on the main thread.
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands on one barcode per result handler: a decoded frame clears mResultHandler before
 * handleResult is posted to the main looper, so later frames are ignored until setResultHandler is
 * called again, while the preview keeps running, where the library also stops the preview.
 * startCamera picks the largest supported preview size whose ratio lies within the tolerance of
 * the view's long-to-short side ratio: for a 1920x1080 view (1.78) and tolerance 0.1, 1280x720
 * qualifies and 640x480 (1.33) does not; if none qualifies, the camera's default size stays.
 */
public class ZBarScannerView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final SurfaceView mPreview;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader mReader = new MultiFormatReader();
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private ResultHandler mResultHandler;
    private float mAspectTolerance = 0.1f;

    public ZBarScannerView(Context context) {
        super(context);
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        mResultHandler = resultHandler;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        List<com.google.zxing.BarcodeFormat> zxingFormats = new ArrayList<>();
        for (BarcodeFormat format : formats) {
            zxingFormats.add(format.mZxingFormat);
        }
        mReader.setHints(Collections.singletonMap(DecodeHintType.POSSIBLE_FORMATS, zxingFormats));
    }

    /** How far a preview size's aspect ratio may be from the view's for the camera to use it. */
    public void setAspectTolerance(float aspectTolerance) {
        mAspectTolerance = aspectTolerance;
    }

    /** Opens the camera with this id, -1 for the default one, and starts its preview. */
    public void startCamera(int cameraId) {
        mCamera = cameraId == -1 ? Camera.open() : Camera.open(cameraId);
        Camera.Parameters parameters = mCamera.getParameters();
        float viewRatio = (float) Math.max(getWidth(), getHeight()) / Math.max(1, Math.min(getWidth(), getHeight()));
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (Math.abs((float) size.width / size.height - viewRatio) <= mAspectTolerance
                    && (best == null || size.width * size.height > best.width * best.height)) {
                best = size;
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            mCamera.setParameters(parameters);
        }
        mCamera.setPreviewCallback(this);
        showPreview();
        mCamera.startPreview();
    }

    public void stopCamera() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void setFlash(boolean flag) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFlashMode(flag ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
        }
    }

    public void setAutoFocus(boolean state) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setFocusMode(state ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    : Camera.Parameters.FOCUS_MODE_FIXED);
            mCamera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        ResultHandler handler = mResultHandler;
        if (handler == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            com.google.zxing.Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height,
                            false))));
            mResultHandler = null;
            mMainHandler.post(() -> handler.handleResult(new Result(result.getText())));
        } catch (NotFoundException e) {
            // No barcode in this frame: wait for the next one.
        } finally {
            mReader.reset();
        }
    }

    private void showPreview() {
        try {
            if (mCamera != null && mSurfaceHolder != null) {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceHolder = null;
    }
}
