/*
 * Renders a collapsible tree of TreeElement rows as a flat ListView. initData keeps the full list
 * but shows only its level-1 rows in currentElements, the same list object the adapter was built
 * on, so edits to that list appear once notifyDataSetChanged runs. Tapping a node whose fold flag
 * is false hands off to the add callback, whose handler can insert child rows with addData.
 * Tapping one whose flag is true removes its visible descendants, and in both cases the flag then
 * flips and the list refreshes. Camera rows go to the last-level callback, and rows are matched by
 * their nodeID, cameraID and parentId strings.
 */
package me.cyvavan.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TreeView extends ListView implements AdapterView.OnItemClickListener {
	private static final String TAG = "TreeView";

	private Context mContext;

	/**
	 * Full element list from initData; only its level-1 rows are copied into the view.
	 */
	private List<TreeElement> treeElements = null;
	/**
	 * The rows on screen, in display order. The adapter holds this same object, so it must be
	 * edited in place and never replaced once the adapter exists.
	 */
	private List<TreeElement> currentElements = null;
	/**
	 * Reused buffer that getChildElementsFromCurrentById clears and refills on each call, so an
	 * earlier result changes when the method is called again.
	 */
	private List<TreeElement> tempElements = null;
	/**
	 * Reused buffer of expanded child nodes for delAllChildElementsByParentId, created on first
	 * use.
	 */
	private List<TreeElement> treeElementsToDel;

	private TreeViewAdapter adapter = null;

	LastLevelItemClickListener itemClickCallBack;
	AddItemClickListener addItemClickCallBack;

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Log.d(TAG, "create with TreeView(Context context, AttributeSet attrs)");
		mContext = context;
		treeElements = new ArrayList<TreeElement>();
		currentElements = new ArrayList<TreeElement>();
		// The adapter is given currentElements itself, which is why later code clears and refills
		// that list instead of assigning a new one.
		adapter = new TreeViewAdapter(mContext, currentElements);
		setAdapter(adapter);
		// Default camera handler that only shows the camera name in a toast;
		// setLastLevelItemClickCallBack replaces it.
		itemClickCallBack = new LastLevelItemClickListener() {

			@Override
			public void onLastLevelItemClick(int position, TreeViewAdapter adapter) {
				Log.d(TAG, "last level element "
						+ currentElements.get(position).getCameraName()
						+ " is clicked");
				Toast.makeText(mContext,
						currentElements.get(position).getCameraName(), 200)
						.show();
			}
		};
		// Default node handler that only logs. Without setAddItemClickCallBack, tapping a
		// collapsed node flips its fold flag to true but adds no rows.
		addItemClickCallBack = new AddItemClickListener() {

			@Override
			public void onAddItemClick(int position, TreeViewAdapter adapter) {
				Log.d(TAG, "node element" + currentElements.get(position).getLevel() 
						+ "is clicked");
			}
		};
		setOnItemClickListener(this);
	}

	/**
	 * Replaces the full list, rebuilds the visible rows from its level-1 entries and refreshes the
	 * adapter.
	 */
	public void initData(Context context, List<TreeElement> treeElements) {
		this.treeElements = treeElements;
		getFirstLevelElements(context);
		adapter.notifyDataSetChanged();
	}

	

	// 增加树
	public void addData(Context context, List<TreeElement> elements, int position) {
		// Inserts the rows directly after the clicked row without refreshing the adapter. The
		// caller notifies the adapter afterwards.
		currentElements.addAll(position + 1, elements);
	}

	/**
	 * Appends to elements every visible row that shares element's parentId, including element
	 * itself, and returns element's index among them, matched by cameraID. The list is appended
	 * to, not cleared, and when several rows match, the last one wins.
	 */
	public int getCameraList(List<TreeElement> elements, TreeElement element) {
		int position = 0;
		int cPosition = 0;
		for (int i = 0; i < currentElements.size(); i++) {
			if (currentElements.get(i).getParentId()
					.equals(element.getParentId())) {
				elements.add(currentElements.get(i));
				position++;
				if (currentElements.get(i).getCameraID()
						.equals(element.getCameraID())) {
					cPosition = position;
				}
			}
		}
		// Example: siblings A, B and C with element B gives cPosition 2, so 1 is returned. With no
		// cameraID match, cPosition stays 0 and -1 is returned.
		return cPosition - 1;

	}

	public void setAddItemClickCallBack(AddItemClickListener addItemClickCallBack) {
		this.addItemClickCallBack = addItemClickCallBack;
	}

	public void setLastLevelItemClickCallBack(
			LastLevelItemClickListener itemClickCallBack) {
		this.itemClickCallBack = itemClickCallBack;
	}

	public void getFirstLevelElements(Context context) {
		Log.d(TAG, "initCurrentElements");
		int size = treeElements.size();
		Log.d(TAG, "tree elements num is: " + size);
		// Refills the existing list instead of creating one, so the adapter keeps showing the same
		// object.
		if (null == currentElements) {
			currentElements = new ArrayList<TreeElement>();
		}
		currentElements.clear();
		for (int i = 0; i < size; i++) {
			if (treeElements.get(i).getLevel() == 1) {
				currentElements.add(treeElements.get(i));
				Log.d(TAG,
						"find a first level element: "
								+ String.valueOf(treeElements.get(i)));
			}
		}
	}

	// 从所选节点一级一级往下删
	private synchronized void delAllChild(TreeElement element){
		// getChildElements returns a new list, so removing rows from currentElements inside the
		// loop does not disturb this iteration. Each direct child is removed together with its own
		// visible subtree.
		List<TreeElement> childElements = getChildElements(element.getNodeID());
		System.out.println("childElements size===="+childElements.size());
		for (int i = 0;i < childElements.size();i++){
			delSelfAndChild(childElements.get(i));
		}
	}
	
	
	private  synchronized void delSelfAndChild(TreeElement element){
		System.out.println("delSelfAndChild!!!!!!!!!!!!!!!!!!!!");
		// Expanded nodes have visible children to remove. They are collected before the node
		// itself is removed, then deleted recursively. A collapsed node is removed alone, and a
		// camera row is removed by its cameraID.
		if (element.getType().equals("node")){
			if (element.isFold()){
				List<TreeElement> elements = getChildElements(element.getNodeID());
				delSelfNode(element.getNodeID());		
				for (int i = 0;i < elements.size();i++){
					delSelfAndChild(elements.get(i));
				}
			} else {
				delSelfNode(element.getNodeID());
			}
		} else if (element.getType().equals("camera")){
			delCurrentElement(element);
		}	
	}
	
	/*注意节点也有parentID*/
	private synchronized void setParentNodeUnFold(TreeElement element){
		// Sets fold to false on the first visible row whose nodeID equals this element's parentId.
		for (int i = 0;i < currentElements.size();i++){
			if (element.getParentId().equals(currentElements.get(i).getNodeID())){
				currentElements.get(i).setFold(false);
				break;
			}
		}
	}
	
	private  synchronized void delSelfNode(String nodeId){
		// Removes only the first row with a matching nodeID; the break also stops the loop right
		// after the list shifts.
		for (int i = 0;i < currentElements.size();i++){
			if (nodeId.equals(currentElements.get(i).getNodeID())){
				System.out.println("remove node==="+nodeId);
				currentElements.remove(i);
				break;
			}
		}
	}
	
	private  synchronized void delCurrentElement(TreeElement element){
		// Matches by cameraID and removes only the first match.
		for (int i = 0;i < currentElements.size();i++){
			if (element.getCameraID().equals(currentElements.get(i).getCameraID())){
				System.out.println("remove camera==="+element.getCameraID());
				currentElements.remove(i);
				break;
			}
		}
	}
	
	
	private  List<TreeElement> getChildElements(String parentId){
		List<TreeElement> tElements = new ArrayList<TreeElement>();
		for (int i=0;i<currentElements.size();i++){
			if (currentElements.get(i).getParentId().equals(parentId)){
				tElements.add(currentElements.get(i));
			}
		}
		return tElements;
	}

	
	
	// 删除子节点的所有子节点
	private synchronized boolean delAllChildElementsByParentId(String parentId) {
		Log.e(TAG, "delAllChildElementsByParentId: " + parentId);
		// getElementIndexById returns -1 when parentId is not the nodeID of a visible row, and
		// get(-1) then throws IndexOutOfBoundsException.
		TreeElement element = currentElements.get(getElementIndexById(parentId));
		List<TreeElement> childElements = getChildElementsFromCurrentById(parentId);
		if (null == treeElementsToDel) {
			treeElementsToDel = new ArrayList<TreeElement>();
		} else {
			treeElementsToDel.clear();
		}

		int size = childElements.size();
		Log.e(TAG, "childElements size : " + size);
		for (int i = 0; i < size; i++) {
			TreeElement tempElement = childElements.get(i);

			if (tempElement.getType().equals("node") && tempElement.isFold()) {
				treeElementsToDel.add(tempElement);
			}
		}

		size = treeElementsToDel.size();
		Log.e(TAG, "treeElementsToDel size : " + size);

		// Expanded child nodes are emptied first, working backwards, so deeper rows go before
		// their parents' direct children.
		for (int i = size - 1; i >= 0; i--) {
			delAllChildElementsByParentId(treeElementsToDel.get(i).getNodeID());
		}
		// Removes the direct children last, once their own subtrees are gone.
		delDirectChildElementsByParentId(parentId);
		return true;
	}

	private synchronized boolean delDirectChildElementsByParentId(String parentId) {
		Log.d(TAG, "delDirectChildElementsByParentId(): " + parentId);

		boolean success = false;
		// Returns false when there are no rows to search.
		if (null == currentElements || 0 == currentElements.size()) {
			Log.d(TAG,
					"delChildElementsById() failed,currentElements is null or it's size is 0");
			return success;
		} else {
			// 找到子节点位置并删除
			synchronized (currentElements) {
				int size = currentElements.size();
				Log.d(TAG, "begin delete");
				// Walks backwards so that remove(i) only shifts rows that have already been
				// checked. The parent id match ignores case here, unlike getChildElements.
				for (int i = size - 1; i >= 0; i--) {
					if (currentElements.get(i).getParentId()
							.equalsIgnoreCase(parentId)) {
						// The fold flag is cleared before removal, so a node that is added back
						// later starts collapsed.
						currentElements.get(i).setFold(false);
						currentElements.remove(i);

					}
				}
				success = true;
			}
			return success;
		}
	}

	private List<TreeElement> getChildElementsFromCurrentById(String parentId) {
		Log.d(TAG, "getChildElementsFromCurrentById    parentId： " + parentId);
		// Matches parent ids ignoring case and returns the shared tempElements buffer.
		if (tempElements == null) {
			tempElements = new ArrayList<TreeElement>();
		} else
			tempElements.clear();
		int size = currentElements.size();
		for (int i = 0; i < size; i++) {
			if (currentElements.get(i).getParentId().equalsIgnoreCase(parentId)) {
				tempElements.add(currentElements.get(i));
				Log.d(TAG,
						"find a child element to delete： "
								+ String.valueOf(currentElements.get(i)));
			}
		}
		return tempElements;
	}

	private int getElementIndexById(String id) {
		// Returns the index of the first row whose nodeID matches ignoring case, or -1 when none
		// matches.
		int num = currentElements.size();
		for (int i = 0; i < num; i++) {
			if (currentElements.get(i).getNodeID().equalsIgnoreCase(id)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View convertView, int position,
			long id) {
		TreeElement element = currentElements.get(position);
		Log.d(TAG, "onItemClick");
		if (element.getType().equals("node")) {
			Log.d(TAG, "is node clicked!");
			// A collapsed node asks the add callback for its children, and an expanded one has its
			// visible descendants removed.
			if (!element.isFold()) {
				// 添加节点
				addItemClickCallBack.onAddItemClick(position, adapter);
			} else {
				// 删除子节点的子节点
				System.out.println("删除节点！！！！！");
				delAllChild(element); 
			}

			// Flips fold after the action, so a collapsed node becomes true once children are
			// requested and an expanded node becomes false once they are removed. The position
			// still points at the clicked row because addData inserts children after it, at
			// position + 1.
			currentElements.get(position).setFold(!element.isFold());

			// One refresh covers both the add path and the remove path.
			adapter.notifyDataSetChanged();
		} else if (element.getType().equals("camera")) {
			Log.d(TAG, "is camera clicked!");
			itemClickCallBack.onLastLevelItemClick(position, adapter);
		}
	}

	/**
	 * Receives a camera row's index in currentElements along with the adapter.
	 */
	public interface LastLevelItemClickListener {

		public abstract void onLastLevelItemClick(int position,
				TreeViewAdapter adapter);
	}

	/**
	 * Called for a collapsed node before its fold flag turns true. The position indexes
	 * currentElements, so a handler can pass it straight to addData.
	 */
	public interface AddItemClickListener {

		public abstract void onAddItemClick(int position, TreeViewAdapter adapter);
	}
}
