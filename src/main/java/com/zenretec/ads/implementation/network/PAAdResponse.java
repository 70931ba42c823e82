/*
 * Turns a finished HttpURLConnection and its task code into a response object.
 * createCustomResponse reads the status code and maps failures to a PAAdResponseError with a
 * numeric code. Otherwise it reads the body through PAUtil and, depending on the task, either
 * parses it into a PAAdJsonResponse via createJsonResponse or returns an empty PAAdResponse.
 * Tracking tasks skip the status checks, so a click or impression yields a plain response whatever
 * the server returned.
 */
package com.zenretec.ads.implementation.network;

import com.zenretec.ads.utilities.PAUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PAAdResponse is the base response type; json data and errors are carried by its subclasses
 * according to the request task type
 */
public class PAAdResponse
{
    public static final int kPASuccessStatusCode = 200;
    public static final int kPANoAdsAvailableResponseCode = 204;
    

    
    /**
     * Returns null only when connection is null; every other path assigns a non-null response.
     */
    public static PAAdResponse createCustomResponse(HttpURLConnection connection,int task) {
        // Stays -1 when getResponseCode throws, which sends non-tracking tasks into the connection
        // error branch below.
        int statusCode = -1;
        PAAdResponse response = null;
            if(connection == null){
                return response;
            }
            try {
                statusCode = connection.getResponseCode();
            } catch (IOException e) {
            } 
            
            boolean isTrackingTask = task == PAAdServerAPIManager.kPAAdTrackClickTask || task == PAAdServerAPIManager.kPAAdTrackImpressionTask;
            // On an ad request, 204 is reported as an error carrying code 204 instead of the body
            // being parsed. For any other non-tracking task, 204 falls into the unexpected status
            // branch.
            if(task == PAAdServerAPIManager.kPAAdRequestTask && statusCode == kPANoAdsAvailableResponseCode){
                String reason = "Server failed to respond";
                response = new PAAdResponseError("Server Error", kPANoAdsAvailableResponseCode, reason);
                
            } else if(!isTrackingTask && statusCode == -1){
                // no status code could be read
                String reason = "Can't create connection";
                response = new PAAdResponseError("Connection Error", -3000, reason);
            }else if (!isTrackingTask && statusCode != kPASuccessStatusCode) {

                // For example, a 500 on an init request gives code -1000 with the reason
                // "Unexpected status code:500".
                String reason = "Unexpected status code:"+ statusCode;
                response = new PAAdResponseError("Unexpected Status code Error", -1000, reason);

            } else {
                
                // Reached with status 200, or with any status, including -1, for click and
                // impression tracking.
                String str = PAUtil.getResponseString(connection);
                switch (task) {
                    case PAAdServerAPIManager.kPAAdInitRequestTask:{
                        response = createJsonResponse(str);
                    }break;
                    case PAAdServerAPIManager.kPAAdTrackClickTask:{
                        response = new PAAdResponse();
                        
                    }break;
                    case PAAdServerAPIManager.kPAAdRequestTask: {
                        response = createJsonResponse(str);
                    }break;
                    case PAAdServerAPIManager.kPAAdCycleStatisticsTask:
                    {
                        response = new PAAdResponse();
                        
                    }break;
                    case PAAdServerAPIManager.kPAAdTrackImpressionTask:{
                        response = new PAAdResponse();
                    }break;
                    case PAAdServerAPIManager.kPAInstallTrackingTask:{
                        response = createJsonResponse(str);
                    }
                        break;
                    case PAAdServerAPIManager.kPAAdLandingTemplateTask:{
                     response = createJsonResponse(str);
                    }break;
                    // Any task code not matched above gets error -4000, even after a successful
                    // status.
                    default: {
                        String reason = "Unexpected request type";
                        response = new PAAdResponseError("Unexpected request type", -4000, reason);
                    }   break;
                }
            }
        return response;
    }


    /**
     * A null body and unparseable text give the same -2000 error, so callers cannot tell them
     * apart by code.
     */
    private static PAAdResponse createJsonResponse(String str) {
        PAAdResponse response = null;
        if (str != null) {
            JSONObject json = null;
            try {
                json = new JSONObject(str);
            } catch (JSONException ignored) {
                response = new PAAdResponseError("Bad json response", -2000, "Unable to parse json response string");
                return response;
            }
            response = new PAAdJsonResponse(json);
        } else {
            response = new PAAdResponseError("Bad json response", -2000, "Unable to parse json response string");
        }
        return response;
    }
}
