/*
 * Wraps each server endpoint in a method that posts form fields, either as String pairs or as a
 * Params map, through JsonPoster and returns an ApiResult. Most methods catch every exception and
 * record it on the result instead of throwing. The target host varies: some calls use getBaseUrl,
 * others use the current Session's server URL, the OSS token calls fall back from the session URL
 * to getBaseUrl, and getScore prefers the URL given to the constructor. Several calls skip the
 * network and parse canned JSON from bundled test resources when the session is special or the
 * test number is "00000000".
 */
package com.telvolin.mtsonline.network;

import com.telvolin.mtsonline.AppConfig;
import com.telvolin.mtsonline.ConfigValues;
import com.telvolin.mtsonline.CustomApplication;
import com.telvolin.mtsonline.ResourceReader;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.JsonPoster;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    private String serverUrl;

    public ApiClient() {
        serverUrl = null;
    }

    public ApiClient(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Sends the client and request types from ConfigValues to the base URL. Unlike most calls
     * here, its failures are also written to FileLog.
     */
    public ApiResult getVersion() {
        ApiResult result = new ApiResult();
        try {
            JSONObject json = JsonPoster.postPairs(
                    this.getBaseUrl() + "/api/client/version",
                    new String[]{"ctype", "" + ConfigValues.clientType},
                    new String[]{"type", "" + ConfigValues.requestType}
            );
            result.parse(json);

        } catch (Exception ex) {
            FileLog.logException("Api", ex);
            result.setError(ex);
        }

        return result;
    }

    public ApiResult signInTestCode(String testNumber) {
        ApiResult result = new ApiResult();
        try {
            // A null testNumber throws here inside the try, so it comes back as an error result
            // rather than an exception.
            if (testNumber.equals("00000000")) {
                result.parse(new JSONObject(ResourceReader.getInstance().read("test/signinTestCode.txt")));
                return result;
            }
            Params params = new Params();
            params.putParam("testNumber", testNumber);

            JSONObject json = JsonPoster.post(this.getBaseUrl() + "/api/session/signinTestCode", params);
            result.parse(json);
        } catch (Exception e) {
            result.setError(e);
        }
        return result;
    }

    public ApiResult confirmTestNumber(String testNumber, boolean confirm) {
        ApiResult result = new ApiResult();
        try {
            // Returns the canned response for the "00000000" test number and also for any special
            // session. Otherwise the request goes to the session's server URL, with confirm
            // encoded as "1" or "0".
            if(testNumber.equals("00000000")||Session.getInstance().isSpecial()) {
                result.parse(new JSONObject(ResourceReader.getInstance().read("test/confirmTestNumber.txt")));
                return result;
            }

            Params params = new Params();
            params.putParam("testNumber", testNumber);
            params.putParam("confirm", confirm ? "1" : "0");
            JSONObject json = JsonPoster.post(Session.getInstance().getServerURL()+ "/api/session/confirmTestNumber", params);
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult login(String testNumber, String examNO) throws JSONException {
        ApiResult result = new ApiResult();
        try {
            if(Session.getInstance().isSpecial()) {
                result.parse(new JSONObject(ResourceReader.getInstance().read("test/login.txt")));
                return result;
            }

            // examNO is sent under the key candidateNumber.
            JSONObject json = JsonPoster.postPairs(Session.getInstance().getServerURL()+ "/api/session/login",
                    new String[]{"testNumber", testNumber},new String[]{"candidateNumber", examNO});
            result.parse(json);
        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult confirmCandidate(String testNumber, String uuid, boolean confirm, CustomApplication customApplication) throws JSONException {
        ApiResult result = new ApiResult();

        // Only the special-session shortcut is guarded, and its exceptions are ignored, so the
        // real request still proceeds if that check fails.
        try {
            if (Session.getInstance().isSpecial()) {
                if (confirm) {
                    result.parse(new JSONObject(ResourceReader.getInstance().read("test/confirmCandidate_true.txt")));
                } else {
                    result.parse(new JSONObject(ResourceReader.getInstance().read("test/confirmCandidate_false.txt")));
                }
                return result;
            }
        }catch (Exception e){
            
        }

        // This device-info block runs outside any try, so a JSONException from put reaches the
        // caller, as the throws clause allows. sdkVersion carries the same value as osVersion.
        AppConfig deviceInfo = AppConfig.getInstance();

        JSONObject deviceInfoJson = new JSONObject();
        deviceInfoJson.put("appVersion", deviceInfo.getVersion());
        deviceInfoJson.put("osVersion", deviceInfo.getOsVersion());
        deviceInfoJson.put("sdkVersion", deviceInfo.getOsVersion());
        deviceInfoJson.put("modelName", deviceInfo.getModelName());
        // Stays empty when getDisplays is null or empty. Otherwise it holds the first display as
        // width x height, for example "1080x1920".
        String resolution="";
        if(deviceInfo.getDisplays()!=null){
            // only the first display is reported
            for(AppConfig.Display display : deviceInfo.getDisplays()){
                resolution=display.getWidth()+"x"+display.getHeight();
                break;
            }
        }

        deviceInfoJson.put("resolution", resolution);
        deviceInfoJson.put("useragent", deviceInfo.getUserAgent());
        // Sends elements 0 and 1 of the location joined by a comma. A refresh is then requested so
        // that a later call can read newer coordinates. The field is omitted when no location is
        // known.
        if(customApplication.getLocationHelper().getLocation()!=null){
            deviceInfoJson.put("location", customApplication.getLocationHelper().getLocation()[0]+","+customApplication.getLocationHelper().getLocation()[1]);
            customApplication.getLocationHelper().refreshLocation();
        }

        deviceInfoJson.put("other", "");
        FileLog.logDebug("Api",deviceInfoJson.toString());
        try {
            JSONObject json = JsonPoster.postPairs(Session.getInstance().getServerURL()+ "/api/session/confirmCandidate", new String[]{"uuid", uuid}
                    , new String[]{"confirm", confirm ? "1" : "0"},new String[]{"deviceInfo",deviceInfoJson.toString()});
            result.parse(json);
        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult resumeTest(String uuid) {
        ApiResult result = new ApiResult();

        try {
            if (Session.getInstance().isSpecial()) {
                result.parse(new JSONObject(ResourceReader.getInstance().read("test/resumeTest.txt")));
                return result;
            }

            // Both values are Unix seconds: 12345678 ms becomes 12345, giving records "[12345]"
            // and localtime "12345". currentTimeMillis is read twice, so at a second boundary the
            // two values can differ by one.
            JSONObject json = JsonPoster.postPairs(
                    Session.getInstance().getServerURL()+ "/api/session/resumeTest", new String[]{"uuid", uuid}
                    ,new String[]{"records","[" + (System.currentTimeMillis()/1000) + "]"},new String[]{"localtime",System.currentTimeMillis()/1000+""}
            );
            result.parse(json);
        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult getPostAnswerStatus(String uuid, int type) {
        ApiResult result = new ApiResult();

        try {

            // There is no special-session shortcut here. type goes out as a decimal string.
            JSONObject json = JsonPoster.postPairs(
                    Session.getInstance().getServerURL() + "/api/session/getPostAnswerStatus", new String[]{"uuid", uuid}
                    , new String[]{"type", "" + type}
            );
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult getAnswerStatus(String uuid, String jsonSha1, String dataSha1, String responseSha1){
        ApiResult result = new ApiResult();

        try {

            // Passes the three hashes through unchanged to the session's server URL.
            JSONObject json = JsonPoster.postPairs(
                    Session.getInstance().getServerURL() + "/api/session/getAnswerStatus", new String[]{"uuid", uuid}
                    , new String[]{"jsonSha1", jsonSha1},new String[]{"dataSha1",dataSha1},new String[]{"responseSha1",responseSha1}
            );
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult getOssToken(String uuid, String content, int tokenType) {
        ApiResult result = new ApiResult();
        String server=null;
        // A failed session lookup is ignored here. The null check below then switches to
        // getBaseUrl.
        try{
            server = Session.getInstance().getServerURL();
        }catch (Exception e){

        }
        try {
            if (server == null) {
                server = this.getBaseUrl();
            }
            // isSTS is always sent as "0".
            JSONObject json = JsonPoster.postPairs(
                    server + "/api/session/getOSSToken", new String[]{"uuid", uuid}
                    , new String[]{"content",content},
                    new String[]{"tokenType", "" + tokenType}
                    ,new String[]{"isSTS","0"}
            );
            FileLog.logDebug("Api","getOSSToken");
            result.parse(json);
        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * Identifies the caller by deviceID and testNumber instead of a uuid. It shares the same
     * endpoint and the same fallback from session URL to base URL as getOssToken.
     */
    public ApiResult getOssTokenForDevice(String deviceID, String testNumber, String content, int tokenType) {
        ApiResult result = new ApiResult();
        String server=null;
        try{
            server = Session.getInstance().getServerURL();
        }catch (Exception e){

        }
        try {
            if (server == null) {
                server = this.getBaseUrl();
            }
            JSONObject json = JsonPoster.postPairs(
                    server + "/api/session/getOSSToken", new String[]{"deviceID", deviceID}
                    ,new String[]{"testNumber", testNumber}
                    , new String[]{"content",content},
                    new String[]{"tokenType", "" + tokenType}
                    ,new String[]{"isSTS","0"}
                    );
            FileLog.logDebug("Api","getOSSToken");
            result.parse(json);
        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult finish(String uuid) {
        ApiResult result = new ApiResult();

        try {
            // Passes the pairs as a String[][] literal. The trailing comma in the initializer adds
            // no extra pair.
            JSONObject json = JsonPoster.postPairs(Session.getInstance().getServerURL()+ "/api/session/finish",
                    new String[][]{
                            {"uuid", uuid},
                    });
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult getStartTestStatus(String uuid) {
        ApiResult result = new ApiResult();

        try {
            JSONObject json = JsonPoster.postPairs(Session.getInstance().getServerURL()+ "/api/session/getStartTestStatus",
                    new String[][]{
                            {"uuid", uuid
                            },
                    });
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult candidateStarted(String uuid) {
        ApiResult result = new ApiResult();

        try {
            JSONObject json = JsonPoster.postPairs(Session.getInstance().getServerURL()+ "/api/session/candidateStarted",
                    new String[][]{
                            {"uuid", uuid
                            },
                    });
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }
    /**
     * 管理员登录
     */
    public ApiResult adminLogin(String testNumber, String password) {
        ApiResult result = new ApiResult();

        try {

            // Goes to getBaseUrl rather than the session's server URL, so it does not read
            // Session.
            JSONObject json = JsonPoster.postPairs(
                    this.getBaseUrl() + "/api/session/adminLogin", new String[]{"testNumber", testNumber}
                    , new String[]{"password",password }
            );
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    public ApiResult refreshSession(String uuid, String testNumber) {
        ApiResult result = new ApiResult();

        try {


            // Uses getBaseUrl, as startSession and uploadPhotoFinish below do.
            JSONObject json = JsonPoster.postPairs(
                    this.getBaseUrl() + "/api/session/refreshSession", new String[]{"uuid", uuid}
                    , new String[]{"testNumber", testNumber}
            );
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }



    public ApiResult startSession(String uuid, String testNumber) {
        ApiResult result = new ApiResult();

        try {

            JSONObject json = JsonPoster.postPairs(
                    this.getBaseUrl() + "/api/session/startSession", new String[]{"uuid", uuid}
                    , new String[]{"testNumber", testNumber}
            );
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }
    public ApiResult uploadPhotoFinish(String uuid, String photoSha1, String testNumber,String examNO) {
        ApiResult result = new ApiResult();

        try {

            JSONObject json = JsonPoster.postPairs(
                    this.getBaseUrl() + "/api/session/uploadPhotoFinish", new String[]{"uuid", uuid}
                    , new String[]{"photoSha1", photoSha1},new String[]{"testNumber",testNumber}
                    ,new String[]{"examNO",examNO});
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * 获取考试事故
     */

    public ApiResult getIncidents(String uuid, String examNO, String testNumber) {
        ApiResult result = new ApiResult();

        try {
            JSONObject json = JsonPoster.postPairs(
                    getBaseUrl() + "/api/session/getIncidents", new String[]{"uuid", uuid}
                    , new String[]{"examNO", examNO}
                    , new String[]{"testNumber", testNumber});
            result.parse(json);
        } catch (Exception ex) {
            result.setError(ex);
        }

        return result;
    }

    /**
     * 新增/修改某场事故
     */
    public ApiResult operateIncidents(String uuid, String testNumber, String examNO, int actionType, String addIncidentNo, String addIncidentInfo, String updateID, String updateIncidentNo, String updateIncidentInfo , long timeStamp) {
        ApiResult result = new ApiResult();

        try {
            // All ten fields go out on every call whatever actionType is. actionType and timeStamp
            // become decimal strings, and the timestamp is sent under the key incidentTime, so
            // 1234 becomes "1234".
            Params params=new Params();
            params.putParam("testNumber" ,testNumber);
            params.putParam("examNO" ,examNO);
            params.putParam("uuid" ,uuid);
            params.putParam("actionType" ,actionType+"");
            params.putParam("addIncidentNo" ,addIncidentNo);
            params.putParam("addIncidentInfo" ,addIncidentInfo);
            params.putParam("updateID" ,updateID);
            params.putParam("updateIncidentNo" ,updateIncidentNo);
            params.putParam("updateIncidentInfo" ,updateIncidentInfo);
            params.putParam("incidentTime" ,timeStamp+"");
            JSONObject json = JsonPoster.post(getBaseUrl() + "/api/session/operateIncidents", params);
            result.parse(json);

        } catch (Exception ex) {
            result.setError(ex);
        }

        return result;
    }


    /**
     * 获取考生列表
     */
    public ApiResult getCandidates(String uuid, String testNumber, int startIndex, int offset) {
        ApiResult result = new ApiResult();
        try {
            Params params = new Params();
            params.putParam("uuid", uuid);
            params.putParam("testNumber", testNumber);
            // startIndex and offset are sent as decimal strings, so 0 and 50 become "0" and "50".
            params.putParam("startIndex", "" + startIndex);
            params.putParam("offset", "" + offset);

            JSONObject json = JsonPoster.post(this.getBaseUrl() + "/api/session/getCandidates", params);
            result.parse(json);

        } catch (Exception ex) {
            result.setError(ex);
        }

        return result;
    }

    /**
     * 获取分数信息
     */
    public ApiResult getScore(String uuid) {
        ApiResult result = new ApiResult();

        try {
            // The default constructor leaves serverUrl null, so this falls back to the session's
            // server URL. A URL given to the constructor takes priority.
            JSONObject json = JsonPoster.postPairs(
                    (serverUrl != null ? serverUrl : Session.getInstance().getServerURL())
                            + "/api/session/getScore",
                    new String[][]{
                            {"uuid", uuid},
                    });
            result.parse(json);

        } catch (Exception e) {
            result.setError(e);
        }

        return result;
    }

    /**
     * Maps URL type 0 and 1 to fixed hosts, and any other value uses AppConfig's configured base
     * URL. getUrlType is read again for each comparison.
     */
    public String getBaseUrl() {
        return AppConfig.getInstance().getUrlType() == 0 ? "https://test-api.service.example"
                : AppConfig.getInstance().getUrlType() == 1 ? "172.16.26.18:8481"
                : AppConfig.getInstance().getBaseUrl();
    }


}
