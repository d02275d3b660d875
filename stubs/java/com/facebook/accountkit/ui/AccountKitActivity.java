// Stand-in for Facebook Account Kit (a shut-down sign-in service), written from the app's calls alone.
// It checks nothing with any server: the number typed in AccountKitActivity is taken as verified.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;

/**
 * The sign-in screen: a country code, a phone number and a button. The button signs the number
 * in (AccountKit remembers it) and returns RESULT_OK with an AccountKitLoginResult holding an
 * access token under "account_kit_log_in_result"; leaving otherwise returns a cancelled result.
 */
public class AccountKitActivity extends Activity {
    public static final String ACCOUNT_KIT_ACTIVITY_CONFIGURATION = "AccountKitConfiguration";
    private static final String RESULT_KEY = "account_kit_log_in_result";

    public enum ResponseType {
        TOKEN
    }

    public EditText countryCodeView;
    public EditText phoneNumberView;
    public Button submitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED, resultIntent(new AccountKitLoginResult(null)));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        TextView title = new TextView(this);
        title.setText("Sign in with your phone number");
        countryCodeView = field("Country code, e.g. 91");
        phoneNumberView = field("Phone number");
        submitButton = new Button(this);
        submitButton.setId(ViewCompat.generateViewId());
        submitButton.setText("Next");
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        layout.addView(title);
        layout.addView(countryCodeView);
        layout.addView(phoneNumberView);
        layout.addView(submitButton);
        setContentView(layout);
    }

    private EditText field(String hint) {
        EditText field = new EditText(this);
        field.setId(ViewCompat.generateViewId()); // lets the typed text survive a rotation
        field.setHint(hint);
        field.setInputType(InputType.TYPE_CLASS_PHONE);
        return field;
    }

    private void submit() {
        String countryCode = countryCodeView.getText().toString().replaceAll("\\D", "");
        String phoneNumber = phoneNumberView.getText().toString().replaceAll("\\D", "");
        if (countryCode.isEmpty()) {
            countryCodeView.setError("Enter the country code");
        } else if (phoneNumber.isEmpty()) {
            phoneNumberView.setError("Enter the phone number");
        } else {
            AccountKitLoginResult result =
                    new AccountKitLoginResult(AccountKit.logIn(this, countryCode, phoneNumber));
            setResult(RESULT_OK, resultIntent(result));
            finish();
        }
    }

    private static Intent resultIntent(AccountKitLoginResult result) {
        return new Intent().putExtra(RESULT_KEY, result);
    }
}
