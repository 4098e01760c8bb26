/*
 * Sends each remote operation as a JSON POST and turns the reply back into model objects. Every
 * public operation follows the same path: it serializes its argument with the shared Gson instance
 * and passes the body and an endpoint name to httpPost. httpPost builds the request through
 * createHttpPost from the default shared preferences, runs it and checks the status. The reply is
 * then parsed into the result type or Base64-decoded, and a TimrException is rethrown as the
 * operation's own exception type. The nested PreemptiveAuth interceptor attaches Basic credentials
 * built from the same preferences, while three Gson adapters handle dates, polymorphic recording
 * info and a fallback option field.
 */
package com.fenverex.timr.teamtracking.json.service;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.newrelic.agent.android.instrumentation.HttpInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.fenverex.timr.teamtracking.PreferencesActivity;
import com.fenverex.timr.teamtracking.R;
import com.fenverex.timr.teamtracking.TimrApplication;
import com.fenverex.timr.teamtracking.json.model.AddTaskException;
import com.fenverex.timr.teamtracking.json.model.AddTaskResponse;
import com.fenverex.timr.teamtracking.json.model.AuthenticationException;
import com.fenverex.timr.teamtracking.json.model.AuthenticationResponse;
import com.fenverex.timr.teamtracking.json.model.DeviceInformation;
import com.fenverex.timr.teamtracking.json.model.DriveLog;
import com.fenverex.timr.teamtracking.json.model.DriveLogCriteria;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.DriveLogRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.FilterException;
import com.fenverex.timr.teamtracking.json.model.ProjectTime;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeCriteria;
import com.fenverex.timr.teamtracking.json.model.ProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.ProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.PushAuthenticationResponse;
import com.fenverex.timr.teamtracking.json.model.PushException;
import com.fenverex.timr.teamtracking.json.model.PushRegistrationInfo;
import com.fenverex.timr.teamtracking.json.model.RecordingException;
import com.fenverex.timr.teamtracking.json.model.RecordingInfo;
import com.fenverex.timr.teamtracking.json.model.RegistrationData;
import com.fenverex.timr.teamtracking.json.model.RegistrationException;
import com.fenverex.timr.teamtracking.json.model.ReportingException;
import com.fenverex.timr.teamtracking.json.model.SetupWizardInfo;
import com.fenverex.timr.teamtracking.json.model.Task;
import com.fenverex.timr.teamtracking.json.model.TimrException;
import com.fenverex.timr.teamtracking.json.model.TimrOptions;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkAndProjectTimeRecordingStatus;
import com.fenverex.timr.teamtracking.json.model.WorkTime;
import com.fenverex.timr.teamtracking.json.model.WorkTimeAndProjectTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeCriteria;
import com.fenverex.timr.teamtracking.json.model.WorkTimePausingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingInfo;
import com.fenverex.timr.teamtracking.json.model.WorkTimeRecordingStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the API of the REST Timer service
 */
public class TimrJsonApi implements TimrApi, TimrRegistrationApi {

    /**
     * Host used when enterprise settings are off, and also when a custom host is empty or equals
     * the bare domain checked in createHttpPost.
     */
    public static final String DEFAULT_HOST = "android.worktracker.example";
    /**
     * The final URL is protocol, host, this prefix and the endpoint name joined with no further
     * separator, so the prefix must keep its trailing slash.
     */
    public static final String API = "/timr/timrapi/";

    /**
     * These names serve as URL schemes, and the HTTPS one is also the scheme name registered with
     * the custom socket factory on older Android versions.
     */
    private static final String HTTP_PROTOCOL = "http";
    private static final String HTTPS_PROTOCOL = "https";

    /**
     * Header names added by createHttpPost; the identifier and login headers are left off for
     * registrationWithoutSetup.
     */
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_APPLICATION_JSON = "application/json";
    private static final String HEADER_ACCEPT_LANGUAGE = "Accept-Language";
    private static final String HEADER_USER_AGENT = "User-Agent";
    private static final String HEADER_X_TIMR_IDENTIFIER = "X-TIMR-Identifier";
    private static final String HEADER_X_TIMR_LOGIN = "X-TIMR-Login";
    private static final String HEADER_X_TIMR_UUID = "X-TIMR-UUID";
    private static final String HEADER_X_TIMR_PLATFORM = "X-TIMR-Platform";
    private static final String HEADER_X_TIMR_VERSION = "X-TIMR-Version";
    private static final String HEADER_X_TIMR_INTERFACE_VERSION = "X-TIMR-Interface-Version";

