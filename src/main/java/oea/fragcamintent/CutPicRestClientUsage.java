/*
 * Sends the app's requests for sign-up, login, image cut jobs, subscriptions and trial counts to
 * the server, and reports each answer inside the app. Every public request method fills a
 * RequestParams, hands it to the shared CutPicRestClient with a relative endpoint, and returns at
 * once; an anonymous handler later gets the reply. A handler may save results through
 * SharedPrefsManager or SubscriptionManager, and then calls one of the private send methods, which
 * put an Intent on the "gc-job-return" action or on INTENT_FILTER_AUTH through
 * LocalBroadcastManager. getInstance must run first, since it builds the single instance, the
 * static client and the context that every broadcast uses.
 */
package oea.fragcamintent;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that posts the app's API requests through CutPicRestClient and turns the responses
 * into local broadcasts and shared-pref updates. Failures in the subscription and trial calls
 * are only logged.
 */
public class CutPicRestClientUsage {

    /**
     * sendLocalBroadcast acts only on IMAGE_PROC, SUBSCRIPTION_ID and WORKFLOW. Passing any other
     * value to it sends no broadcast.
     */
    public enum broadcastTypes{
        WORKFLOW,
        IMAGE_PROC,
        SUBSCRIPTION_ID,
        VERIFY_AFTER_PURCHASE,
        VERIFY_LICENSE, LOGIN_FAILURE, SIGNUP_FAILURE
    }
    /**
     * Each request method sets this before posting. The success callbacks pass their own type to
     * sendLocalBroadcast, so a newer request does not change where an earlier answer goes.
     */
    private broadcastTypes broadcastState = broadcastTypes.IMAGE_PROC;
    /**
     * Set once, from the context given to the first getInstance call. Every broadcast and the
     * error-string lookup in getAuthToken use it, not the ctx passed to each request method.
     */
    private Context parentContext;

    /**
     * Static and filled by the constructor, so it is set only when the single instance is built.
     * Every request in the class goes through it.
     */
    private static CutPicRestClient apiClient;
    /**
     * Built lazily by getInstance and kept for the life of the process.
     */
    private static CutPicRestClientUsage apiUsageInstance;


    /**
     * Private, so getInstance is the only way to get an instance.
     */
    private CutPicRestClientUsage(Context ctx) {
        Log.d("CutPicRestClient", "constructor called for API client");
        apiClient = CutPicRestClient.getInstance(ctx);
        parentContext = ctx;
    }

    /**
     * Only the first call's ctx is used. On later calls the argument is ignored and the stored
     * instance comes back with its first parentContext.
     */
    public static CutPicRestClientUsage getInstance(Context ctx) {
        if (apiUsageInstance == null) {
            Log.d("CutPicRestClient", "first call to rest client, making new instance");
            apiUsageInstance = new CutPicRestClientUsage(ctx);
        }
        return apiUsageInstance;
    }


