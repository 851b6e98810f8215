/*
 * Factory lifecycle states, from None through Initialized and UserAuthorized to connection status.
 */
package com.dravator.paycorptransactlib;

public enum FactoryStateEnum {
    None, Initialized, UserAuthorized, Connected, NotConnected
}
