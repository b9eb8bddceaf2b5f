/*
 * Login screen with a phone-masked login field and a password field. A sign-in click checks both
 * fields, then restarts the auth_token_loader LoginLoader with their current text. A non-empty
 * string from it is saved as the account's token through LoginActivity.saveAccount, and anything
 * else shows an error. The forgot-password link copies the login into a field and runs
 * ResetPasswordTask, which calls requestResetPassword off the UI thread. The sign-in listener is
 * attached in onResume and removed in onPause, so clicks are handled only while the fragment is
 * resumed.
 */
package com.ralnovan.vezuzerno.login;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.account.ElegionAccount;
import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.activity.RegistrationActivity;
import com.ralnovan.vezuzerno.api.LoginLoader;
import com.ralnovan.vezuzerno.drawer.PhoneMaskWatcher;

/**
 * A login screen that offers login via login/password.
 */
public class LoginFragment extends Fragment implements LoaderManager.LoaderCallbacks, View.OnClickListener {


    private TextView errorView;
    private LinearLayout mainLayout;

    protected String login;
    private EditText loginField;


    private Button signInButton;
    private EditText passwordField;
    private ProgressBar progressBar;
    private TextView registrationView;
    private TextView forgotPasswordView;
    /**
     * Written on ResetPasswordTask's background thread and read in its onPostExecute; reset to
     * empty at the start of each request.
     */
    String errorMessage = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_login, container, false);


        loginField = (EditText) rootView.findViewById(R.id.login);
        passwordField = (EditText) rootView.findViewById(R.id.password);


        signInButton = (Button) rootView.findViewById(R.id.btn_sign_in);

        registrationView = (TextView) rootView.findViewById(R.id.tv_registartion);
        registrationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity().getApplicationContext(), RegistrationActivity.class);
                startActivity(intent);
            }
        });
        forgotPasswordView = (TextView) rootView.findViewById(R.id.tv_fogetPasword);
        forgotPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read on the UI thread here, so the background task uses the text without
                // touching the view.
                login = loginField.getText().toString();
                new ResetPasswordTask().execute();
            }
        });

        errorView = (TextView) rootView.findViewById(R.id.textViewerror);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressbarh_view);
        // The mask and the prefilled "+7 (" give the field a fixed four-character start, with the
        // cursor placed after it.
        loginField.addTextChangedListener(new PhoneMaskWatcher("+7 (###) ###-##-##"));
        loginField.setText("+7 (");
        loginField.setSelection(4);

        return rootView;
    }

    private class ResetPasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                errorMessage = "";
                // A LoginLoader with an empty password is used only to request the reset for this
                // login.
                return new LoginLoader(getActivity().getApplicationContext(), login, "").requestResetPassword();
            } catch (Exception e) {
                errorMessage = e.getMessage();
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An exception message is shown first, then any non-empty returned text; only an empty
            // result shows the SMS success text.
            if (!TextUtils.isEmpty(errorMessage)) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(errorMessage);
            } else if (!TextUtils.isEmpty(result)) {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText(result);
            } else {
                errorView.setVisibility(View.VISIBLE);
                errorView.setText("Пароль отправлен в смс!");
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        if ( v == signInButton ) {
            // Empty, or only the "+7 (" prefix the field starts with.
            if (loginField.getText().length() <= 4) {
                loginField.setError(getString(R.string.login));
            } else if (TextUtils.isEmpty(passwordField.getText())) {
                passwordField.setError(getString(R.string.password));
            } else {
                // restartLoader drops any earlier loader with this id, so each click logs in with
                // the fields' current values rather than reusing an earlier result.
                getLoaderManager().restartLoader(R.id.auth_token_loader, null, this);
            }

        }
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        if (id != R.id.auth_token_loader) {
            // unrecognized loader
            return null;
        }
        // The previous error is cleared and progress is shown before the new attempt.
        errorView.setVisibility(View.GONE);
        errorView.setText("");
        progressBar.setVisibility(View.VISIBLE);
        // The login is passed with its mask characters, exactly as shown in the field.
        return new LoginLoader(getActivity().getApplicationContext(), loginField.getText().toString(), passwordField.getText().toString());
    }


    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // handle result
        handleAuthResult(loader, (String) data);
    }
    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onPause() {
        // Detaching the listener while paused keeps a click from starting a loader; onResume
        // attaches it again.
        signInButton.setOnClickListener(null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        signInButton.setOnClickListener(this);
    }

    /**
     * A non-empty result from auth_token_loader is the token stored with the typed login and
     * password. An empty one, or a result from another loader, shows the no-such-account text. The
     * progress bar is hidden in both cases.
     */
    public void handleAuthResult(Loader<String> loader, String result ) {
        if ( loader.getId() == R.id.auth_token_loader && !TextUtils.isEmpty(result) )
            ((LoginActivity) getActivity()).saveAccount(new ElegionAccount(loginField.getText().toString()), passwordField.getText().toString(), result);
        else {
            errorView.setVisibility(View.VISIBLE);
            errorView.setText("Аккаунта с такин логином и паролем не существует!");
        }
        progressBar.setVisibility(View.GONE);
    }

}
