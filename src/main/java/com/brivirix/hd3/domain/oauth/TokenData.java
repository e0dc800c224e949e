/*
 * Wraps a single TokenType, fixed at construction and read back through getType, with no other
 * state.
 */
package com.brivirix.hd3.domain.oauth;

/**
 * The kind of provider token an account holds.
 */
public class TokenData {
    private final TokenType type;

    public TokenData(TokenType type) {
        this.type = type;
    }

    public TokenType getType() {
        return type;
    }
}
