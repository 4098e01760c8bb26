package com.fenverex.timr.teamtracking.json.model;

/**
 * The request of registrationWithoutSetup, which registers a company and a user. Nothing fills it
 * yet, so it keeps no fields and is sent as an empty JSON object.
 */
public class RegistrationData {

}
