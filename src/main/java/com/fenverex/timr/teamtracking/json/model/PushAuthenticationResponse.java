package com.fenverex.timr.teamtracking.json.model;

/**
 * The answer to registerDeviceForPush. Nothing reads it, so it keeps no fields; Gson accepts any
 * JSON object for it.
 */
public class PushAuthenticationResponse {

}
