/*
 * Fills the form from stored registration values, then checks both fields on each tap of the
 * register button and saves them only when both pass. Preferences.create backs the Registration
 * interface. Each getter takes the text to show when nothing is stored yet, so a first visit shows
 * empty fields.
 */
package com.brisalio.acoustiguidemobile.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.brisalio.acoustiguidemobile.R;
import com.brisalio.util.Preferences;

/**
 * Registration form: the visitor's name and e-mail address, kept on the device.
 */
public class RegisterActivity extends ActivityBase {

    private Registration registration;
    private EditText name;
    private EditText email;
    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_register);

        registration = Preferences.create(Registration.class, this);
        name = (EditText) findViewById(R.id.register_name);
        email = (EditText) findViewById(R.id.register_email);
        message = (TextView) findViewById(R.id.register_message);

        name.setText(registration.getName(""));
        email.setText(registration.getEmail(""));

        findViewById(R.id.register_button).setOnClickListener(v -> register());
    }

    private void register() {
        // Both inputs are trimmed first, so " Ann " is saved as "Ann" and a name of only spaces
        // counts as empty.
        String nameText = name.getText().toString().trim();
        String emailText = email.getText().toString().trim();

        // An empty name or an address the platform pattern rejects shows the invalid message and
        // leaves the stored values untouched.
        if (TextUtils.isEmpty(nameText) || !Patterns.EMAIL_ADDRESS.matcher(emailText).matches()) {
            message.setText(R.string.register_invalid);
            return;
        }

        // Both values are written only after both checks pass, so one is never saved without the
        // other.
        registration.setName(nameText);
        registration.setEmail(emailText);
        message.setText(R.string.register_done);
    }

    interface Registration {
        String getName(String defaultValue);
        void setName(String value);
        String getEmail(String defaultValue);
        void setEmail(String value);
    }
}
