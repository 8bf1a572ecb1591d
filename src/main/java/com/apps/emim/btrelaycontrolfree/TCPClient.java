package com.apps.emim.btrelaycontrolfree;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Background thread that keeps one TCP connection and forwards each received line to the handler.
 */
class TCPClient extends Thread {

	private String SERVERIP= "192.168.1.60";

	public static final String DEF_SERVERIP= "192.168.1.60";

	private int SERVERPORT = 80;

	public static final int DEF_SERVERPORT = 80;

	private Socket socket;
	private static final boolean D = false;

	private boolean mRun = false;

	private PrintWriter out;
	private BufferedReader in;
	private String serverMessage;

	private Handler mHandler = null;

	public static final int DISCONNECTED = 0;
	public static final int CONNECTED = 1;
	public static final int CONN_LOST = 2;

	public TCPClient(Handler handler) {
		mHandler = handler;
	}

	public TCPClient(Handler handler, String serverIp, int port) {
		mHandler = handler;
		SERVERIP = serverIp;
		SERVERPORT = port;
	}

	/**
	 * Silently drops messages before connect or after a write error.
	 */
	public void sendMessage(String mSend) {
		if (out != null && !out.checkError()) {
			out.println(mSend);
			out.flush();
		}
	}

	public void stopClient() {
		mRun = false;
		try {
			socket.close();
			// MESSAGE_TCP carries connection state in arg1: DISCONNECTED, CONNECTED or CONN_LOST.
			mHandler.obtainMessage(Main.MESSAGE_TCP, CONN_LOST, -1).sendToTarget();
		} catch (Exception e) {
		}
	}

	public void run() {

			mRun = true;
			try {
				InetAddress serverAddr = InetAddress.getByName(SERVERIP);

				//create a socket to make the connection with the server
				socket = new Socket(serverAddr,SERVERPORT);

				try {
					//open the streams to and from the server
					out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));

					mHandler.obtainMessage(Main.MESSAGE_TCP, CONNECTED, -1).sendToTarget();



					// readLine waits for the next line and gives null once the server closes the
					// connection, which is reported as lost; stopClient closes the socket, which
					// makes readLine throw and ends the loop without a second report.
					while(mRun){
						// wait for the server's next line.
						serverMessage = in.readLine();
						if (serverMessage == null) throw new IOException("Connection closed by the server");

						// if the message was received, then it will be sent to the handler
						if (mHandler !=null) {
							// Oversized lines are replaced rather than passed on; the size is
							// measured in default-charset bytes.
							if(serverMessage.getBytes().length>1024)serverMessage="String too large!";						
							// Received text is sent as MESSAGE_READ with arg2 8.
							mHandler.obtainMessage(Main.MESSAGE_READ, -1, 8, serverMessage).sendToTarget();
						}

					}

				} catch (Exception e) {
					socket.close();
					if (mRun) mHandler.obtainMessage(Main.MESSAGE_TCP, CONN_LOST, -1).sendToTarget();
				}

			} catch (Exception e) {
				// Reached when the address cannot be resolved or the connection fails.
				mHandler.obtainMessage(Main.MESSAGE_TCP, DISCONNECTED, -1).sendToTarget();

			}
		}
	}
