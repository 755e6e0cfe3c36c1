/*
 * Shows one picture at a time from the shared PictureActivity.list, starting at the index passed
 * in the launching Intent's "position" extra, with the picture's name and a one-based counter. The
 * position field is the cursor that every handler moves. The arrow buttons and horizontal swipes
 * call Fling, which wraps around both ends. The delete button removes the file and its list entry,
 * then steps back one picture. showPicture redraws from position, so it must run after init has
 * bound the views, and a short tap toggles the top and bottom bars.
 */
package me.cyvavan.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class ViewPicture extends Activity {
	private int position;
	private String imagePath;
	private String imageName;
	private ImageView imageView;
	private ImageView iv_back;
	private ImageView backward;
	private ImageView forward;
	private ImageView delete;
	private RelativeLayout head;
	private LinearLayout bottom;
	private Button btn_back;
	private TextView textName;
	private TextView textCount;
	/**
	 * Horizontal touch coordinates, in pixels, taken on finger down and finger up; their
	 * difference decides between a swipe and a tap.
	 */
	private int xBegin = 0;
	private int xEnd = 0;
	/**
	 * True while the top and bottom bars are visible; hideView flips it on each tap.
	 */
	private Boolean hide = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_picture);
		init();
		setOnClick();
	}

	/* 初始化 */
	public void init() {
		Intent intent = getIntent();
		// The Intent must carry extras; a missing "position" key reads as 0, the first picture.
		position = intent.getExtras().getInt("position");
		imagePath = PictureActivity.list.get(position).getImageUrl();
		imageName = PictureActivity.list.get(position).getText();
		textName = (TextView) findViewById(R.id.image_name);
		imageView = (ImageView) findViewById(R.id.iv);
		head = (RelativeLayout) findViewById(R.id.head);
		bottom = (LinearLayout) findViewById(R.id.bottom);
		btn_back = (Button) findViewById(R.id.btn_back);
		textCount = (TextView) findViewById(R.id.tv_per);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		backward = (ImageView) findViewById(R.id.backword);
		forward = (ImageView) findViewById(R.id.forward);
		delete = (ImageView) findViewById(R.id.delete);
		// Runs last because showPicture writes into the views bound above.
		showPicture();

	}

	/* 响应事件 */
	public void setOnClick() {
		imageView.setOnTouchListener(new MyPictureOnTouch());
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Fling(0);
			}
		});
		forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Fling(1);
			}
		});
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int size;
				if (position >= 0) {
					String filePath = PictureActivity.list.get(position)
							.getImageUrl();
					File file = new File(filePath);
					// Acts only while the file is still on disk; if it is already gone, the list
					// entry stays and the screen does not change.
					if (file.exists()) {
						file.delete();
						// Size is read before removal. With 3 pictures, deleting index 0 moves to
						// 3 - 2 = 1, the last of the remaining two, and deleting index 2 moves to
						// 1. With a single picture, position becomes -1 and showPicture shows the
						// placeholder.
						size = PictureActivity.list.size();
						PictureActivity.list.remove(position);
						if (position == 0) {
							position = size - 2;
						} else {
							position--;
						}
						showPicture();
					}
				}
			}
		});

	}

	/* 隐藏或显示顶部和底部 */
	public void hideView() {
		if (hide) {
			head.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			hide = false;
		} else {
			head.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			hide = true;
		}

	}

	/**
	 * A dest of 1 moves to the next picture and a dest of 0 to the previous one, wrapping at both
	 * ends; any other value does nothing.
	 */
	public void Fling(int dest) {
		// nothing to switch to with one picture or an empty list
		if (PictureActivity.list.size() > 1) {
			if (dest == 1) {
				// With 4 pictures, stepping forward from index 3 wraps to 0.
				if (position == PictureActivity.list.size() - 1) {
					position = 0;
					showPicture();
				} else {
					position++;
					showPicture();
				}
			} else if (dest == 0) {
				// Stepping back from the first picture wraps to the last, so index 0 of 4 goes to
				// 3.
				if (position == 0) {
					position = PictureActivity.list.size() - 1;
					showPicture();
				} else {
					position--;
					showPicture();
				}
			}
		}
	}

	/* 显示图片 */
	public void showPicture() {
		if (position >= 0) {
			imagePath = PictureActivity.list.get(position).getImageUrl();
			imageName = PictureActivity.list.get(position).getText();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 1 decodes the file at full resolution.
			options.inSampleSize = 1;
			Bitmap bm = BitmapFactory.decodeFile(imagePath, options);
			imageView.setImageBitmap(bm);
			textName.setText(imageName);
			// The counter is one-based, so index 0 of 3 pictures reads "1 of 3".
			textCount.setText((position + 1) + " of " + PictureActivity.list.size());
		} else {
			// Reached after the last picture is deleted, when position is -1.
			imageView.setImageResource(R.drawable.ic_launcher);
			textName.setText("vsstoo");
			textCount.setText("0 of 0");
		}
	}

	/* 滑动处理 */
	public class MyPictureOnTouch implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xBegin = (int) event.getX();
				break;
			case MotionEvent.ACTION_UP:
				xEnd = (int) event.getX();
				// A left swipe of more than 120 pixels goes forward and a right swipe goes back.
				// For example, down at 400 and up at 250 gives 150, so Fling(1) runs. Any smaller
				// movement counts as a tap and toggles the bars.
				if (xBegin - xEnd > 120) {
					Fling(1);
				} else if (xEnd - xBegin > 120) {
					Fling(0);
				} else {
					hideView();
				}
				break;
			}

			// Returning true consumes the down event as well, which is what lets this listener
			// receive the matching up event.
			return true;
		}
	}

}
