/*
 * Lets the user edit the account email and pseudo and replace the avatar picture. The two text
 * fields are bound to Session through watchers, so each edit is written back to Session straight
 * away. Tapping the avatar opens an image chooser, and the returned URI goes to PickiT, which
 * resolves it to a file path and calls PickiTonCompleteListener. That callback re-encodes the
 * picture as JPEG into Session's default avatar file, shows it, and starts the UploadAvatar task
 * with this activity as its observer.
 */
package com.calmenia.mbc.gui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.hbisoft.pickit.PickiT;
import com.hbisoft.pickit.PickiTCallbacks;
import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.AvatarImageView;
import com.calmenia.mbc.task.uploadAvatar.UploadAvatar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MyAccountActivity extends AppCompatActivity implements View.OnClickListener, PickiTCallbacks, UploadAvatar.Observable {

    /**
     * Registered as a field initializer because AndroidX requires the launcher to exist before the
     * activity starts. A result is only passed on when it is RESULT_OK and carries data.
     * pickiT.getPath then resolves the URI asynchronously and answers through
     * PickiTonCompleteListener.
     */
    ActivityResultLauncher<Intent> pictureCloudLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        Intent intent;
        if (((intent = result.getData()) != null) && result.getResultCode() == Activity.RESULT_OK) {
            this.pickiT.getPath(intent.getData(), Build.VERSION.SDK_INT);
        }
    });

    private AvatarImageView civ_avatar;
    private PickiT pickiT;
    private EditText pseudo_account;
    private EditText email_account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_account);

        setTitle(R.string.modify_your_account);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setElevation(2F);
        }

        // Created in onCreate, before any chooser can be launched from onClick, so the launcher's
        // callback finds it set.
        pickiT = new PickiT(this, this, MyAccountActivity.this);
        email_account = findViewById(R.id.email_account);
        pseudo_account = findViewById(R.id.pseudo_account);
        civ_avatar = findViewById(R.id.civ_avatar);
        email_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is attached before the field is filled below, so opening the
                // screen also runs this once and sets the activation flag.
                Session.setIdUser(email_account.getText().toString().trim());
                Session._bCheckActivationCodeTodo = true;
            }
        });
        // Unlike the email watcher, this one does not set the activation flag.
        pseudo_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Session.setPseudoUser(pseudo_account.getText().toString().trim());
            }
        });
        email_account.setText(Session.getIdUser());
        email_account.clearFocus();
        pseudo_account.setText(Session.getPseudoUser());
        pseudo_account.clearFocus();
        civ_avatar.setOnClickListener(this);
        // The stored avatar is shown only when Session has a file; otherwise the view keeps what
        // the layout gives it.
        if (Session.getAvatarFile() != null) {
            Drawable drawable = Drawable.createFromPath(Session.getAvatarFile().getPath());
            civ_avatar.setImageDrawable(drawable);
            civ_avatar.setState(2);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // PickiT may have copied a picked file to a temporary location, so it is removed before
        // the screen closes.
        pickiT.deleteTemporaryFile(MyAccountActivity.this);
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.civ_avatar) {
            try {
                // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the choice to image content
                // that can be opened as a stream. If no app handles it, launch throws
                // ActivityNotFoundException and the user is told to install a chooser.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                pictureCloudLauncher.launch(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.install_file_chooser, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void PickiTonUriReturned() {

    }

    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String Reason) {
        // This is a case-insensitive substring test on the whole path, not a strict extension
        // check. "/x/IMG.JPG" passes, and so does "/x/a.png.gif".
        if (path.toLowerCase().contains(".png") || path.toLowerCase().contains(".jpg") || path.toLowerCase().contains(".jpeg")) {
            try {
                Bitmap bmp;
                // The picture is read through the content resolver using a file URI, and the
                // stream is closed before the output file is opened.
                try (InputStream inputStream = getContentResolver().openInputStream(Uri.fromFile(new File(path)))) {
                    bmp = BitmapFactory.decodeStream(inputStream);
                }
                // The picture is always re-encoded as JPEG at quality 100, even when a PNG was
                // picked, so the default avatar file always holds JPEG data. If decoding failed,
                // bmp is null and compress throws, which lands in the catch below.
                try (FileOutputStream out = new FileOutputStream(Session.getDefaultAvatarFilename())) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
                // The pixels are freed once written, because the view is loaded back from the file
                // rather than from bmp.
                bmp.recycle();
                Drawable drawable = Drawable.createFromPath(Session.getDefaultAvatarFilename().getPath());
                civ_avatar.setImageDrawable(drawable);
                civ_avatar.setState(2);
                // The upload is started first and this activity is registered afterwards.
                // onUploadAvatarDone is empty, so the outcome is not acted on here.
                UploadAvatar.getInstance().startTask();
                UploadAvatar.getInstance().setObserver(this);
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
                Toast.makeText(Session.getAppContext(), getString(R.string.error_while_add_picture), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_while_add_picture, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onUploadAvatarDone(boolean bStatus) {

    }

    @Override
    public void PickiTonStartListener() {
    }

    @Override
    public void PickiTonProgressUpdate(int progress) {
    }
}