    /**
     * Source of shared preferences, string resources and package information; each request reads
     * preferences again through it, so a settings change takes effect on the next call.
     */
    private TimrApplication application;
    /**
     * Shared converter for every request and reply: the Date adapter sends dates as epoch
     * milliseconds, the RecordingInfo adapter picks a concrete subtype when reading, and the
     * TimrOptions adapter fills a flag from an older field name.
     */
    private Gson gson = new GsonBuilder().
            registerTypeAdapter(Date.class, new DateAdapter()).
            registerTypeAdapter(RecordingInfo.class, new RecordingInfoAdapter()).
            registerTypeAdapter(TimrOptions.class, new TimrOptionsAdapter()).
            create();

    /**
     * Only stores the application; no preference or network work happens until an operation is
     * called.
     */
    public TimrJsonApi(TimrApplication application) {
        super();
        this.application = application;
    }


    /**
     * Builds the POST for one endpoint name by choosing the base URL and then adding the locale,
     * content type, user agent, device and account headers, reading the default shared preferences
     * on each call rather than caching them.
     */
    private HttpPost createHttpPost(String methodUrl) {
        // The default base URL is HTTPS to the built-in host; it is replaced only when enterprise
        // settings are enabled.
        String url = HTTPS_PROTOCOL+"://"+DEFAULT_HOST+API;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        boolean useEnterpriseSettings = sharedPreferences.getBoolean(PreferencesActivity.PREF_ENTERPRISESETTING, false);
        // With enterprise settings on, both host and protocol come from preferences; the secure
        // flag defaults to false, so an enterprise setup with no saved flag uses plain HTTP.
        if(useEnterpriseSettings) {
            String customHost = sharedPreferences.getString(PreferencesActivity.PREF_HOST, DEFAULT_HOST);
            // An empty host or the bare domain counts as unset and falls back to DEFAULT_HOST, so
            // a saved empty string gives the same host as the non-enterprise path.
            if(customHost.equals("worktracker.example") || customHost.equals("")) {
                customHost = DEFAULT_HOST;
            }

            boolean customSecure = sharedPreferences.getBoolean(PreferencesActivity.PREF_SECURE, false);
            String protocol = customSecure ? HTTPS_PROTOCOL : HTTP_PROTOCOL;
            url = protocol+"://"+customHost+API;
        }

        // The endpoint name is appended directly, so methodUrl must be a bare name with no leading
        // slash.
        HttpPost http = new HttpPost(url+methodUrl);
        // Only the language part of the default locale is sent; for example, a German locale for
        // Austria sends de.
        http.addHeader(HEADER_ACCEPT_LANGUAGE, Locale.getDefault().getLanguage());
        http.addHeader(HEADER_CONTENT_TYPE, CONTENT_TYPE_APPLICATION_JSON);
        // The user agent is app name, version name, device model, platform label and OS release,
        // separated by spaces; the version becomes na if the package lookup fails.
        http.addHeader(HEADER_USER_AGENT, application.getResources().getString(R.string.dev_info_name)+" "+getSoftwareVersion()+" "+Build.MODEL+" "+application.getResources().getString(R.string.dev_info_platform)+" "+Build.VERSION.RELEASE);
        // The UUID header appears only after a value has been stored under the uuid key; until
        // then it is omitted.
        String uuid = sharedPreferences.getString("uuid", null);
        if(uuid!=null) {
            http.addHeader(HEADER_X_TIMR_UUID, uuid);
        }
        // Registration runs before an account exists, so this endpoint skips the identifier and
        // login headers; for every other endpoint, missing preferences are sent as empty strings.
        if(!methodUrl.equals("registrationWithoutSetup")) {
            http.addHeader(HEADER_X_TIMR_IDENTIFIER, sharedPreferences.getString(PreferencesActivity.PREF_IDENTIFIER, ""));
            http.addHeader(HEADER_X_TIMR_LOGIN, sharedPreferences.getString(PreferencesActivity.PREF_USERNAME, ""));
        }

        http.addHeader(HEADER_X_TIMR_PLATFORM, application.getResources().getString(R.string.dev_info_platform));
        // This header carries the Android OS release, not the app version, which travels in the
        // user agent.
        http.addHeader(HEADER_X_TIMR_VERSION, Build.VERSION.RELEASE);
        // The interface version is a fixed literal sent with every request.
        http.addHeader(HEADER_X_TIMR_INTERFACE_VERSION, "3");

        return http;
    }

