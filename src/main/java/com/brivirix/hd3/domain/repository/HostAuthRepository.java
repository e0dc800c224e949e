/*
 * Declares reads and writes of stored server sign-in data, all keyed by host auth id: a Graph
 * token, a new token pair with its error, or an error alone.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.model.GraphToken;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

/**
 * The stored sign-in data of the accounts' servers.
 */
public interface HostAuthRepository {
    HostAuthEntity getHostAuthWithId(long id);

    void updateGraphToken(long hostAuthId, GraphToken graphToken);

    void updateToken(long hostAuthId, SecureString packedAuth, SecureString accessToken, String error);

    void updateTokenError(long hostAuthId, String error);
}
