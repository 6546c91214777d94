/*
 * Process-wide singleton shared by the photo picker and other screens. It holds the chosen local
 * image paths, the positions queued for removal, and the mCount value that CheckImgActivity adds
 * to its own picks. Both lists are returned directly, so callers change the shared state in place
 * and every screen sees the change.
 */
package com.brivezo.meirongbang.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片：本地图片路径、待删除的位置和已选数量，各发布页面共用
 */
public class CheckImgBean {

	private static CheckImgBean imgBean;

	private List<String> listImg = new ArrayList<String>();
	private List<Integer> reMoveList = new ArrayList<Integer>();
	/**
	 * Number of images chosen before the picker opens; callers write it, and it is not derived
	 * from listImg here.
	 */
	public int mCount;

	private CheckImgBean() {
	}

	/**
	 * synchronized means the lazy creation happens once even if two threads call first at the same
	 * time; the lists themselves are not synchronized.
	 */
	public static synchronized CheckImgBean getImgBean() {
		if (imgBean == null) {
			imgBean = new CheckImgBean();
		}
		return imgBean;
	}

	/** 已选图片的本地路径 */
	public List<String> getListImg() {
		return listImg;
	}

	/** 待删除图片在 listImg 中的位置 */
	public List<Integer> getReMoveList() {
		return reMoveList;
	}
}
