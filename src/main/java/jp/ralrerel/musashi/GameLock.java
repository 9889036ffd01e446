/*
 * One shared object for threads to synchronize on; it holds no state.
 */
package jp.ralrerel.musashi;

class GameLock {
    static final Object lock = new Object();
}
