/*
 * Backend client that builds each request against the current environment's base URL, sends it
 * through one lazily created RestClient and parses the reply. initialize must run first to store
 * the session token. Later requests send that token as a bearer header, and without it they go out
 * with no Authorization header. Methods do not throw: non-2xx results and exceptions are forwarded
 * asynchronously to the "/logError" endpoint via JobScheduler, and the caller gets null or false.
 * downloadFile caches a URL to disk and resumes partial files with a Range header.
 */
package ly.persona.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import ly.persona.sdk.util.JobScheduler;
import ly.persona.sdk.util.UrlUtils;
import ly.persona.sdk.model.UrlMap;

/**
 * For internal use only.
 *
 * @internal
 */
final class RestClient2 {
    /**
     * Base URL source for every request built here, including error reports.
     */
    private Environment environment = Defaults.defaultEnvironment;
    private RestClient httpClient;
    /**
     * Null until initialize gets a parsed response; every authenticated request reads whatever
     * value is current when it is built.
     */
    private String sessionToken = null;

    protected RestClient2() {
        super();
    }

    /**
     * Created on first use and reused for all later requests, including error-log posts.
     */
    final RestClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new RestClient();
        }
        return httpClient;
    }

    /**
     * Sends without a token, since initHeaders passes null. A null parse result stops nothing but
     * is also never reported, because sendErrorAsync drops null responses. Exceptions here are
     * logged locally only, unlike the other methods, which also post them.
     */
    Initialization initialize() {
        Initialization initResponse = null;
        try {
            RestRequest request = new RestRequest("POST", "/init");
            request.setBaseUrl(environment.getUrl());
            request.initHeaders();
            request.setJsonBody(Initialization.buildInitBody());
            request.setTag("INIT");
            RestClient.Response response = getHttpClient().send(request);
            initResponse = Initialization.parse(response);

            if (initResponse != null) {
                sessionToken = initResponse.token;
            }

            reportIfFailed(initResponse, request);
        } catch (Throwable e) {
            Logger.logExceptionTagged("RestClient", e);
        }

        return initResponse;
    }

    @Nullable
    AdsResponse fetchNative(String campaignKey, int limit, String creativeDensity, List<String> exclude) {
        AdsResponse adResponse = null;
        try {
            String connectionType = UrlUtils.getConnectionType();
            AdRequestParams params = new AdsResponse.CreativeRequest(connectionType, campaignKey, limit, creativeDensity, exclude);
            RestRequest request = new RestRequest("GET", "/sdk/native");
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("NATIVE");
            request.setUrlParams(params.toUrlMap());

            RestClient.Response response = getHttpClient().send(request);
            adResponse = AdsResponse.parse(response);

            reportIfFailed(adResponse, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Request of get native failed");
        }
        return adResponse;
    }

    @Nullable
    AdResponse fetchCampaigns(String campaignKey, int limit, List<String> exclude) {
        AdResponse adResponse = null;
        try {
            String connectionType = UrlUtils.getConnectionType();
            AdRequestParams params = new AdRequestParams(connectionType, campaignKey, limit, exclude);
            RestRequest request = new RestRequest("GET", "/campaigns");
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAMPAIGNS");
            request.setUrlParams(params.toUrlMap());

            RestClient.Response response = getHttpClient().send(request);
            adResponse = AdResponse.parseResponse(response);

            reportIfFailed(adResponse, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Request of get campaign failed");
        }
        return adResponse;
    }

    @Nullable
    RestResponse postImpressionStarted(String impressionId) {
        // An empty id returns null before any request is built, so nothing is sent or reported.
        if (TextUtils.isEmpty(impressionId)) return null;

        RestResponse res = null;
        try {
            // The id fills the %s, so "abc" gives the path "/impressions/abc".
            RestRequest request = new RestRequest("POST", "/impressions/%s", impressionId);
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("IMPRESSIONS_STARTED");
            RestClient.Response response = getHttpClient().send(request);
            res = RestResponse.fromResponse(response);

            reportIfFailed(res, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Post of impression started failed");
        }

        return res;
    }

    @Nullable
    RestResponse postImpressionClick(String impressionId, UrlMap<String, Object> urlParams) {
        return postImpressionClick(null, impressionId, urlParams);
    }

    @Nullable
    RestResponse postImpressionClick(String clickUrl, String impressionId, UrlMap<String, Object> urlParams) {
        if (TextUtils.isEmpty(impressionId)) return null;

        RestResponse res = null;
        try {
            RestRequest request = new RestRequest("POST", "/impressions/%s/click", impressionId);
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);

            if (!TextUtils.isEmpty(clickUrl)) {
                urlParams.putAll(AppWallEntity.UriInfo.getQueryParams(clickUrl));
            }

            request.setUrlParams(urlParams);
            request.setTag("IMPRESSIONS_CLICK");
            RestClient.Response response = getHttpClient().send(request);
            res = RestResponse.fromResponse(response);

            reportIfFailed(res, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Post of impression click failed");
        }

        return res;
    }

    @Nullable
    RestResponse postImpressionFinished(String impressionId) {
        if (TextUtils.isEmpty(impressionId)) return null;

        RestResponse res = null;
        try {
            RestRequest request = new RestRequest("POST", "/impressions/%s/finished", impressionId);
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("IMPRESSIONS_FINISHED");
            RestClient.Response response = getHttpClient().send(request);
            res = RestResponse.fromResponse(response);
            reportIfFailed(res, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Post of impression finished failed");
        }
        return res;
    }

    /**
     * The answer is Boolean.valueOf of the raw body, true only for "true" in any case. Any other
     * body, including an error body or null, gives false. The status code is not checked and a
     * false answer is not reported.
     */
    boolean canViewCampaign(String campaignId) {
        if (TextUtils.isEmpty(campaignId)) return false;

        try {
            RestRequest request = new RestRequest("GET", "/canView/%s", campaignId);
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAN_VIEW");
            RestClient.Response response = getHttpClient().send(request);
            return Boolean.valueOf(response.getBody());
        } catch (Throwable throwable) {
            reportError(throwable, "Check CanView of campaign failed");
        }
        return false;
    }

    /**
     * Same rules as canViewCampaign: only a body of "true" grants the reward, and failures give
     * false.
     */
    boolean canRewardCampaign(String campaignId) {
        if (TextUtils.isEmpty(campaignId)) return false;

        try {
            RestRequest request = new RestRequest("GET", "/canReward/%s", campaignId);
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("CAN_REWARD");
            RestClient.Response response = getHttpClient().send(request);
            return Boolean.valueOf(response.getBody());
        } catch (Throwable throwable) {
            reportError(throwable, "Check CanReward of campaign failed");
        }
        return false;
    }

    @Nullable
    PopupOffer fetchPopupOffers(String key) {
        if (TextUtils.isEmpty(key)) return null;

        PopupOffer restResponse = null;
        try {
            RestRequest request = new RestRequest("GET", "/offers/%s", key);
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("POPUP_OFFERS");
            RestClient.Response response = getHttpClient().send(request);
            restResponse = PopupOffer.parsePopupOffer(response);
            reportIfFailed(restResponse, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Download Popup Offers failed");
        }
        return restResponse;
    }

    @Nullable
    AppWallEntity fetchAppWall(String identifier) {
        // The identifier goes into query parameters from placementParams, not into the path.
        if (TextUtils.isEmpty(identifier)) return null;

        AppWallEntity restResponse = null;
        try {
            RestRequest request = new RestRequest("GET", "/appWall/");
            request.setBaseUrl(environment.getUrl());
            request.buildHeaders(sessionToken);
            request.setTag("APP_WALL");
            request.setUrlParams(AppWallEntity.placementParams(identifier));
            RestClient.Response response = getHttpClient().send(request);
            restResponse = AppWallEntity.parse(response);
            reportIfFailed(restResponse, request);
        } catch (Throwable throwable) {
            reportError(throwable, "Download App Wall failed");
        }
        return restResponse;
    }

    @Nullable
    public String downloadHtml(String url) {
        // The base URL is empty and the whole address goes into url. The body is returned even for
        // an error status, which is only reported.
        if (TextUtils.isEmpty(url)) return null;

        String html = null;
        try {
            RestRequest request = new RestRequest();
            request.setBaseUrl("");
            request.setUrl(url);
            request.buildHeaders(sessionToken);
            request.setTag("END_CARD");
            RestClient.Response response = getHttpClient().send(request);
            html = response.getBody();
            if (RestClient.Response.isError(response)) { //Log error
                reportIfFailed(RestResponse.fromErrorResponse(response), request);
            }
        } catch (Throwable throwable) {
            reportError(throwable, "HTML downloading is failed");
        }

        return html;
    }

    /**
     * Downloads into the file filename inside folder. An existing file is resumed
     * with a Range header from its current length.
     */
    boolean downloadFile(URL url, File folder, String filename) {
        FileOutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;
        Logger.logDebug("Starting file downloading...");
        try {

            // If mkdirs fails but the folder exists by the recheck, the download goes on. Only a
            // folder that still does not exist aborts with false.
            if (!folder.exists()) {
                Logger.logDebug("check folder");
                if (!folder.mkdirs()) {
                    String errorLog = "Can't create cache directory.";
                    errorLog += " File: " + folder;
                    errorLog += "\nexists: " + folder.exists();
                    Logger.logDebug(errorLog);
                    if (!folder.exists()) {
                        return false;
                    }
                }

            }

            // Bytes already on disk, used both as the resume offset and to add onto the response
            // length for the logged total.
            long downloaded = 0; // 0 if download from start

            connection = getHttpClient().createConnection(url);

            File fileToResume = new File(folder, filename);

            // An existing file is either taken as complete or resumed from its length.
            if (fileToResume.exists()) {
                downloaded = fileToResume.length();
                long fileLength = connection.getContentLength();
                Logger.logDebug("Downloaded: " + downloaded + "    Size: " + fileLength);

                // A local file at least as long as the server's reported length counts as
                // complete, without a status check; an unknown length (-1) does not.
                if (fileLength >= 0 && downloaded >= fileLength) {
                    Logger.logDebug("Wiping file");
                    connection.disconnect();
                    return true;

                } else {

                    // Reading the length has opened the connection, so the range goes on a new one.
                    connection.disconnect();
                    // If setting the Range header throws, the partial file is deleted and the
                    // request goes out without a range, so the download restarts from the start.
                    connection = getHttpClient().createConnection(url);
                    try {
                        connection.setRequestProperty("Range", "bytes=" + fileToResume.length() + "-");
                        Logger.logDebug("Resuming from :" + fileToResume.length());
                    } catch (Throwable throwable) {
                        fileToResume.delete();
                    }

                }
            }

            // 200 means a full body and 206 a partial one. Any other status is reported with the
            // URL as base URL and returns false. If the server ignores the range and answers 200,
            // the file is overwritten from the start.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                Logger.logDebug("Server returned HTTP " + status + " " + connection.getResponseMessage());
                RestResponse restResponse = new RestResponse("error", connection.getResponseMessage(), status);
                RestRequest request = new RestRequest();
                request.setBaseUrl(url.toString());
                reportIfFailed(restResponse, request);
                connection.disconnect();
                return false;
            }
            // For example, 1000 local bytes plus a 206 reply with Content-Length 500 gives 1500.
            // An unknown length of -1 would give 999; the value is only logged.
            long fileSize = connection.getContentLength() + downloaded;
            Float totalLength = (float) fileSize;
            Logger.logDebug("Total Length" + totalLength);

            connection.connect();
            input = connection.getInputStream();
            // A fresh download overwrites the file, and a resumed one (206) appends.
            output = status != HttpURLConnection.HTTP_PARTIAL ?
                    new FileOutputStream(fileToResume) : new FileOutputStream(fileToResume, true);

            byte data[] = new byte[8192];
            int length;
            boolean isInterrupted = false;
            // The interrupt check runs between reads, so an interrupted download leaves the bytes
            // written so far on disk for a later call to resume. The method then returns false.
            while ((length = input.read(data)) >= 0) {

                if (Thread.interrupted()) {
                    Logger.logWarning("Caching interrupted.");
                    isInterrupted = true;
                    break;
                }
                output.write(data, 0, length);

            }

            // These closes are repeated in finally, where any error from the second close is
            // ignored.
            input.close();
            output.close();
            connection.disconnect();

            Logger.logDebug("Downloading finished: " + fileToResume.getPath());
            return !isInterrupted;

        } catch (Throwable t) {
            // Any exception, including I/O errors mid-stream, is reported and gives false. The
            // partial file stays on disk.
            reportError(t, "Caching file is failed");
            return false;
        } finally {
            try {
                if (input != null) input.close();
                if (output != null) output.close();
            } catch (Throwable ignored) {
            }
            if (connection != null) connection.disconnect();
        }


    }

    /**
     * False for a null context or no active network; otherwise true only if the active network
     * reports connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

            return (activeNetwork != null &&
                    activeNetwork.isConnected());
        }

        return false;
    }

    //Error or exception reporting
    private final void reportIfFailed(final RestResponse response, RestRequest request) {
        // Null and non-2xx responses both count as failures, but sendErrorAsync then drops the
        // null ones.
        if (!RestResponse.isSuccess(response)) {
            sendErrorAsync(response, request);
        }
    }

    public void sendErrorAsync(final RestResponse response, final RestRequest request) {
        if (response == null || request == null) return;

        // The upload runs as a background job so the calling request returns without waiting.
        JobScheduler.schedule(new JobScheduler.Job("postErrorAsync", 0, "") {
            @Override
            public void run() {
                logResponseError(response, request);
            }
        });
    }

    public void reportError(final Throwable throwable, final String errorString) {
        // A null throwable is dropped without logging.
        if (throwable == null) return;

        JobScheduler.schedule(new JobScheduler.Job("postErrorAsync", 0, "") {
            @Override
            public void run() {
                logError(throwable, errorString);
            }
        });
    }

    /**
     * Sends only with an app context and an online network. The log post goes straight to send,
     * not through reportIfFailed, so a failing error report never triggers another one.
     */
    private void logResponseError(RestResponse response, RestRequest request) {
        try {
            if (response != null && request != null) {
                Context appContext = Personaly.getContext();

                if (appContext != null && isNetworkAvailable(appContext)) {
                    RestRequest errorLogRequest = newErrorRequest();

                    errorLogRequest.setJsonBody(LogFormatter.buildBackendErrorLog(response, request));

                    getHttpClient().send(errorLogRequest);
                }
            }
        } catch (Throwable t) {
            Logger.logExceptionTagged("RestClient", t);
        }
    }

    /**
     * The local log is written first, before the network check, so it happens even offline.
     */
    private void logError(Throwable throwable, String errorString) {
        if (throwable == null) return;

        Logger.logExceptionTagged("RestClient", throwable);

        try {
            Context appContext = Personaly.getContext();

            if (appContext != null && isNetworkAvailable(appContext)) {
                RestRequest errorLogRequest = newErrorRequest();
                errorLogRequest.setJsonBody(LogFormatter.buildErrorLog(throwable, errorString));
                getHttpClient().send(errorLogRequest);
            }
        } catch (Throwable t) {
            Logger.logExceptionTagged("RestClient", t);
        }
    }

    /**
     * Error posts carry the session token current when the job runs, or none before initialize.
     */
    private RestRequest newErrorRequest() {
        RestRequest request = new RestRequest("POST", "/logError");
        request.setBaseUrl(environment.getUrl());
        request.buildHeaders(sessionToken);
        request.setTag("LOG_ERROR");
        return request;
    }

}
