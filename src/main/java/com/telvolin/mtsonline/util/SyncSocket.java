/*
 * Moves an exam session between two devices over TCP port 50506 using short codes. The serving
 * side calls startServer, and each accepted peer gets a ClientHandler on the thread pool, which
 * sends heartbeat 0 and waits for 10 or 11. On that side, sendSession pushes a session down the
 * most recently accepted socket. The other side calls connect, answers 0 with 10, and on 1 runs
 * receiveSession to store the JSON, files and database rows before replying 11; the server then
 * sends -1 and closes. Both roles share the thread and clientSocket fields, so one instance plays
 * one role at a time, and stop tears down whichever was started.
 */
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

	/**
	 * The methods run on the socket worker threads, not on the caller's thread. Because this is a
	 * non-static inner class, an implementation must be created through a SyncSocket instance.
	 */
	public abstract class SyncCallback {
		public abstract void onHeartbeat();

		public abstract void onClosed();

		public abstract void onSessionReceived();
	}

	private ServerSocket serverSocket = null;

	public void startServer(final SyncCallback callBack) {
		try {
			// If binding the port fails, the exception is only printed and no accept thread
			// starts.
			serverSocket = new ServerSocket(50506);

			threadPool = Executors.newCachedThreadPool();

			thread = new Thread() {
				@Override
				public void run() {

					try {
						while (!isInterrupted()) {

							// accept blocks here. The loop ends when stop closes serverSocket and
							// accept throws, which the catch below absorbs.
							Socket client = serverSocket.accept();
							// Only the latest connection is kept, so sendSession and stop reach
							// just that peer even while earlier handlers are still running.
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
			// shutdown accepts no new handlers but lets running ones continue until their peer
			// closes or sends -1.
			threadPool.shutdown();
		}
		if (clientSocket != null) {
			// Sending -1 closes the socket, which makes a connect thread blocked in readShort
			// throw and leave its loop. The interrupt alone would not unblock that read, and join
			// then waits for onClosed to run.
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

	/**
	 * Each call wraps the stream anew and writes the code as two big-endian bytes. Write errors
	 * are only printed. For -1, the socket is shut down and closed even if the write failed.
	 */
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

	/**
	 * Serves one accepted connection. The constructor runs on the accept thread and sends
	 * heartbeat 0 at once. run then reads replies until the peer closes, sends -1, confirms a
	 * session with 11, or an error occurs, and it always ends by reporting onClosed.
	 */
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
			// The outer loop body runs once, since every path ends in break. It only routes
			// exceptions to a single exit.
			while (true) {
				try {
					while (true) {
						try {
							// readShort is signed, so the two bytes of -1 compare equal to int -1.
							// A peer closing cleanly raises EOFException, which ends the loop.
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
								// Once the session is confirmed, this side closes the connection
								// with -1, which also ends the receiver's read loop.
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

	/**
	 * Client role. The socket object is created at once, but connecting with a 5-second timeout
	 * happens on the new thread. A caller therefore gets no error here for an unreachable host;
	 * onClosed reports it instead.
	 */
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

						// Codes other than 0 and 1, including -1, are not matched. After -1 the
						// server closes, so the next readShort throws and the finally block runs
						// onClosed.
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
								// 11 is sent only after receiveSession has written every file and
								// saved the rows, so the sender's confirmation means the data is
								// stored.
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

	/**
	 * After code 1 the wire carries a 4-byte length, that many bytes of UTF-8 JSON, and then the
	 * raw content of each form file in formlist order with no separators. The receiver splits the
	 * files by their size fields, so each size must equal the file's length on disk. Errors are
	 * only printed, and the method returns normally.
	 */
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

			JSONObject candidateJson = new JSONObject();

			Candidate candidate = session.getCandidate();

			candidateJson.put("password", candidate.getPassword());
			candidateJson.put("uuid", candidate.getUuid());
			candidateJson.put("candidateid", candidate.getCandidateID());
			candidateJson.put("candidatenumber", candidate.getCandidateNumber());
			candidateJson.put("displayname", candidate.getDisplayName());
			candidateJson.put("dob", candidate.getDob());
			candidateJson.put("duration", candidate.getDuration());
			candidateJson.put("firstname", candidate.getFirstName());
			candidateJson.put("form", candidate.getForm());
			candidateJson.put("gender", candidate.getGender());
			candidateJson.put("identitynumber", candidate.getIdentityNumber());
			candidateJson.put("identitytype", candidate.getIdentityType());
			candidateJson.put("initials", candidate.getInitials());
			candidateJson.put("lastname", candidate.getLastName());
			candidateJson.put("lasttime", candidate.getLasttime());
			candidateJson.put("latetime", candidate.getLateTime());

			jsonObject.put("candidate", candidateJson);

			JSONArray jsonArray = new JSONArray();

			for (FormFile formFile : session.getFormFiles()) {

				JSONObject formJson = new JSONObject();
				formJson.put("filename", formFile.getFileName());
				formJson.put("bucketname", formFile.getBucketName());
				formJson.put("downloadpath", formFile.getDownloadPath());
				formJson.put("uuid", formFile.getUuid());
				formJson.put("username", formFile.getUsername());
				formJson.put("uri", formFile.getUri());
				formJson.put("type", formFile.getType());
				formJson.put("size", formFile.getSize());
				formJson.put("sha1", formFile.getSha1());
				formJson.put("sessionid", formFile.getSessionId());
				formJson.put("protocol", formFile.getProtocol());
				formJson.put("path", formFile.getPath());
				formJson.put("password", formFile.getPassword());
				formJson.put("lastmodified", formFile.getLastModified());
				formJson.put("id", formFile.getId());
				formJson.put("formid", formFile.getFormId());
				formJson.put("expired", formFile.getExpired());
				formJson.put("downloadtime", formFile.getDownloadtime());
				jsonArray.put(formJson);
			}

			jsonObject.put("formlist", jsonArray);
			// The top-level form repeats the candidate's form, and receiveSession uses it to pick
			// the selected form file.
			jsonObject.put("form", candidate.getForm());

			byte[] jsonBytes = jsonObject.toString().getBytes("UTF-8");

			output.writeInt(jsonBytes.length);
			output.write(jsonBytes);

			// sendFile.
			for (FormFile formFile : session.getFormFiles()) {
				// The path is plain concatenation, so getDownloadDir must end with a separator.
				// The receiver builds its paths the same way.
				FileInputStream fis = new FileInputStream(
						FileUtils.getDownloadDir() + formFile.getFileName());

				byte[] bytes = new byte[8192];

				int length = 0;

				while ((length = fis.read(bytes)) != -1) {

					output.write(bytes, 0, length);
					// A 10 ms pause per chunk throttles the stream. A 1 MB file read in 8192-byte
					// chunks takes at least 128 pauses, about 1.3 s.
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

	/**
	 * Canonicalizes the path so that .. segments and links are resolved, then rejects any name
	 * whose target lies outside the download directory. The separator appended to the base keeps a
	 * sibling such as dl2 from matching base dl. For example, ../x resolves into the parent folder
	 * and throws IOException.
	 */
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

	/**
	 * Reads what sendSession wrote, in the same order: the JSON length, the JSON, then each file's
	 * bytes. Keys read with getString or getInt throw JSONException when absent, while optString
	 * keys fall back to an empty string. Rows go to the database only after all files are written,
	 * so a transfer broken midway saves no rows.
	 */
	private void receiveSession(DataInputStream dataInputStream, Context context)
			throws IOException, JSONException {

		// 在接收文件时，使用固定长度数组来接收
		int jsonLen = dataInputStream.readInt();

		// jsonLen comes straight from the peer. A negative value throws
		// NegativeArraySizeException, and readFully blocks until all the bytes arrive or the
		// stream ends.
		byte[] jsonBytes = new byte[jsonLen];

		dataInputStream.readFully(jsonBytes);

		String jsonStr = new String(jsonBytes, "UTF-8");

		JSONObject jsonObject = new JSONObject(jsonStr);

		Session session = new Session();

		session.setDiff(jsonObject.getInt("diff"));
		session.setDuration(jsonObject.getInt("duration"));
		session.setEndTime(jsonObject.getInt("endtime"));
		session.setSessionId(jsonObject.getString("sessionid"));

		JSONObject candidateJson = jsonObject.getJSONObject("candidate");

		Candidate candidate = session.createCandidate();
		candidate.setPassword(candidateJson.getString("password"));
		candidate.setUuid(candidateJson.getString("uuid"));
		session.setUuid(candidate.getUuid());
		candidate.setCandidateID(candidateJson.getString("candidateid"));
		candidate.setCandidateNumber(candidateJson.getString("candidatenumber"));
		candidate.setDisplayName(candidateJson.getString("displayname"));
		candidate.setDob(candidateJson.getInt("dob"));
		candidate.setDuration(candidateJson.optString("duration"));
		candidate.setFirstName(candidateJson.getString("firstname"));
		candidate.setForm(candidateJson.getString("form"));
		candidate.setGender(candidateJson.getString("gender"));

		candidate.setIdentityNumber(candidateJson.getString("identitynumber"));
		candidate.setIdentityType(candidateJson.getInt("identitytype"));
		candidate.setInitials(candidateJson.getString("initials"));
		candidate.setLastName(candidateJson.getString("lastname"));
		candidate.setLasttime(candidateJson.getInt("lasttime"));
		candidate.setLateTime(candidateJson.getInt("latetime"));

		JSONArray jsonArray = jsonObject.getJSONArray("formlist");
		for (int index = 0; index < jsonArray.length(); index++) {

			JSONObject formJson = jsonArray.getJSONObject(index);

			FormFile formFile = session.addFormFile();

			formFile.setFileName(formJson.getString("filename"));
			formFile.setBucketName(formJson.optString("bucketname"));
			formFile.setDownloadPath(formJson.optString("downloadpath"));
			formFile.setUuid(formJson.optString("uuid"));
			formFile.setUsername(formJson.optString("username"));

			formFile.setUri(formJson.getString("uri"));
			formFile.setType(formJson.getInt("type"));
			formFile.setSize(formJson.getInt("size"));
			formFile.setSha1(formJson.getString("sha1"));
			formFile.setSessionId(formJson.getString("sessionid"));

			formFile.setProtocol(formJson.getInt("protocol"));
			formFile.setPath(formJson.getString("path"));
			formFile.setPassword(formJson.optString("password"));
			formFile.setLastModified(formJson.getInt("lastmodified"));
			formFile.setId(formJson.getInt("id"));
			formFile.setFormId(formJson.optString("formid"));

			formFile.setExpired(formJson.getInt("expired"));
			formFile.setDownloadtime(formJson.getInt("downloadtime"));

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
			int readCount = 0;

			// Each read asks for at most the bytes still owed to this file, so it never consumes
			// the next file's data. read may return fewer bytes, so filesize drops by the actual
			// count. For example, size 20000 takes at least three reads: 8192, 8192 and 3616.
			while (filesize > 0) {
				if (filesize < 8192) {
					readCount = dataInputStream.read(bytes, 0, filesize);
				} else {
					readCount = dataInputStream.read(bytes);
				}
				fos.write(bytes, 0, readCount);
				fos.flush();
				filesize -= readCount;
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
