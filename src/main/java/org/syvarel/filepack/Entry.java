/*
 * Holds one index record of a packed archive: a path plus the size and byte offset of that file's
 * contents. On disk a record is a 4-byte name length, a 4-byte size and an 8-byte offset, followed
 * by the name bytes. It is read from a fixed-length slot or written at the channel's current
 * position.
 */
package org.syvarel.filepack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class Entry {
  String path;
  int size = -1;
  long offset = -1L;

  public Entry(String path){
    this.path = path;
  }

  public Entry(FileChannel chunk, int recordLength) throws IOException {
    ByteBuffer buf = ByteBuffer.allocate(recordLength);
    chunk.read(buf);
    buf.flip();
    if (buf.remaining() < 16) {
      throw new IOException("bad record");
    }
    int nameLength = buf.getInt();
    size = buf.getInt();
    offset = buf.getLong();
    // The name length is checked against what remains after the 16 header bytes, so buf.get never
    // reads past the record.
    if (nameLength < 0 || nameLength > buf.remaining()) {
      throw new IOException("bad record");
    }
    byte[] bytes = new byte[nameLength];
    buf.get(bytes);
    path = new String(bytes);
  }

  public void setOffset(long offset) {
    this.offset = offset;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public void write(FileChannel chan) throws IOException {
      byte[] name = path.getBytes();
      ByteBuffer buf = ByteBuffer.allocate(16+name.length);
      buf.putInt(name.length);
      buf.putInt(size);
      buf.putLong(offset);
      buf.put(name);
      buf.flip();
      chan.write(buf);
  }


}
