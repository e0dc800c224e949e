/*
 * Declares how the app finds its mail accounts by id, address or role, and how it writes back an
 * account's extra data, photo key and receiving host auth.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;

import java.util.List;

/**
 * The app's mail accounts.
 */
public interface AccountRepository {
    AccountEntity getAccount(long id);

    AccountEntity getAccount(String emailAddress);

    AccountEntity getDefaultAccount();

    /**
     * Returns only the default account's id as a primitive long, where getDefaultAccount returns
     * the whole entity.
     */
    long getDefaultAccountId();

    /**
     * The account the workspace was registered with.
     */
    AccountEntity getWorkspaceAccount();

    AccountEntity getWorkspaceAccountOrNull();

    /**
     * The account a restricted (managed) app signs in with.
     */
    AccountEntity getRestrictAccount();

    AccountEntity createEmptyAccount();

    /**
     * The owner of a shared mailbox, or null for an account of its own.
     */
    AccountEntity findOwnerAccount(AccountEntity account);

    /**
     * The accounts registered with NFAL.
     */
    List<AccountEntity> findNFALAccounts();

    HostAuthEntity getOrCreateHostAuthRecv(AccountEntity account);

    void updateAccountExtraData(AccountEntity account);

    void updatePhotoKey(AccountEntity account, String photoKey);
}