    /**
     * Runs one POST and returns the reply body, parsing nothing itself. A 200 reply whose first
     * non-space character is an opening brace returns at once, and a 401 becomes
     * AuthenticationException. Encoding, protocol, I/O and security failures, as well as other
     * error statuses, become TimrException with a descriptive message. A 200 reply that is empty,
     * or that starts with another character and lacks the maintenance marker, leaves the scan and
     * is returned through the final statement.
     */
    private String httpPost(String methodUrl, String jsonBody) throws TimrException, AuthenticationException {
        String resultBody = null;

        try {
            // A new client is created for each call, so no connections, schemes or interceptors
            // carry over between requests.
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // below android 5.0 lollipop, https uses a custom ssl socket factory
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Before Lollipop, HTTPS on port 443 uses the socket factory from
                // TimrSecurityHelper; on newer versions the client keeps its default scheme.
                SSLSocketFactory sslFactory = TimrSecurityHelper.createSSLSocketFactory(application);
                Scheme https = new Scheme(HTTPS_PROTOCOL, sslFactory, 443);
                httpClient.getConnectionManager().getSchemeRegistry().register(https);
            }

            // increase authentication robustness, send auth header preemptive
            BasicHttpContext localcontext=new BasicHttpContext();
            // The BasicScheme is stored in the per-request context under the key PreemptiveAuth
            // looks up. Registration skips both the attribute and the interceptor, so it is sent
            // without credentials. Index 0 places the interceptor first in the client's chain.
            if(!methodUrl.equals("registrationWithoutSetup")) {
                BasicScheme preAuth = new BasicScheme();
                localcontext.setAttribute("preemptive-auth", preAuth);
                httpClient.addRequestInterceptor(new PreemptiveAuth(),0);
            }

            HttpPost http = createHttpPost(methodUrl);

            // The body is encoded as UTF-8 to match the JSON content type header that
            // createHttpPost sets.
            StringEntity se = new StringEntity(jsonBody, "utf-8");
            http.setEntity(se);
            // The request runs through the instrumentation wrapper with the local context, which
            // is how the preemptive-auth attribute reaches the interceptor.
            HttpResponse resp = HttpInstrumentation.execute(httpClient, http, localcontext);
            StatusLine status = resp.getStatusLine();
            int resultCode = status.getStatusCode();
            HttpEntity entity = resp.getEntity();

            // The whole body is read before the status is examined, so the 500 branch has the
            // server's error JSON available to parse.
            InputStream content = entity.getContent();
            InputStreamReader r = new InputStreamReader(content, "utf-8");
            // Each line is re-joined with a newline, so a body without a final newline gains one;
            // JSON parsing ignores this extra whitespace.
            BufferedReader in   = new BufferedReader(r, 8);
            StringBuilder sb    = new StringBuilder();
            String line;
            try {
                while ((line = in.readLine()) != null) {
                    sb.append(line + "\n");
                }
            } finally {
                // Closing the raw stream in finally releases it even when reading fails partway.
                content.close();
            }
            resultBody = sb.toString();

            // Only spaces are skipped, so a tab or newline counts as the first significant
            // character. For example, a body of two spaces followed by an opening brace returns at
            // index 2, while a body starting with '<' is searched for the maintenance marker.
            if (resultCode == HttpStatus.SC_OK) {
               for(int i=0;i<resultBody.length();i++) {
                    char c = resultBody.charAt(i);
                    if(c!=' ') {
                        if(c=='{')
                            return resultBody; // valid json!
                        else if(resultBody.contains(application.getString(R.string.maintenance_key))) {
                            String errMessage = application.getString(R.string.server_maintenance_message);
                            throw new TimrException(null,errMessage);
                        }
                        // The scan stops at the first non-space character whatever it is; the
                        // method then ends at its final return, handing the body to the caller.
                        break;
                    }
                }
            } else if (resultCode == HttpStatus.SC_UNAUTHORIZED) {
                // A 401 is reported as AuthenticationException carrying the localized hint to
                // check credentials.
                String errMessage = application.getString(R.string.check_your_credentials);
                throw new AuthenticationException(errMessage);
            } else if (resultCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                // A 500 reply is expected to be a JSON object whose message field becomes the
                // exception text; if the body does not parse or lacks that field, getString throws
                // JSONException and a generic text is used instead.
                try {
                    JSONObject jError = JSONObjectInstrumentation.init(resultBody);
                    String errMessage = jError.getString("message");
                    throw new TimrException(null, errMessage);
                } catch (JSONException ex) {
                    throw new TimrException(null, "internal server error");
                }
            } else if (resultCode == HttpStatus.SC_NOT_FOUND) {
                throw new TimrException(null, "http error - not found");
            } else {
                // Any other status, for example 204 or 503, yields a message that includes the
                // numeric code.
                String errMessage = "unknown error - http status code "+resultCode;
                throw new TimrException(null, errMessage);
            }
        } catch (UnsupportedEncodingException e) {
            // Each failure category gets its own prefix, and only the original exception's message
            // text is passed on.
            String errMessage = "error in string entity encoding: "+e.getMessage();
            throw new TimrException(null, errMessage);
        } catch (ClientProtocolException e) {
            String errMessage = "client protocol exception: "+e.getMessage();
            throw new TimrException(null, errMessage);
        } catch (IOException e) {
            String errMessage = "error in http connection "+e.getMessage();
            throw new TimrException(null, errMessage);
        } catch (GeneralSecurityException e) {
            // The only call here that can raise a security error is the construction of the
            // pre-Lollipop socket factory.
            String errMessage = "security error in http connection "+e.getMessage();
            throw new TimrException(null, errMessage);
        }
        // Reached for a 200 reply that is empty, or whose first non-space character is not an
        // opening brace and which has no maintenance marker. JSON arrays arrive here because they
        // start with '['.
        return resultBody;
    }

    /**
     * Looks up this app's own package and returns its version name, or na if the package manager
     * cannot find it.
     */
    private String getSoftwareVersion() {
        String swVersion = "na";
        try {
            PackageInfo pinfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            swVersion = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return swVersion;
    }


    /**
     * Posts the registration data and discards the reply body, so only failures reach the caller;
     * any TimrException becomes RegistrationException with the same message.
     */
    @Override
    public void registrationWithoutSetup(RegistrationData registrationData) throws RegistrationException, AuthenticationException {
        String jsonString = gson.toJson(registrationData);
        try {
            httpPost("registrationWithoutSetup", jsonString);
        } catch (TimrException e) {
            throw new RegistrationException(null, e.getMessage());
        }
    }

    /**
     * Parses the reply into an AuthenticationResponse; any TimrException, including maintenance
     * and server messages, is rethrown as AuthenticationException with the same text.
     */
    @Override
    public AuthenticationResponse authenticate(DeviceInformation deviceInfo) throws AuthenticationException {
        String jsonRequest = gson.toJson(deviceInfo);
        try {
            String jsonResponse = httpPost("authenticate", jsonRequest);
            return gson.fromJson(jsonResponse, AuthenticationResponse.class);
        } catch (TimrException e) {
            throw new AuthenticationException(e.getMessage());
        }
    }

    /**
     * Same request and reply shapes as authenticate, sent to the refresh endpoint.
     */
    @Override
    public AuthenticationResponse refresh(DeviceInformation deviceInfo) throws AuthenticationException {
        String jsonRequest = gson.toJson(deviceInfo);
        try {
            String jsonResponse = httpPost("refresh", jsonRequest);
            return gson.fromJson(jsonResponse, AuthenticationResponse.class);
        } catch (TimrException e) {
            throw new AuthenticationException(e.getMessage());
        }
    }

    /**
     * Each project-time operation serializes its info, posts it to the endpoint of the same name
     * and parses a ProjectTimeRecordingStatus, wrapping any TimrException in RecordingException
     * that keeps only the message.
     */
    @Override
    public ProjectTimeRecordingStatus startProjectTimeRecording(ProjectTimeRecordingInfo projectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("startProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public ProjectTimeRecordingStatus stopProjectTimeRecording(ProjectTimeRecordingInfo projectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("stopProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public ProjectTimeRecordingStatus updateProjectTimeRecording(ProjectTimeRecordingInfo projectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("updateProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * Pause and resume send ProjectTimePausingInfo instead of recording info but reply with the
     * same status type.
     */
    @Override
    public ProjectTimeRecordingStatus pauseProjectTimeRecording(ProjectTimePausingInfo projectTimePausingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimePausingInfo);
        try {
            String jsonResponse = httpPost("pauseProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public ProjectTimeRecordingStatus resumeProjectTimeRecording(ProjectTimePausingInfo projectTimePausingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimePausingInfo);
        try {
            String jsonResponse = httpPost("resumeProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public ProjectTimeRecordingStatus createProjectTimeRecord(ProjectTimeRecordingInfo projectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("createProjectTimeRecord", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * Delete also returns a status parsed from the reply, so callers get the server's view after
     * removal.
     */
    @Override
    public ProjectTimeRecordingStatus deleteProjectTimeRecording(ProjectTimeRecordingInfo projectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("deleteProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, ProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * Work-time operations mirror the project-time ones, using work-time info, pausing and status
     * types and their own endpoint names.
     */
    @Override
    public WorkTimeRecordingStatus startWorkTimeRecording(WorkTimeRecordingInfo workTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("startWorkTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkTimeRecordingStatus stopWorkTimeRecording(WorkTimeRecordingInfo workTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("stopWorkTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkTimeRecordingStatus updateWorkTimeRecording(WorkTimeRecordingInfo workTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("updateWorkTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * Pause and resume use WorkTimePausingInfo while sharing the WorkTimeRecordingStatus reply
     * type.
     */
    @Override
    public WorkTimeRecordingStatus pauseWorkTimeRecording(WorkTimePausingInfo workTimePausingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimePausingInfo);
        try {
            String jsonResponse = httpPost("pauseWorkTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkTimeRecordingStatus resumeWorkTimeRecording(WorkTimePausingInfo workTimePausingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimePausingInfo);
        try {
            String jsonResponse = httpPost("resumeWorkTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkTimeRecordingStatus createWorkTimeRecord(WorkTimeRecordingInfo workTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("createWorkTimeRecord", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkTimeRecordingStatus deleteWorkTimeRecording(WorkTimeRecordingInfo workTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("deleteWorkTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * Drive-log operations cover start, stop, update, create and delete, with no pause or resume;
     * every reply is parsed into DriveLogRecordingStatus.
     */
    @Override
    public DriveLogRecordingStatus startDriveLogRecording(DriveLogRecordingInfo driveLogRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogRecordingInfo);
        try {
            String jsonResponse = httpPost("startDriveLogRecording", jsonRequest);
            return gson.fromJson(jsonResponse, DriveLogRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public DriveLogRecordingStatus stopDriveLogRecording(DriveLogRecordingInfo driveLogRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogRecordingInfo);
        try {
            String jsonResponse = httpPost("stopDriveLogRecording", jsonRequest);
            return gson.fromJson(jsonResponse, DriveLogRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public DriveLogRecordingStatus updateDriveLogRecording(DriveLogRecordingInfo driveLogRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogRecordingInfo);
        try {
            String jsonResponse = httpPost("updateDriveLogRecording", jsonRequest);
            return gson.fromJson(jsonResponse, DriveLogRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public DriveLogRecordingStatus createDriveLogRecord(DriveLogRecordingInfo driveLogRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogRecordingInfo);
        try {
            String jsonResponse = httpPost("createDriveLogRecord", jsonRequest);
            return gson.fromJson(jsonResponse, DriveLogRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public DriveLogRecordingStatus deleteDriveLogRecording(DriveLogRecordingInfo driveLogRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogRecordingInfo);
        try {
            String jsonResponse = httpPost("deleteDriveLogRecording", jsonRequest);
            return gson.fromJson(jsonResponse, DriveLogRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * The combined operations use WorkTimeAndProjectTimeRecordingInfo for requests and reply with
     * one WorkAndProjectTimeRecordingStatus covering both.
     */
    @Override
    public WorkAndProjectTimeRecordingStatus startWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo workAndProjectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("startWorkAndProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkAndProjectTimeRecordingStatus stopWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo workAndProjectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("stopWorkAndProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkAndProjectTimeRecordingStatus updateWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo workAndProjectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("updateWorkAndProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    /**
     * Pause and resume of the combined recording send WorkAndProjectTimePausingInfo.
     */
    @Override
    public WorkAndProjectTimeRecordingStatus pauseWorkAndProjectTimeRecording(WorkAndProjectTimePausingInfo workAndProjectTimePausingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimePausingInfo);
        try {
            String jsonResponse = httpPost("pauseWorkAndProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkAndProjectTimeRecordingStatus resumeWorkAndProjectTimeRecording(WorkAndProjectTimePausingInfo workAndProjectTimePausingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimePausingInfo);
        try {
            String jsonResponse = httpPost("resumeWorkAndProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkAndProjectTimeRecordingStatus createWorkAndProjectTimeRecord(WorkTimeAndProjectTimeRecordingInfo workAndProjectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("createWorkAndProjectTimeRecord", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }

    @Override
    public WorkAndProjectTimeRecordingStatus deleteWorkAndProjectTimeRecording(WorkTimeAndProjectTimeRecordingInfo workAndProjectTimeRecordingInfo) throws RecordingException, AuthenticationException {
        String jsonRequest = gson.toJson(workAndProjectTimeRecordingInfo);
        try {
            String jsonResponse = httpPost("deleteWorkAndProjectTimeRecording", jsonRequest);
            return gson.fromJson(jsonResponse, WorkAndProjectTimeRecordingStatus.class);
        } catch (TimrException e) {
            throw new RecordingException(null, e.getMessage());
        }
    }


    /**
     * Parses the reply into AddTaskResponse; any TimrException becomes AddTaskException with the
     * same message.
     */
    @Override
    public AddTaskResponse addTask(Task task) throws AddTaskException, AuthenticationException {
        String jsonRequest = gson.toJson(task);
        try {
            String jsonResponse = httpPost("addTask", jsonRequest);
            return gson.fromJson(jsonResponse, AddTaskResponse.class);
        } catch (TimrException e) {
            throw new AddTaskException(e.getMessage());
        }
    }

    /**
     * The server answers with a JSON array, which httpPost returns through its final statement
     * rather than the early brace check. The reply is parsed into an ArrayList of ProjectTime.
     */
    @Override
    public List<ProjectTime> filterProjectTimes(ProjectTimeCriteria projectTimeCriteria) throws FilterException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeCriteria);
        try {
            String jsonResponse = httpPost("filterProjectTimes", jsonRequest);
            // The anonymous TypeToken subclass keeps the generic element type, which a plain class
            // literal would lose, so Gson builds ProjectTime elements.
            Type listType = new TypeToken<ArrayList<ProjectTime>>(){}.getType();
            return gson.fromJson(jsonResponse, listType);
        } catch (TimrException e) {
            throw new FilterException(e.getMessage());
        }
    }

    /**
     * Same array handling as filterProjectTimes, with WorkTime elements and WorkTimeCriteria as
     * the request.
     */
    @Override
    public List<WorkTime> filterWorkTimes(WorkTimeCriteria workTimeCriteria) throws FilterException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeCriteria);
        try {
            String jsonResponse = httpPost("filterWorkTimes", jsonRequest);
            Type listType = new TypeToken<ArrayList<WorkTime>>(){}.getType();
            return gson.fromJson(jsonResponse, listType);
        } catch (TimrException e) {
            throw new FilterException(e.getMessage());
        }
    }

    /**
     * Same array handling again, with DriveLog elements and DriveLogCriteria as the request.
     */
    @Override
    public List<DriveLog> filterDriveLogs(DriveLogCriteria driveLogCriteria) throws FilterException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogCriteria);
        try {
            String jsonResponse = httpPost("filterDriveLogs", jsonRequest);
            Type listType = new TypeToken<ArrayList<DriveLog>>(){}.getType();
            return gson.fromJson(jsonResponse, listType);
        } catch (TimrException e) {
            throw new FilterException(e.getMessage());
        }
    }

    /**
     * Sends the ids as a JSON array and decodes the reply body as Base64 into the report's bytes.
     * Input that the decoder rejects raises IllegalArgumentException from Base64, not
     * ReportingException.
     */
    @Override
    public byte[] getProjectTimeReport(Long[] projectTimeIds) throws ReportingException, AuthenticationException {
        String jsonRequest = gson.toJson(projectTimeIds);
        try {
            String jsonResponse = httpPost("getProjectTimeReport", jsonRequest);
            return Base64.decode(jsonResponse, Base64.DEFAULT);
        } catch (TimrException e) {
            throw new ReportingException(e.getMessage());
        }
    }

    /**
     * Same flow as getProjectTimeReport, sending work-time ids to their own report endpoint.
     */
    @Override
    public byte[] getWorkTimeReport(Long[] workTimeIds) throws ReportingException, AuthenticationException {
        String jsonRequest = gson.toJson(workTimeIds);
        try {
            String jsonResponse = httpPost("getWorkTimeReport", jsonRequest);
            return Base64.decode(jsonResponse, Base64.DEFAULT);
        } catch (TimrException e) {
            throw new ReportingException(e.getMessage());
        }
    }

    /**
     * Same flow again, for drive-log ids.
     */
    @Override
    public byte[] getDriveLogReport(Long[] driveLogIds) throws ReportingException, AuthenticationException {
        String jsonRequest = gson.toJson(driveLogIds);
        try {
            String jsonResponse = httpPost("getDriveLogReport", jsonRequest);
            return Base64.decode(jsonResponse, Base64.DEFAULT);
        } catch (TimrException e) {
            throw new ReportingException(e.getMessage());
        }
    }

    /**
     * Parses the reply into PushAuthenticationResponse; any TimrException becomes PushException
     * with the same message.
     */
    @Override
    public PushAuthenticationResponse registerDeviceForPush(PushRegistrationInfo pushRegistrationInfo) throws AuthenticationException, PushException {
        String jsonRequest = gson.toJson(pushRegistrationInfo);
        try {
            String jsonResponse = httpPost("registerDeviceForPush", jsonRequest);
            return gson.fromJson(jsonResponse, PushAuthenticationResponse.class);
        } catch (TimrException e) {
            throw new PushException(e.getMessage());
        }
    }

    /**
     * Unlike the other operations, TimrException is not wrapped here but passed straight to the
     * caller, along with AuthenticationException.
     */
    @Override
    public AuthenticationResponse saveSetupWizardInfo(SetupWizardInfo setupWizardInfo) throws TimrException, AuthenticationException {
        String jsonRequest = gson.toJson(setupWizardInfo);
        String jsonResponse = httpPost("saveSetupWizardInfo", jsonRequest);
        return gson.fromJson(jsonResponse, AuthenticationResponse.class);
    }


    /**
     * Android ApacheHttpClient transmit Authorization header by default ONLY on response 401.
     * This to increase authentication robustness, we send the basic auth header ALLWAYS, by default.
     */
    class PreemptiveAuth implements HttpRequestInterceptor {

        /**
         * These fields are read once, when the interceptor is created; httpPost creates one per
         * request, so changed preferences apply from the next call.
         */
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application);
        String identifier = sharedPreferences.getString(PreferencesActivity.PREF_IDENTIFIER, "");
        String user = sharedPreferences.getString(PreferencesActivity.PREF_USERNAME, "");
        /**
         * The login joins user name and account identifier with a fixed domain suffix; for
         * example, user u1 and identifier team1 give u1@team1 followed by that suffix.
         */
        String login = user + "@" + identifier + ".worktracker.example";
        /**
         * An unset password is sent as an empty string rather than skipping authentication.
         */
        String password = sharedPreferences.getString(PreferencesActivity.PREF_PASSWORD, "");

        /**
         * Runs before each request. It sets the scheme and credentials only when the target auth
         * state has no scheme yet and the context holds the preemptive-auth attribute; otherwise
         * the request is left unchanged.
         */
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            // If no auth scheme avaialble yet, try to initialize it preemptively
            if (authState.getAuthScheme() == null) {
                AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                if (authScheme != null) {
                    Credentials creds = new UsernamePasswordCredentials(login, password);
                    // Giving the auth state a BasicScheme and credentials makes the client add the
                    // Authorization header now, instead of waiting for a 401 challenge.
                    authState.setAuthScheme(authScheme);
                    authState.setCredentials(creds);
                }
            }
        }
    }

    /**
     * Dates travel as epoch milliseconds in both directions; for example, a Date 1000 ms after the
     * epoch is written as 1000, and 1000 reads back as that same Date.
     */
    private class DateAdapter implements JsonDeserializer<Date>, JsonSerializer<Date> {

        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getTime());
        }

        public Date deserialize(JsonElement jElement, Type type, JsonDeserializationContext context) throws JsonParseException {
            // getAsLong needs a number or a numeric string; other JSON shapes make Gson throw
            // instead of producing a Date.
            return new Date( jElement.getAsLong() );
        }

    }

    /**
     * Reads RecordingInfo polymorphically. It first tries a wrapper whose type member names a
     * concrete class and whose data member holds its fields. Otherwise it picks the subtype from
     * marker fields in the flat object.
     */
    private class RecordingInfoAdapter implements JsonDeserializer<RecordingInfo>, JsonSerializer<RecordingInfo> {

        public JsonElement serialize(RecordingInfo src, Type typeOfSrc, JsonSerializationContext context) {
            // context.serialize(src) writes the object with its runtime class, so a concrete
            // subtype is written with its own fields and without any type wrapper.
            return context.serialize(src);
        }

        public final RecordingInfo deserialize(JsonElement elem, Type interfaceType,
                                               JsonDeserializationContext context) throws JsonParseException {
            RecordingInfo recordingInfo ;
            try {
                // A non-object element fails this cast, and a missing type or data member throws
                // from get; in both cases the catch below takes over.
                final JsonObject wrapper = (JsonObject) elem;
                final JsonElement typeName = get(wrapper, "type");
                final JsonElement data = get(wrapper, "data");
                final Type actualType = typeForName(typeName);
                // data is read as the named class through the context, so nested dates inside it
                // still use DateAdapter.
                recordingInfo= context.deserialize(data, actualType);
            }
            catch (Exception e) {
                // In the flat fallback, workTimeTypeId selects work time, then carId selects drive
                // log, and anything else becomes project time. For example, an object with only
                // carId 5 becomes DriveLogRecordingInfo, and an object with both markers is read
                // as work time because that check runs first.
                JsonObject jObject = elem.getAsJsonObject();
                if(jObject.has("workTimeTypeId")) {
                    recordingInfo = gson.fromJson(elem, WorkTimeRecordingInfo.class) ;
                }
                else if(jObject.has("carId")) {
                    recordingInfo = gson.fromJson(elem, DriveLogRecordingInfo.class) ;
                }
                else {
                    recordingInfo = gson.fromJson(elem, ProjectTimeRecordingInfo.class) ;
                }
            }
            return recordingInfo;
        }

        /**
         * Resolves the class name without running its initializers and accepts only RecordingInfo
         * or its subtypes; an unknown or unrelated name throws JsonParseException, which sends
         * deserialize to its marker-field fallback.
         */
        private Type typeForName(final JsonElement typeElem) {
            try {
                String typeName = typeElem.getAsString();
                Class<?> type = Class.forName(typeName, false, RecordingInfo.class.getClassLoader());
                if (!RecordingInfo.class.isAssignableFrom(type)) {
                    throw new JsonParseException("type '" + typeName + "' is not a recording info type");
                }
                return type;
            } catch (ClassNotFoundException e) {
                throw new JsonParseException(e);
            }
        }

        /**
         * Returns a required member or throws JsonParseException naming it, so a missing member
         * also sends deserialize to its fallback.
         */
        private JsonElement get(final JsonObject wrapper, String memberName) {
            final JsonElement elem = wrapper.get(memberName);
            if (elem == null)
                throw new JsonParseException("no '" + memberName + "' member found in json file.");
            return elem;
        }

    }

    /**
     * Reads options with default Gson rules, then fills the drive-log edit flag from an older
     * field name when the newer one is absent.
     */
    private class TimrOptionsAdapter implements JsonDeserializer<TimrOptions> {

        /**
         * The plain Gson instance also lacks DateAdapter, so any Date inside the options is read
         * with Gson's default date handling instead of as epoch milliseconds.
         */
        public TimrOptions deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            // plain Gson without this adapter, to avoid recursion
            TimrOptions timrOptions = new GsonBuilder().create().fromJson(json.toString(), TimrOptions.class);
            JsonObject jObject =json.getAsJsonObject();
            // If editDriveLogAllowed is missing, editDriveTimeLogAllowed supplies the value; for
            // example, editDriveTimeLogAllowed set to true sets the flag to true. When both are
            // missing, get returns null and the getAsBoolean call throws NullPointerException.
            if(!jObject.has("editDriveLogAllowed")) {
                timrOptions.setEditDriveLogAllowed(jObject.get("editDriveTimeLogAllowed").getAsBoolean());
            }
            return timrOptions;
        }
    }
}
