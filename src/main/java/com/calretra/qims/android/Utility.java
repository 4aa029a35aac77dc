/*
 * Holds app-wide constants and static helpers for storage permission, progress dialogs, Base64
 * images, location updates and JSON-over-HTTP calls. A call to fetchData starts a FetchDataTask.
 * Its worker step runs fetchDataLogic to POST the JSON and read the reply, and its UI-thread step
 * parses the reply and hands the JSONObject to a JOCallback. Failures inside fetchDataLogic come
 * back as a reply-shaped envelope with responsecode CONNECTION_ERROR, so callers read every
 * outcome the same way.
 */
package com.calretra.qims.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utility {
    private static int m_intDataID = 1;
    private static String m_strSecurityToken = "";

    public static final String CLIENT_VERSION = "1.10 (ANDROID)";
    public static final String ANDROID_CURRENT_APP_VERSION = "1.10";
    public static final String CLIENT_AGENT = "ANDROID";
    public static final String FORM_STATUS_OPEN = "O";
    public static final String FORM_STATUS_UPLOADED = "U";
    public static final String FORM_STATUS_DELETED = "D";
    public static final String FORM_STATUS_CLOSED = "C";
    public static final String FORM_STATUS_PENDING_UPLOAD = "P";
    public static final String FORM_HEADER_SECTION_CODE = "CODE";
    public static final String FORM_HEADER_SECTION_DESCRIPTION = "DESCRIPTION";
    public static final String FORM_SECTION_TYPE_DATAHEADER = "DATAHEADER";
    public static final String FORM_SECTION_TYPE_FORMHEADER = "FORMHEADER";
    public static final String FORM_SECTION_TYPE_DATA = "DATA";
    public static final int SYNC_BATCH_SIZE_WORKINGFORMS = 2;
    public static final int SYNC_BATCH_SIZE_TIMESHEET = 3;
    public static final int DEFAULT_SYNC_SERVICE_INTERVAL = 0;
    /**
     * Codes 0 to 3 are matched against the responsecode in a reply. Codes from 4 up are set on
     * this side: CONNECTION_ERROR by fetchDataLogic, and SERVER_GENERAL_ERROR by WSManager.callWS
     * when a reply cannot be read.
     */
    public static final int RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE = 0;
    public static final int RESPONSECODE_SUCCESSFUL_WITH_MESSAGE = 1;
    public static final int RESPONSECODE_ERROR_WITH_MESSAGE = 2;
    public static final int RESPONSECODE_SERVER_LOGGED_YOU_OUT = 3;
    public static final int SERVER_GENERAL_ERROR = 4;
    public static final int CLIENT_GENERAL_ERROR = 5;
    public static final int CONNECTION_ERROR = 6;
    public static final int CONNECTION_TIMEOUT = 5000;     // milliseconds - i.e. how long to wait to connection to open
    public static final int READ_TIMEOUT = 5000;           // milliseconds - i.e. how long to wait for data to be sent
    public static final String CALLER_ID = "PUBLIC";
    /**
     * Top-level key of every request and reply envelope. The error envelopes in fetchDataLogic
     * spell the same key as a literal, so both must change together.
     */
    public static final String SERVER_OS_NAME = "HyominOS";
    public static final String DB_PATH = "/data/data/com.calretra.qims.android/databases/";
    public static final String DB_NAME = "quickimsdb";
    public static final boolean DEVELOPER_MODE = false;
    public static final String APP_NAME = "Field Suite";
    public static final String APP_MARKETING_URL = "https://vendor.example";
    public static final String APP_ABOUT_INFO = "Field Suite for Android v1.10. \n\nBy using this application, you agree to the Field Suite Terms, Conditions and Privacy policy. \n\nThis can be viewed at https://vendor.example/terms-conditions-privacy-policy/ \n\n\u00A9 Copyright Example Holdings Pty. Ltd. t/as as Field Suite - ACN 000 000 000. \n\nAll rights reserved.";
    public static final String DEFAULT_SERVER_URL = "https://server.vendor.example/ws/server.php";

    public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123;

    public static String getDefaultServer() { return DEFAULT_SERVER_URL; }

    /**
     * Returns true at once below API 23, where permissions come with the install, or when reading
     * external storage is already granted. Otherwise it starts the runtime request and returns
     * false; it first shows an explanation dialog when the system asks for a rationale. The answer
     * arrives later in the Activity's permission result under request code 123. On that path the
     * context must be an Activity, or the casts throw ClassCastException.
     */
    public static boolean checkPermission(final Context context)
    {
        int currentAPIVersion = Build.VERSION.SDK_INT;
        if(currentAPIVersion >= Build.VERSION_CODES.M)
        {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Permission necessary");
                    alertBuilder.setMessage("External storage permission is necessary");
                    // The request is only made if the user taps the positive button. Cancelling
                    // the dialog leaves the permission unrequested, and the false already returned
                    // stands.
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                } else {
                    ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
                }
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return true;
        }
    }
    /**
     * Post-increment hands out the current value and then advances it, so the first call returns 1
     * and the next 2. callWS turns these into data ids such as sys1.
     */
    public static int getDataID() {
        return m_intDataID++;
    }
    public static boolean isSuccess(int responseCode) {
        return (responseCode == RESPONSECODE_SUCCESSFUL_WITHOUT_MESSAGE) || (responseCode == RESPONSECODE_SUCCESSFUL_WITH_MESSAGE);
    }
    public static boolean isConnectionError(int responseCode) {
        return (responseCode == CONNECTION_ERROR);
    }
    public static boolean isGeneralError(int responseCode) {
        return (responseCode == CLIENT_GENERAL_ERROR) || (responseCode == SERVER_GENERAL_ERROR);
    }
    public static void clearSecurityToken() {
        m_strSecurityToken = "";
    }
    /**
     * The dialog cannot be dismissed by back or an outside touch, so the caller must keep the
     * returned instance and pass it to hideProgressDialog when the work ends.
     */
    public static ProgressDialog showProgressDialog(Context context, String message) {
        ProgressDialog mDialog = new ProgressDialog(context);
        mDialog.setMessage(message);
        mDialog.setCancelable(false);
        mDialog.show();

        return mDialog;
    }
    public static void hideProgressDialog(ProgressDialog mDialog) {
        mDialog.dismiss();
    }
    /**
     * Compresses into memory, then Base64-encodes the bytes. Quality runs 0 to 100 and lossless
     * formats such as PNG ignore it. Base64.DEFAULT breaks the output into lines, so the string
     * contains newlines.
     */
    public static String encodeToBase64(Bitmap image, Bitmap.CompressFormat compressFormat, int quality)
    {
        ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
        image.compress(compressFormat, quality, byteArrayOS);
        return Base64.encodeToString(byteArrayOS.toByteArray(), Base64.DEFAULT);
    }
    public static Bitmap decodeBase64(String input)
    {
        // Malformed Base64 throws IllegalArgumentException, and bytes that are not an image give a
        // null Bitmap.
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
    /**
     * Returns at once. The POST runs on an AsyncTask worker and the callback fires later on the UI
     * thread, so this must be called from the main thread.
     */
    public static void fetchData(String url, String jsonData, FetchDataTask.JOCallback callback) {
        FetchDataTask task = new FetchDataTask(url, jsonData, callback);
        task.execute();
    }
    /**
     * Blocking POST that returns the reply body with its line breaks dropped, since readLine
     * results are joined without them; FetchDataTask keeps it off the main thread. A failure to
     * connect, send or read returns an envelope with responsecode "6" instead. Such failures
     * include a timeout or an HTTP error status that makes getInputStream throw; for example, an
     * empty url throws MalformedURLException.
     */
    public static String fetchDataLogic(String url, String jsonData) {
        StringBuilder sb = new StringBuilder();
        String result = "";
        int errorCode = 0;
        String errorMessage = "";
        try {
            URL objURL = new URL(url);
            HttpURLConnection httpCon = (HttpURLConnection) objURL.openConnection();
            httpCon.setConnectTimeout(CONNECTION_TIMEOUT);  // milliseconds - i.e. how long to wait for connection to open
            httpCon.setReadTimeout(READ_TIMEOUT);           // milliseconds - i.e. how long to wait for data to be sent
            httpCon.setDoOutput(true);
            httpCon.setDoInput(true);
            httpCon.setUseCaches(false);
            httpCon.setRequestProperty("Content-Type","application/json");
            httpCon.setRequestProperty("Accept","application/json");
            httpCon.setRequestMethod("POST");
            // Opening the output stream starts the request, so the headers and the method must all
            // be set before this line.
            OutputStream os = httpCon.getOutputStream();
            OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
            osw.write(jsonData);
            osw.flush();
            osw.close();
            os.close();
            BufferedReader br = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "utf-8"));
            String strRecord;
            while ((strRecord = br.readLine()) != null) {
                sb.append(strRecord);
            }
            br.close();
            result = sb.toString();

        }
        catch (MalformedURLException e) {
            // MalformedURLException, ProtocolException and UnsupportedEncodingException are
            // IOException subclasses, so they must stay ahead of the IOException catch. Each
            // records the same CONNECTION_ERROR code.
            errorCode = CONNECTION_ERROR;
            errorMessage = e.getMessage();

            e.printStackTrace();
        }
        catch (ProtocolException e) {
            errorCode = CONNECTION_ERROR;
            errorMessage = e.getMessage();

            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e) {
            errorCode = CONNECTION_ERROR;
            errorMessage = e.getMessage();

            e.printStackTrace();
        }
        catch (IOException e) {
            errorCode = CONNECTION_ERROR;
            errorMessage = e.getMessage();

            e.printStackTrace();
        }
        // The error envelope replaces the result whenever an exception was caught, whether or not
        // it supplied a message.
        if (errorCode != 0) {
            try {
                // The message is spliced into a JSON literal, so it first goes through
                // encodeStringForJSON, with null turned into an empty string. If the text still
                // fails to parse, the fixed envelope below is used. The code is sent quoted, as
                // "6".
                JSONObject errorResultJSON = new JSONObject("{\"HyominOS\":{\"responsecode\":\""+errorCode+"\", \"message\":\""+ encodeStringForJSON(errorMessage == null ? "" : errorMessage)+"\", \"response\":[] }}");
                result = errorResultJSON.toString();
            } catch (JSONException e) {
                result = "{\"HyominOS\":{\"responsecode\":\""+errorCode+"\", \"message\":\"Internal System Error\", \"response\":[] }}";
                e.printStackTrace();
            }
        }
        return result;
    }
    /**
     * Turns double quotes into single quotes, then drops backslashes, so a"b\c becomes a'bc. A
     * null argument throws NullPointerException, which is why fetchDataLogic swaps null for an
     * empty string first.
     */
    public static String encodeStringForJSON(String str) {
        return str.replace("\"", "'").replace("\\", "");
    }
    /**
     * Parses a JSON array of field items and returns one object for each d_image field with a
     * non-empty p_value. Each object holds the path as imagepath and the file's JPEG Base64 text
     * as imageencoded. Text that is not a JSON array gives an empty result.
     */
    public static JSONArray getFormComponentImagesByFormComponentOut(String formComponentOut) {
        JSONArray formcomponentimageslist = new JSONArray();
        ArrayList<String> p_datatypes = new ArrayList<String>();
        ArrayList<String> p_values = new ArrayList<String>();

        JSONArray fieldItems = null;
        int fieldItemsCount = 0;

        try {
            fieldItems = new JSONArray(formComponentOut);
            for (int i = 0; i < fieldItems.length(); i++)
            {
                if (fieldItems.getJSONObject(i).has("p_datatype"))
                    p_datatypes.add(fieldItems.getJSONObject(i).getString("p_datatype"));
                else
                    p_datatypes.add("");
                if (fieldItems.getJSONObject(i).has("p_value"))
                    p_values.add(fieldItems.getJSONObject(i).getString("p_value"));
                else
                    p_values.add("");

                // Counted only after both lists gained an entry, so the second loop never reads
                // past either list. If a later item throws, the items before it are still
                // processed below.
                fieldItemsCount++;
            }
        }
        catch (JSONException e) {
        }


        for (int j=0; j < fieldItemsCount; j++) {
            /* Find all d_image fields whose p_value holds a file path */
            if (p_datatypes.get(j).equals("d_image") && !p_values.get(j).toString().isEmpty()) {
                // decodeFile returns null for a missing or unreadable file. The entry is still
                // added, but org.json's put with a null value leaves imageencoded out, so the
                // object carries only imagepath.
                Bitmap myBitmap = BitmapFactory.decodeFile(p_values.get(j).toString());

                String base64Image;
                if (myBitmap != null) {
                    base64Image = convertBitmapToBase64Image(myBitmap);
                } else {
                    base64Image = null;
                }

                final JSONObject paramImage = new JSONObject();
                try {
                    paramImage.put("imagepath", p_values.get(j).toString());
                    paramImage.put("imageencoded", base64Image);

                    formcomponentimageslist.put(paramImage);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return formcomponentimageslist;
    }
    /**
     * JPEG at quality 100 gives the largest JPEG for the image, and any transparency is lost
     * because JPEG has no alpha channel.
     */
    public static String convertBitmapToBase64Image(Bitmap myBitmap) {
        return encodeToBase64(myBitmap, Bitmap.CompressFormat.JPEG, 100);
    }
    public static Bitmap convertBase64ImageToBitmap(String myBase64Image) {
        return decodeBase64(myBase64Image);
    }

    /**
     * Subscribes loc to network-provider fixes with a minimum time and distance of 0, so every
     * update is delivered. If neither fine nor coarse location is granted, it returns without
     * subscribing and without telling the caller.
     */
    public static void getLocation(Context context, LocationListener loc)
    {
        LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0, 0 , loc );
        }
    }

    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try
        {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }

    }
    /**
     * Carries one request: doInBackground runs fetchDataLogic on a worker thread, and
     * onPostExecute parses the reply on the UI thread. An instance can be executed only once.
     */
    public static class FetchDataTask extends AsyncTask<Void, Void, String> {

        private String m_url = "";
        private String m_jsonData = "";
        private final JOCallback m_callback;

        public interface JOCallback { // custom callback interface
            void onCallback(JSONObject result, int statusCode, String statusMessage);
        }
        public interface JACallback { // custom callback interface
            void onCallback(JSONArray result, int statusCode, String statusMessage);
        }


        public FetchDataTask(String url, String jsonData, JOCallback callback) {
            m_callback = callback;
            m_url = url;
            m_jsonData = jsonData;


        }

        @Override
        protected String doInBackground(Void... params) {
            return fetchDataLogic(m_url, m_jsonData);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The callback always gets status 0 and an empty message here, because the real code
            // is inside the envelope. If the body is not a JSON object, such as an empty reply,
            // the parse fails and the callback is not called.
            if (m_callback != null) {
                JSONObject resultJSON = null;
                try {
                    resultJSON = new JSONObject(result);
                    m_callback.onCallback(resultJSON, 0, "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
