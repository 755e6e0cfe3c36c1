/*
 * Turns each TreeElement of a list into a row with an icon and a name. Cameras show camera_on or
 * camera_off and their camera name, every other element shows a node icon and its node name, and
 * the row's left padding grows with the element's level.
 */
package me.cyvavan.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.cyvavan.activity.R;

/**
 * Adapter over TreeView's visible list; each row is indented by its level.
 */
public class TreeViewAdapter extends BaseAdapter {
	/**
	 * Left padding in pixels for each tree level: level 0 gets 0 and level 2 gets 60.
	 */
	private static final int INDENT = 30;

	private LayoutInflater inflater;
	private List<TreeElement> elements;

	public TreeViewAdapter(Context context, List<TreeElement> elements) {
		this.inflater = LayoutInflater.from(context);
		// The list is kept by reference, so rows follow changes to it once notifyDataSetChanged is
		// called.
		this.elements = elements;
	}

	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public Object getItem(int position) {
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.tree_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.tree_image);
		TextView text = (TextView) convertView.findViewById(R.id.tree_text);
		TreeElement element = elements.get(position);
		// Only a positive bActive counts as active; zero or a negative value picks the off icon.
		boolean on = element.getbActive() > 0;
		// Comparing from the literal keeps a null type safe from an exception; it falls into the
		// node branch.
		if ("camera".equals(element.getType())) {
			image.setImageResource(on ? R.drawable.camera_on : R.drawable.camera_off);
			text.setText(element.getCameraName());
		} else {
			image.setImageResource(on ? R.drawable.node : R.drawable.node_off);
			text.setText(element.getNodeName());
		}
		// Only the left padding is replaced, so a recycled row takes the new indent instead of
		// adding to the old one.
		convertView.setPadding(INDENT * element.getLevel(), convertView.getPaddingTop(),
				convertView.getPaddingRight(), convertView.getPaddingBottom());
		return convertView;
	}
}
