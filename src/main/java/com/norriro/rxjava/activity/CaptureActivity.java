package com.norriro.rxjava.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.norriro.rxjava.Constants;
import com.norriro.rxjava.R;

import java.io.IOException;

/**
 * Barcode scanner. The back camera's preview frames are decoded one at a time; the first decoded
 * text is returned with result code Constants.RESULT_SWEEP and the extra "result".
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceHolder mHolder;

    private boolean mHasSurface;

    private Camera mCamera;

    private int mWidth;

    private int mHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sweep);
        mHolder = ((SurfaceView) findViewById(R.id.preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected int getTopLayout() {
        return R.layout.top_simple;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // onResume runs again once the permission dialog closes.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
            return;
        }
        // The first back-facing camera.
        mCamera = Camera.open();
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mWidth = size.width;
        mHeight = size.height;
        // The screen is held in portrait (BaseActivity) and the back camera's sensor lies in landscape.
        mCamera.setDisplayOrientation(90);
        mCamera.setOneShotPreviewCallback(this);
        if (mHasSurface) startPreview();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) finish();
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /**
     * Takes an NV21 frame of the preview size; only its luminance (the first width * height
     * bytes) is read. A frame without a code asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        String text = decode(data, mWidth, mHeight);
        if (text == null) {
            // A barcode held level on the portrait screen lies across the landscape frame: try the
            // frame turned by 90 degrees.
            byte[] rotated = new byte[mWidth * mHeight];
            for (int y = 0; y < mHeight; y++) {
                for (int x = 0; x < mWidth; x++) {
                    rotated[x * mHeight + mHeight - 1 - y] = data[y * mWidth + x];
                }
            }
            text = decode(rotated, mHeight, mWidth);
        }
        if (text != null) {
            setResult(Constants.RESULT_SWEEP, new Intent().putExtra("result", text));
            finish();
        } else if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private String decode(byte[] data, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
