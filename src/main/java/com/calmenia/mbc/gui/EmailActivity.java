/*
 * Builds a prefilled buy, sell or exchange email about one catalog object from intent extras, lets
 * the user edit the title and body, and sends it by SMTP after a confirmation. onCreate reads
 * names, addresses and twelve per-tier counts. The sums of those counts decide which sections
 * appear and how they are joined, and the result is written into two EditText fields. The options
 * menu checks connectivity and the addresses, then asks for confirmation. sendEmail then reads the
 * fields' current text on a background thread and reports the outcome on the UI thread.
 */
package com.calmenia.mbc.gui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calmenia.mbc.R;
import com.calmenia.mbc.utils.GMailSender;
import com.calmenia.mbc.utils.Utils;

import java.util.Objects;

public class EmailActivity extends AppCompatActivity {

    private EditText edt_title;
    private EditText edt_message;

    /**
     * These are kept as fields because the menu handler and sendEmail read them after onCreate
     * ends. Both addresses must contain '@' before the confirmation dialog can open.
     */
    String sEmailSender;
    String sPseudoRecipient;
    String sEmailRecipient;
    String sPseudoSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        sEmailSender = getIntent().getStringExtra("com.calmenia.mbc.EMAIL_SENDER");
        sPseudoSender = getIntent().getStringExtra("com.calmenia.mbc.PSEUDO_SENDER");

        sEmailRecipient = getIntent().getStringExtra("com.calmenia.mbc.EMAIL_RECIPIENT");
        sPseudoRecipient = getIntent().getStringExtra("com.calmenia.mbc.PSEUDO_RECIPIENT");
        String catalog_name = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_CATALOG_NAME");
        String sublevel_name = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_SUBLEVEL_NAME");
        String object_name = getIntent().getStringExtra("com.calmenia.mbc.MESSAGE_OBJECT_NAME");

        // Each of the twelve count extras must be present and hold decimal integer text. A missing
        // one makes requireNonNull throw NullPointerException, and a malformed one makes parseInt
        // throw NumberFormatException; either aborts onCreate. Suffixes t1 to t4 pick the tier
        // whose label is Session.arrays_prices_names[0] to [3].
        int nb_to_buy_t1 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T1")));
        int nb_to_buy_t2 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T2")));
        int nb_to_buy_t3 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T3")));
        int nb_to_buy_t4 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_BUY_T4")));
        int nb_to_sold_t1 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T1")));
        int nb_to_sold_t2 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T2")));
        int nb_to_sold_t3 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T3")));
        int nb_to_sold_t4 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_SOLD_T4")));
        int nb_to_exchange_t1 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T1")));
        int nb_to_exchange_t2 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T2")));
        int nb_to_exchange_t3 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T3")));
        int nb_to_exchange_t4 = Integer.parseInt(Objects.requireNonNull(getIntent().getStringExtra("com.calmenia.mbc.NB_TO_EXCHANGE_T4")));

        // Prices stay as text; they are parsed later only to decide whether to print them.
        String sPriceToBuy = getIntent().getStringExtra("com.calmenia.mbc.PRICE_TO_BUY");
        String sPriceToSold = getIntent().getStringExtra("com.calmenia.mbc.PRICE_TO_SOLD");

        String mbc_end_line = getString(R.string.end_line);
        String mbc = getString(R.string.app_name);

