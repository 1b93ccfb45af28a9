package com.belbeno.dxl.lib;

import com.sun.jna.Callback;

/**
 * Callback given to createService; native code passes each request's id and payload.
 */
public interface IDxlServiceCallback extends Callback {

    void onRequest(String requestId, String payload);

}
