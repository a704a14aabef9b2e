/*
 * Holds the name, size and SHA-1 of one file path. setFilePath must be called before loadFileInfo,
 * which fills these fields through FileUtils.
 */
package com.telvolin.mtsonline;

import com.telvolin.mtsonline.util.FileUtils;

public class FileMode {
	private String fileName;
	private String sha1;
	private int fileSize;
	private int fileType;
	private String filePath;

	public String getSha1() {
		return this.sha1;
	}

	public int getFileSize() {
		return this.fileSize;
	}

	public void setFilePath(String filepath) {
        this.filePath = filepath;
	}
	
	public boolean loadFileInfo() {
		boolean loadSuccess = false;
		
		if (this.filePath!=null) {
			this.fileName = FileUtils.getFileName(this.filePath);
			this.fileSize = FileUtils.getFileSize(this.filePath);
			this.sha1 = FileUtils.getFileDigest(this.filePath);

			// Success needs both a positive size and a non-null digest, so an empty file fails
			// even when a digest came back.
			if (this.fileSize > 0 && this.sha1 != null) {
				loadSuccess = true;
			}
		}
		return loadSuccess;
	}
	
	@Override
    public String toString() {
        return "FileMode [filename=" + this.fileName + ", sha1=" + this.sha1 + ", filesize=" + this.fileSize +", type=" + this.fileType + ", filepath=" + this.filePath + "]";
    }
}
