/*
 * Registration step in which the user enters the hex code and the registration code and opens the
 * usage and security terms. Its data lives in a RegisterAccountDataWrapper taken from the saved
 * state, else from the intent given through setIntent, else newly created, and saved back in
 * onSaveInstanceState. The hosting activity must implement AccountActionListener: the terms links
 * hand it the wrapper, and Next copies the fields in, marks invalid fields and forwards the
 * wrapper only when its ONLY_USER_DATA validation passes.
 */
package de.weltalor.umd.activity.fragment.register.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.weltalor.umd.R;
import de.weltalor.umd.activity.data.RegisterAccountDataWrapper;
import de.weltalor.umd.activity.util.AccountActionListener;
import de.weltalor.umd.common.Logger;
import de.velrovan.widget.MaterialEditText;

/**
 * The entry of the account data: hex code, registration code and the two terms. It fills a
 * {@link RegisterAccountDataWrapper} and reports to the hosting {@link AccountActionListener}.
 */
public class AccountDataFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays null unless setIntent is called; then onCreateView starts from a new wrapper.
     */
    private Intent intent;

    private RegisterAccountDataWrapper wrapper;

    private MaterialEditText hexCodeField;

    private MaterialEditText registrationCodeField;

    /**
     * @param intent the intent whose "AccountDataWrapper" extra holds the data to start with
     */
    public void setIntent(Intent intent) {
        // Takes effect only when called before onCreateView, which reads the extra there.
        this.intent = intent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.account_registration_data_fragment, container, false);
        hexCodeField = (MaterialEditText) view.findViewById(R.id.hex_code_field);
        registrationCodeField = (MaterialEditText) view.findViewById(R.id.registration_code_field);
        view.findViewById(R.id.use_terms).setOnClickListener(this);
        view.findViewById(R.id.security_terms).setOnClickListener(this);
        view.findViewById(R.id.account_data_next).setOnClickListener(this);

        // a recreated fragment goes on with the data it saved
        wrapper = savedInstanceState != null
                ? (RegisterAccountDataWrapper) savedInstanceState.getParcelable("AccountDataWrapper")
                : intent != null && intent.hasExtra("AccountDataWrapper")
                ? (RegisterAccountDataWrapper) intent.getParcelableExtra("AccountDataWrapper")
                : new RegisterAccountDataWrapper();
        // Terms are set from the app version only for a newly created wrapper on first creation,
        // not after a restore; a failure is only logged so the screen still opens.
        if (savedInstanceState == null && wrapper.isNewlyCreated()) {
            try {
                wrapper.updateTermsFromAppVersion(getContext());
            } catch (Exception e) {
                Logger.warn("AccountDataFragment", e.getMessage(), e);
            }
        }
        // Filling the fields from the wrapper lets restored or passed-in codes show again.
        hexCodeField.setText(wrapper.getHexCode());
        registrationCodeField.setText(wrapper.getRegistrationCode());
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreateView reads back on recreation.
        outState.putParcelable("AccountDataWrapper", wrapper);
    }

    @Override
    public void onClick(View view) {
        // The cast throws ClassCastException when the host activity does not implement
        // AccountActionListener.
        AccountActionListener listener = (AccountActionListener) getActivity();
        if (view.getId() == R.id.use_terms) {
            listener.onUsageTermsRequested(wrapper);
        } else if (view.getId() == R.id.security_terms) {
            listener.onSecurityTermsRequested(wrapper);
        } else if (view.getId() == R.id.account_data_next) {
            wrapper.setHexCode(hexCodeField.getText());
            wrapper.setRegistrationCode(registrationCodeField.getText());
            // A null error clears a message left from an earlier attempt.
            hexCodeField.setError(wrapper.isHexCodeValid() ? null
                    : getString(R.string.account_data_registration_invalid_hex_code));
            registrationCodeField.setError(wrapper.isRegistrationCodeValid() ? null
                    : getString(R.string.account_data_registration_invalid_registration_code));
            // When both codes pass but the full check fails, the remaining cause is taken to be
            // the unaccepted terms and a toast says so; with an invalid code only the field errors
            // show.
            if (wrapper.isValid(RegisterAccountDataWrapper.ValidationMode.ONLY_USER_DATA)) {
                listener.onRegistrationDataReady(wrapper);
            } else if (wrapper.isHexCodeValid() && wrapper.isRegistrationCodeValid()) {
                Toast.makeText(getContext(), R.string.account_data_registration_terms_required, Toast.LENGTH_LONG).show();
            }
        }
    }
}
