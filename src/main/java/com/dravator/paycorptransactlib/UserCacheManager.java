/*
 * Package-private class with no fields or methods, so it holds no cache state.
 */
package com.dravator.paycorptransactlib;

class UserCacheManager {
}
