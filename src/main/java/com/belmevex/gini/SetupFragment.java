/*
 * Lets SetupActivity forward button clicks to the setup screen that is showing.
 */
package com.belmevex.gini;

import android.view.View;

interface SetupFragment {
    void onClick(View view);
}
