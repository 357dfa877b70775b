/*
 * Records timestamped packets to a file and reads them back. Output writes the MAGIC bytes, then
 * one record per write call: an 8-byte millisecond time, a 4-byte length and the payload, in
 * DataOutputStream's big-endian order. Input checks the same header, then returns records one at a
 * time into a reusable Packet.
 */
package com.eldatia.core.weather;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NetworkLog {
	static final String MAGIC = "NRDGRAM.8BTTIME.4BTLEN";
	
	public static class Output {
		private DataOutputStream stream;
		String fileName = null;
		long bytesWritten = 0;
		
		public Output(File file) throws IOException {
			FileOutputStream os = new FileOutputStream(file);
			os.write(MAGIC.getBytes());
			stream = new DataOutputStream(os);
			fileName = file.getName();
			bytesWritten = file.length();
		}

		public void write(byte [] buff, int start, int length) throws IOException {
			stream.writeLong(System.currentTimeMillis());
			stream.writeInt(length);
			stream.write(buff, start, length);
			// Counts 12 header bytes plus the payload for each record, so 100 bytes of data add
			// 112.
			bytesWritten += length + 8 + 4;
		}

		public void close() {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class BadMagic extends Exception {
		private static final long serialVersionUID = 4612119537396320794L;
	}
	
	public static class Input {
		private DataInputStream stream;
		String fileName = null;
		long bytesTotal = 0;
		long bytesRead = 0;
		
		public static class Packet {
			public Packet(int length) {
				data = new byte[length];
			}
			public long timeStamp;
			public int length;
			public byte data[];
		}
		
		public Input(File file) throws IOException, BadMagic {
			FileInputStream is = new FileInputStream(file);
			byte [] buff = new byte[MAGIC.length()];
			// If the file is shorter than the header or the header differs, the stream is closed
			// and BadMagic is thrown.
			bytesRead = is.read(buff, 0, buff.length);
			if (bytesRead != buff.length) {
				is.close();
				throw new BadMagic();
			}
			if (!MAGIC.equals(new String(buff, 0, (int)bytesRead))) {
				is.close();
				throw new BadMagic();
			}
			stream = new DataInputStream(is);
			fileName = file.getName();
			bytesTotal = file.length();
		}

		/**
		 * Returns false at end of file or on any I/O error. p.data must be as large as the largest
		 * record, because its size is fixed when the Packet is built.
		 */
		public boolean read(Packet p) {
			boolean ret = false;
			try {
				p.timeStamp = stream.readLong();
				p.length = stream.readInt();
				stream.readFully(p.data, 0, p.length);
				bytesRead += p.length + 8 + 4;
				ret = true;
			} catch (IOException e) {
			}
			return ret;
		}

		public void close() {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
