// Stand-in for the maker's shared credential library (com.belbeno.credential.ICredentials), which no registry serves.
// Written from its caller 004 CryptographyUtil.
package com.belbeno.credential;

/**
 * Marker for credentials that can be encrypted into a security blob.
 */
public interface ICredentials
{
}
