/*
 * Scrambles and unscrambles files by swapping each pair of neighbouring bytes inside every chunk
 * read. encode rewrites a file in place through a sibling "_temp" file, while decode writes to a
 * separate output path. Both pass each chunk through the same swap, which undoes itself when
 * applied twice to the same chunk.
 */
package com.pj.song.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

public class FileEncode {

	public static void main(String[] args) throws MalformedURLException {
		String path  = "E:/\u93c2\u677f\u7f13\u93c2\u56e6\u6b22\u6fb6\ufffd/123.png";
		FileEncode.encode(path);
	}
	/**
	 * Bytes at indexes 0 and 1, 2 and 3, and so on trade places, so [a,b,c,d,e] becomes
	 * [b,a,d,c,e] and a second pass restores it.
	 */
	private static byte[] encodeByte(byte[] bt){ 
		byte[] nin = new byte[bt.length];
		for (int i = 0; i < bt.length; i++) {
			// With an odd length the last index is even, and i+1 would run past the end, so that
			// byte is kept.
			if((i+1)==bt.length){
				//最后一位,如果数组长度是偶数,就 i-1
				if(bt.length%2==0){
					nin[i] = bt[i-1];
				}else{
					//否则不变
					nin[i] = bt[i];
				}
				break;
			}
			nin[i] = bt[((i%2)==0)?(i+1):(i-1)];
		}
		return nin;
	}
	
	
	public static void encode(String resPath){
		String outPath = resPath+"_temp";
		FileInputStream fis = null;
		FileOutputStream fos = null;
		boolean hasException = false;
		try {
			fis = new FileInputStream(new File(resPath));
			fos = new FileOutputStream(new File(outPath));
			byte[] bt = new byte[2048];;
			int n;
			while ((n = fis.read(bt)) != -1) {
				// Only the n bytes read are swapped, so a short final chunk carries no stale
				// buffer bytes.
				fos.write(encodeByte(Arrays.copyOf(bt, n)));
				fos.flush();
			}
			
			
		} catch (Exception e) {
			hasException = true;
			Log.e("des", "\u7459\uff46\u703d\u9365\u5267\u5896\u9351\u6d2a\u654a\u6d5c\ufffd------------------------------");
			e.printStackTrace();
		} finally{
			try {
				if (fos != null) {
					fos.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(!hasException){
			// 成功删除原来的文件 并重命名
			File f = new File(outPath);
			// An empty result leaves the original in place and the empty temp file behind.
			if (f.exists() && f.length()>0) {
				File resF = new File(resPath);
				if (resF.exists()) {
					resF.delete();
				}
				f.renameTo(new File(resPath));
			}
		}
	}

	public static void decode(String encPath,String outpath) {
		FileInputStream fis = null;
		FileOutputStream fos = null;
		if (new File(encPath).exists()) {

			try {
				fis = new FileInputStream(new File(encPath));
				fos = new FileOutputStream(new File(outpath));
				byte[] bt = new byte[2048];
				long i = 0;
				int n;
				while ((n = fis.read(bt)) != -1) {
					fos.write(encodeByte(Arrays.copyOf(bt, n)));
					// i is tested before it grows, so flushes follow chunks 1, 21, 41 and so on,
					// and close writes the rest.
					if (i++ % 20 == 0) {
						fos.flush();
					}
				}
			} catch (Exception e) {
				Log.e("des", "\u7459\uff46\u703d\u9365\u5267\u5896\u9351\u6d2a\u654a\u6d5c\ufffd------------------------------");
				e.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}


}
