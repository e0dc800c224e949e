/*
 * Refreshes the OAuth token packed in an NFALPackedString when it is forced or close to expiry,
 * and stores the outcome through HostAuthRepository. update() parses the provider expiry as epoch
 * seconds, subtracts the current time, and compares the result with a 30-minute threshold. It then
 * resolves the account, using the owner account when one is set, and picks a Graph or provider
 * refresh service from the token type. A Graph result is saved as a GraphToken, and any other
 * result rewrites the packed string. A failure records the exception message as the host's token
 * error.
 */
package com.brivirix.service.api;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.GraphToken;
import com.brivirix.hd3.domain.oauth.AuthenticationResult;
import com.brivirix.hd3.domain.oauth.TokenData;
import com.brivirix.hd3.domain.oauth.TokenType;
import com.brivirix.hd3.domain.oauth.schema.NFALPackedString;
import com.brivirix.hd3.domain.oauth.updater.ITokenUpdater;
import com.brivirix.hd3.domain.oauth.updater.NxAuthTokenUpdater;
import com.brivirix.hd3.domain.platform.cypher.SecureString;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.service.api.graph.NFALRefreshProviderGraphTokenService;
import com.brivirix.service.api.graph.NFALRefreshProviderTokenService;
import timber.log.Timber;

public class NFALTokenUpdater implements ITokenUpdater {
    private final long accountId;
    private final NFALPackedString auth;
    private final long hostAuthId;
    private final TokenData tokenData;
    private final boolean force;

    private final HostAuthRepository hostAuthRepo;
    private final AccountRepository accountRepo;
    private final String emailAddress;
    private final Context context;
    private final DomainFactory factory;

    /**
     * Refresh threshold in seconds: a token with fewer than 1800 seconds left is renewed.
     */
    private static final long MINIMUM_TOKEN_TTL_SEC = 1800L;
    private static final String TAG = "OAUTH";

    public NFALTokenUpdater(final Context context, final DomainFactory factory,
                            final NFALPackedString auth, final String emailAddress, final long hostAuthId,
                            final long accountId, final TokenData tokenData, final boolean force) {
        this.context = context;
        this.auth = auth;
        this.factory = factory;
        this.hostAuthId = hostAuthId;
        // Both repositories are taken from the factory once here and reused by every update()
        // call.
        this.hostAuthRepo = factory.getHostAuthRepository();
        this.accountRepo = factory.getAccountRepository();
        this.emailAddress = emailAddress;
        this.accountId = accountId;
        this.force = force;
        this.tokenData = tokenData;
    }


    @Override
    public NxAuthTokenUpdater.Result update() {
        NxAuthTokenUpdater.Result result = null;
        final String expire = auth.getProviderExpire();
        // The expiry is read as epoch seconds, so the current time is divided into seconds; for
        // example, an expiry 1000 seconds away gives a ttl of 1000, which is below 1800 and
        // triggers a refresh.
        final long ttl = untilExpire(expire, System.currentTimeMillis() / 1000);
        if (!force && !isTokenUpdateNeeded(ttl)) {
            Timber.tag(TAG).v("[%s] bypass the token refreshing. ttl=%d ms", emailAddress, ttl);
        } else {
            AccountEntity entity = accountRepo.getAccount(accountId);
            if (entity == null) {
                Timber.tag(TAG).w("Not account found!!!!");
                return null;
            }

            // A positive owner key means the credentials belong to the owning account, so the
            // refresh runs against that entity instead.
            if (entity.getOwnerAccountKey() > 0L) {
                entity = accountRepo.getAccount(entity.getOwnerAccountKey());
            }

            NFALBaseGraphService<?, AuthenticationResult> requester = null;
            if (tokenData.getType() == TokenType.MSGraph) {
                requester = new NFALRefreshProviderGraphTokenService(entity, factory);
            } else {
                requester = new NFALRefreshProviderTokenService(entity, factory);
            }

            try {
                AuthenticationResult refreshResult = requester.invoke(null);
                // The branch follows the type of the returned result, not the tokenData type that
                // chose the requester.
                if (refreshResult.mType == TokenType.MSGraph) {
                    GraphToken graphToken = new GraphToken(refreshResult.mAccessToken,
                            refreshResult.mExpiresInSeconds);
                    hostAuthRepo.updateGraphToken(hostAuthId, graphToken);
                } else {
                    // The packed auth string gets the new expires-in value, and the same
                    // SecureString is both returned and persisted.
                    SecureString updateAuth = SecureStringKt.toSecureString(
                            NFALPackedString.updateRefreshToken(auth.getString(),
                                    String.valueOf(refreshResult.mExpiresInSeconds))
                    );
                    result = new NxAuthTokenUpdater.Result(updateAuth, refreshResult.mAccessToken);
                    hostAuthRepo.updateToken(hostAuthId, updateAuth, refreshResult.mAccessToken, null);
                }

                Timber.tag(TAG).i("provideToken updated %s [%s]", emailAddress, refreshResult.mType);
            } catch (Exception e) {
                // A null exception message is stored as "unknown", so the error column always
                // receives text.
                final String errPhrase = e.getMessage() == null ? "unknown" : e.getMessage();
                hostAuthRepo.updateTokenError(hostAuthId, errPhrase);
                Timber.tag(TAG).wtf(e, "failed to update a token [%s]\n", emailAddress);
            }
        }

        return result;
    }

    /**
     * 현재 토큰의 만료 시간을 확인하여 업데이트 여부를 처리한다.
     */
    private boolean isTokenUpdateNeeded(final long remainedTTL) {
        // This is also true for a negative ttl (already expired) and for the 0 that untilExpire
        // returns on a parse failure.
        return MINIMUM_TOKEN_TTL_SEC > remainedTTL;
    }

    /**
     * Returns the seconds remaining until expiry, which are negative once the token has expired;
     * an unparsable value leaves 0, which counts as due for refresh.
     */
    private long untilExpire(final String expireOn, final long currentTime) {
        long ex = 0L;

        try {
            ex = Long.parseLong(expireOn) - currentTime;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ex;
    }

}
