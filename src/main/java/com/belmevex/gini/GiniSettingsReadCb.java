/*
 * Completion callback for background settings or info loads, carrying no data.
 */
package com.belmevex.gini;

interface GiniSettingsReadCb {
    void readOk();
    void readFailed();
}
