/*
 * ChannelInit adds a Channel thread for each new address and starts it. The thread connects,
 * reports to mHandler, turns incoming bytes into lines until the stream ends, then removes itself
 * through end(). Writers reach a channel only through its volatile mOut, which is set once both
 * streams are open and cleared on loss or cancel. The public methods and end() share the service's
 * lock, so a thread removing itself never races a scan of the list.
 */
package com.apps.emim.btrelaycontrolfree;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Keeps up to seven Bluetooth serial links, one per device, each on a thread of its own. It reports
 * to Main's handler: MESSAGE_STATE_CHANGE (2 connecting, 3 connected, 1 a link ended, 0 none
 * left), MESSAGE_DEVICE_NAME, MESSAGE_TOAST, and each received line as MESSAGE_READ.
 */
class BTService {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * An eighth ChannelInit is refused with a toast until a channel ends or stop() runs.
	 */
	private static final int CHANNEL_NO = 7;
	static final int STATE_NONE = 0;
	static final int STATE_LOST = 1;
	static final int STATE_CONNECTING = 2;
	static final int STATE_CONNECTED = 3;

	private final ArrayList<Channel> mChannels = new ArrayList<Channel>();
	/**
	 * Replaced on every ChannelInit call, duplicates included, and read by the channel threads.
	 */
	private Handler mHandler;

	public synchronized void ChannelInit(Handler handler, String address, boolean secure) {
		mHandler = handler;
		// A second call for a known address starts nothing, whether that channel is still
		// connecting or already connected.
		if (find(address) != null) return;
		if (mChannels.size() == CHANNEL_NO) {
			toast("All " + CHANNEL_NO + " channels are in use");
			return;
		}
		Channel channel = new Channel(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address), secure);
		mChannels.add(channel);
		channel.start();
	}

	/**
	 * True only when a connected channel to that device took the data.
	 */
	public synchronized boolean write(String address, byte[] data) {
		Channel channel = find(address);
		return channel != null && channel.write(data);
	}

	public synchronized void bwrite(byte[] data) {
		// Channels still connecting have no mOut and skip the data.
		for (Channel channel : mChannels) channel.write(data);
	}

	public synchronized int isConnected() {
		int connected = 0;
		for (Channel channel : mChannels) if (channel.mOut != null) connected++;
		return connected;
	}

	public synchronized void stop() {
		// Channels are cancelled before the list is cleared. Once it is empty, each thread's end()
		// returns false, so a deliberate stop posts no lost-link toast or state change.
		for (Channel channel : mChannels) channel.cancel();
		mChannels.clear();
	}

	private Channel find(String address) {
		for (Channel channel : mChannels) if (channel.mDevice.getAddress().equals(address)) return channel;
		return null;
	}

	private synchronized boolean end(Channel channel) {
		if (!mChannels.remove(channel)) return false;
		// With two channels, the first to end sends STATE_LOST (1) and the last sends STATE_NONE
		// (0).
		mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, mChannels.isEmpty() ? STATE_NONE : STATE_LOST, -1).sendToTarget();
		return true;
	}

	private void toast(String text) {
		Message msg = mHandler.obtainMessage(Main.MESSAGE_TOAST);
		Bundle bundle = new Bundle();
		bundle.putString(Main.TOAST, text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private class Channel extends Thread {
		final BluetoothDevice mDevice;
		private final boolean mSecure;
		private BluetoothSocket mSocket;
		volatile OutputStream mOut;

		Channel(BluetoothDevice device, boolean secure) {
			mDevice = device;
			mSecure = secure;
			setDaemon(true);
		}

		@Override
		public void run() {
			mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, STATE_CONNECTING, -1).sendToTarget();
			InputStream in;
			try {
				mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
						: mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				in = mSocket.getInputStream();
				// Set last, so a writer never sees a stream of a socket that failed to open.
				mOut = mSocket.getOutputStream();
			} catch (IOException e) {
				close();
				// Stays quiet when stop() has already removed this channel.
				if (end(this)) toast("Unable to connect device");
				return;
			}
			Message msg = mHandler.obtainMessage(Main.MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(Main.DEVICE_NAME, mDevice.getName());
			msg.setData(bundle);
			mHandler.sendMessage(msg);
			mHandler.obtainMessage(Main.MESSAGE_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();

			// Bytes are gathered into lines; each line, without its "\r\n", goes to Main as
			// MESSAGE_READ the way TCPClient sends it.
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			try {
				int length;
				while ((length = in.read(buffer)) != -1) {
					for (int i = 0; i < length; i++) {
						// A line may span several reads. For "ab\r\ncd", "ab" is posted and "cd"
						// waits in line for the next "\n". Bytes left without a "\n" when the
						// stream ends are dropped.
						if (buffer[i] != '\n') {
							line.write(buffer[i]);
							continue;
						}
						String received = line.toString();
						line.reset();
						// Only one trailing "\r" is removed; a bare "\n" posts an empty string.
						if (received.endsWith("\r")) received = received.substring(0, received.length() - 1);
						mHandler.obtainMessage(Main.MESSAGE_READ, received).sendToTarget();
					}
				}
			} catch (IOException e) {
			}
			mOut = null;
			close();
			if (end(this)) toast("Device connection was lost");
		}

		boolean write(byte[] data) {
			// Read once, so a cancel between the check and the write cannot null it midway.
			OutputStream out = mOut;
			if (out == null) return false;
			try {
				out.write(data);
				out.flush();
				return true;
			} catch (IOException e) {
				return false;
			}
		}

		private void close() {
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
			}
		}

		/**
		 * Closing the socket ends a blocked read; the interrupt ends one on a stream that ignores
		 * the close.
		 */
		void cancel() {
			mOut = null;
			close();
			interrupt();
		}
	}
}
