// Stand-in for com.theartofdev.edmodo:android-image-cropper (the library is not served),
// written from the app's calls alone.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick an image when no source is given, crops it without asking (a centred
 * square when the aspect ratio is fixed, less the padding ratio on each side), writes it as
 * a JPEG in getCacheDir() and returns its file Uri (CropImage.getActivityResult reads it).
 * On failure it returns CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception.
 */
public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 200;
    private static final int MAX_SIDE = 2048; // decoded images are scaled down to about this

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setText("Cropping image...");
        message.setGravity(Gravity.CENTER);
        setContentView(message);

        if (savedInstanceState != null) return; // a pick is already under way
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        if (source != null) {
            crop(source);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            crop(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void crop(Uri source) {
        Intent result = new Intent();
        try {
            result.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(cropToFile(source)));
            setResult(RESULT_OK, result);
        } catch (Exception e) {
            result.putExtra(CropImage.EXTRA_ERROR, e);
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }

    private File cropToFile(Uri source) throws IOException {
        // Read the size first, to decode a large image scaled down.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(source, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        Bitmap image = decode(source, options);
        if (image == null) throw new IOException("Cannot decode the image " + source);

        float padding = Math.max(0f, Math.min(0.45f, getIntent().getFloatExtra(CropImage.EXTRA_PADDING_RATIO, 0f)));
        int width = Math.max(1, Math.round(image.getWidth() * (1 - 2 * padding)));
        int height = Math.max(1, Math.round(image.getHeight() * (1 - 2 * padding)));
        if (getIntent().getBooleanExtra(CropImage.EXTRA_FIX_ASPECT_RATIO, false)) {
            width = height = Math.min(width, height);
        }
        Bitmap cropped = Bitmap.createBitmap(image,
                (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(file);
        try {
            if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            out.close();
        }
        return file;
    }

    private Bitmap decode(Uri source, BitmapFactory.Options options) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) throw new IOException("Cannot open " + source);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
