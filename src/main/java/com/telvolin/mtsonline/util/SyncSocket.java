package com.telvolin.mtsonline.util;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.FormFile;
import com.telvolin.mtsonline.model.Session;

/**
 * Codes exchanged as shorts: 0 heartbeat, 1 session follows, 10 heartbeat
 * reply, 11 session received, -1 close.
 */
public class SyncSocket {

	final static String TAG = SyncSocket.class.getSimpleName();

	public abstract class SyncCallback {
		public abstract void onHeartbeat();

		public abstract void onClosed();

		public abstract void onSessionReceived();
	}

	private ServerSocket serverSocket = null;

	public void startServer(final SyncCallback callBack) {
		try {
			serverSocket = new ServerSocket(50506);

			threadPool = Executors.newCachedThreadPool();

			thread = new Thread() {
				@Override
				public void run() {

					try {
						while (!isInterrupted()) {

							Socket client = serverSocket.accept();
							clientSocket = client;

							threadPool.execute(new ClientHandler(client,
									callBack));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public void stop() {
		// A blocked accept() does not react to interrupt(): closing the server socket ends it,
		// and the port is free once the accept thread has left it.
		if (serverSocket != null) {
			try {
				serverSocket.close();
				thread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			threadPool.shutdown();
		}
		if (clientSocket != null) {
			sendCode(clientSocket, (short) -1);

			try {
				thread.interrupt();
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			thread = null;
			clientSocket = null;
		}
	}

	public void sendCode(Socket socket, short code) {
		try {
			DataOutputStream output = new DataOutputStream(
					socket.getOutputStream());
			output.writeShort(code);
			output.flush();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (code == -1) {
			try {
				socket.shutdownInput();
				socket.shutdownOutput();
				socket.getInputStream().close();
				socket.getOutputStream().close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				socket.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	Thread thread;
	Socket clientSocket;

	ExecutorService threadPool;

	class ClientHandler implements Runnable {
		Socket socket;
		SyncCallback callback;
		DataInputStream input = null;

		public ClientHandler(Socket socket, SyncCallback callback) {
			this.socket = socket;
			this.callback = callback;

			try {
				input = new DataInputStream(socket.getInputStream());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			sendCode(socket, (short) 0);
		}

		@Override
		public void run() {
			while (true) {
				try {
					while (true) {
						try {
							int code = input.readShort();

							if (code == -1) {
								input.close();
								socket.close();
								break;
							}
							if (code == 10) {
								ConsoleLog.logError(TAG, "服务器心跳回复");
								if (callback != null) {
									callback.onHeartbeat();
								}
							} else if (code == 11) {
								// 接收到试卷
								if (callback != null) {
									callback.onSessionReceived();
								}
								sendCode(socket, (short) -1);
								break;
							}
						} catch (EOFException e) {
							break;
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					break;
				}
				break;
			}
			if (callback != null) {
				callback.onClosed();
			}
		}
	}

	public void connect(final String host, final SyncCallback callBack,
			final Context context) {

		try {
			clientSocket = new Socket();
			thread = new Thread() {
				@Override
				public void run() {

					try {
						SocketAddress remoteAddr = new InetSocketAddress(host,
								50506);
						clientSocket.connect(remoteAddr, 5000);
						clientSocket.setSoLinger(true, 30000);

						DataInputStream in = new DataInputStream(
								clientSocket.getInputStream());
						DataOutputStream out = new DataOutputStream(
								clientSocket.getOutputStream());

						while (!isInterrupted()) {
							int code = in.readShort();

							if (code == 0) {
								ConsoleLog.logError(TAG, "心跳中");
								out.writeShort(10);
								out.flush();
								if (callBack != null) {
									callBack.onHeartbeat();
								}
							} else if (code == 1) {
								receiveSession(in, context);
								out.writeShort(11);
								out.flush();
							}
						}

					} catch (Exception ex) {
						ex.printStackTrace();
					} finally {
						if (callBack != null) {
							callBack.onClosed();
						}
					}

				}
			};
			thread.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void sendSession(Session session) {
		try {
			DataOutputStream output = new DataOutputStream(
					clientSocket.getOutputStream());

			output.writeShort(1);

			JSONObject jsonObject = new JSONObject();

			jsonObject.put("diff", session.getDiff());
			jsonObject.put("duration", session.getDuration());
			jsonObject.put("endtime", session.getEndTime());
			jsonObject.put("sessionid", session.getSessionId());

			JSONObject jsoncandidate = new JSONObject();

			Candidate candidate = session.getCandidate();

			jsoncandidate.put("password", candidate.getPassword());
			jsoncandidate.put("uuid", candidate.getUuid());
			jsoncandidate.put("candidateid", candidate.getCandidateID());
			jsoncandidate.put("candidatenumber", candidate.getCandidateNumber());
			jsoncandidate.put("displayname", candidate.getDisplayName());
			jsoncandidate.put("dob", candidate.getDob());
			jsoncandidate.put("duration", candidate.getDuration());
			jsoncandidate.put("firstname", candidate.getFirstName());
			jsoncandidate.put("form", candidate.getForm());
			jsoncandidate.put("gender", candidate.getGender());
			jsoncandidate.put("identitynumber", candidate.getIdentityNumber());
			jsoncandidate.put("identitytype", candidate.getIdentityType());
			jsoncandidate.put("initials", candidate.getInitials());
			jsoncandidate.put("lastname", candidate.getLastName());
			jsoncandidate.put("lasttime", candidate.getLasttime());
			jsoncandidate.put("latetime", candidate.getLateTime());

			jsonObject.put("candidate", jsoncandidate);

			JSONArray jsonArray = new JSONArray();

			for (FormFile formFile : session.getFormFiles()) {

				JSONObject jsonform = new JSONObject();
				jsonform.put("filename", formFile.getFileName());
				jsonform.put("bucketname", formFile.getBucketName());
				jsonform.put("downloadpath", formFile.getDownloadPath());
				jsonform.put("uuid", formFile.getUuid());
				jsonform.put("username", formFile.getUsername());
				jsonform.put("uri", formFile.getUri());
				jsonform.put("type", formFile.getType());
				jsonform.put("size", formFile.getSize());
				jsonform.put("sha1", formFile.getSha1());
				jsonform.put("sessionid", formFile.getSessionId());
				jsonform.put("protocol", formFile.getProtocol());
				jsonform.put("path", formFile.getPath());
				jsonform.put("password", formFile.getPassword());
				jsonform.put("lastmodified", formFile.getLastModified());
				jsonform.put("id", formFile.getId());
				jsonform.put("formid", formFile.getFormId());
				jsonform.put("expired", formFile.getExpired());
				jsonform.put("downloadtime", formFile.getDownloadtime());
				jsonArray.put(jsonform);
			}

			jsonObject.put("formlist", jsonArray);
			jsonObject.put("form", candidate.getForm());

			byte[] jsbytes = jsonObject.toString().getBytes("UTF-8");

			output.writeInt(jsbytes.length);
			output.write(jsbytes);

			// sendFile.
			for (FormFile formFile : session.getFormFiles()) {
				FileInputStream fis = new FileInputStream(
						FileUtils.getDownloadDir() + formFile.getFileName());

				byte[] bytes = new byte[8192];

				int length = 0;

				while ((length = fis.read(bytes)) != -1) {

					output.write(bytes, 0, length);
					Thread.sleep(10);
				}
				fis.close();
			}
			output.flush();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	private static File resolveDownloadFile(String filename) throws IOException {
		String dir = FileUtils.getDownloadDir();
		String basePath = new File(dir).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		File target = new File(dir + filename).getCanonicalFile();
		if (filename == null || !target.getPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return target;
	}

	private void receiveSession(DataInputStream dataInputStream, Context context)
			throws IOException, JSONException {

		// 在接收文件时，使用固定长度数组来接收
		int jsonLen = dataInputStream.readInt();

		byte[] jsonbytes = new byte[jsonLen];

		dataInputStream.readFully(jsonbytes);

		String jsonStr = new String(jsonbytes, "UTF-8");

		JSONObject jsonObject = new JSONObject(jsonStr);

		Session session = new Session();

		session.setDiff(jsonObject.getInt("diff"));
		session.setDuration(jsonObject.getInt("duration"));
		session.setEndTime(jsonObject.getInt("endtime"));
		session.setSessionId(jsonObject.getString("sessionid"));

		JSONObject jsoncandidate = jsonObject.getJSONObject("candidate");

		Candidate candidate = session.createCandidate();
		candidate.setPassword(jsoncandidate.getString("password"));
		candidate.setUuid(jsoncandidate.getString("uuid"));
		session.setUuid(candidate.getUuid());
		candidate.setCandidateID(jsoncandidate.getString("candidateid"));
		candidate.setCandidateNumber(jsoncandidate.getString("candidatenumber"));
		candidate.setDisplayName(jsoncandidate.getString("displayname"));
		candidate.setDob(jsoncandidate.getInt("dob"));
		candidate.setDuration(jsoncandidate.optString("duration"));
		candidate.setFirstName(jsoncandidate.getString("firstname"));
		candidate.setForm(jsoncandidate.getString("form"));
		candidate.setGender(jsoncandidate.getString("gender"));

		candidate.setIdentityNumber(jsoncandidate.getString("identitynumber"));
		candidate.setIdentityType(jsoncandidate.getInt("identitytype"));
		candidate.setInitials(jsoncandidate.getString("initials"));
		candidate.setLastName(jsoncandidate.getString("lastname"));
		candidate.setLasttime(jsoncandidate.getInt("lasttime"));
		candidate.setLateTime(jsoncandidate.getInt("latetime"));

		JSONArray jsonArray = jsonObject.getJSONArray("formlist");
		for (int index = 0; index < jsonArray.length(); index++) {

			JSONObject jsonformObject = jsonArray.getJSONObject(index);

			FormFile formFile = session.addFormFile();

			formFile.setFileName(jsonformObject.getString("filename"));
			formFile.setBucketName(jsonformObject.optString("bucketname"));
			formFile.setDownloadPath(jsonformObject.optString("downloadpath"));
			formFile.setUuid(jsonformObject.optString("uuid"));
			formFile.setUsername(jsonformObject.optString("username"));

			formFile.setUri(jsonformObject.getString("uri"));
			formFile.setType(jsonformObject.getInt("type"));
			formFile.setSize(jsonformObject.getInt("size"));
			formFile.setSha1(jsonformObject.getString("sha1"));
			formFile.setSessionId(jsonformObject.getString("sessionid"));

			formFile.setProtocol(jsonformObject.getInt("protocol"));
			formFile.setPath(jsonformObject.getString("path"));
			formFile.setPassword(jsonformObject.optString("password"));
			formFile.setLastModified(jsonformObject.getInt("lastmodified"));
			formFile.setId(jsonformObject.getInt("id"));
			formFile.setFormId(jsonformObject.optString("formid"));

			formFile.setExpired(jsonformObject.getInt("expired"));
			formFile.setDownloadtime(jsonformObject.getInt("downloadtime"));

		}

		session.selectFormFile(jsonObject.getString("form"));

		for (FormFile formFile : session.getFormFiles()) {
			int filesize = formFile.getSize();
			String filename = formFile.getFileName();

			File file = new File(FileUtils.getDownloadDir());
			if (!file.exists()) {
				file.mkdirs();
			}

			byte[] bytes = new byte[8192];
			FileOutputStream fos = new FileOutputStream(
					resolveDownloadFile(filename));
			int rt = 0;

			while (filesize > 0) {
				if (filesize < 8192) {
					rt = dataInputStream.read(bytes, 0, filesize);
				} else {
					rt = dataInputStream.read(bytes);
				}
				fos.write(bytes, 0, rt);
				fos.flush();
				filesize -= rt;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			fos.close();
		}

		TestonlineDatabase testonlineData = TestonlineDatabase
				.getInstance(context);
		testonlineData.saveSession(session);
		testonlineData.saveCandidate(session.getCandidate());

		for (FormFile formFile : session.getFormFiles()) {
			testonlineData.saveFormFile(formFile);
		}

	}
}
