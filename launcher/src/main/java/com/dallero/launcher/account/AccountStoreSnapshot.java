/*
 * Holds one load result: an active account id, which may be null, and a read-only copy of the
 * account list.
 */
package com.dallero.launcher.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AccountStoreSnapshot {
    private final String activeAccountId;
    private final List<AccountProfile> accounts;

    public AccountStoreSnapshot(String activeAccountId, List<AccountProfile> accounts) {
        this.activeAccountId = activeAccountId;
        // Copying means later changes to the caller's list don't show here, though the profiles
        // themselves stay shared; a null list throws.
        this.accounts = Collections.unmodifiableList(new ArrayList<>(accounts));
    }

    public static AccountStoreSnapshot empty() {
        return new AccountStoreSnapshot(null, Collections.emptyList());
    }

    public String getActiveAccountId() {
        return activeAccountId;
    }

    public List<AccountProfile> getAccounts() {
        return accounts;
    }
}
