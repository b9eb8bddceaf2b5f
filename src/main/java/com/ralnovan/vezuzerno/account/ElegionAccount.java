/*
 * An Account with the given name and one fixed type string.
 */
package com.ralnovan.vezuzerno.account;

import android.accounts.Account;

public class ElegionAccount extends Account {

    public ElegionAccount(String name) {
        super(name, "com.ralnovan.elegion");
    }
}
