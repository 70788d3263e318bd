/*
 * Binds a list of SongItem entries to list rows, and turns taps on those rows into launches of
 * PlayDetailActivity. getView fills each row with a two-digit position number, the song name and
 * material name, a downloaded marker and up to six transposition buttons. Row and button clicks
 * both go through toSong, which puts the chosen item plus a window of up to about 50 neighbouring
 * items into the Intent extras. In search mode it first refreshes login data and checks the
 * remaining days. The mode set by setFrom and the canDelete flag change click and long-press
 * behaviour, and notifyDataSetChanged re-checks which songs exist on disk before each redraw.
 */
package com.pj.song.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pj.song.R;
import com.pj.song.activity.LoginActivity;
import com.pj.song.activity.PlayDetailActivity;
import com.pj.song.db.DBSong;
import com.pj.song.fragment.SearchDetailFragment;
import com.pj.song.http.HttpAutoUtils;
import com.pj.song.http.HttpParamsUtils;
import com.pj.song.pojo.HttpState;
import com.pj.song.pojo.LoginUser;
import com.pj.song.pojo.SongItem;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MusicItemAdapter extends BaseAdapter implements View.OnClickListener {
	private Activity cxt;
	/**
	 * Mode compared against PlayDetailActivity.FROM_MUSIC, FROM_LOC_MUSIC and
	 * SearchDetailFragment.FROM_SEARCH; it stays 0 until setFrom is called.
	 */
	private int from;
	/**
	 * May be null; when present it shows the item count after each removal.
	 */
	private TextView headTxt;
	/**
	 * The caller's list itself; deletions remove entries from it in place.
	 */
	private List<SongItem> items;
	/**
	 * Created on the first long-press and kept; the positive button and message are set again on
	 * every long-press.
	 */
	private AlertDialog.Builder alertDialog;
	public MusicItemAdapter (Activity cxt, List<SongItem> items,TextView headTxt) {
		this.cxt = cxt;
		this.headTxt = headTxt;
		this.items = items;
	}
	
	//1. 下载
	//2. 我的歌曲
	//312： 简谱
	public void setFrom(int from) {
		this.from = from;
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Download flags are recomputed before the list redraws, so every data change re-reads
		// file existence.
		checkFileExsit();
		super.notifyDataSetChanged();
	}
	
	/**
	 * For each item with a song, sets hasDownLoaded from whether the file at getDownFilePath
	 * exists. In FROM_MUSIC mode it also saves each downloaded song to DBSong under the current
	 * member id, and this repeats on every refresh.
	 */
	public void checkFileExsit(){
		if (items != null) {
			for (SongItem songItem : items) {
				if (songItem.song != null) {
					songItem.song.hasDownLoaded = new File (PlayDetailActivity.getDownFilePath(cxt, songItem.song)).exists ();
					if (songItem.song.hasDownLoaded && from == PlayDetailActivity.FROM_MUSIC) {
						DBSong.saveSong(cxt, songItem, PlayDetailActivity.getDownFilePath(cxt, songItem.song), LoginUser.getLoginUser(cxt).getMemberId());
					}
				}
			}
		}
	}
	
	
	@Override
	public int getCount() {
		// A null list yields 0 rows.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are not used, so every row reports 0.
		return 0;
	}
	
	/**
	 * When false, onLongClick returns false and the long-press is not consumed.
	 */
	boolean canDelete;
	public void canDelete (boolean canDelete) {
		this.canDelete = canDelete;
	}
	/**
	 * v carries the row's Holder as its tag. type is 0 for a row click and 1 for a transposition
	 * button, where songItem is that transposition rather than items.get(index).
	 */
	private void toSong (final View v, int type, final SongItem songItem) {
		if (from == SearchDetailFragment.FROM_SEARCH) {
			// Login data is fetched again first, and the Handler then reads the refreshed
			// LoginUser.
			LoginActivity.reGetLoginData(cxt, "\u947e\u5cf0\u5f47\u74a7\u52ec\u7c2e\u6d93\ufffd...", new Handler () {
				public void handleMessage(Message msg) {
					
					int reday = LoginUser.getLoginUser(cxt).getRemainDay();
					// With zero or negative remaining days only a toast is shown and nothing is
					// launched.
					if (reday <= 0) {
						Toast.makeText(cxt, "\u93ae\u3127\u6b91vip\u93c8\u71bc\u6aba\u5bb8\u8336\u7e43\u951b\u5c83\ue1ec\u934f\u546d\ufffd\u714e\u6097\u95b2\u5d88\u762f", Toast.LENGTH_SHORT).show();
					} else {
						Intent itnent = new Intent (cxt,PlayDetailActivity.class);
						itnent.putExtra("data", songItem);
						itnent.putExtra("playnew", true);
						itnent.putExtra("from", from);
						itnent.putExtra("datasCount", items.size());
						// As in the other modes, at most about 50 items centred on the tapped one
						// are passed, keyed "datas" plus their list index.
						int start = items.size() > 50 && ((Holder)v.getTag()).index > 25 ? ((Holder)v.getTag()).index - 25 : 0;
						for (int i=start ; i<items.size() && i<=start+50 ; i++) {
							itnent.putExtra("datas" +i, items.get(i));
						}
						cxt.startActivity(itnent);
						
						// After the launch, a song whose DownloadUrl is null, blank or the text
						// "null" triggers a GET that reports the search; the listener ignores the
						// response.
						String downUrl = songItem.song.DownloadUrl;
						if (downUrl == null || downUrl.trim().length () == 0 || downUrl.trim ().equalsIgnoreCase ("null")) {
							
							JSONObject job = new JSONObject ();
							try {
								job.put("MemberId", LoginUser.getLoginUser(cxt).getMemberId());
								job.put("SearchKey", URLEncoder.encode (songItem.song.ChineseSongName));
								job.put("ChineseSongName", URLEncoder.encode (songItem.song.ChineseSongName));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The key is derived from the plain JSON before getTargetJson
							// transforms it, and both go in the query string.
							String key = HttpParamsUtils.getKey(job.toString());
					        String js = job.toString();
					        js = HttpParamsUtils.getTargetJson(js);
							HttpAutoUtils hu = new HttpAutoUtils (cxt);
							hu.connectionByGet("http://www.songbook.example:8081/WebService.asmx/SubmitSerarchResult?jsonStr=" + js + "&key=" + key, new HttpAutoUtils.OnHttpResponseListener() {
								@Override
								public void onResponse(String response, HttpState hs) {
									
								}
								
								@Override
								public void onRequestStart() {
									
								}
								
								@Override
								public void complete(int respCode) {
									
								}
							});
						}
						
					}
				};
			});
		} else {
			Holder holder = (Holder)v.getTag();
			// In local-music mode a missing file produces a toast. A row click (type 0) also
			// deletes the entry from DBSong and the list and refreshes; a button click only shows
			// the toast. Both return without launching.
			if (from == PlayDetailActivity.FROM_LOC_MUSIC && (songItem.song.localPath == null || !new File (songItem.song.localPath).exists ())) {
				Toast.makeText(cxt, "\u7487\u30e6\u6e70\u9366\u7248\u74d5\u93c7\u63d2\u51e1\u6d93\u5d85\u74e8\u9366\ufffd", Toast.LENGTH_SHORT).show();
				if (type == 0) {
					DBSong.deleteSong(cxt, items.get(holder.index).song.KeyId);
					items.remove(holder.index);
					if (headTxt != null) {
						headTxt.setText(items.size() + "");
					}
					notifyDataSetChanged();
				}
				return ;
			}
			
			Intent itnent = new Intent (cxt,PlayDetailActivity.class);
			itnent.putExtra("data", songItem);
			itnent.putExtra("playnew", true);
			itnent.putExtra("from", from);
			itnent.putExtra("datasCount", items.size());
			// Pass at most about 50 items, centred on the clicked one
			int start = 0;
			if (items.size() > 50 && holder.index > 25) {
				start = holder.index - 25;
			}
			
			int count = 0;
			// Each item is put before count is checked, so up to 51 items are sent. For example,
			// from start 15 the loop puts 15 through 65.
			for (int i=start ; i<items.size() ; i++) {
				itnent.putExtra("datas" +i, items.get(i));
				if (count >= 50) {
					break;
				}
				count ++;
			}
			cxt.startActivity(itnent);
		}
	}
	
	/**
	 * One Holder is shared by the row, its content area and all six button layouts through their
	 * tags.
	 */
	class Holder {
		
		View itemlay;
		TextView xuhao;
		View img_flag_hasdowned;
		TextView txt_song_name;
		TextView txt_ms;
		ImageView btn_sting;
		/**
		 * Six slots, matching item0 to item5; transpositions beyond the sixth are not shown.
		 */
		TextView[] items = new TextView[6];
		View temp;
	/**
	 * Rewritten on every bind, so listeners on recycled views resolve the current position at
	 * click time.
	 */
	public int index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Listeners are attached only when a view is inflated. They read holder.index when clicked
		// instead of capturing position.
		if (convertView == null) {
			holder = new Holder ();
			convertView = View.inflate(cxt, R.layout.fragment_music_item, null);
			holder.itemlay = convertView.findViewById(R.id.itemlay);
			holder.xuhao = (TextView) convertView.findViewById(R.id.txt_xuhao);
			holder.img_flag_hasdowned = convertView.findViewById(R.id.img_flag_hasdowned);
			holder.txt_song_name = (TextView) convertView.findViewById(R.id.txt_song_name);
			holder.txt_ms = (TextView) convertView.findViewById(R.id.txt_ms);
			holder.btn_sting = (ImageView) convertView.findViewById(R.id.btn_sting);
			
			holder.items [0] = (TextView) convertView.findViewById(R.id.item0);
			holder.items [1] = (TextView) convertView.findViewById(R.id.item1);
			holder.items [2] = (TextView) convertView.findViewById(R.id.item2);
			holder.items [3] = (TextView) convertView.findViewById(R.id.item3);
			holder.items [4] = (TextView) convertView.findViewById(R.id.item4);
			holder.items [5] = (TextView) convertView.findViewById(R.id.item5);
			
			holder.temp = convertView.findViewById(R.id.temp);
			
			View lay0 = convertView.findViewById(R.id.item0_lay);
			View lay1 = convertView.findViewById(R.id.item1_lay);
			View lay2 = convertView.findViewById(R.id.item2_lay);
			View lay3 = convertView.findViewById(R.id.item3_lay);
			View lay4 = convertView.findViewById(R.id.item4_lay);
			View lay5 = convertView.findViewById(R.id.item5_lay);
			
			lay0.setOnClickListener(this);
			lay1.setOnClickListener(this);
			lay2.setOnClickListener(this);
			lay3.setOnClickListener(this);
			lay4.setOnClickListener(this);
			lay5.setOnClickListener(this);
			
			// These tags let onClick and toSong reach the Holder through v.getTag().
			lay0.setTag(holder);
			lay1.setTag(holder);
			lay2.setTag(holder);
			lay3.setTag(holder);
			lay4.setTag(holder);
			lay5.setTag(holder);
			
			convertView.setTag(holder);
			
			View lay_content = convertView.findViewById(R.id.lay_content);
			lay_content.setTag(holder);
			
			lay_content.setOnClickListener(new View.OnClickListener () {

				@Override
				public void onClick(View v) {
					Holder holder = (Holder)v.getTag();
					toSong(v,0, items.get(holder.index));
				}
				
			});
			
			lay_content.setOnLongClickListener(new View.OnLongClickListener () {

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public boolean onLongClick(View v) {
					if (!canDelete) {
						return false;
					}
					final Holder holder = (Holder)v.getTag();
					if (alertDialog == null) {
					alertDialog = new AlertDialog.Builder (cxt, AlertDialog.THEME_HOLO_DARK);
					alertDialog.setTitle("\u93bb\u612e\u305a!");
					alertDialog.setNegativeButton("\u935a\ufffd", new DialogInterface.OnClickListener () {
	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						
					});
					}
					// Replaced on every long-press so the listener captures this row's holder.
					alertDialog.setPositiveButton("\u93c4\ufffd", new DialogInterface.OnClickListener () {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the DB row, then the local file, then the list entry;
							// holder.index is read before the removal shifts later items.
							DBSong.deleteSong(cxt, items.get(holder.index).song.KeyId);
							File file = new File (items.get(holder.index).song.localPath);
							if (file.exists ()) {
								file.delete();
							}
							items.remove(holder.index);
							
							dialog.dismiss();
							notifyDataSetChanged();
							if (headTxt != null) {
								headTxt.setText(items.size() + "");
							}
							Toast.makeText(cxt, "\u9352\u72bb\u6ace\u93b4\u612c\u59db", Toast.LENGTH_SHORT).show();
						}
						
					});
					
					alertDialog.setMessage("\u7ead\ue1bf\ue17b\u9352\u72bb\u6ace\"" + items.get(holder.index).song.ChineseSongName + "\"?");
					
					alertDialog.create().show();
					return true;
				}
			});
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		holder.index = position;
		SongItem item = items.get(position);
		holder.img_flag_hasdowned.setVisibility(item.song.hasDownLoaded ? View.VISIBLE : View.GONE);
		holder.xuhao.setText(getxuhao (position+1));
		holder.btn_sting.setVisibility(item.song.canToPlay ? View.VISIBLE : View.GONE);
		holder.txt_song_name.setText(item.song.ChineseSongName);
		holder.txt_ms.setText(item.song.TeachingMaterialName);
		// Entries past the transposition list's size are hidden. Each visible button is tagged
		// with its SongItem for onClick.
		if (item.transpositionList != null && !item.transpositionList.isEmpty()) {//有移调简谱
			holder.temp.setVisibility(View.GONE);
			holder.itemlay.setVisibility(View.VISIBLE);
			for (int i=0; i<holder.items.length; i++) {
				if (i<item.transpositionList.size()) {
					holder.items[i].setVisibility(View.VISIBLE);
					holder.items[i].setTag(item.transpositionList.get (i));
					holder.items[i].setText(item.transpositionList.get (i).song.Scale);
				} else {
					holder.items[i].setVisibility(View.GONE);
				}
			}
		} else {
			// With no transpositions the button row is hidden and the temp view is shown in its
			// place.
			holder.itemlay.setVisibility(View.GONE);
			holder.temp.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private String getxuhao (int num) {
		// Pads to two digits: 7 becomes "07", 12 stays "12".
		return num < 10 ? "0" + num : num + "";
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.item0_lay:
			case R.id.item1_lay:
			case R.id.item2_lay:
			case R.id.item3_lay:
			case R.id.item4_lay:
			case R.id.item5_lay:
			// The clicked layout's first child is expected to carry the transposition SongItem tag
			// set in getView.
			SongItem song = (SongItem)((ViewGroup)arg0).getChildAt(0).getTag();
			toSong(arg0,1, song);
			break;
		}
		
	}
}
