/*
 * Static helpers that drain an InputStream either into a String or into a file on disk.
 */
package com.pj.song.http;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class InputStreamUtil {

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". The reader uses the platform
     * default charset and never closes the stream. The result is null on a read error or when the
     * text is blank, and otherwise untrimmed.
     */
    public static String InputStreamToString(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuffer sb = new StringBuffer();
        String temp;
        try {
            while ((temp = br.readLine()) != null) {
                sb.append(temp);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return sb.toString().trim().length() == 0 ? null : sb.toString();
    }


    /**
     * Copies the stream in 2048-byte chunks and returns true only when the copy reached the end.
     * Both streams are closed afterwards, but not when either argument is null. Copy errors are
     * swallowed and just give false.
     */
    public static boolean InputStreamToFile(InputStream is, String outPath) {
        boolean isS = false;
        if (is != null && outPath != null) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(outPath);
                byte[] buffer = new byte[2048];
                int len = 0;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                isS = true;
            } catch (Exception e) {
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
        return isS;
    }
}