        // The prefix "app name - " is written once, by the first of buy, sell or exchange whose
        // sum is positive; later kinds are joined with '/'. Example: buy 1, sell 0, exchange 2
        // gives app name - email_buy/email_exchange, then " catalog / sublevel / object". If every
        // sum is 0, the title is only that path with a leading space.
        String sTitle = "";
        if (nb_to_buy_t1 + nb_to_buy_t2 + nb_to_buy_t3 + nb_to_buy_t4 > 0) {
            sTitle = mbc + " - " + getString(R.string.email_buy);
        }
        if (nb_to_sold_t1 + nb_to_sold_t2 + nb_to_sold_t3 + nb_to_sold_t4 > 0) {
            if (!sTitle.isEmpty())
                sTitle += "/";
            else
                sTitle += mbc + " - ";
            sTitle += getString(R.string.email_sell);
        }
        if (nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 + nb_to_exchange_t4 > 0) {
            if (!sTitle.isEmpty())
                sTitle += "/";
            else
                sTitle += mbc + " - ";
            sTitle += getString(R.string.email_exchange);
        }
        sTitle += " " + catalog_name + " / " + sublevel_name + " / " + object_name;

        String sMessage = "";

        // The body opens with a greeting naming the recipient's pseudo, a blank line, and the
        // intro sentence that names the app.
        sMessage += getString(R.string.email_hello, sPseudoRecipient);
        sMessage += mbc_end_line;
        sMessage += mbc_end_line;
        sMessage += getString(R.string.email_i_send_you, mbc);

        // true once a previous section (buy, then sell) has been written
        boolean bSectionWritten = false;

        // Buy gets its own line starting with "- " only when sell or exchange is also present.
        // When buy is the only kind, it continues the intro sentence after a space, lowercased.
        // The single & evaluates both sides, but with plain booleans it gives the same result as
        // &&.
        if ((((nb_to_sold_t1 + nb_to_sold_t2 + nb_to_sold_t3 + nb_to_sold_t4) > 0) || ((nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 + nb_to_exchange_t4) > 0)) & ((nb_to_buy_t1 + nb_to_buy_t2 + nb_to_buy_t3 + nb_to_buy_t4) > 0)) {
            sMessage += mbc_end_line;
            sMessage += "- ";
            sMessage += getString(R.string.email_to_buy);
            bSectionWritten = true;
        } else if ((nb_to_buy_t1 + nb_to_buy_t2 + nb_to_buy_t3 + nb_to_buy_t4) > 0) {
            sMessage += " ";
            sMessage += getString(R.string.email_to_buy).toLowerCase();
            bSectionWritten = true;
        }

