/*
 * Gives the directory for taken photos, creating it under the public Pictures directory when
 * absent. It also turns an image file into Base64 JPEG text for upload, decoding the file scaled
 * down through Utils.decodeFile.
 */
package com.brivezo.meirongbang.untils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * 拍照与上传图片
 */
public class P {

	private static final String ALBUM_NAME = "meirongbang";

	/** 拍照保存目录：外部存储图片目录下的相册文件夹，不存在时创建 */
	public static File getAlbumDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), ALBUM_NAME);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** 图片缩小到 width x height 以内，JPEG 压缩后转 Base64 */
	public static String bitmapToString(String path, int width, int height) throws IOException {
		Bitmap bitmap = Utils.decodeFile(path, width, height);
		if (bitmap == null) {
			throw new IOException("cannot decode " + path);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 80; once compressed the bytes live in out, so the bitmap can be recycled
		// right after.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		bitmap.recycle();
		// NO_WRAP keeps the Base64 text on one line with no newline characters.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
