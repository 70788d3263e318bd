/*
 * Lists pending downloads and drives them through a download pool that is shared with PApplication
 * and keyed by each row's key id. A tap on a row's button either starts a breakpoint download and
 * pools it, or stops it and takes it out. Each notifyDataSetChanged then marks pooled rows as
 * downloading and attaches listeners to their downloads. A successful download is encoded on a
 * worker thread, then saved as a local song and removed from the download table, the list and the
 * pool. A failed download leaves the pool, and its row shows as stopped.
 */
package com.pj.song.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.activity.PApplication;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.db.DBDownSong;
import com.pj.song.db.DBSong;
import com.pj.song.http.PDownUtils;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;
import com.pj.song.utils.DownFileUtil;
import com.pj.song.utils.FileEncode;
import com.pj.song.view.DownLoadProgressBar;

import java.util.HashMap;
import java.util.List;

/**
 * 下载列表的适配器,注意,需要对调用notifyDataSetChanged时进行监听!
 */
public class DownItemAdapter extends BaseAdapter{
	private Activity context;
	private List<DBDownSong> downDatas;
	/**
	 * Shared with the application, so a download stays findable when this adapter is rebuilt; a
	 * key present here marks its row as downloading.
	 */
	private HashMap<String, DownFileUtil> downFilePool;
	/**
	 * Shows the number of rows left after a download completes; it may be null.
	 */
	private TextView head;
	private TextView hasDownHead;
	
	public DownItemAdapter(Activity context,List<DBDownSong> downDatas,TextView head,TextView hasDownHead) {
		this.context=context;
		this.downDatas=downDatas;
		this.head=head;
		this.downFilePool=((PApplication)context.getApplication()).getDownFilePool();
		this.hasDownHead=hasDownHead;
	}
	
