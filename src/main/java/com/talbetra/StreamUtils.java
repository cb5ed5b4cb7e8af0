/*
 * Reads a whole InputStream into bytes or text. The stream is always closed, and read errors yield
 * null instead of partial data.
 */
package com.talbetra;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class StreamUtils {

    /**
     * 流转换成字节数组
     */
    public static byte[] stream2bytes(InputStream ins) {
        byte[] bts = null;
        if (ins != null) {
            ByteArrayOutputStream outstream = new ByteArrayOutputStream();
            int len;
            byte[] buffer = new byte[1024];
            try {
                // Reads until end of stream. A read returning 0 simply loops again.
                while ((len = ins.read(buffer)) > -1) {
                    outstream.write(buffer, 0, len);
                }
                outstream.close();
                bts = outstream.toByteArray();
            } catch (IOException e) {
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return bts;
    }

    /**
     * 流转换成文本  一般用于放到assets和raw目录下的文档
     */
    public static String stream2String(InputStream ins, String encode) {
        String str = null;
        byte[] bts = stream2bytes(ins);
        if (bts == null) {
            str = null;
        } else {
            try {
                // An encoding name that is not supported falls back to the platform default
                // charset.
                str = new String(bts, encode);
            } catch (UnsupportedEncodingException e) {
                str = new String(bts);
            }
        }
        return str;
    }
    
    /**
     * Reads line by line, so every line, including the last one, ends with "\n", and "\r\n"
     * endings become "\n". An unsupported encoding throws an IOException here, so null is
     * returned.
     */
    public static String stream2String2(InputStream ins, String encode) {
        String str = null;
        BufferedReader in  = null;
        StringBuilder sb =null;
        if (ins != null) {
            sb =  new StringBuilder();
            
            try {
                in  = new BufferedReader(new InputStreamReader(ins, encode));
                String tmp;
                while((tmp = in.readLine())!=null){
                    sb.append(tmp).append("\n");
                }
                str = sb.toString();
            } catch (IOException e) {
                str = null;
            }finally{
                if(ins!=null){
                    try {
                        ins.close();
                    } catch (IOException e) {
                    }
                }
            }
            
        }
        return str;
    }
    
    /**
     * UTF-8 is used when no encoding is given.
     */
    public static String stream2String(InputStream ins) {
        return StreamUtils.stream2String(ins, "utf-8");
    }
    
    public static String stream2String2(InputStream ins) {
        return StreamUtils.stream2String2(ins, "utf-8");
    }
}
