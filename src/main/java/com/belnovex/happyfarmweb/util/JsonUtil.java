/*
 * Parses server JSON replies with org.json. Instead of throwing, it returns null when the text is
 * empty, malformed or lacks the expected field.
 */
package com.belnovex.happyfarmweb.util;

import com.belnovex.happyfarmweb.entity.NewVersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json解析工具类
 */
public class JsonUtil {

    /**
     * 解析只有errorCode的Json对象，并返回errorCode
     * @param jsonStr
     * @return 失败为null
     */
    public static String onlyOneField(String jsonStr){
        String status = null;
        // StringUtil.isEmpty also rejects the literal text "null", so such input returns null
        // without being parsed.
        if(!StringUtil.isEmpty(jsonStr)){
            try {
                JSONObject json = new JSONObject(jsonStr);
                if (json.has("errorCode")) {
                    status = json.getString("errorCode");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    /**
     * 版本信息json解析，失败为null
     */
    public static NewVersionInfo VersionInfoAnalysis(String jstring) {
        try {
            JSONObject json = new JSONObject(jstring);
            if(json.has("data")){
                JSONObject jsonobj = json.getJSONObject("data");
                NewVersionInfo info = new NewVersionInfo();
                // Each field is optional, and a missing key leaves that property as
                // NewVersionInfo's constructor set it. A versionCode that is present but cannot be
                // read as an int throws, and the whole result becomes null.
                if (jsonobj.has("versionCode")) {
                    info.setVersion_code(jsonobj.getInt("versionCode"));
                }
                if (jsonobj.has("versionName")) {
                    info.setVersion_name(jsonobj.getString("versionName"));
                }
                if (jsonobj.has("downloadPath")) {
                    info.setDownload_path(jsonobj.getString("downloadPath"));
                }
                return info;
            }else{
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
