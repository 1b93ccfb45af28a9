/*
 * Checked error whose message reads "Error <code> occurred Message: <errorMessage>".
 */
package com.belbeno.epo;

public class ClientCommandException extends Throwable {

    public ClientCommandException(String code, String errorMessage) {
        super("Error "+ code +" occurred Message: "+errorMessage);
    }

}
