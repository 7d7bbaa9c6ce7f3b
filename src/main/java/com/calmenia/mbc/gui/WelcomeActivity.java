/*
 * First screen of the app: it checks and requests runtime permissions, loads the stored user id,
 * pseudo and legals acceptance from Session, then shows either the legals and account form or a
 * progress layout. Once the legals are accepted, the id is non-empty and permissions are granted,
 * it starts the AppLoader singleton and observes it, and onAppLoaderDone opens MainActivity. The
 * loader can be started from onCreate, the OK button or the permission result, and each start is
 * guarded by isInProgress. Text watchers push every edit into Session, and the OK button validates
 * those Session values, not the fields directly.
 */
package com.calmenia.mbc.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.civ.AvatarImageView;
import com.calmenia.mbc.task.appLoader.AppLoader;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class WelcomeActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        AppLoader.Observable {

    private LinearLayout    layout_legals;
    private LinearLayout    layout_ProgresBarWelcome;
    private EditText        email_account;
    private EditText        pseudo_account;
    private AvatarImageView civ_avatar;

    // Stores the picture picked from the gallery as the user avatar
    ActivityResultLauncher<Intent> selectPictureCloudLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    Intent resultData = result.getData();
                    // The result data contains a URI for the document or directory that
                    // the user selected.
                    if (resultData != null &&
                            result.getResultCode() == Activity.RESULT_OK) {

                        // Prevent picture folder is not defined
                        Session.initCurrentPictureFolder();

                        // One catch covers an unopenable URI, a missing URI, an undecodable image
                        // and memory exhaustion; all show the same toast, and _isNewAvatarSelected
                        // stays unchanged.
                        try {
                            ContentResolver resolver = Session.getAppContext().getContentResolver();
                            Uri pictureUri = resultData.getData();
                            // A null URI throws NullPointerException here, which lands in the
                            // catch below.
                            Objects.requireNonNull(pictureUri);
                            // decodeStream returns null for data it cannot decode. The compress
                            // call then throws NullPointerException, which is handled by the same
                            // catch; both streams are closed on the way.
                            Bitmap bm;
                            try (InputStream iStream = resolver.openInputStream(pictureUri)) {
                                bm = BitmapFactory.decodeStream(iStream);
                            }

                            // Output file
                            // Quality 100 is the highest JPEG setting. The image is written at its
                            // decoded size with no scaling.
                            try (FileOutputStream out = new FileOutputStream(Session.getDefaultAvatarFilename())) {
                                // The output file is overwritten on each successful pick, so only
                                // the latest avatar is kept.
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            }

                            // Refresh CircleImageView
                            Drawable imageDrawable = Drawable.createFromPath(
                                    Session.getDefaultAvatarFilename().getPath());
                            // The drawable is reloaded from the written file, so the view shows
                            // the compressed JPEG and not the in-memory bitmap.
                            civ_avatar.setImageDrawable(imageDrawable);
                            civ_avatar.setState(2);

                            // Safe to release here because the view now holds a drawable decoded
                            // from disk, not this bitmap.
                            bm.recycle();

                            // Set only after every step above has succeeded.
                            Session._isNewAvatarSelected = true;

                        } catch (IOException | NullPointerException | OutOfMemoryError e) {
                            Toast.makeText(Session.getAppContext(),
                                    getString(R.string.error_while_add_picture),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);
        setTitle(R.string.app_name);

        // Request any missing permissions
        Session._areAllPermissionsDeclared = checkManifestPermission();
        // Reads id_user
        Session.initIdUser();

        layout_legals = findViewById(R.id.layout_legals);
        layout_ProgresBarWelcome = findViewById(R.id.layout_ProgresBarWelcome);
        email_account = findViewById(R.id.email_account);
        pseudo_account = findViewById(R.id.pseudo_account);

        TextView btn_legals_ok = findViewById(R.id.tv_btn_legals_ok);
        TextView btn_legals_quit = findViewById(R.id.tv_btn_legals_quit);
        TextView btn_legals_access = findViewById(R.id.tv_btn_legals_access);
        civ_avatar = findViewById(R.id.civ_avatar);

        // Reset on each creation, so only a picture picked on this screen instance counts as new.
        Session._isNewAvatarSelected = false;

        btn_legals_ok.setOnClickListener(this);
        btn_legals_quit.setOnClickListener(this);
        btn_legals_access.setOnClickListener(this);
        civ_avatar.setOnClickListener(this);

        // Runs before the watchers are attached, so it does not write back into Session.
        email_account.setText(Session.getIdUser());

        // Init default avatar filename
        Session.initCurrentPictureFolder();
        // Display user CircleImageView
        if (Session.getAvatarFile() != null) {
            Drawable imageDrawable = Drawable.createFromPath(Session.getAvatarFile().getPath());
            civ_avatar.setImageDrawable(imageDrawable);
            civ_avatar.setState(2);
        }

        // Keep the session user id in sync with the typed email
        email_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Session.setIdUser(email_account.getText().toString().trim());
            }
        });

        pseudo_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Session.setPseudoUser(pseudo_account.getText().toString().trim());
            }
        });

        // With the watchers now attached, these calls send the stored values back through
        // setIdUser and setPseudoUser in trimmed form.
        email_account.setText(Session.getIdUser());
        email_account.clearFocus();
        pseudo_account.setText(Session.getPseudoUser());
        pseudo_account.clearFocus();

        // Read previous session legals acceptance
        Session.initLegals();

        // The form is shown when the legals were never accepted or no id is stored, even if
        // acceptance was saved earlier.
        if (!Session._isLegalsAcccepted
                || Session.getIdUser().equals("")) {
            layout_ProgresBarWelcome.setVisibility(View.GONE);
            layout_legals.setVisibility(View.VISIBLE);
        } else {
            // Wellcome screen
            layout_ProgresBarWelcome.setVisibility(View.VISIBLE);
            layout_legals.setVisibility(View.GONE);
            /* Execute AppLauncher in background */
            // (If not already running and got all required permission )
            if (Session._areAllPermissionsDeclared
                    && (!AppLoader.getInstance().isInProgress())) {
                AppLoader.getInstance().startTask();
                AppLoader.getInstance().setObserver(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.tv_btn_legals_ok) {
            CheckBox checkBoxAgreeLegals = findViewById(R.id.checkBoxAgreeLegals);

            // By precaution, does it empty?
            if (Session.getIdUser().isEmpty()) {
                Toast.makeText(Session.getAppContext(),
                        R.string.warning_email_not_defined,
                        Toast.LENGTH_LONG).show();
            }
            // A correct email ?
            if (!Session.getIdUser().contains("@")) {
                Toast.makeText(Session.getAppContext(),
                        R.string.warning_email_not_defined,
                        Toast.LENGTH_LONG)
                        .show();
            } else
                // By precaution, does it empty?
                if (Session.getPseudoUser().isEmpty()) {
                    Toast.makeText(Session.getAppContext(),
                            R.string.warning_pseudo_not_defined,
                            Toast.LENGTH_LONG).show();
                }
            // Agree legals notice ?
                else
                    if (checkBoxAgreeLegals.isChecked()) {
                        layout_ProgresBarWelcome.setVisibility(View.VISIBLE);
                        layout_legals.setVisibility(View.GONE);

                        // Sets both the flag that onAppLoaderDone reads and the value passed to
                        // Session.setLegalsAcceptance.
                        Session._isLegalsAcccepted = true;
                        Session.setLegalsAcceptance(true);
                        /* Execute AppLauncher in background */
                        // (If not already running and got all required permission )
                        if (Session._areAllPermissionsDeclared
                                && (!AppLoader.getInstance().isInProgress())) {
                            AppLoader.getInstance().startTask();
                            AppLoader.getInstance().setObserver(this);
                        }
                    } else {
                        Toast.makeText(Session.getAppContext(),
                                R.string.warning_legals,
                                Toast.LENGTH_LONG).show();
                    }
        } else if (id == R.id.tv_btn_legals_quit) {
            finish();
        } else if (id == R.id.civ_avatar) {
            // Open gallery
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            selectPictureCloudLauncher.launch(intent);
        } else if (id == R.id.tv_btn_legals_access) {
            Intent myIntent = new Intent(this, LegalsActivity.class);
            startActivity(myIntent);
        }
    }

    @Override
    public void onAppLoaderDone(boolean isError) {
        // Verify the picture folder is available
        if (!Session.initCurrentPictureFolder()) {

            AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder.setIcon(R.drawable.ic_launcher);
            alertDialogBuilder.setTitle(getString(R.string.app_name));
            alertDialogBuilder
                    .setMessage(R.string.sdcard_missing)
                    .setCancelable(false)
                    .setPositiveButton(R.string.quit, (dialog, id) -> {
                        // Terminate current activity
                        dialog.dismiss();
                        finish();
                    })
                    .create()
                    .show();
        } else
            // Verify required permissions are declared
            if (!Session._areAllPermissionsDeclared) {
                finish();
            } else
                // Start App
                if (Session._isLegalsAcccepted) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode and the result arrays are ignored; the three permissions are queried again
        // directly, so a partial grant shows the toast and the loader stays stopped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            int writeStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);

            if (writeStoragePermission == PackageManager.PERMISSION_GRANTED
                    && readStoragePermission == PackageManager.PERMISSION_GRANTED
                    && cameraPermission == PackageManager.PERMISSION_GRANTED) {
                Session._areAllPermissionsDeclared = true;
                // Execute AppLauncher in background
                if (!AppLoader.getInstance().isInProgress()) {
                    AppLoader.getInstance().startTask();
                    AppLoader.getInstance().setObserver(this);
                }
            } else {
                Toast.makeText(Session.getAppContext(),
                        getString(R.string.please_accept_all_permission),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Collects whichever of the three permissions are not granted and requests them in one call;
     * returns true only when none are missing or the SDK is older than M, where runtime requests
     * do not exist.
     */
    private boolean checkManifestPermission() {
        boolean isValid = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsToRequest = new ArrayList<>();

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(Manifest.permission.CAMERA);
            }

            if (!permissionsToRequest.isEmpty()) {
                requestPermissions(
                        permissionsToRequest.toArray(new String[0]),
                        1);
            } else {
                isValid = true;
            }
        } else {
            isValid = true;
        }
        return isValid;
    }
}
