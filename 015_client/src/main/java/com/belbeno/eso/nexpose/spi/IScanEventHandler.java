package com.belbeno.eso.nexpose.spi;

/**
 * Told by the console about the progress of a scan. Only registered and unregistered so far.
 */
public interface IScanEventHandler {

}
