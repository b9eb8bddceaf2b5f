/*
 * Implements the account authenticator that the bound service exposes. addAccount and getAuthToken
 * point the caller to LoginActivity when user input is needed, passing the
 * AccountAuthenticatorResponse in the intent so LoginActivity can answer the caller itself.
 * Otherwise getAuthToken returns a cached token, or one got by logging in again with the stored
 * password. The other operations return null.
 */
package com.ralnovan.vezuzerno.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnovan.vezuzerno.activity.LoginActivity;
import com.ralnovan.vezuzerno.api.LoginLoader;

public class ElegionAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public ElegionAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] features, Bundle options) {
        // The requested account type goes under the EXTRA_TOKEN_TYPE key, next to the response
        // that LoginActivity answers through.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("com.ralnovan.elegion.EXTRA_TOKEN_TYPE", accountType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        if (options != null) {
            // Caller options go in first, so a KEY_INTENT inside them is replaced by the one put
            // next.
            bundle.putAll(options);
        }
        // A bundle holding KEY_INTENT tells AccountManager to start that activity instead of
        // returning a result.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        final Bundle resultBundle = new Bundle();
        final AccountManager am = AccountManager.get(context.getApplicationContext());

        // The cached token is tried first; a missing or empty one falls through to logging in with
        // the saved password.
        String authToken = am.peekAuthToken(account, authTokenType);

        if (TextUtils.isEmpty(authToken)) {
            final String password = am.getPassword(account);
            if (!TextUtils.isEmpty(password)) {
                // The login call runs inline, so the caller of getAuthToken waits for it to
                // finish.
                authToken = LoginLoader.login(context, account.name, password);
            }
        }

        if (!TextUtils.isEmpty(authToken)) {
            resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            resultBundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        } else {
            // With no token and no usable password, the caller gets LoginActivity to start, with
            // the token type under the same extra key that addAccount uses.
            final Intent intent = new Intent(context, LoginActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            intent.putExtra("com.ralnovan.elegion.EXTRA_TOKEN_TYPE", authTokenType);
            Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
        return resultBundle;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        return null;
    }
}
