/*
 * Deletes a file or a directory tree, optionally only entries not modified for a given number of
 * days; the constructor cleans its path at once with no age limit. clean sends the path to
 * cleanFile or cleanDirectory, which recurse depth-first and both check isExpired. The file field
 * is overwritten on each call.
 */
package com.telvolin.mtsonline.util;

import java.io.File;

/**
 * 临时文件清理
 */
public class FileCleaner {
    
	final static  String TAG = FileCleaner.class.getSimpleName();
	boolean done = true;
	File file = null;
	
    public FileCleaner(String path) {
        // ExpireDays 0 makes isExpired always true, so everything under the path is removed except
        // files whose name contains libxwalkcore.zip.
        clean(path, 0);
    }
    /**
     * 根据路径删除指定的目录或文件，无论存在与否
     * 
     * @param sPath
     *            要删除的目录或文件
     */
    public void clean(String sPath, int ExpireDays) {
        // 判断目录或文件是否存在
        try {
            file = new File(sPath);
            if (file.exists()) {
                if (file.isFile()) { // 判断是否为文件
                    // 为文件时调用删除文件方法
                    cleanFile(sPath, ExpireDays);
                } else { // 为目录时调用删除目录方法
                    cleanDirectory(sPath, ExpireDays);
                }
            }
        } catch (Exception ex) {
        }
    }
    /**
     * 判断文件或目录是否过期
     * 
     * @param lastModified
     *            文件目录最后修改日期
     * @param ExpireDays
     *            清理文件最后修改日期，默认为 0 表示全部清理，如清理未修改30天的文件目录： ExpireDays = 30
     * @return 是否过期
     */
    public boolean isExpired(long lastModified, long ExpireDays) {
        boolean res = true;
        if (ExpireDays != 0) {
            // 清理未修改 ExpireDays 天的文件目录
            long ExpireTime = System.currentTimeMillis() - ExpireDays * 1000 * 60 * 60 * 24;
            if (lastModified > ExpireTime) {
                res = false;
            }
        }
        return res;
    }
    /**
     * 删除单个文件
     * 
     * @param sPath
     *            被删除文件的文件名
     */
    public void cleanFile(String sPath, int ExpireDays) {
        file = new File(sPath);

        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.isFile() && file.exists()) {
            // 清理最后修改日期大于 ExpireDays 修改的文件
            if (isExpired(file.lastModified(), ExpireDays)) {
                // libxwalkcore.zip 不删除
                if (file.getName().indexOf("libxwalkcore.zip")== -1) {
                    file.delete();
                }
                done = true;
            }
        }

    }
    /**
     * 删除目录（文件夹）以及目录下的文件
     * 
     * @param sPath
     *            被删除目录的文件路径
     */
    public void cleanDirectory(String sPath, int ExpireDays) {
        // 如果sPath不以文件分隔符结尾，自动添加文件分隔符
        String sPathDir = sPath;
        if (!sPathDir.endsWith(File.separator)) {
            sPathDir = sPathDir + File.separator;
        }
        File dirFile = new File(sPathDir);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return;
        }
        File[] files = dirFile.listFiles();
        // 删除子文件和子目录
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {

                cleanFile(files[i].getAbsolutePath(), ExpireDays);
            } // 删除子目录
            else {
                // Children are handled before the directory itself so it may be empty when
                // deleted; File.delete fails on a non-empty directory, so a directory still
                // holding kept files survives.
                cleanDirectory(files[i].getAbsolutePath(), ExpireDays);
            }
        }

        // 判断文件夹目录日期是否过期
        if (isExpired(dirFile.lastModified(), ExpireDays)) {
            dirFile.delete();
        }
    }

}
