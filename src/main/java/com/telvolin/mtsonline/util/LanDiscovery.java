/*
 * Finds app instances on the local network over UDP port 50505. listenForSearch answers
 * "SearchMTSOnline" with "MTSOnline" plus the server name, and answers a join request with
 * "MTSOnline_join_success". startSearch broadcasts "SearchMTSOnline" on one thread, pausing 1 ms
 * between sends, while a second thread hands every reply starting with "MTSOnline" to the
 * callback. The threads run until stopListening or stopAll closes and nulls their sockets and then
 * joins them. The received packet and its buffer are static, so every instance and receiving
 * thread shares them.
 */
package com.telvolin.mtsonline.util;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class LanDiscovery {
	final static String TAG = LanDiscovery.class.getSimpleName();
	private byte sendBuffer[] = new byte[40];
	MulticastSocket sendSocket;
	MulticastSocket receiveSocket;
	Thread receiveThread;

	public abstract class DiscoveryCallback {
		public abstract void onResponse(InetAddress addr, String msg);
	};

	/**
	 * Holds up to 256 bytes per datagram; receive truncates longer datagrams.
	 */
	private static byte packetBuffer[] = new byte[256];
	private static DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
	Thread searchThread;

	public void listenForSearch(final String serverName, final DiscoveryCallback cb) throws IOException {
		searchThread = new Thread() {
			public void run() {
				try {
					// A failed bind leaves receiveSocket null, and the loop exits at once.
					receiveSocket = new MulticastSocket(50505);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// interrupted() is the static Thread method and clears the flag when it reads it;
				// an interrupt that lands in sleep() is cleared too, so a stopped listener is also
				// told by its socket set to null.
				while (!this.interrupted()) {
					if (receiveSocket == null)
						break;
					try {
						receiveSocket.receive(packet);
						Thread.sleep(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The check uses the last datagram received; the text is decoded with the
					// platform default charset.
					if (packet.getLength() != 0) {
						String message = new String(packetBuffer, 0, packet.getLength());
						ConsoleLog.logError(TAG, "updPacket:" + message);
						// trim() drops surrounding whitespace or newlines before matching.
						if (message.trim().equals("SearchMTSOnline") && serverName != null) {
							// Replies go to the sender's address but always to port 50505, where a
							// searcher's receive thread listens.
							sendReply("MTSOnline" + serverName, packet.getAddress());
						} else if (message.trim().startsWith("MTSOnline_join")
								&& !message.trim().startsWith("MTSOnline_join_success")) {
							sendReply("MTSOnline_join_success", packet.getAddress());
						} else if (message.trim().startsWith("MTSOnline_join_success")) {

						}
					}
				}
			}
		};
		searchThread.start();
	}

	/**
	 * Each reply uses a fresh DatagramSocket on its own short-lived thread, so the receive loop is
	 * not held up by sending.
	 */
	public void sendReply(final String text, final InetAddress addr) {
		new Thread() {
			public void run() {
				try {
					DatagramSocket ds = new DatagramSocket();
					byte[] buf = text.getBytes();
					DatagramPacket dp = new DatagramPacket(buf, buf.length, addr, 50505);
					ds.send(dp);
					ds.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Closing the socket makes the blocked receive() throw. The loop then sees the null field and
	 * ends, so join() returns.
	 */
	public void stopListening() {
		if (searchThread != null) {
			try {
				if (receiveSocket != null && !receiveSocket.isClosed())
					receiveSocket.close();
				receiveSocket = null;
				searchThread.interrupt();
				searchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			searchThread = null;
		}
	}

	public void stopAll() {
		if (searchThread != null || receiveThread != null) {
			try {
				if (sendSocket != null)
					if (!sendSocket.isClosed())
						sendSocket.close();
				sendSocket = null;
				// A listener's thread is blocked in receive(): its socket must close before join().
				if (receiveSocket != null && !receiveSocket.isClosed())
					receiveSocket.close();
				receiveSocket = null;
				searchThread.interrupt();
				searchThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				if (receiveSocket != null && !receiveSocket.isClosed())
					receiveSocket.close();
				receiveSocket = null;
				receiveThread.interrupt();
				receiveThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
			receiveThread = null;
			searchThread = null;
		}
	}

	public void startSearch(final DiscoveryCallback callback) throws IOException {
		// The send socket is created on the caller's thread, so a bind failure throws IOException
		// here before any thread starts.
		sendSocket = new MulticastSocket(50505);
		searchThread = new Thread() {
			public void run() {
				DatagramPacket dataPacket = null;
				try {
					String dataString = "SearchMTSOnline";
					dataPacket = new DatagramPacket(sendBuffer, sendBuffer.length);
					byte data[] = dataString.getBytes();
					dataPacket.setData(data);
					dataPacket.setLength(data.length);
					dataPacket.setPort(50505);
					InetAddress broadcastAddr;
					// This is the limited broadcast address, so the datagram reaches only hosts on
					// the local subnet.
					broadcastAddr = InetAddress.getByName("255.255.255.255");
					dataPacket.setAddress(broadcastAddr);
				} catch (Exception ex) {

				}

				while (!this.interrupted()) {
					if (sendSocket == null)
						break;
					try {
						// Send failures, including sends after stopAll closed the socket, are
						// swallowed. The loop goes on until it is interrupted or the field is
						// null.
						sendSocket.send(dataPacket);
						Thread.sleep(1);
					} catch (Exception e) {
					}
				}
				// stopAll closes the socket and clears the field before the loop ends.
				if (sendSocket != null) {
					sendSocket.disconnect();
					sendSocket.close();
				}
			}
		};

		receiveThread = new Thread() {
			public void run() {
				try {
					receiveSocket = new MulticastSocket(50505);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				while (!this.interrupted()) {
					if (receiveSocket == null)
						break;
					try {
						receiveSocket.receive(packet);
						Thread.sleep(1);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (packet.getLength() != 0) {
						String message = new String(packetBuffer, 0, packet.getLength());
						ConsoleLog.logError(TAG, "updPacket:" + message);
						// For example, "MTSOnlineRoom1" passes "Room1" to the callback. The
						// searcher's own "SearchMTSOnline" does not match the prefix and is
						// ignored.
						if (message.startsWith("MTSOnline")) {
							if (callback != null)
								callback.onResponse(packet.getAddress(), message.substring(9));
						}
					}
				}
			}
		};
		// Both threads start together and neither is joined here; stopAll ends both.
		searchThread.start();
		receiveThread.start();
	}

}
