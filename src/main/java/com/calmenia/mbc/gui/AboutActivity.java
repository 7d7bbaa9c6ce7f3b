/*
 * Shows an about screen with the license state (premium, with an optional validity month, or
 * trial), a warning text kept in Session, and links to the web site, email support, store rating,
 * a collector site, the legal screen and an activation-code request. Each onResume rebuilds the
 * whole view through updateView, so changes in Session appear on return. onClick dispatches on the
 * tapped view's id, and most links first check Utils.isOnline, showing a toast when offline. The
 * activation request runs on the CheckAndSendCode singleton, which reports back through
 * onCheckAndSendCodeDone.
 */
package com.calmenia.mbc.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.task.checkAndSendCode.CheckAndSendCode;
import com.calmenia.mbc.utils.Utils;

import java.util.Date;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener, CheckAndSendCode.Observable {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        setTitle(R.string.more_info);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Home-as-up shows the back arrow, whose tap reaches onSupportNavigateUp.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_HOME_AS_UP);
            actionBar.setElevation(2);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen instead of navigating to a declared parent; returning true marks the
        // up event as handled.
        finish();
        return true;
    }

    @Override
    protected void onResume() {
        // The view is refreshed on every resume, not only in onCreate, so license or warning
        // changes made while another screen was open are shown.
        updateView();
        super.onResume();
    }

    private void updateView() {
        // Get TextViews ids
        TextView tvGetActivationCode = (TextView) findViewById(R.id.tv_get_activation_code);
        TextView tvVersionDate = findViewById(R.id.tv_app_version_date);
        TextView tvPremium = (TextView) findViewById(R.id.tv_premium);
        TextView tvWebSite = findViewById(R.id.tv_web_site);
        TextView tvEmailSupport = findViewById(R.id.tv_email_support);
        TextView tvRating = findViewById(R.id.tv_rating);
        TextView tvWarn = findViewById(R.id.tv_warn);
        TextView tvLogiCollector = findViewById(R.id.tv_logi_collector);
        TextView tvSeparator = findViewById(R.id.tv_separator);
        TextView tvLegals = findViewById(R.id.tv_legals);

        // Put version date
        tvVersionDate.setText(getString(R.string.app_version) + " " + getString(R.string.app_date));

        // premium or not
        String data;
        if (Session.isPremium()) {
            // premium
            tvSeparator.setVisibility(View.GONE);
            tvGetActivationCode.setVisibility(View.VISIBLE);
            tvPremium.setVisibility(View.VISIBLE);
            // A premium session without a validity date shows the plain premium text with no
            // month.
            if (Session.getCodeDateValidity() == null) {
                data = getString(R.string.license_premium);
                tvPremium.setText(data);
            } else {
                // The stored date goes through Utils.removeOneMonth before being formatted as
                // month/year, so the displayed month comes from that result, not from the raw
                // stored date.
                Date codeDateValidity = Utils.removeOneMonth(Session.getCodeDateValidity());
                data = getString(R.string.premium_to_date, DateFormat.format("MM/yyyy", codeDateValidity).toString());
                data = getString(R.string.access_bdd) + " " + data;
                tvPremium.setText(data);
            }
        } else {
            // Version trial
            tvGetActivationCode.setVisibility(View.GONE);
            tvPremium.setVisibility(View.VISIBLE);
            data = getString(R.string.license_trial);
            tvPremium.setText(data);
            // Paypal button ?
            String hasPaypalButton = getString(R.string.has_paypal_button);
            // Only the exact resource value "yes" shows the separator; any other value hides it.
            if (hasPaypalButton.equals("yes")) {
                tvSeparator.setVisibility(View.VISIBLE);
            } else {
                tvSeparator.setVisibility(View.GONE);
            }
        }

        // Rebuild the warning text from its "|"-separated parts
        String[] parts = Session._sWarnNewsInformation.split("\\|");
        // The Session field is overwritten in place, so every later reader, and the next resume's
        // split, sees the rebuilt text. Each "|"-separated part is trimmed and wrapped by the
        // about_endline format before being appended.
        Session._sWarnNewsInformation = "";
        for (String part : parts) {
            Session._sWarnNewsInformation += getString(R.string.about_endline, part.trim());
        }
        // remove new line of the end
        Session._sWarnNewsInformation = Session._sWarnNewsInformation.trim();
        // Runs after both license branches, so an activable code hides the separator whatever
        // those branches chose.
        if (Session.bCodeActivability) {
            tvSeparator.setVisibility(View.GONE);
        }
        if (Session._sWarnNewsInformation != null) {
            // Text that is empty after trimming hides the warning view; any other text is shown as
            // it is.
            if (Session._sWarnNewsInformation.equals("")) {
                tvWarn.setVisibility(View.GONE);
            } else {
                tvWarn.setVisibility(View.VISIBLE);
                tvWarn.setText(Session._sWarnNewsInformation);
            }
        } else {
            tvWarn.setVisibility(View.VISIBLE);
            tvWarn.setText(Session._sWarnNewsInformation);
        }

        // hide Logi collector ?
        String hasImportLogiCollector = getString(R.string.has_import_logi_collector);
        // Only the exact value "no" hides the collector link; otherwise it keeps the visibility
        // given in the layout.
        if (hasImportLogiCollector.equals("no")) {
            tvLogiCollector.setVisibility(View.GONE);
        }

        // texts
        tvWebSite.setText(getString(R.string.web_site));
        String str = getString(R.string.email_support) + "\n" + getString(R.string.email);
        tvEmailSupport.setText(str);

        // listeners
        tvGetActivationCode.setOnClickListener(this);
        // Listeners are set again on each resume; each call replaces the previous listener on that
        // view with this activity.
        tvWebSite.setOnClickListener(this);
        tvEmailSupport.setOnClickListener(this);
        tvRating.setOnClickListener(this);
        tvLogiCollector.setOnClickListener(this);
        tvLegals.setOnClickListener(this);
    }

    public void onClick(View v) {
        String url;
        String app_package_name;
        Intent intent;

        // The branches compare against resource ids with an if chain; an id not matched by any
        // branch does nothing.
        int nId = v.getId();

        if (nId == R.id.tv_web_site) {
            if (Utils.isOnline()) {
                url = getString(R.string.web_mbc);
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                String message = getString(R.string.internet_not_available);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

        } else if (nId == R.id.tv_email_support) {

            if (Utils.isOnline()) {
                Intent i = new Intent(Intent.ACTION_SEND);
                // The recipient must be passed as a String array for EXTRA_EMAIL, and the chooser
                // lets the user pick which app sends the message.
                i.setType("plain/text");
                i.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email)});
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_about) + " / " + getString(R.string.app_name));
                i.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(i, "Send mail..."));
            } else {
                String message = getString(R.string.internet_not_available);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

        } else if (nId == R.id.tv_rating) {

            if (Utils.isOnline()) {
                app_package_name = getPackageName();
                try {
                    // The market scheme targets an installed store app; when no activity can
                    // handle it, the catch opens the web page for the same package id instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app_package_name)));
                }
            } else {
                String message = getString(R.string.internet_not_available);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

        } else if (nId == R.id.tv_logi_collector) {
            if (Utils.isOnline()) {
                url = getString(R.string.web_logicollector);
                Uri uri = Uri.parse(url);
                intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } else {
                String message = getString(R.string.internet_not_available);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        } else if (nId == R.id.tv_legals) {
            // Legal
            intent = new Intent(AboutActivity.this, LegalsActivity.class);
            // The legal screen is local, so unlike the other links it needs no connectivity check.
            startActivity(intent);
        } else if (nId == R.id.tv_get_activation_code) {
            // Get activation code
            if (Utils.isOnline()) {
                // A tap while a request is still running is ignored, so repeated taps do not start
                // a second request; this activity is then set as the observer that receives the
                // result.
                if (!CheckAndSendCode.getInstance().isInProgress()) {
                    CheckAndSendCode.getInstance().startTask();
                    CheckAndSendCode.getInstance().setObserver(this);
                }
            } else {
                String message = getString(R.string.internet_not_available);
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCheckAndSendCodeDone(boolean bResult) {
        if (bResult) {
            // The application context is used for the toast, and the user id is formatted into
            // both messages; true selects the sent-by-email text, false the no-code text.
            Toast.makeText(Session.getAppContext(), Session.getAppContext().getString(R.string.code_send_by_email, Session.getIdUser()), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(Session.getAppContext(), Session.getAppContext().getString(R.string.no_code, Session.getIdUser()), Toast.LENGTH_LONG).show();
        }
    }
}
