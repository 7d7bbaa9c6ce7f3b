/*
 * Keeps the decoded picture in one field that each rotate or crop replaces through show, so edits
 * stack: two rotations give a half turn. Nothing touches the file until savePicture writes the
 * current bitmap.
 */
package com.calmenia.mbc.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Edits the picture file named by ObjectDetailActivity.EXTRA_MESSAGE_CROP_PICTURE_FILENAME: turns
 * it a quarter turn clockwise or crops it to its centred square, then saves it over the same file
 * as JPEG. Up or Back leaves the file as it was.
 */
public class EditPictureActivity extends AppCompatActivity {

    private String sFilename;
    private Bitmap picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_picture);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        sFilename = getIntent().getStringExtra(ObjectDetailActivity.EXTRA_MESSAGE_CROP_PICTURE_FILENAME);
        // A missing extra and an undecodable file both end here with the error toast.
        picture = sFilename == null ? null : BitmapFactory.decodeFile(sFilename);
        if (picture == null) {
            Toast.makeText(this, R.string.edit_picture_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        show(picture);
    }

    private void show(Bitmap bitmap) {
        picture = bitmap;
        ((ImageView) findViewById(R.id.edit_picture_image)).setImageBitmap(picture);
    }

    public void rotatePicture(View view) {
        Matrix matrix = new Matrix();
        // A positive angle turns clockwise; the filter flag smooths the resampled pixels.
        matrix.postRotate(90);
        show(Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true));
    }

    public void cropPicture(View view) {
        // Cuts the largest centred square: a 4000 x 3000 picture gives side 3000 at x 500, y 0.
        int side = Math.min(picture.getWidth(), picture.getHeight());
        show(Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2, (picture.getHeight() - side) / 2, side, side));
    }

    public void savePicture(View view) {
        try (FileOutputStream out = new FileOutputStream(sFilename)) {
            // Quality 100 keeps as much detail as JPEG allows. The screen closes only after a
            // write that threw nothing; a failure keeps it open with the error toast.
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, R.string.edit_picture_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
