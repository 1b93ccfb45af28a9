// Stand-in for the maker's shared credential library (com.belbeno.credential.UserCredentials), which no registry serves.
// Written from its caller 004 CryptographyUtil.
package com.belbeno.credential;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * A user name, password and domain; any of them may be null.
 */
public class UserCredentials implements ICredentials
{
    private static final String TEXT_PREFIX = "user:";

    private static final String NULL_FIELD = "-";

    private final String userName;

    private final String password;

    private final String domain;

    public UserCredentials( String userName, String password, String domain )
    {
        this.userName = userName;
        this.password = password;
        this.domain = domain;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * @return the text form "user:" followed by the three fields, each Base64 of its UTF-8 bytes or "-" for null,
     * separated by ':'
     */
    String toText()
    {
        return TEXT_PREFIX + encode( userName ) + ':' + encode( password ) + ':' + encode( domain );
    }

    /**
     * Reads the form written by {@link #toText()}.
     */
    static UserCredentials fromText( String text ) throws GeneralSecurityException
    {
        String[] fields = text.startsWith( TEXT_PREFIX ) ? text.substring( TEXT_PREFIX.length() ).split( ":", -1 ) : null;
        if ( fields == null || fields.length != 3 )
            throw new GeneralSecurityException( "The decrypted content is not a user credential" );

        try
        {
            return new UserCredentials( decode( fields[0] ), decode( fields[1] ), decode( fields[2] ) );
        }
        catch ( IllegalArgumentException e )
        {
            throw new GeneralSecurityException( "The decrypted content is not a user credential", e );
        }
    }

    private static String encode( String field )
    {
        return field == null ? NULL_FIELD : Base64.getEncoder().encodeToString( field.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static String decode( String field )
    {
        return NULL_FIELD.equals( field ) ? null : new String( Base64.getDecoder().decode( field ), StandardCharsets.UTF_8 );
    }
}
