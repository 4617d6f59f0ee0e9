/*
 * Result callback for one characteristic write: success or failure, with no data.
 */
package com.belmevex.gini;

public abstract class GiniWriteCb {
    abstract void writeOk();
    abstract void writeFailed();
}
