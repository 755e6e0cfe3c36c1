/*
 * Process-wide static holder for one shared list of camera node beans.
 */
package me.cyvavan.util;

import java.util.ArrayList;

import me.cyvavan.bean.CameraNodeBean;

public class CameraListData {

	public static ArrayList<CameraNodeBean> cameralist;
}