    /**
     * Posts the email and password as form fields to create_user/. On success it does not read the
     * reply but logs in with the same credentials, so a finished sign-up ends with the same
     * WORKFLOW broadcast and saved token as a plain login.
     */
    public void createNewUser(final String email, final String password, final Context ctx) throws JSONException {
        broadcastState = broadcastTypes.WORKFLOW;

        SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(ctx);

        RequestParams createUserParams = new RequestParams();

        createUserParams.put("email", email);
        createUserParams.put("password", password);
        // The post is asynchronous. This method returns before either callback runs, so callers
        // learn the result only from the broadcasts.
        this.apiClient.post("create_user/", createUserParams, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("/create_user/ API client", "created user successfully");
                try {
                    Log.d("/create_user/ API client", "trying to pull auth creds after user creation");
                    // The JSONException is declared by getAuthToken but can only arise there while
                    // building params. Errors inside its own callbacks are caught there.
                    getAuthToken(email, password, ctx);
                } catch (JSONException e) {
                    Log.d("/create_user/ API client", "JSON error in getAuthToken");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Signup failure goes out as a login failure, with the server's JSON text or, with
                // no JSON body, the throwable's message.
                Log.d("/create_user/ API client", "error; JSON Object returned");
                sendLoginFailBroadcast(errorResponse == null ? throwable.getMessage() : errorResponse.toString());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // An empty or non-JSON error body comes here instead.
                onFailure(statusCode, headers, throwable, (JSONObject) null);
            }
        });
    }

        /**
         * Logs in with email and password at get_auth_token/. On success it saves the token and
         * email and sends the auth broadcast with no extras. On failure it sends the auth
         * broadcast carrying KEY_ERR_MSG, so receivers of INTENT_FILTER_AUTH tell the two cases
         * apart by that extra.
         */
        public void getAuthToken(final String email, final String password, final Context ctx) throws JSONException {
            broadcastState = broadcastTypes.WORKFLOW;

            final SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(ctx);

            RequestParams getTokenParams = new RequestParams();

            getTokenParams.put("email", email);
            getTokenParams.put("password", password);
            this.apiClient.post("get_auth_token/", getTokenParams, new JsonHttpResponseHandler(){

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.d("/get_auth_token/ API client", "response is JSON Object");
                    try {
                        // Both keys must be present. If "token" is there but "email" is missing,
                        // the second read throws before either setter runs, so neither value is
                        // saved.
                        String token = response.getString("token");
                        // This local hides the email parameter, so the address saved is the one
                        // the server returns, not the one typed in.
                        String email = response.getString("email");

                        Log.d("/get_auth_token/ API client", "auth token received");
                        Log.d("/get_auth_token/ API client", "user email received");

                        Log.d("/get_auth_token/ API client", "setting auth token to shared prefs");
                        // The token is written before the broadcast below, so a receiver that
                        // reads it from shared prefs when the broadcast arrives finds the new
                        // value.
                        sharedPrefsManager.setAuthToken(token);
                        sharedPrefsManager.setUserEmail(email);
                        Log.d("/get_auth_token/ API client", "auth token is set");

                    } catch (JSONException e) {
                        Log.d("/get_auth_token/ API client", "error parsing JSON Object: no token key");
                    }

                    // Sent whether or not the parsing above worked. A reply missing a key still
                    // produces the success-shaped broadcast, with no error extra.
                    sendLocalBroadcast(broadcastTypes.WORKFLOW);


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.d("/get_auth_token/ API client", "onFailure kicked off: error: JSON Object returned");
                    String userErrorMsg;

                    // With no JSON body, such as a refused connection or an error reply that is
                    // empty or not JSON, the user message comes from the throwable.
                    if(errorResponse == null){
                        Log.d("/get_auth_token/ API client", "null JSON response/headers. Checking throwable message ...");
                        Log.d("/get_auth_token/ API client", "Unaccounted for throwable msg: " + throwable.getMessage());
                        userErrorMsg = throwable.getMessage();

                    } else {
                        Log.d("/get_auth_token/ API client", "valid JSON response/headers. Check for messages");
                        Log.d("/get_auth_token/ API client", "JSON Response Error match: " + statusCode);

                        // badCredsError checks the whole JSON text, so the phrase matches wherever
                        // it appears in the body, under any key.
                        if(badCredsError(errorResponse.toString())){
                            Log.d("/get_auth_token/ API client", "Invalid user credentials entered");
                            userErrorMsg = parentContext.getResources().getString(R.string.errorBadCreds);
                        } else if (userNotFoundError(errorResponse.toString())) {
                            Log.d("/get_auth_token/ API client", "No account found for this email");
                            userErrorMsg = parentContext.getResources().getString(R.string.errorBadCreds);

                        } else {
                            Log.d("/get_auth_token/ API client", "Response error msg unaccounted for: "+errorResponse.toString());
                            // For any other error body, the raw JSON text becomes the message
                            // shown to the user.
                            userErrorMsg = errorResponse.toString();
                        }
                    }
                    sendLoginFailBroadcast(userErrorMsg);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // An empty or non-JSON error body comes here instead.
                    onFailure(statusCode, headers, throwable, (JSONObject) null);
                }
            });
        }

        /**
         * Uploads an image and a rectangle given by its two corners to run_grab_cut/ as a
         * multipart form, and expects an image file back. On success it copies the returned file
         * to a path from BitmapUtils, records that path, and sends the IMAGE_PROC broadcast. Any
         * failure sends the gc_job_failure broadcast instead.
         */
        public void sendGrabCutJob(String sourcePath, int topX, int topY, int bottomX, int bottomY, final Context ctx){
            broadcastState = broadcastTypes.IMAGE_PROC;

            Log.d("run_grab_cut", "source path: "+sourcePath);
            final File sourceImage  = new File(sourcePath);
            final SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(ctx);

            RequestParams grabCutJobParams = new RequestParams();
            grabCutJobParams.put("topX", topX);
            Log.d("run_grab_cut", "topX: "+topX);
            grabCutJobParams.put("topY", topY);
            Log.d("run_grab_cut", "topY: "+topY);
            grabCutJobParams.put("bottomX", bottomX);
            Log.d("run_grab_cut", "bottomX: "+bottomX);
            grabCutJobParams.put("bottomy", bottomY);
            Log.d("run_grab_cut", "bottomy: "+bottomY);
            // A missing source file is only logged. The request is still posted, without the
            // subject_image part, and the server's answer decides what happens next.
            try {
                grabCutJobParams.put("subject_image", sourceImage);
            } catch (FileNotFoundException e) {
                Log.d("run_grab_cut", "File not found exception: "+e.getMessage());
            }

            // FileAsyncHttpResponseHandler, built with ctx, writes the response body into a
            // temporary file that it creates. onSuccess gets that file, not the bytes.
            this.apiClient.post("run_grab_cut/", grabCutJobParams, new FileAsyncHttpResponseHandler(ctx){

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response){
                    Log.d("run_grab_cut", "In onFailure");
                    Log.d("run_grab_cut", "Throwable msg for running grabcut: "+throwable.toString());
                    Log.d("run_grab_cut", "File response to string: "+response.toString());

                    // The headers can be null when no reply arrived, such as on a refused
                    // connection, so they are logged only when present.
                    if(headers!=null) {
                        for (Header h : headers) {
                            Log.d("run_grab_cut", h.getName() + " : " + h.getValue());
                            Log.d("run_grab_cut", "----");
                        }
                    }
                    sendGCJobFailBroadcast();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File sourceFile){
                    Log.d("run_grab_cut", "In onSuccess");
                    Log.d("run_grab_cut", "received file name: "+ sourceFile.getName());
                    Log.d("run_grab_cut", "received file path: "+ sourceFile.getAbsolutePath());

                    // Gets the destination File from BitmapUtils. The downloaded temporary file is
                    // then copied there rather than kept in place.
                    File saveReturnedFile = BitmapUtils.saveApiReturnedImage(false);
                    Log.d("run_grab_cut", "prepped save file path: "+ saveReturnedFile.getAbsolutePath());

                    // When the copy fails, the shared-pref path is left unchanged and a failure
                    // broadcast goes out, so receivers never see a path to a file that was not
                    // written.
                    if (!BitmapUtils.copyImageFile(sourceFile, saveReturnedFile)) {
                        sendGCJobFailBroadcast();
                        return;
                    }

                    Log.d("run_grab_cut", "prepped save file path after copy: "+ saveReturnedFile.getAbsolutePath());

                    // Saved before the broadcast below, so the receiver can read the new image
                    // path from shared prefs as soon as it is told the job finished.
                    sharedPrefsManager.setGCReturnedImage(saveReturnedFile.getAbsolutePath());

                    sendLocalBroadcast(broadcastTypes.IMAGE_PROC);

                }
           });

        }
        /**
         * Like sendGrabCutJob, but posts to run_grab_cut_mask/ with a mask image and gives the
         * area as a top-left corner plus width and height. It handles the reply the same way and
         * overwrites the same shared-pref image path.
         */
        public void sendGrabCutMaskJob(String sourcePath, String maskPath, int topX, int topY, int areaWidth, int areaHeight, final Context ctx){
            broadcastState = broadcastTypes.IMAGE_PROC;

            Log.d("run_grab_cut_mask", "source path: "+sourcePath);
            final File sourceImage  = new File(sourcePath);

            Log.d("run_grab_cut_mask", "mask path: "+maskPath);
            final File maskImage  = new File(maskPath);
            final SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(ctx);

            RequestParams grabCutJobParams = new RequestParams();
            grabCutJobParams.put("topX", topX);
            Log.d("run_grab_cut_mask", "topX: "+topX);
            grabCutJobParams.put("topY", topY);
            Log.d("run_grab_cut_mask", "topY: "+topY);
            grabCutJobParams.put("areaWidth", areaWidth);
            Log.d("run_grab_cut_mask", "areaWidth: "+areaWidth);
            grabCutJobParams.put("areaHeight", areaHeight);
            Log.d("run_grab_cut_mask", "areaHeight: "+areaHeight);
            try {
                grabCutJobParams.put("subject_image", sourceImage);
            } catch (FileNotFoundException e) {
                Log.d("run_grab_cut_mask", "File not found exception: "+e.getMessage());
            }

            try {
                // As with the source image, a missing mask file is logged and the post goes ahead
                // without that part.
                grabCutJobParams.put("mask_image", maskImage);
            } catch (FileNotFoundException e) {
                Log.d("run_grab_cut_mask", "File not found exception: "+e.getMessage());
            }

            this.apiClient.post("run_grab_cut_mask/", grabCutJobParams, new FileAsyncHttpResponseHandler(ctx){

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response){
                    Log.d("run_grab_cut_mask", "In onFailure");
                    Log.d("run_grab_cut_mask", "Throwable msg for running grabcut: "+throwable.toString());
                    Log.d("run_grab_cut_mask", "File response to string: "+response.toString());

                    if(headers!=null) {
                        for (Header h : headers) {
                            Log.d("run_grab_cut_mask", h.getName() + " : " + h.getValue());
                            Log.d("run_grab_cut_mask", "----");
                        }
                    }
                    sendGCJobFailBroadcast();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File sourceFile){
                    Log.d("run_grab_cut_mask", "In onSuccess");
                    Log.d("run_grab_cut_mask", "received file name: "+ sourceFile.getName());
                    Log.d("run_grab_cut_mask", "received file path: "+ sourceFile.getAbsolutePath());

                    File saveReturnedFile = BitmapUtils.saveApiReturnedImage(false);
                    Log.d("run_grab_cut_mask", "prepped save file path: "+ saveReturnedFile.getAbsolutePath());

                    if (!BitmapUtils.copyImageFile(sourceFile, saveReturnedFile)) {
                        sendGCJobFailBroadcast();
                        return;
                    }

                    Log.d("run_grab_cut_mask", "prepped save file path after copy: "+ saveReturnedFile.getAbsolutePath());

                    sharedPrefsManager.setGCReturnedImage(saveReturnedFile.getAbsolutePath());

                    sendLocalBroadcast(broadcastTypes.IMAGE_PROC);

                }
            });

        }
        /**
         * Posts a source image and a cut image to run_smooth_cut_image/, with no coordinates. The
         * returned file takes the same copy, save-path and broadcast route as the grab-cut jobs,
         * so the latest finished job of any of the three kinds decides the stored image path.
         */
        public void sendSmoothCutImageJob(String sourcePath, String cutPath,  final Context ctx){
            broadcastState = broadcastTypes.IMAGE_PROC;
            final SharedPrefsManager sharedPrefsManager = SharedPrefsManager.getInstance(ctx);

            Log.d("run_smooth_cut_image", "source path: "+sourcePath);
            final File sourceImage  = new File(sourcePath);

            Log.d("run_smooth_cut_image", "cut path: "+cutPath);
            final File cutImage  = new File(cutPath);

            RequestParams smoothCutImageJobParams = new RequestParams();
            try {
                smoothCutImageJobParams.put("subject_image", sourceImage);
            } catch (FileNotFoundException e) {
                Log.d("run_smooth_cut_image", "File not found exception: "+e.getMessage());
            }

            try {
                smoothCutImageJobParams.put("cut_image", cutImage);
            } catch (FileNotFoundException e) {
                Log.d("run_smooth_cut_image", "File not found exception: "+e.getMessage());
            }


            this.apiClient.post("run_smooth_cut_image/", smoothCutImageJobParams, new FileAsyncHttpResponseHandler(ctx){

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File response){
                    Log.d("run_smooth_cut_image", "In onFailure");
                    Log.d("run_smooth_cut_image", "Throwable msg for running smoothCutImage: "+throwable.toString());
                    Log.d("run_smooth_cut_image", "File response to string: "+response.toString());

                    if(headers!=null) {
                        for (Header h : headers) {
                            Log.d("run_smooth_cut_image", h.getName() + " : " + h.getValue());
                            Log.d("run_smooth_cut_image", "----");
                        }
                    }
                    sendGCJobFailBroadcast();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File sourceFile){
                    Log.d("run_smooth_cut_image", "In onSuccess");
                    Log.d("run_smooth_cut_image", "received file name: "+ sourceFile.getName());
                    Log.d("run_smooth_cut_image", "received file path: "+ sourceFile.getAbsolutePath());

                    File saveReturnedFile = BitmapUtils.saveApiReturnedImage(false);
                    Log.d("run_smooth_cut_image", "prepped save file path: "+ saveReturnedFile.getAbsolutePath());

                    if (!BitmapUtils.copyImageFile(sourceFile, saveReturnedFile)) {
                        sendGCJobFailBroadcast();
                        return;
                    }

                    Log.d("run_smooth_cut_image", "prepped save file path after copy: "+ saveReturnedFile.getAbsolutePath());

                    sharedPrefsManager.setGCReturnedImage(saveReturnedFile.getAbsolutePath());

                    sendLocalBroadcast(broadcastTypes.IMAGE_PROC);

                }
            });
        }
    /**
     * Asks subscription_data/ for a new subscription id and broadcasts it with the plan type. A
     * reply without the subscription_id key sends nothing.
     */
    public void createSubscription(final Context context, final SubscriptionManager.SubscriptionType subscriptionType) throws JSONException {
        SubscriptionManager subscriptionManager = SubscriptionManager.getInstance(context);
        broadcastState = broadcastTypes.SUBSCRIPTION_ID;

        RequestParams createSubParams = new RequestParams();

        createSubParams.put("subscription_id", "0");
        this.apiClient.post("subscription_data/", createSubParams, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                String subType;

                // Every type other than MONTH is reported as "ANNUAL".
                if(subscriptionType == SubscriptionManager.SubscriptionType.MONTH) {
                    subType = "MONTH";
                } else {
                    subType = "ANNUAL";
                }

                Log.d("/subscription_data/ API client", "response is JSON Object");
                try {
                    String subId = response.getString("subscription_id");

                    Log.d("/subscription_data/ API client", "new subscription id: "+subId);
                    // Uses the three-argument route, the only one that passes the plan type and id
                    // into the subscription_id broadcast.
                    sendLocalBroadcast(broadcastTypes.SUBSCRIPTION_ID, subType, subId);

                } catch (JSONException e) {
                    Log.d("/subscription_data/ API client", "error parsing JSON Object: no subscription_id key");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                Log.d("/subscription_data/ API client", "onFailure kicked off: error: JSON Object returned");

                // The first branch covers a failure with neither a body nor headers, which means
                // no reply came from the server. Only there is the throwable's message checked
                // against the connection pattern.
                if(errorResponse == null && headers == null){
                    Log.d("/subscription_data/ API client", "null JSON response/headers. Checking throwable message ...");

                    // The same pattern as connectivityError. find() matches the phrase anywhere in
                    // the message, for example "Connection to host:80 refused".
                    String errInternalNetConnectionRE = "Connection to [a-zA-z:./0-9]+ refused";

                    Pattern p = Pattern.compile(errInternalNetConnectionRE);
                    Matcher m = p.matcher(throwable.getMessage());

                    if (m.find()) {
                        Log.d("/subscription_data/ API client", "Cannot hit app server. Check net connection or app permissions");

                    } else {
                        Log.d("/subscription_data/ API client", "Unaccounted for throwable msg: "+throwable.getMessage());
                    }

                } else {
                    Log.d("/subscription_data/ API client", "valid JSON response/headers. Check for messages");

                    String errInvalidTokenRE = "Invalid token";
                    Pattern errCheckInvalidToken = Pattern.compile(errInvalidTokenRE);
                    Matcher matchInvalidToken = errCheckInvalidToken.matcher(errorResponse.toString());

                    Log.d("/subscription_data/ API client", "JSON Response Error match: " + statusCode);
                    Log.d("/subscription_data/ API client", errorResponse.toString());

                }
            }
        });
    }

    /**
     * Sends the purchase payload as sub_id to verify_subscription/ and passes the server's
     * valid_subscription string on unchanged. The flag in SubscriptionManager picks the message:
     * when verifySubType is set, the answer is treated as a license check, otherwise as a check
     * right after a purchase.
     */
    public void verifyPurchaseId(Context context, String payload) {
        Log.d("verifyPurchaseId", "inside verifyPurchaseId");

        final SubscriptionManager subManager = SubscriptionManager.getInstance(context);

        RequestParams createVerifyParams = new RequestParams();
        Log.d("verifyPurchaseId", "sent sub_id: "+payload);
        createVerifyParams.put("sub_id", payload);

        this.apiClient.post("verify_subscription/", createVerifyParams, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("verifyPurchaseId", "response is JSON Object");
                try {
                    String idValid = response.getString("valid_subscription");

                    Log.d("verifyPurchaseId", "sent sub_id: "+payload);
                    Log.d("verifyPurchaseId", "idValid: "+idValid);
                    Log.d("verifyPurchaseId", "checking if response is a post-purchase or a startup verify request");

                    // When the flag is set, both branches send the same check_license broadcast.
                    // Only the log line shows which plan it was.
                    if(subManager.getVerifySubType() != null){
                        Log.d("verifyPurchaseId", "SubManager verifySubType flag is set");

                        if(subManager.getVerifySubType() == SubscriptionManager.SubscriptionType.MONTH){
                            Log.d("verifyPurchaseId", "verifySubType is MONTHLY");
                            sendCheckSubBroadcast(idValid);

                        } else {
                            Log.d("verifyPurchaseId", "verifySubType is ANNUAL");
                            sendCheckSubBroadcast(idValid);
                        }

                        // Cleared after the broadcast, so a later verify call without the flag set
                        // again is treated as post-purchase.
                        subManager.resetVerifySubType();

                    } else {
                        Log.d("verifyPurchaseId", "checking after purchase was succesfull");
                        sendPostPurchaseBroadcast(idValid);
                    }

                } catch (JSONException e) {
                    Log.d("verifyPurchaseId", "error parsing JSON Object: no valid_subscription key");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse){
                Log.d("verifyPurchaseId", "onFailure kicked off: error: JSON Object returned");

                if(errorResponse == null && headers == null){
                    Log.d("verifyPurchaseId", "null JSON response/headers. Checking throwable message ...");

                    String errInternalNetConnectionRE = "Connection to [a-zA-z:./0-9]+ refused";

                    Pattern p = Pattern.compile(errInternalNetConnectionRE);
                    Matcher m = p.matcher(throwable.getMessage());

                    if (m.find()) {
                        Log.d("verifyPurchaseId", "Cannot hit app server. Check net connection or app permissions");

                    } else {
                        Log.d("verifyPurchaseId", "Unaccounted for throwable msg: "+throwable.getMessage());
                    }

                } else {
                    Log.d("verifyPurchaseId", "valid JSON response/headers. Check for messages");

                    Log.d("verifyPurchaseId", "JSON Response Error code: " + statusCode);
                    Log.d("verifyPurchaseId", "Response text: "+errorResponse.toString());
                }
            }
        });
    }

    /**
     * Reads the trial count from trial_use/ with a GET and stores it in SubscriptionManager. It
     * sends no broadcast, so callers see the new value only by reading SubscriptionManager later.
     */
    public void checkFreeUsage(Context context){
        Log.d("checkFreeUsage", "inside checkFreeUsage");

        final SubscriptionManager subManager = SubscriptionManager.getInstance(context);

        this.apiClient.get("trial_use/", new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("checkFreeUsage", " - success");

                try {
                    String strTrialUses = response.getString("trial_uses");
                    Log.d("checkFreeUsage", " string response: "+strTrialUses);

                    // The count comes as a string and is turned into an int here, for example "3"
                    // becomes 3, before it is stored.
                    int trialUses = Integer.parseInt(strTrialUses);

                    Log.d("checkFreeUsage", " parsed out integer value: "+trialUses);
                    subManager.setTrialUses(trialUses);

                } catch (JSONException e) {
                    Log.d("checkFreeUsage", "error parsing JSON Object: no valid_subscription key");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("checkFreeUsage", " - failure");

                Log.d("checkFreeUsage", "onFailure kicked off: error: JSON Object returned");

                if(errorResponse == null && headers == null){
                    Log.d("checkFreeUsage", "null JSON response/headers. Checking throwable message ...");

                    String errInternalNetConnectionRE = "Connection to [a-zA-z:./0-9]+ refused";

                    Pattern p = Pattern.compile(errInternalNetConnectionRE);
                    Matcher m = p.matcher(throwable.getMessage());

                    if (m.find()) {
                        Log.d("checkFreeUsage", "Cannot hit app server. Check net connection or app permissions");

                    } else {
                        Log.d("checkFreeUsage", "Unaccounted for throwable msg: " + throwable.getMessage());
                    }

                } else {
                    Log.d("checkFreeUsage", "valid JSON response/headers. Check for messages");

                    Log.d("checkFreeUsage", "JSON Response Error code: " + statusCode);
                    Log.d("checkFreeUsage", "Response text: " + errorResponse.toString());
                }
            }

        });
    }

    /**
     * Calls update_trial/ with a GET and stores whatever count the server returns. The new value
     * comes from the reply, not from changing the local count, for example "2" becomes a stored 2.
     */
    public void updateTrialUsage(Context context){
        Log.d("updateTrialUsage", "updateTrialUsage");

        final SubscriptionManager subManager = SubscriptionManager.getInstance(context);

        this.apiClient.get("update_trial/", new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("updateTrialUsage", " - success");

                try {

                    String strTrialUses = response.getString("trial_uses");
                    Log.d("updateTrialUsage", " string response: "+strTrialUses);

                    int trialUses = Integer.parseInt(strTrialUses);

                    Log.d("updateTrialUsage", " new uses value: "+trialUses);
                    subManager.setTrialUses(trialUses);

                } catch (JSONException e) {
                    Log.d("updateTrialUsage", "error parsing JSON Object: no valid_subscription key");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d("updateTrialUsage", " - failure");

                Log.d("updateTrialUsage", "onFailure kicked off: error: JSON Object returned");

                if(errorResponse == null && headers == null){
                    Log.d("updateTrialUsage", "null JSON response/headers. Checking throwable message ...");

                    String errInternalNetConnectionRE = "Connection to [a-zA-z:./0-9]+ refused";

                    Pattern p = Pattern.compile(errInternalNetConnectionRE);
                    Matcher m = p.matcher(throwable.getMessage());

                    if (m.find()) {
                        Log.d("updateTrialUsage", "Cannot hit app server. Check net connection or app permissions");

                    } else {
                        Log.d("updateTrialUsage", "Unaccounted for throwable msg: " + throwable.getMessage());
                    }

                } else {
                    Log.d("updateTrialUsage", "valid JSON response/headers. Check for messages");

                    Log.d("updateTrialUsage", "JSON Response Error code: " + statusCode);
                    Log.d("updateTrialUsage", "Response text: " + errorResponse.toString());
                }
            }

        });
    }

    /**
     * Routes by msgState, the type of the request whose answer this is, not by broadcastState,
     * which a newer request on this single instance may have changed.
     */
    private void sendLocalBroadcast(broadcastTypes msgState){
        if (msgState == broadcastTypes.IMAGE_PROC) {
            sendGCJobBroadcast();
        }
        if(msgState == broadcastTypes.SUBSCRIPTION_ID){
            sendSubscriptionBroadcast();
        }
        if(msgState == broadcastTypes.WORKFLOW){
            sendCredBroadcast();
        }
    }
    /**
     * Same routing as the one-argument form. The subType and Id values only reach a broadcast in
     * the SUBSCRIPTION_ID case.
     */
    private void sendLocalBroadcast(broadcastTypes msgState, String subType, String Id){
        Log.d("localbroadcast - 3 args", "<---- inside ");

        if (msgState == broadcastTypes.IMAGE_PROC) {
            Log.d("localbroadcast - 3 args", "IMAGE_PROC routed");
            sendGCJobBroadcast();
        }
        if(msgState == broadcastTypes.SUBSCRIPTION_ID){
            Log.d("localbroadcast - 3 args", "SUBSCRIPTION_ID routed");
            sendSubscriptionBroadcast(subType, Id);
        }
        if(msgState == broadcastTypes.WORKFLOW){
            Log.d("localbroadcast - 3 args", "WORKFLOW (auth) routed");
            sendCredBroadcast();
        }
    }

    private void sendSubscriptionBroadcast(){

    }
    /**
     * Uses the shared "gc-job-return" action. The "action" extra set to "post_purchase_verify" is
     * what tells this message apart from the other messages on that action.
     */
    private void sendPostPurchaseBroadcast(String boolString){
        Log.d("PostPurchaseBroadcast", "Broadcasting message");
        Intent intent = new Intent("gc-job-return");

        intent.putExtra("action", "post_purchase_verify");
        Log.d("PostPurchaseBroadcast", "boolString - "+boolString);
        intent.putExtra("data", boolString);

        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);

    }
    /**
     * Same action and "data" layout as the post-purchase broadcast, but tagged "check_license", so
     * one receiver can handle both verify results.
     */
    private void sendCheckSubBroadcast(String boolString){
        Log.d("SendCheckBroadcast", "Broadcasting message");
        Intent intent = new Intent("gc-job-return");

        intent.putExtra("action", "check_license");
        Log.d("PostPurchaseBroadcast", "boolString - "+boolString);
        intent.putExtra("data", boolString);

        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);
    }
    /**
     * Carries the new id under "data" and "MONTH" or "ANNUAL" under "subscription_type".
     */
    private void sendSubscriptionBroadcast(String subType, String Id){
        Log.d("SubscriptionBroadcast", "Broadcasting message");
        Intent intent = new Intent("gc-job-return");

        intent.putExtra("action", "subscription_id");
        Log.d("SubscriptionBroadcast", "sub type intent value: "+subType);
        intent.putExtra("data", Id);
        intent.putExtra("subscription_type", subType);

        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);
    }
    /**
     * Sent with no "action" extra. On the shared "gc-job-return" action, that missing extra is
     * what marks a successful image job.
     */
    private void sendGCJobBroadcast(){
        Log.d("in sendGCJobBroadcast", "Broadcasting message");
        Intent intent = new Intent("gc-job-return");

        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);
    }
    private void sendGCJobFailBroadcast(){
        Log.d("sendGCJobFailBroadcast", "Broadcasting message");
        // A failed image job; the image screen stops its spinner and stays where it is.
        Intent intent = new Intent("gc-job-return");
        intent.putExtra("action", "gc_job_failure");

        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);
    }

    /**
     * A successful login has no extras. sendLoginFailBroadcast uses the same action with
     * KEY_ERR_MSG added.
     */
    private void sendCredBroadcast(){
        Log.d("in sendCredBroadcast", "Broadcasting message");
        Intent intent = new Intent(INTENT_FILTER_AUTH);

        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);

    }

    /**
     * Hands off to the static CutPicRestClient.setClientAuth with the given ctx, not with
     * parentContext.
     */
    public void setClientAuth(Context ctx) {
        CutPicRestClient.setClientAuth(ctx);
    }

    /**
     * errMsg is whatever the caller chose: a resource string, raw JSON text, or a throwable
     * message.
     */
    private void sendLoginFailBroadcast(String errMsg){
        Log.d("sendLoginFailBroadcast", "Broadcasting message");
        Intent intent = new Intent(INTENT_FILTER_AUTH);
        intent.putExtra(KEY_ERR_MSG, errMsg);
        LocalBroadcastManager.getInstance(parentContext).sendBroadcast(intent);
    }

    /**
     * The action shared by login success and login failure broadcasts.
     */
    public static final String INTENT_FILTER_AUTH = "auth-cred-return";
    /**
     * The extra key set only on login failure broadcasts, holding the message for the user.
     */
    public static final String KEY_ERR_MSG = "error-msg";

    /**************************** UTILS ****************************/

    //helper methods for checking server/app errors
    public static boolean connectivityError(String errorMsg){
        // Applies the same refused-connection pattern used inline by the subscription and trial
        // handlers, and reports whether any part of errorMsg matches.
        String errInternalNetConnectionRE = "Connection to [a-zA-z:./0-9]+ refused";

        Pattern p = Pattern.compile(errInternalNetConnectionRE);
        Matcher m = p.matcher(errorMsg);

        return m.find();
    }
    /**
     * A plain, case-sensitive substring test, so "invalid email or password" in lower case does
     * not match.
     */
    public static boolean badCredsError(String errorMsg){
        String errInvalidCredsRE = "Invalid email or password";
        return errorMsg.contains(errInvalidCredsRE);
    }

    /**
     * Also case-sensitive: "Not found" matches, but "Not Found" does not.
     */
    public static boolean userNotFoundError(String errorMsg){
        String errNotFoundRE = "Not found";
        return errorMsg.contains(errNotFoundRE);
    }
}
