package com.ai.ipu.basic.file;

/**
 * Stand-in for the platform's FileUtil.
 */
public class FileUtil {

    /**
     * 判断classpath下是否存在该文件
     */
    public static boolean checkFileInClasspath(String fileName) {
        return FileUtil.class.getClassLoader().getResource(fileName) != null;
    }
}
