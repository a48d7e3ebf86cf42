/*
 * Parses the game's JSON parameter string into public fields, each of which starts from a default.
 * A key is read only when it is present and not JSON null, so absent keys keep their defaults. The
 * first error stops parsing and is printed: fields read before it keep their parsed values and the
 * rest keep their defaults. Several JSON keys differ from the field names they fill.
 */
package com.tencent.grobot;

import android.text.TextUtils;

import org.json.JSONObject;

public class GameParameters
{
    //游戏的角色信息
    public String gameId = "";
    public String source = "xy_sdk";
    public int systemId =1;
    public int regionId =1;
    public int platId;
    public int areaId;
    public String partitionId = "";
    public String roleId = "";

    //接入游戏传过来的参数(登录及请求用到的参数)

    public String sig = "";
    public String appid = "";
    public String openid = "";
    public int timestamp;
    public String msdkEncodeParam = "";
    public String headerUrlStr = "";
    public String userName = "";
    public String question = "";
    public int enc;
    public int loginType;
    public String accessToken  = "";
    public String gameCode =  "";
    public int shareVoice = 0;//是否开启分享语音
    public int debug = 0; // 0正式 1测试
    public int debugLog = 0;
    public boolean debugLocal = false;
    public int sceneCode = 0;
    public int heroId = 0;
    public boolean debugNB = false;
    public String ext = "";
    public String scene = "";

    public int msdkChannelId = 0;
    public int msdkGameId =0;
    public String msdkSigKey = "";
    public String msdkToken = "";
    public int msdkVer = 3;


    public GameParameters(String param)
    {
        try
        {
            // Input that is not a valid JSON object throws here, so every field keeps its default.
            JSONObject jObj = new JSONObject(param);
            if (!jObj.isNull("gameId"))
            {
                gameId = jObj.getString("gameId");
            }
            if (!jObj.isNull("platId"))
            {
                // getInt accepts numbers and numeric strings. A non-numeric value throws and ends
                // parsing, so later keys are never read.
                platId = jObj.getInt("platId");
            }
            if(!jObj.isNull("areaId")){
                areaId = jObj.getInt("areaId");
            }
            if (!jObj.isNull("partitionId"))
            {
                partitionId = jObj.getString("partitionId");
            }
            if (!jObj.isNull("roleId"))
            {
                roleId = jObj.getString("roleId");
            }
            if (!jObj.isNull("sig"))
            {
                sig = jObj.getString("sig");
            }
            // The JSON key appId fills appid. Below, openId, timeStamp, openNB, openLocal,
            // channelId and token are mapped to differently named fields in the same way.
            if (!jObj.isNull("appId"))
            {
                appid = jObj.getString("appId");
            }
            if (!jObj.isNull("openId"))
            {
                openid = jObj.getString("openId");
            }
            if (!jObj.isNull("timeStamp"))
            {
                // Read as an int; LoginInfo widens it into its long timestamp field.
                timestamp = jObj.getInt("timeStamp");
            }
            if (!jObj.isNull("msdkEncodeParam"))
            {
                msdkEncodeParam = jObj.getString("msdkEncodeParam");
            }

            if (!jObj.isNull("headerUrlStr"))
            {
                headerUrlStr = jObj.getString("headerUrlStr");
            }

            if (!jObj.isNull("question"))
            {
                question = jObj.getString("question");
            }

            if (!jObj.isNull("enc"))
            {
                enc = jObj.getInt("enc");
            }

            if (!jObj.isNull("loginType"))
            {
                loginType = jObj.getInt("loginType");
            }

            if (!jObj.isNull("accessToken"))
            {
                accessToken = jObj.getString("accessToken");
            }

            if (!jObj.isNull("gameCode"))
            {
                gameCode = jObj.getString("gameCode");
            }

            if (!jObj.isNull("shareVoice"))
            {
                shareVoice = jObj.getInt("shareVoice");
            }

            if (!jObj.isNull("debug"))
            {
                debug = jObj.getInt("debug");
            }

            if (!jObj.isNull("debugLog"))
            {
                debugLog = jObj.getInt("debugLog");
            }

            if(!jObj.isNull("openNB")){
                // Only 1 enables it; any other number gives false.
                debugNB = jObj.getInt("openNB") == 1;
            }

            if (!jObj.isNull("sceneCode"))
            {
                sceneCode = jObj.getInt("sceneCode");
            }

            if (!jObj.isNull("heroId"))
            {
                heroId = jObj.getInt("heroId");
            }

            if (!jObj.isNull("openLocal"))
            {
                // As with openNB, only the value 1 turns debugLocal on.
                debugLocal = jObj.getInt("openLocal") == 1;
            }

            if (!jObj.isNull("ext"))
            {
                ext = jObj.getString("ext");
            }

            if (!jObj.isNull("scene"))
            {
                scene = jObj.getString("scene");
            }

            if (!jObj.isNull("msdkGameId"))
            {
                msdkGameId = jObj.getInt("msdkGameId");
            }

            if (!jObj.isNull("channelId"))
            {
                msdkChannelId = jObj.getInt("channelId");
            }

            if (!jObj.isNull("msdkSigKey"))
            {
                msdkSigKey = jObj.getString("msdkSigKey");
            }

            if (!jObj.isNull("token"))
            {
                msdkToken = jObj.getString("token");
            }
            if(!jObj.isNull("msdkVer")){
                // The default of 3 makes GRobotApplication choose ticket type 3; any other value
                // makes it choose 6.
                msdkVer = jObj.getInt("msdkVer");
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public String getQuestion(){
        // Surrounding whitespace is trimmed, so "  hi " gives "hi" and a question of only spaces
        // gives "". Null and "" return "".
        if (!TextUtils.isEmpty(question)) {
            return question.trim();
        } else {
            return "";
        }
    }
}
