/*
 * Lists saved screenshots in a grid. On creation it scans the vsstooSource folder on external
 * storage for .jpg files and fills the static list in name order, and the adapter draws thumbnails
 * from that list. A tap opens ViewPicture with the tapped position, and ViewPicture works on the
 * same static list. On return the grid only redraws, so whatever the viewer removed from the list
 * disappears.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import me.cyvavan.bean.PictureBean;

/**
 * 截图列表：显示外部存储 vsstooSource 文件夹中保存的截图。
 */
public class PictureActivity extends Activity {
	/** 截图列表，ViewPicture 共用 */
	public static ArrayList<PictureBean> list = new ArrayList<PictureBean>();
	private GridView gridView;
	private PictureAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pictures);
		// The list is filled before the adapter is attached, so the first layout already has every
		// picture.
		loadPictures();
		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new PictureAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(PictureActivity.this, ViewPicture.class);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
		Button back = (Button) findViewById(R.id.btn_back_video);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onRestart() {
		// This does not rescan the folder; it only redraws from the shared list as ViewPicture
		// left it.
		super.onRestart();
		// ViewPicture may have deleted pictures from the list
		adapter.notifyDataSetChanged();
	}

	private void loadPictures() {
		// The static list survives between visits, so it is emptied before each scan; otherwise
		// reopening would duplicate every entry.
		list.clear();
		File dir = new File(Environment.getExternalStorageDirectory(), "vsstooSource");
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or unreadable, and the grid then stays
		// empty.
		if (files == null) {
			return;
		}
		// File ordering compares paths, so entries in one folder come in name order (a.jpg, b.jpg,
		// c.jpg), and the position passed to ViewPicture indexes this order.
		Arrays.sort(files);
		for (File file : files) {
			// The suffix check is case-sensitive, so "x.JPG" is skipped, and so are subfolders.
			if (file.isFile() && file.getName().endsWith(".jpg")) {
				list.add(new PictureBean(file.getPath(), file.getName()));
			}
		}
	}

	class PictureAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.griditem, parent, false);
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of the width and height, so a 640x480 shot becomes a 160x120
			// thumbnail with one sixteenth of the pixels.
			options.inSampleSize = 4;
			((ImageView) convertView.findViewById(R.id.image))
					.setImageBitmap(BitmapFactory.decodeFile(list.get(position).getImageUrl(), options));
			((TextView) convertView.findViewById(R.id.text)).setText(list.get(position).getText());
			return convertView;
		}
	}
}
