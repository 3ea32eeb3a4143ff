/*
 * A single hook with no arguments; LoadingDialogUtils calls it when Stop is pressed on the
 * reconnect notice.
 */
package com.example.myapplication;

public interface Callback {
    void notice();
}
