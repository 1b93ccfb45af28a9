/*
 * Spring service that returns a new ePO Client built from the given EPOConfiguration on every
 * call, never a cached one.
 */
package com.belbeno.eso.service.epo.action;

import com.belbeno.epo.Client;
import com.belbeno.epo.EPOConfiguration;

import org.springframework.stereotype.Service;

@Service
public class EpoClientFactory {
    public Client getEpoClientInstance(EPOConfiguration epoConfiguration) {
        return new Client(epoConfiguration);
    }
}
