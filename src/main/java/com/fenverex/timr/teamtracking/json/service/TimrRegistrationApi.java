/*
 * Declares a single registration call that takes RegistrationData and returns nothing, so the
 * caller learns of failure only through RegistrationException or AuthenticationException.
 */
package com.fenverex.timr.teamtracking.json.service;

import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.RegistrationData;
import com.fenverex.timr.teamtracking.json.model.RegistrationException;

/**
 * Interface to register a company and user.
 */
public interface TimrRegistrationApi
{
    public void registrationWithoutSetup(RegistrationData registrationData) throws RegistrationException, AuthenticationException;
}
