/*
 * Reads an archive in the layout NewFilePack writes: a 12-byte header (magic, entry count, record
 * length), then fixed-length records sorted by path, with record n at (n+1)*recordLength. The
 * constructor validates the header against the channel size. getPaths reads every record in turn.
 * getFile binary-searches the records and leaves the channel positioned at the matching file's
 * bytes.
 */
package org.syvarel.filepack;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FilePack {
  FileChannel chan;
  int count;
  int recordLength;

  static final int MAGIC = 0x12AB89EF;

  public FilePack(FileChannel chan) throws IOException {
    this.chan = chan;
    ByteBuffer buf = ByteBuffer.allocate(3 * Integer.BYTES);
    this.chan.read(buf);
    buf.flip();
    int magic = buf.getInt();
    if (magic != MAGIC) {
      throw new IOException("bad magic");
    }
    this.count = buf.getInt();
    recordLength = buf.getInt();
    long fileSize = this.chan.size();
    if (count < 0 || recordLength < 16 || recordLength > fileSize
        || (long) count * recordLength > fileSize) {
      throw new IOException("bad header");
    }
  }

  public String[] getPaths() throws IOException {
    String[] paths = new String[count];
    for (int n = 0; n < count; n++) {
      chan.position((n+1)*recordLength);
      Entry entry = new Entry(chan, recordLength);
      paths[n] = entry.path;
    }
    return paths;
  }

  public int getFile(String path) throws IOException {
    int lo = 0;
    int hi = count - 1;
    int guess = 0;
    Entry entry = null;
    while(lo <= hi) {
      guess = (lo + hi) / 2;
      seek(guess);
      entry = new Entry(chan, recordLength);
      int pres = path.compareTo(entry.path);
      if (pres < 0) {
        hi = guess - 1;
      } else if (pres > 0) {
        lo = guess + 1;
      } else {
        hi = guess;
        lo = guess;
        break;
      }
    }
    // The loop only ends with lo equal to hi through the break, so this means a match. A miss
    // returns -1, with the channel left where the last probe stopped reading.
    if (lo == hi) {
      chan.position(entry.offset);
      return entry.size;
    }
    return -1;
  }

  private void seek(int n) throws IOException {
    chan.position((n+1)*recordLength);
  }


}
