/*
 * Two string helpers: an emptiness test that also treats the text "null" as empty, and a reader
 * that drains a stream into a UTF-8 decoded String.
 */
package com.belnovex.happyfarmweb.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Description: String处理工具类
 */
public class StringUtil {

    /**
     *判断该 String 对象是否为空
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() <= 0 || "null".equals(str);
    }

    /**
     * 将输入流转为String
     */
    public static String readInputStream(InputStream is) {
        // Returns null for a null stream or when reading fails, and an empty string for an empty
        // stream. Once the reader has been created it is closed, and the stream with it.
        String resultStr = null;
        if (is != null) {
            InputStreamReader isr = null;
            try{
                StringBuffer tStringBuffer = new StringBuffer();
                isr = new InputStreamReader(is, "UTF-8");
                // The 20-char buffer only sets the chunk size. Decoding stays correct across
                // chunks because the reader keeps partial multibyte sequences between reads.
                char[] buf = new char[20];
                int nBufLen = isr.read(buf);
                while (nBufLen != -1) {
                    tStringBuffer.append(new String(buf, 0, nBufLen));
                    nBufLen = isr.read(buf);
                }
                resultStr = tStringBuffer.toString();
            }catch (Exception ex){
                ex.printStackTrace();
            }finally{
                if(isr != null){
                    try {
                        isr.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return resultStr;
    }
}
