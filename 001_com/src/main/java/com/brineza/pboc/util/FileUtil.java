package com.brineza.pboc.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * 读取文件全部内容
	 * @param path 文件路径
	 * @return 文件内容
	 * @throws IOException
	 */
	public static byte[] readFile(String path) throws IOException {
		// Reads the whole file into one array, so memory grows with file size.
		return Files.readAllBytes(Paths.get(path));
	}
}
