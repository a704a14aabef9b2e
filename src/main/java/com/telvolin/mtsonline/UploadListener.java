/*
 * Callbacks reporting progress, failure or completion of uploading a named file.
 */
package com.telvolin.mtsonline;

public interface UploadListener {
    void onProgress(String fileName, long totalUploaded, long totalToUpload);
    void onFailure(String fileName, Exception ex);
    void onComplete(String fileName);
}
