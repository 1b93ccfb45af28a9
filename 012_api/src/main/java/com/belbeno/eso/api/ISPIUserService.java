package com.belbeno.eso.api;

import java.util.Locale;

/**
 * Admin validation signals failure by throwing a checked SPIServiceException.
 */
public interface ISPIUserService {

    /**
     *  Ensures the request user in context is an admin
     *  @throws SPIServiceException
     */
    void validateRequestUserIsAdmin() throws SPIServiceException;

    /**
     * get the current systems locale
     * @return Locale
     */
    Locale getSystemLocale();

}