        // At this point bSectionWritten is true only when the buy sum is positive, so this block
        // writes the buy details: the object path and a parenthesised list of tiers.
        if (bSectionWritten) {
            sMessage += " ";
            sMessage += catalog_name + " / " + sublevel_name + " / " + object_name;
            sMessage += " (";
            // A comma goes before a tier only when some earlier tier is non-zero, so zero tiers
            // drop out without stray separators. Example: t1=0, t2=2, t3=0, t4=1 gives "(2 <label
            // at index 1>, 1 <label at index 3>)".
            if (nb_to_buy_t1 > 0) {
                sMessage += nb_to_buy_t1 + " " + Session.arrays_prices_names[0];
            }
            if (nb_to_buy_t2 > 0) {
                if (nb_to_buy_t1 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_buy_t2 + " " + Session.arrays_prices_names[1];
            }
            if (nb_to_buy_t3 > 0) {
                if (nb_to_buy_t1 + nb_to_buy_t2 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_buy_t3 + " " + Session.arrays_prices_names[2];
            }
            if (nb_to_buy_t4 > 0) {
                if (nb_to_buy_t1 + nb_to_buy_t2 + nb_to_buy_t3 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_buy_t4 + " " + Session.arrays_prices_names[3];
            }
            sMessage += ")";

            // Commas become dots so that "12,5" parses to 12.5; unparsable text leaves price at 0.
            // The price is printed only when it is positive, using the text as entered plus '€',
            // so this example prints "12,5€".
            double price = 0;
            try {
                price = Double.parseDouble(sPriceToBuy.replace(",", "."));
            } catch (Exception e) {
            }
            if (!sPriceToBuy.isEmpty() && price>0) {
                sMessage += " ";
                sMessage += getString(R.string.email_for_price);
                sMessage += " ";
                sMessage += sPriceToBuy + "€";
            }
            sMessage += ".";
            bSectionWritten = true;
        }


        // Sell starts its own "- " line when buy was written or exchange also follows. When sell
        // is the only kind, it continues the intro sentence, lowercased. Example: sell and
        // exchange with no buy gives "- " lines for both.
        if ((bSectionWritten || ((nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 + nb_to_exchange_t4) > 0)) && ((nb_to_sold_t1 + nb_to_sold_t2 + nb_to_sold_t3 + nb_to_sold_t4) > 0)) {
            sMessage += mbc_end_line;
            sMessage += "- ";
            sMessage += getString(R.string.email_to_sell);
        } else if ((nb_to_sold_t1 + nb_to_sold_t2 + nb_to_sold_t3 + nb_to_sold_t4) > 0) {
            sMessage += " ";
            sMessage += getString(R.string.email_to_sell).toLowerCase();
        }

        // This mirrors the buy block: the same path, the same comma rule for tiers, and the same
        // positive-price rule applied to sPriceToSold.
        if ((nb_to_sold_t1 + nb_to_sold_t2 + nb_to_sold_t3 + nb_to_sold_t4) > 0) {
            sMessage += " ";
            sMessage += catalog_name + " / " + sublevel_name + " / " + object_name;
            sMessage += " (";
            if (nb_to_sold_t1 > 0) {
                sMessage += nb_to_sold_t1 + " " + Session.arrays_prices_names[0];
            }
            if (nb_to_sold_t2 > 0) {
                if (nb_to_sold_t1 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_sold_t2 + " " + Session.arrays_prices_names[1];
            }
            if (nb_to_sold_t3 > 0) {
                if (nb_to_sold_t1 + nb_to_sold_t2 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_sold_t3 + " " + Session.arrays_prices_names[2];
            }
            if (nb_to_sold_t4 > 0) {
                if (nb_to_sold_t1 + nb_to_sold_t2 + nb_to_sold_t3 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_sold_t4 + " " + Session.arrays_prices_names[3];
            }
            sMessage += ")";

            double price = 0;
            try {
                price = Double.parseDouble(sPriceToSold.replace(",", "."));
            } catch (Exception e) {
            }
            if (!sPriceToSold.isEmpty() && price>0) {
                sMessage += " ";
                sMessage += getString(R.string.email_for_price);
                sMessage += " ";
                sMessage += sPriceToSold + "€";
            }
            sMessage += ".";
            // Marks that a section exists, so that exchange, if present, starts a new "- " line.
            bSectionWritten = true;
        }

        // Exchange is inline and lowercased only when it is the only kind; bSectionWritten is true
        // after either buy or sell output.
        if (bSectionWritten && ((nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 + nb_to_exchange_t4) > 0)) {
            sMessage += mbc_end_line;
            sMessage += "- ";
            sMessage += getString(R.string.email_to_exchange);
        } else if ((nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 + nb_to_exchange_t4) > 0) {
            sMessage += " ";
            sMessage += getString(R.string.email_to_exchange).toLowerCase();
        }

        if ((nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 + nb_to_exchange_t4) > 0) {
            sMessage += " ";
            sMessage += catalog_name + " / " + sublevel_name + " / " + object_name;
            sMessage += " (";
            if (nb_to_exchange_t1 > 0) {
                sMessage += nb_to_exchange_t1 + " " + Session.arrays_prices_names[0];
            }
            if (nb_to_exchange_t2 > 0) {
                if (nb_to_exchange_t1 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_exchange_t2 + " " + Session.arrays_prices_names[1];
            }
            if (nb_to_exchange_t3 > 0) {
                if (nb_to_exchange_t1 + nb_to_exchange_t2 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_exchange_t3 + " " + Session.arrays_prices_names[2];
            }
            if (nb_to_exchange_t4 > 0) {
                if (nb_to_exchange_t1 + nb_to_exchange_t2 + nb_to_exchange_t3 > 0) {
                    sMessage += ", ";
                }
                sMessage += nb_to_exchange_t4 + " " + Session.arrays_prices_names[3];
            }
            // Exchange has no price, so its tier list closes with the parenthesis and full stop
            // together.
            sMessage += ").";
        }

        // The closing is a blank line, the thanks line, then a signature of the sender's pseudo
        // and address.
        sMessage += mbc_end_line;
        sMessage += mbc_end_line;
        sMessage += getString(R.string.email_thank_you);
        sMessage += mbc_end_line;
        sMessage += sPseudoSender + " / " + sEmailSender;

        // The screen title is the generic contact string, and the recipient's pseudo goes in the
        // subtitle.
        setTitle(getString(R.string.contact));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setElevation(2);
            actionBar.setSubtitle(sPseudoRecipient);
        }

        edt_title = findViewById(R.id.edt_title);
        edt_message = findViewById(R.id.edt_message);
        // The generated text is only a starting point: both fields stay editable, and sendEmail
        // reads their contents at send time, so the user's edits are what go out.
        edt_title.setText(sTitle);
        edt_message.setText(sMessage);

    }

    // force the Menu.Up button to work
    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to the previous screen with nothing sent.
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inf = getMenuInflater();

        inf.inflate(R.menu.email_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send_email_id:
                // These two warnings are independent and do not stop the flow; the guard below
                // decides. A recipient address without '@' shows no toast but still keeps the
                // dialog from opening.
                if (!Utils.isOnline()) {
                    String toastMessage = getString(R.string.internet_not_available);
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                }

                if (!sEmailSender.contains("@")) {
                    String toastMessage = getString(R.string.warning_user_email_not_valid);
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                }

                if (Utils.isOnline() && sEmailRecipient.contains("@") && sEmailSender.contains("@")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setIcon(R.drawable.ic_launcher);
                    builder.setTitle(getString(R.string.app_name));
                    builder.setMessage(getString(R.string.email_confirm, sPseudoRecipient));
                    // Because the dialog is not cancelable, back or an outside tap cannot dismiss
                    // it; the user must pick yes or no.
                    builder.setCancelable(false);
                    String yes = getString(R.string.yes);
                    // sendEmail shows the outcome once the background send has ended.
                    builder.setPositiveButton(yes, (dialog, which) -> {
                        dialog.dismiss();
                        sendEmail();
                    });
                    String no = getString(R.string.no);
                    builder.setNegativeButton(no, (dialog, which) -> dialog.dismiss());
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // The send item is reported as handled even when the checks kept the dialog from opening.
        return true;
    }

    public void sendEmail() {
        // The send runs off the main thread because Android refuses network I/O on it. The same
        // title and body go out twice; the second call puts sEmailSender where the first put
        // sEmailRecipient. Both calls share one try, so if the first throws, the second is
        // skipped. Only when both are sent does the success toast show and the screen close; a
        // failure keeps the screen, and the message, for another try.
        Thread t = new Thread(() -> {
            try {
                GMailSender sender = new GMailSender("noreply@mbc.example", "YOUR_SMTP_PASSWORD");
                sender.sendMail(edt_title.getText().toString(),
                        edt_message.getText().toString(),
                        sEmailSender,
                        sEmailRecipient);
                sender.sendMail(edt_title.getText().toString(),
                        edt_message.getText().toString(),
                        "noreply@mbc.example",
                        sEmailSender);
                // Toasts and finish must run on the main thread, so the worker posts them with
                // runOnUiThread.
                runOnUiThread(() -> {
                    String toastMessage = getString(R.string.email_sent_to_recipient, sPseudoRecipient);
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (Exception e) {
                // An exception from either send lands here; the failure toast names the recipient
                // by pseudo.
                Log.e("SendMail", e.getMessage(), e);
                runOnUiThread(() -> {
                    String toastMessage = getString(R.string.email_not_sent_to_recipient, sPseudoRecipient);
                    Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
                });
            }

        });
        t.start();

    }

}
