/*
 * Reads a whole file as UTF-8 text and writes a byte array over a file, creating missing parent
 * directories first. Both methods catch IOException, print it and close their stream in finally
 * through close, which skips null and swallows close errors.
 */
package com.brivezo.meirongbang.untils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public class FileUtils {

	/** 读取文件为 UTF-8 文本，读取失败返回 "" */
	public static String readFile(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Copies 4096-byte chunks until read returns -1 at end of file.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			// A missing file also lands here, because FileNotFoundException is an IOException, so
			// callers cannot tell it from an empty file.
			return "";
		} finally {
			close(in);
		}
	}

	/** 写入文件（覆盖） */
	public static void writeBytes(File file, byte[] bytes) {
		OutputStream out = null;
		try {
			File parent = file.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new FileOutputStream(file);
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
