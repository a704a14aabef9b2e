package com.telvolin.mtsonline;

import android.content.Context;

import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.paper.LoadListener;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileCleaner;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.ZipHelper;

import java.util.Stack;

public class UploadThread extends Thread {

	static boolean running = false;
	private LoadListener listener;
	private Context context;
	private String jsonData;
	private String responseData;
	private int expireTime;
	private Stack args;

	public UploadThread(Context context,Object... objs) {
		this.running = false;
		this.context = context;
		// A call with no extra arguments passes an empty array, not null, so args is then empty;
		// only an explicit null leaves args null.
		if (objs != null) {
			this.args = new Stack();
			int length = objs.length;
			for (int i = 0 ; i < length ; i ++){
				Object obj = objs[i];
				this.args.add(obj);
			}
		}
	}

	public void setListener(LoadListener result) {
		this.listener = result;
	}

	/**
	 * jsonData goes into the candidate zip, responseData into responses.zip, and expire onto all
	 * three FormFile records.
	 */
	public void setData(String disse,String resdise,int expire) {
		this.jsonData = disse;
		this.responseData = resdise;
		this.expireTime = expire;
	}

	@Override
	public void run() {
		running = true;
		try {
			// An interrupt during this pause lands in the catch below and is reported through
			// onError.
			Thread.sleep(1000);
			Session session = Session.getInstance();
			// Packaging runs only when the session's response files fail this check, and the same
			// check is repeated after packaging.
			if (!session.checkResponseFiles()) {
				// The instance is built only for its effect on the candidate's .db-journal path
				// and is not kept.
				new FileCleaner(FileUtils.getFormAnswerDir() + Session.getInstance().getCandidate().getCandidateID() + ".db-journal");
				if (!ResponseExporter.saveResponses(this.context)) {
					throw new Exception("convert to JSON Error");
				}
				// The last argument is responseData encoded with the app's codec key; a null
				// return means compression failed.
				String responseszip = ZipHelper.compress(FileUtils.getResponsesDir(),FileUtils.getAnswerDir(),false,Base64Codec.encode(this.responseData,AppConfig.getInstance().getSecret()));
				if(responseszip == null){
					throw new Exception("zip responseszip error");
				}
				Candidate candidate = Session.getInstance().getCandidate();
				String candidatezip = ZipHelper.compress(FileUtils.getFormAnswerDir(),FileUtils.getAnswerDir(),false,Base64Codec.encode(this.jsonData,AppConfig.getInstance().getSecret()));
				if(candidatezip == null){
					throw new Exception("zip candidatezip error");
				}
				TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(context);
				FormFile responseFileOne = session.addFormFile();
				responseFileOne.setUuid(candidate.getUuid());
				responseFileOne.markTypeThree();
				responseFileOne.setExpired(this.expireTime);
				responseFileOne.setFileName("responses.json");
				responseFileOne.setPath(FileUtils.getResponsesDir()+"responses.json");
				responseFileOne.setSha1(FileUtils.getFileSha1(responseFileOne.getPath()));
				responseFileOne.setSize(FileUtils.getFileSize(responseFileOne.getPath()));
				// Server time is in milliseconds and is stored in seconds, e.g. 1,700,000,000,000
				// ms becomes 1,700,000,000, which fits in an int.
				responseFileOne.setLastModified((int) (TimeCallClient.getInstance().getServerTime() / 1000L));

				FormFile responseFile = session.addFormFile();
				responseFile.markTypeThree();
				responseFile.setUuid(candidate.getUuid());
				responseFile.setExpired(this.expireTime);
				responseFile.setFileName(candidate.getCandidateID()+".zip");
				responseFile.setPath(candidatezip);
				responseFile.setSha1(FileUtils.getFileSha1(responseFile.getPath()));
				responseFile.setSize(FileUtils.getFileSize(responseFile.getPath()));
				responseFile.setLastModified((int) (TimeCallClient.getInstance().getServerTime() / 1000L));

				FormFile responseFiles = session.addFormFile();
				responseFiles.markTypeThree();
				responseFiles.setExpired(this.expireTime);
				responseFiles.setFileName("responses.zip");
				responseFiles.setPath(responseszip);
				responseFiles.setUuid(candidate.getUuid());
				responseFiles.setSha1(FileUtils.getFileSha1(responseFiles.getPath()));
				responseFiles.setSize(FileUtils.getFileSize(responseFiles.getPath()));
				responseFiles.setLastModified((int) (TimeCallClient.getInstance().getServerTime() / 1000L));
				// This check runs before any saveFormFile call, so one empty file leaves none of
				// the three records saved to the database.
				if(responseFileOne.getSize() == 0||responseFile.getSize() == 0||responseFiles.getSize() == 0){
					throw new Exception("zip size 0 error");
				}
				testonlineData.saveFormFile(responseFileOne);
				testonlineData.saveFormFile(responseFile);
				testonlineData.saveFormFile(responseFiles);
			}
			if (!session.checkResponseFiles()) {
				throw new Exception("File not ready");
			}

			if (this.listener != null) {
				// Progress of 0 out of 0 tells the listener that the upload is starting.
				this.listener.onProgress(0L, 0L);
			}

			OssTransferManager ossUpload = OssTransferManager.getInstance();
			ossUpload.setFileUploads(session.getResponseFiles());
			ossUpload.uploadFiles(new UploadListener() {
				@Override
				public void onProgress(String path, long current, long total) {
					if (UploadThread.this.listener != null) {
						UploadThread.this.listener.onProgress(current, total);
					}
				}

				@Override
				public void onFailure(String path, Exception e) {
					if (UploadThread.this.listener != null) {
						UploadThread.this.listener.onError(e);
					}
				}

				@Override
				public void onComplete(String path) {
					// The path of the finished file is not passed on; the listener only receives
					// success true.
					if (UploadThread.this.listener != null) {
						UploadThread.this.listener.onComplete(true, null);
					}
				}
			});

		} catch (Exception e) {
			// Only failures before the upload starts arrive here; failures during the upload come
			// through onFailure instead.
			if (this.listener != null) {
				this.listener.onError(e);
			}
			this.running = false;
		}
	}

}
