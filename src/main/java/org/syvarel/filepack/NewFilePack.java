/*
 * Writes an archive in the layout FilePack reads. Calls must follow this order: addFileInfo for
 * every path, then complete, which sizes the records, sorts them and moves the channel past the
 * index area. Next comes addFile for each path in sorted order to stream its bytes, and finally
 * done, which writes the header and the records and closes the channel. pos holds the offset where
 * the next file's data lands.
 */
package org.syvarel.filepack;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewFilePack {
  ArrayList<Entry> entries;
  int recordLength;
  int pathLength;
  long pos;
  FileChannel chan;
  int nextFile;
  int numEntries = 0;

  public NewFilePack(FileChannel chan) {
    this.chan =chan;
    entries = new ArrayList<Entry>();
  }

  public void addFileInfo(String path) {
    entries.add(new Entry(path));
    pathLength = Math.max(pathLength, path.getBytes().length);
  }

  public void addFile(String path, InputStream is, int filesize) throws Throwable, IOException {
    byte[] bytes = new byte[65536];
    ByteBuffer buf = ByteBuffer.wrap(bytes);
    // Files must arrive in the order complete sorted them. The size is checked only after the
    // bytes are written, so on a mismatch they are already in the channel and pos has already
    // moved by filesize.
    Entry entry = entries.get(nextFile);
    if (!entry.path.equals(path)) {
      throw new Throwable("wrong path");
    }
    entry.setSize(filesize);
    entry.setOffset(pos);
    pos += filesize;
    int written = 0;
    int length = is.read(bytes);
    while (length > 0) {
      written+=length;
      buf.limit(length);
      chan.write(buf);
      buf.clear();
      length = is.read(bytes);
    }
    nextFile++;
    if (written != filesize) {
      throw new Throwable("wrong size");
    }
  }

  public void complete() throws IOException {
    /*
      Round off records to multiples of 16 bytes.
    */
    recordLength = pathLength + 16;
    // For example, a longest path of 20 bytes gives 36, which rounds up to 48.
    if (recordLength % 16 > 0) {
      recordLength = (1 + recordLength / 16) * 16;
    }
    pos = (1 + entries.size()) * recordLength;
    chan.position(pos);
    Collections.sort(entries, new Comparator<Entry>() {
          @Override
          public int compare(Entry o1, Entry o2) {
            return o1.path.compareTo(o2.path);
          }
    });
  }

  public void done() throws IOException {
    chan.position(0L);
    ByteBuffer buf = ByteBuffer.allocate(Integer.BYTES*3);
    buf.putInt(FilePack.MAGIC);
    buf.putInt(entries.size());
    buf.putInt(recordLength);
    buf.flip();
    chan.write(buf);
    for(int n = 0; n<entries.size(); n++ ) {
      chan.position((1+n)*recordLength);
      entries.get(n).write(chan);
    }
    chan.close();
  }

  public String[] getPaths() {
    String[] paths = new String[entries.size()];
    for (int n=0; n<paths.length; n++) {
      paths[n] = entries.get(n).path;
    }
    return(paths);
  }

}
