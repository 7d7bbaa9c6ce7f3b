/*
 * Checks the code locally, builds the check URL, then asks the server on a background task.
 * onPostExecute turns the reply into premium activation and a closed screen, or into a toast while
 * the screen stays open for another try.
 */
package com.calmenia.mbc.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.AsyncTaskExecutor;
import com.calmenia.mbc.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The user enters an activation code; the server (urlCheckActivationCode) checks it for this user
 * and product. An accepted code activates premium, a refused one shows activation_code_refused,
 * and an empty one is refused before any call.
 */
public class EnterActivationCodeActivity extends AppCompatActivity implements View.OnClickListener {

    private EditText editTextActivationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_activation_code);
        setTitle(R.string.activation_code);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        editTextActivationCode = findViewById(R.id.editTextActivationCode);
        findViewById(R.id.textViewActivationCodeOk).setOnClickListener(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Trimmed, so a code of only spaces counts as empty.
        String code = editTextActivationCode.getText().toString().trim();
        if (code.length() == 0) {
            Toast.makeText(this, getString(R.string.activation_code_empty), Toast.LENGTH_LONG).show();
            return;
        }
        if (!Utils.isOnline()) {
            Toast.makeText(this, getString(R.string.internet_not_available), Toast.LENGTH_LONG).show();
            return;
        }
        final String url;
        try {
            // The query from Utils.codeQuery for the folder_catalog value comes first, then the
            // URL encoded code, so "AB 12" travels as "AB+12".
            url = getString(R.string.urlCheckActivationCode) + Utils.codeQuery(getString(R.string.folder_catalog)) + "&code=" + URLEncoder.encode(code, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported in Java, so this branch only logs and gives up the click.
            e.printStackTrace();
            return;
        }
        new AsyncTaskExecutor<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground() {
                // Runs off the main thread; Utils.isAccepted decides from the raw reply.
                return Utils.isAccepted(Utils.callPHP(url));
            }

            @Override
            protected void onPostExecute() {
                // Compared with Boolean.TRUE, so a null result counts as refused.
                if (Boolean.TRUE.equals(resultAsyncTask)) {
                    Session.activatePremium();
                    // The toasts use the application context, which stays valid even if the user
                    // has left this screen before the reply arrives.
                    Toast.makeText(Session.getAppContext(), getString(R.string.premium_version_activated), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(Session.getAppContext(), getString(R.string.activation_code_refused), Toast.LENGTH_LONG).show();
                }
            }
        }.executeAsync();
    }
}
