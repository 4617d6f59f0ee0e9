/*
 * Result callback for one characteristic read: the bytes on success, or failure.
 */
package com.belmevex.gini;

public abstract class GiniReadCb {
    abstract void readOk(byte[] data);
    abstract void readFailed();
}
