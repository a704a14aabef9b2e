/*
 * Background thread that packages answer data and uploads it. When the session reports its
 * response files are not ready, it exports responses, zips two directories with passwords from
 * setData, and records three FormFiles in the session and the database. It then hands the
 * session's response files to OssTransferManager and relays progress, errors and completion to an
 * optional LoadListener. setData and setListener must be called before start().
 */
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

	/**
	 * Static, so a single flag is shared by every UploadThread; the constructor clears it and run
	 * sets it at entry.
	 */
	static boolean running = false;
	private LoadListener listener;
	private Context context;
	private String dataPassword;
	private String responsePassword;
	private int expireTime;
	private Stack args;

	public UploadThread(Context context,Object... objs) {
		this.running = false;
		this.context = context;
		// The varargs objects are copied into args in order; passing no objects gives an empty
		// Stack.
		if (objs != null) {
			this.args = new Stack();
			for (int i = 0 ; i < objs.length ; i ++){
				this.args.add(objs[i]);
			}
		}
	}

	public void setListener(LoadListener listener) {
		this.listener = listener;
	}

	/**
	 * dataPassword locks the candidate zip, responsePassword responses.zip (both encoded with the
	 * app's codec key first), and expire goes onto all three FormFile records.
	 */
	public void setData(String dataPassword,String responsePassword,int expire) {
		this.dataPassword = dataPassword;
		this.responsePassword = responsePassword;
		this.expireTime = expire;
	}

	@Override
	public void run() {
		running = true;
		try {
			// Waits one second before touching the session; an interrupt here throws
			// InterruptedException, which the catch below passes to the listener.
			Thread.sleep(1000);
			Session session = Session.getInstance();
			// Packaging runs only while the response files are not in place: the journal goes to
			// FileCleaner, responses are exported, two archives are built, and three FormFiles are
			// recorded.
			if (!session.checkResponseFiles()) {
				new FileCleaner(FileUtils.getFormAnswerDir() + Session.getInstance().getCandidate().getCandidateID() + ".db-journal");
				// A false result aborts the run through the catch block before any zip is made.
				if (!ResponseExporter.saveResponses(this.context)) {
					throw new Exception("convert to JSON Error");
				}
				// The last argument is responsePassword encoded with the app's codec key; a null
				// return means compression failed.
				String responsesZip = ZipHelper.compress(FileUtils.getResponsesDir(),FileUtils.getAnswerDir(),false,Base64Codec.encode(this.responsePassword,AppConfig.getInstance().getSecret()));
				if(responsesZip == null){
					throw new Exception("zip responseszip error");
				}
				Candidate candidate = Session.getInstance().getCandidate();
				String candidateZip = ZipHelper.compress(FileUtils.getFormAnswerDir(),FileUtils.getAnswerDir(),false,Base64Codec.encode(this.dataPassword,AppConfig.getInstance().getSecret()));
				if(candidateZip == null){
					throw new Exception("zip candidatezip error");
				}
				TestonlineDatabase testonlineData = TestonlineDatabase.getInstance(context);
				// Each addFormFile call returns a FormFile from the session that is filled in
				// here; database saves come only after the size check below.
				FormFile jsonFile = session.addFormFile();
				jsonFile.setUuid(candidate.getUuid());
				jsonFile.markAsResponse();
				jsonFile.setExpired(this.expireTime);
				jsonFile.setFileName("responses.json");
				jsonFile.setPath(FileUtils.getResponsesDir()+"responses.json");
				jsonFile.setSha1(FileUtils.getFileSha1(jsonFile.getPath()));
				jsonFile.setSize(FileUtils.getFileSize(jsonFile.getPath()));
				// Server time is divided by 1000 and cast to int, so 5,250 becomes 5 and the
				// remainder is dropped.
				jsonFile.setLastModified((int) (TimeCallClient.getInstance().getServerTime() / 1000L));

				FormFile candidateZipFile = session.addFormFile();
				candidateZipFile.markAsResponse();
				candidateZipFile.setUuid(candidate.getUuid());
				candidateZipFile.setExpired(this.expireTime);
				candidateZipFile.setFileName(candidate.getCandidateID()+".zip");
				candidateZipFile.setPath(candidateZip);
				candidateZipFile.setSha1(FileUtils.getFileSha1(candidateZipFile.getPath()));
				candidateZipFile.setSize(FileUtils.getFileSize(candidateZipFile.getPath()));
				candidateZipFile.setLastModified((int) (TimeCallClient.getInstance().getServerTime() / 1000L));

				FormFile responsesZipFile = session.addFormFile();
				responsesZipFile.markAsResponse();
				responsesZipFile.setExpired(this.expireTime);
				responsesZipFile.setFileName("responses.zip");
				responsesZipFile.setPath(responsesZip);
				responsesZipFile.setUuid(candidate.getUuid());
				responsesZipFile.setSha1(FileUtils.getFileSha1(responsesZipFile.getPath()));
				responsesZipFile.setSize(FileUtils.getFileSize(responsesZipFile.getPath()));
				responsesZipFile.setLastModified((int) (TimeCallClient.getInstance().getServerTime() / 1000L));
				// A zero size on any of the three files aborts before anything is written to the
				// database.
				if(jsonFile.getSize() == 0||candidateZipFile.getSize() == 0||responsesZipFile.getSize() == 0){
					throw new Exception("zip size 0 error");
				}
				testonlineData.saveFormFile(jsonFile);
				testonlineData.saveFormFile(candidateZipFile);
				testonlineData.saveFormFile(responsesZipFile);
			}
			// Checked again on both paths, so the upload starts only once the session reports its
			// response files ready.
			if (!session.checkResponseFiles()) {
				throw new Exception("File not ready");
			}

			if (this.listener != null) {
				this.listener.onProgress(0L, 0L);
			}

			OssTransferManager ossUpload = OssTransferManager.getInstance();
			// The transfer manager takes the session's response files before uploadFiles starts.
			ossUpload.setFileUploads(session.getResponseFiles());
			ossUpload.uploadFiles(new UploadListener() {
				@Override
				public void onProgress(String path, long current, long total) {
					// Each callback checks for a null listener because setListener is optional;
					// the path argument is not passed on.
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
					if (UploadThread.this.listener != null) {
						UploadThread.this.listener.onComplete(true, null);
					}
				}
			});

		} catch (Exception e) {
			// Any exception from packaging or upload setup, including the explicit throws above,
			// ends up here and is passed to the listener.
			if (this.listener != null) {
				this.listener.onError(e);
			}
			this.running = false;
		}
	}

}