	@Override
	public int getCount() {
		// A null list gives no rows, but notifyDataSetChanged iterates downDatas and needs it to
		// be non-null.
		return downDatas==null?0:downDatas.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public void notifyDataSetChanged() {
		// Marks pooled rows before the redraw so that getView draws their pause icon; rows not in
		// the pool keep their current isDown value.
		for (DBDownSong ds : downDatas) {
			if (downFilePool.containsKey(ds.getKeyId())) {
				ds.isDown=true;
			}
		}
		super.notifyDataSetChanged();
		// Listeners are attached only after the redraw, and only for pooled downloads whose rows
		// are in this list.
		for (final DBDownSong ds : downDatas) {
			if (downFilePool.containsKey(ds.getKeyId())) {
				DownFileUtil dfu=downFilePool.get(ds.getKeyId());
				
				
				// Listeners are added while none exist, or replaced while they serve a row
				// object of an older list (a refreshed or reopened list), so only the row shown
				// now gets the callbacks. Without the check, each refresh would add another
				// listener, and a completed download would be saved and deleted more than once.
				if (dfu.downListenersIsNull() || dfu.getTag2()!=ds) {
					dfu.removeAllDownListeners();
					dfu.setTag2(ds);
					dfu.addOnDownListeners(new DownFileUtil.OnDownListener() {
						
						@Override
						public void result(DownFileUtil downFileUtil, int result) {
							final DBDownSong ds=(DBDownSong)downFileUtil.getTag2();
							// Only a download still in the pool is answered here: the player takes
							// its own downloads out of the pool and saves them, and a download
							// stopped from its row has left the pool already, so their late
							// results change nothing.
							if (downFilePool.get(ds.getKeyId())!=downFileUtil) {
								return;
							}
							if (result==DownFileUtil.SUCCESS) {
								Toast.makeText(context, "\u95ca\u62bd\ue576\u6fb6\u52ed\u608a\u6d93\ufffd...", Toast.LENGTH_SHORT).show(); 
								// new Handler() binds to the looper of the thread that delivers
								// the result, so handleMessage runs there after encoding finishes.
								final Handler handler=new Handler(){
									@Override
									public void handleMessage(Message msg) {
										// The order is: save the song with its local path and
										// member id, delete its download record, drop the row and
										// redraw, then free the pool entry. The row is gone before
										// the redraw, so the listener loop no longer reaches this
										// download.
										SongItem si=new SongItem();
										si.opernListJsonStr=ds.getOptionStr();
										si.song=ds.getSongFromLocalDBSong();
										DBSong.saveSong(context, si, ds.getLocalPath(), 
												LoginUser.getLoginUser(context).getMemberId());
										DBDownSong.deleteSongBySongId(context, ds.getKeyId(), LoginUser.getLoginUser(context)
												.getMemberId());
										downDatas.remove(ds);
										notifyDataSetChanged();
										
										downFilePool.remove(ds.getKeyId());
										Toast.makeText(context, "\u6d93\u5b2d\u6d47\u7039\u5c7e\u579a", Toast.LENGTH_SHORT).show();
										
										if (head!=null) {
											head.setText(downDatas.size()+"");
											
										}
										((PApplication)context.getApplication()).refreshLocalMusicData();
									}
								};
								// The file is encoded off the calling thread; the empty message 1
								// only signals that encoding is done, and its what value is not
								// read.
								new Thread(new Runnable() {
									@Override
									public void run() {
										FileEncode.encode(ds.getLocalPath());
										handler.sendEmptyMessage(1);
									}
								}).start();
								
							}else {
								// A pooled download that failed leaves the pool, so a tap on its
								// row starts it again.
								downFilePool.remove(ds.getKeyId());
								// isDown false with isStop true makes getResId show the download
								// icon again.
								ds.isDown=false;
								ds.isStop = true;
								notifyDataSetChanged();
							}
							
						}
						
						@Override
						public void progress(DownFileUtil downFileUtil, int total, int nowLength) {
							DBDownSong ds=(DBDownSong)downFileUtil.getTag2();
							for (int i=0; i<downDatas.size(); i++) {
								// The row is found by key id, not by identity, and only the first
								// match gets toProgress(total, nowLength).
								if (ds.getKeyId().equals(downDatas.get(i).getKeyId())) {
									downDatas.get(i).toProgress(total, nowLength);
									break;
								}
							}
						}
						
						@Override
						public void fileSize(int fileSize) {
							
						}
					});
				}
			}
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder=null;
		if (convertView==null) {
			convertView=View.inflate(context, R.layout.downi_item, null);	
			holder=new Holder();
			holder.txt_songname=(TextView) convertView.findViewById(R.id.txt_songname);
			holder.txt_progress=(TextView) convertView.findViewById(R.id.txt_progress);
			holder.btn_down=(ImageView) convertView.findViewById(R.id.btn_down);
			holder.btn_down.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The holder comes from the button's tag, and getView rewrites its row each
					// time, so a recycled button acts on the position it shows now.
					Holder holder=(Holder)arg0.getTag();
					// Toggling isDown picks the branch. True starts a breakpoint download to the
					// path from PlayDetailActivity.getDownFilePath and pools it; false stops the
					// pooled download and removes it.
					downDatas.get(holder.row).isDown=!downDatas.get(holder.row).isDown;
					if (downDatas.get(holder.row).isDown) {					
						DownFileUtil dfu=new DownFileUtil(context);
						dfu.downFileByBreakPoint(PDownUtils.getDownUrl(downDatas
								.get(holder.row).getDownloadUrl()), 
								PlayDetailActivity.getDownFilePath(context
										, downDatas.get(holder.row).getSongFromLocalDBSong()));
						downDatas.get(holder.row).isDown=true;
						downDatas.get(holder.row).isStop=false;
						downFilePool.put(downDatas.get(holder.row).getKeyId(), dfu);
					}else {
						downFilePool.get(downDatas.get(holder.row).getKeyId()).stopDownLoad();
						downDatas.get(holder.row).isStop=true;
						downDatas.get(holder.row).isDown=false;
						downFilePool.remove(downDatas.get(holder.row).getKeyId());
					}
					// This redraw also runs the listener pass, which gives a newly pooled download
					// its listeners.
					notifyDataSetChanged();
				}
			});
			holder.btn_down.setTag(holder);
			holder.pd_pro=(DownLoadProgressBar)convertView.findViewById(R.id.pd_pro);
			convertView.setTag(holder);
		}else {
			holder=(Holder)convertView.getTag();
		}
		holder.txt_songname.setText(downDatas.get(position).getChineseSongName());
		holder.pd_pro.setTag(position);
		// The bar, the text view and the position are stored on the data object, so it carries the
		// views that show this row now.
		downDatas.get(position).progressBar=holder.pd_pro;
		downDatas.get(position).progressBar.setTag(position);
		downDatas.get(position).dataIndex=position;
		downDatas.get(position).progressTxt=holder.txt_progress;
		// Max, progress and size text come from the data object, so a recycled view shows this
		// row's state.
		holder.pd_pro.setMax(downDatas.get(position).max);
		holder.pd_pro.setProgress(downDatas.get(position).progress);
		holder.txt_progress.setText(downDatas.get(position).downSizeInfo);
		// The pause icon appears only while isDown is true and isStop is false.
		holder.btn_down.setImageResource(getResId(downDatas.get(position).isDown
				&&!downDatas.get(position).isStop));
		holder.row=position;
		return convertView;
	}
	private class Holder{
		TextView txt_songname;
		TextView txt_progress;
		ImageView btn_down;
		int row;
		DBDownSong rowData;
		DownLoadProgressBar pd_pro;
		DownFileUtil dfu;
	}
	private int getResId(boolean isDown){
		return isDown?R.drawable.icon_btn_pausedownfile:R.drawable.icon_btn_downfile;
	}

}
