package com.belbeno.dxl.lib;

import com.sun.jna.Callback;

/**
 * Single-string callback passed to native code for logging, subscriptions and requests.
 */
public interface IDxlCallback extends Callback {

    void onEvent(String message);

}
