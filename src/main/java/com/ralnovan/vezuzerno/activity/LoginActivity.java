/*
 * Hosts the sign-in screen. onCreate shows LoginFragment in frame1 and adds a toolbar whose up
 * button acts as back. saveAccount registers the account with AccountManager, stores its token,
 * answers the account authenticator when that started this screen, and then moves on to
 * MainActivity. authenticatorResponse is read from the launching intent in onCreate, so
 * saveAccount depends on onCreate having run first.
 */
package com.ralnovan.vezuzerno.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnovan.vezuzerno.MainActivity;
import com.ralnovan.vezuzerno.R;
import com.ralnovan.vezuzerno.login.LoginFragment;

public class LoginActivity extends AppCompatActivity {
    // Set when the account authenticator opened this screen to add an account.
    private AccountAuthenticatorResponse authenticatorResponse;

    private void setupToolbar() {
        // The toolbar is inserted only if the window has an action_bar_root container, while the
        // up button is enabled whenever a support action bar exists.
        final ViewGroup actionBarRoot = (ViewGroup) findViewById(R.id.action_bar_root);

        if (actionBarRoot != null) {
            final LayoutInflater inflater = getLayoutInflater();
            final View toolbarContainer = inflater.inflate(R.layout.toolbar, actionBarRoot, false);
            // Index 0 puts the toolbar above the existing content of that root.
            actionBarRoot.addView(toolbarContainer, 0);

            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            final TextView toolbar_title = (TextView) toolbar.findViewById(R.id.toolbar_title);
            // The title is copied into the custom toolbar_title view and the built-in title is
            // hidden, so it does not appear twice.
            toolbar_title.setText(toolbar.getTitle());
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        ActionBar actionbar = getSupportActionBar();

        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * addAccountExplicitly returns false when the account could not be added, for example when it
     * already exists. RESULT_OK is set in both cases with the data as the result's extras, then the
     * main screen opens and this activity finishes.
     */
    public void saveAccount(Account account, String password, String authToken) {
        final AccountManager am = AccountManager.get(this);
        final Bundle data = new Bundle();

        boolean result = am.addAccountExplicitly(account, password, new Bundle());

        if (result) {
            data.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            data.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            data.putString(AccountManager.KEY_AUTHTOKEN, authToken);

            // The token is stored with the account type as its token type, so
            // ElegionAccountAuthenticator.getAuthToken finds it through peekAuthToken only when
            // asked for that same type.
            am.setAuthToken(account, account.type, authToken);
        } else data.putString(AccountManager.KEY_ERROR_MESSAGE, getString(R.string.account_already_exists));

        // The account authenticator's caller gets the same data as its answer.
        if (authenticatorResponse != null) {
            authenticatorResponse.onResult(data);
        }

        setResult(RESULT_OK, new Intent().putExtras(data));

        final Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ac_single_frame);
        authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        // After a recreation the FragmentManager restores the fragment itself; replacing it again
        // would throw away that state for a new LoginFragment.
        if (savedInstanceState == null) {
            // Прикрепляем к Activity начальный фрагмент.
            getFragmentManager().beginTransaction().replace(R.id.frame1, new LoginFragment()).commit();
        }
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back, returning to whatever screen lies below.
                onBackPressed();
                result = true;
                break;
            default:
                // Returning false leaves the item to other handlers.
                result = false;
                break;
        }

        return result;
    }
}
