/*
 * A layer handle that holds no state and whose release call has no effect.
 */
package jp.ralrerel.musashi;

class Layer {
    void release() {
    }
}
