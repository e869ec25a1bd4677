/*
 * Holds no state or logic; the account screen only requests it.
 */
package com.belsatro.ui.account;

import androidx.lifecycle.ViewModel;

public class AccountViewModel extends ViewModel {

    public AccountViewModel() {
    }
}
