/*
 * Sends named functions to the server and turns each reply into a JSONArray for a JACallback.
 * callWS builds the request envelope from the security token, cookie and server URL held in
 * DataManager's stored server records, then passes it to Utility.fetchData. The reply handler
 * reads responsecode and message, may show an info dialog, and forwards the response. Those
 * records are the session state: login and startServerSession write it before calling out. Login
 * failures, session-check failures other than connection errors, a logged-out reply and logout all
 * delete it.
 */
package com.calretra.qims.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSManager extends AppCompatActivity {
    ProgressDialog mDialog;
    ArrayList<ServerStructure> arrServers = new ArrayList<ServerStructure>();
    ArrayList<FormComponentStructure> arrWorkingFormComponents = new ArrayList<FormComponentStructure>();
    /**
     * Every lookup of servers, cookie and token goes through this DataManager, which gets this
     * Activity as its context.
     */
    DataManager objDataManager = new DataManager(this);
    
    public WSManager() {
    }
    public boolean syncData() {
        return true;
    }
    public void getUserInfo(Context context, final Utility.FetchDataTask.JACallback callback) {
        callWS(context, "core_userinfo", new JSONArray(), callback);
    }
    public void downloadFormMessagesList(Context context, final Utility.FetchDataTask.JACallback callback) {
        callWS(context, "sync_downloadformmessages", new JSONArray(), callback);
    }
    public void downloadPublishedFormList(Context context, final Utility.FetchDataTask.JACallback callback) {
        callWS(context, "sync_downloadpublishedforms", new JSONArray(), callback);
    }
    /**
     * Saves the server record before sending, because callWS takes the URL, cookie and token from
     * stored records; a fresh random UUID becomes the computer cookie. Any failure code, a
     * connection error included, deletes the record again before the caller's callback runs.
     */
    public void login(Context context, String server, String client, String username, String password, final Utility.FetchDataTask.JACallback callback) {
        try {
            String cookie = UUID.randomUUID().toString();
            String securitytoken = objDataManager.startServerSession();

            objDataManager.setServer(server, client, "","", cookie, securitytoken, "A");


            JSONArray parameters = new JSONArray();
            JSONObject paramClientCode = new JSONObject();
            paramClientCode.put("name", "clientcode");
            paramClientCode.put("value", client);
            parameters.put(paramClientCode);

            final JSONObject paramLogin = new JSONObject();
            paramLogin.put("name", "login");
            paramLogin.put("value", username);
            parameters.put(paramLogin);

            final JSONObject paramPassword = new JSONObject();
            paramPassword.put("name", "password");
            paramPassword.put("value", password);
            parameters.put(paramPassword);

            final JSONObject paramStayLoggedIn = new JSONObject();
            paramStayLoggedIn.put("name", "stayloggedin");
            paramStayLoggedIn.put("value", "Y");
            parameters.put(paramStayLoggedIn);

            final JSONObject paramAgent = new JSONObject();
            paramAgent.put("name", "agent");
            paramAgent.put("value", Utility.CLIENT_AGENT);
            parameters.put(paramAgent);


            callWS(context, "core_login", parameters, new Utility.FetchDataTask.JACallback() {
                @Override
                public void onCallback(JSONArray result, int statusCode, String statusMessage) {
                    if (!Utility.isSuccess(statusCode))
                        objDataManager.deleteServers();
                    callback.onCallback(result, statusCode, statusMessage);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The whole timesheet list travels as one parameter whose value is a nested array. If building
     * it throws, nothing is sent and the callback is not called.
     */
    public void uploadTimesheets(Context context, JSONArray timesheetlist, Utility.FetchDataTask.JACallback callback) {
        try {
            JSONArray parameters = new JSONArray();

            JSONObject paramTimesheetList = new JSONObject();
            paramTimesheetList.put("name", "timesheetlist");
            paramTimesheetList.put("value", timesheetlist);
            parameters.put(paramTimesheetList);
            callWS(context, "sync_uploadtimesheet", parameters, callback);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void uploadWorkingForms(Context context, JSONArray workingformlist, Utility.FetchDataTask.JACallback callback) {
        try {
            JSONArray parameters = new JSONArray();

            JSONObject paramWorkingFormList = new JSONObject();
            paramWorkingFormList.put("name", "workingformlist");
            paramWorkingFormList.put("value", workingformlist);
            parameters.put(paramWorkingFormList);
            callWS(context, "sync_uploadworkingform", parameters, callback);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores a newly started session token, then asks the server to confirm it. A connection error
     * keeps the stored record so an offline device stays signed in; any other failure deletes it.
     */
    public void startServerSession(Context context, final Utility.FetchDataTask.JACallback callback) {
        try {
            String securitytoken = objDataManager.startServerSession();
            objDataManager.setSecurityToken(securitytoken);

            JSONArray parameters = new JSONArray();
            JSONObject paramAgent = new JSONObject();
            paramAgent.put("name", "agent");
            paramAgent.put("value", Utility.CLIENT_AGENT);
            parameters.put(paramAgent);

            callWS(context, "core_authenticationcheck", parameters, new Utility.FetchDataTask.JACallback() {
                @Override
                public void onCallback(JSONArray result, int statusCode, String statusMessage) {
                    if (!Utility.isSuccess(statusCode) && !Utility.isConnectionError(statusCode))
                        objDataManager.deleteServers();
                    callback.onCallback(result, statusCode, statusMessage);
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void endServerSession() {
        objDataManager.endServerSession();
    }
    /**
     * True when any stored record has a cookie; with no records the cookie is empty and this is
     * false.
     */
    public boolean isLoggedIn() {
        return (getCookie().length() > 0);
    }

    /**
     * Reloads arrServers from DataManager and returns the cookie of the last record that has one,
     * or an empty string.
     */
    private String getCookie() {
        String result = "";

        arrServers = objDataManager.getServers();

        for (ServerStructure objForm : arrServers) {
            if (objForm.formCookie != null) {
                result = objForm.formCookie;
            }
        }

        return result;
    }
    /**
     * Same scan as getCookie: the last record with a non-null token wins, and the result is empty
     * when none has one.
     */
    private String getSecurityToken() {
        String result = "";

        arrServers = objDataManager.getServers();

        for (ServerStructure objForm : arrServers) {
            if (objForm.formSecurityToken != null) {
                result = objForm.formSecurityToken;
            }
        }

        return result;
    }
    /**
     * callWS reads the token and cookie while building the request, before its task starts, so
     * deleting the records afterwards does not strip them from the logout request. With a null
     * callback the reply is still parsed and may still show a dialog. The method returns true
     * without waiting.
     */
    public boolean logout(Context context) {
        callWS(context, "core_logout", new JSONArray(), null);

        Utility.clearSecurityToken();
        objDataManager.deleteServers();
        return true;
    }
    /**
     * Must be called on the UI thread with an Activity context, since it starts an AsyncTask and
     * the reply may show an AlertDialog.
     */
    private void callWS(final Context context, final String wsName, JSONArray parameters, final Utility.FetchDataTask.JACallback callback) {
        JSONObject objHeader = new JSONObject();
        JSONObject objWrapper = new JSONObject();
        try {
            objHeader.put("securitytoken", getSecurityToken());
            objHeader.put("clientversion", Utility.CLIENT_VERSION);
            objHeader.put("computeridcookie",  getCookie());
            objHeader.put("callerid", Utility.CALLER_ID);
            // Each request gets a fresh id made of sys and the shared counter, for example sys1
            // then sys2.
            objHeader.put("dataid", "sys"+Utility.getDataID());
            objHeader.put("function", wsName);
            objHeader.put("parameters", parameters);

            objWrapper.put(Utility.SERVER_OS_NAME, objHeader);

            String serverURL = "";
            arrServers = objDataManager.getServers();

            // The last stored record's server wins. With no records the URL stays empty, so
            // fetchDataLogic fails with MalformedURLException and the callback receives
            // CONNECTION_ERROR (6) with an empty array.
            for (ServerStructure objForm : arrServers) {
                serverURL = objForm.formServer;
            }

            Utility.fetchData(serverURL, objWrapper.toString(), new Utility.FetchDataTask.JOCallback() {
                @Override
                public void onCallback(JSONObject result, int statusCode, String statusMessage) {
                    try {
                        JSONObject osJSONObject = result.getJSONObject(Utility.SERVER_OS_NAME);
                        // responsecode arrives as a string, both from the server and from
                        // fetchDataLogic's error envelope, and is parsed to an int here.
                        int responseCode = Integer.parseInt(osJSONObject.getString("responsecode"));
                        String message = osJSONObject.getString("message");
                        JSONArray responseArray = new JSONArray();
                        JSONObject responseObject = new JSONObject();
                        boolean displayMessage = false;
                        // The response may be an array or a single object. A single object is
                        // wrapped into a one-element array so callbacks always receive a
                        // JSONArray. If it is neither, the callback gets a server error.
                        try {
                            responseArray = osJSONObject.getJSONArray("response");
                        } catch (JSONException e) {
                            responseObject = osJSONObject.getJSONObject("response");
                            responseArray.put(responseObject);
                        }
                        // Codes 1 and 2 show the server message in a dialog. Code 3 deletes the
                        // stored records, so isLoggedIn turns false. Code 0 and client codes such
                        // as 6 show nothing. The callback receives every code either way.
                        switch (responseCode) {
                            case Utility.RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE: {
                                displayMessage = false;
                                break;
                            }
                            case Utility.RESPONSECODE_SUCCESSFUL_WITH_MESSAGE: {
                                displayMessage = true;
                                break;
                            }
                            case Utility.RESPONSECODE_ERROR_WITH_MESSAGE: {
                                displayMessage = true;
                                break;
                            }
                            case Utility.RESPONSECODE_SERVER_LOGGED_YOU_OUT: {
                                objDataManager.deleteServers();
                                displayMessage = false;
                                break;
                            }
                            default: {
                                displayMessage = false;
                                break;
                            }
                        }
                        if (displayMessage) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle("Info");
                            builder.setMessage(message);
                            builder.setPositiveButton("OK, UNDERSTOOD", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User clicked OK button
                                }
                            });
                            builder.show();
                        }
                        if (callback != null) {
                            callback.onCallback(responseArray, responseCode, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply without the envelope's fields is a server error to the caller.
                        if (callback != null) {
                            callback.onCallback(new JSONArray(), Utility.SERVER_GENERAL_ERROR, "The server's reply could not be read.");
                        }
                    }
                }
            });
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
