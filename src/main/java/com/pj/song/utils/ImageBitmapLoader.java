/*
 * Shows an image from a scrambled file without blocking the caller. loadBitmap writes an
 * unscrambled "_encodetemp" copy with FileEncode.decode on a new thread and decodes a downscaled
 * bitmap into the shared bt field. It then signals a Handler, which shows the bitmap in the holder
 * and calls OnLoadComplete.
 */
package com.pj.song.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.pj.song.activity.PlayDetailActivity;

import java.io.File;

public class ImageBitmapLoader {
	private Activity context;
	private String path;
	private OnLoadComplete onLoadComplete;
	private Object tag;
	private PlayDetailActivity.Holder holder;
	private Bitmap bt ;
	public  interface OnLoadComplete {
		void loadComplete(ImageBitmapLoader loader,Bitmap bt);
	}
	 /**
	  * 异步将图片加载到页面对象中
	  * @param holder
	  * @param path
	  */
	public void loadBitmap(final Activity context,final PlayDetailActivity.Holder holder,final String path,OnLoadComplete onLoadComplete){
		this.holder = holder;
		this.path = path;
		this.context = context;
		this.onLoadComplete = onLoadComplete;
		
		// The no-argument Handler binds to the calling thread's Looper, so loadBitmap must run on
		// a thread that has one, normally the UI thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (bt == null) {
					if(ImageBitmapLoader.this.onLoadComplete!=null) ImageBitmapLoader.this.onLoadComplete.loadComplete(ImageBitmapLoader.this,null);
				}else{
					// A page recycled during loading gets its bitmap freed and the listener
					// receives null.
					if (holder.thisPageHashBeReclye) {
						if (bt!=null && !bt.isRecycled()) {
							bt.recycle();
						}
						if(ImageBitmapLoader.this.onLoadComplete!=null) ImageBitmapLoader.this.onLoadComplete.loadComplete(ImageBitmapLoader.this,null);
					}else{
						if(bt!=null)holder.img_content.setImageBitmap(bt);
						if(ImageBitmapLoader.this.onLoadComplete!=null) ImageBitmapLoader.this.onLoadComplete.loadComplete(ImageBitmapLoader.this,bt);
					}
				}
			};
		};
		
		
		new Thread(new Runnable() {
			public void run() {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				String outpath =  path+"_encodetemp";
				FileEncode.decode(path,outpath);
				BitmapFactory.decodeFile(outpath, opt);
				int w = SizeUtils.getScreenSize(context)[0];
				// Example: a 2000 px wide image on a 720 px screen gives 2.78, so inSampleSize
				// becomes 3.
				final double scal = (opt.outWidth * 1.0 / w);
				if (scal > 1) { // 图片的宽大于屏幕宽
					opt.inSampleSize = (int) Math.ceil(scal);
				} 
				opt.inJustDecodeBounds = false;
				bt = BitmapFactory.decodeFile(outpath, opt);
				// When decoding fails, the source file is deleted and the listener later receives
				// null.
				if (bt == null) {
					new File(path).delete();
				}
				handler.sendEmptyMessage(1);
			}
		}).start();

	}
	
	public void setTag(Object tag) {
		this.tag = tag;
	}
	public Object getTag(){
		return tag;
	}
}
