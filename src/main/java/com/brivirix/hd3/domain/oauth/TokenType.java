/*
 * Names the two token kinds a TokenData can carry.
 */
package com.brivirix.hd3.domain.oauth;

public enum TokenType {
    OAuth,
    MSGraph,
}
