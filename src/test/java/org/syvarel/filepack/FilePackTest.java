/*
 * Writes a pack with NewFilePack and reads it back with FilePack. Writing has a fixed order: every
 * path is registered, complete() is called, data is added in getPaths() order, then done() is
 * called. Reading lists the paths sorted, places the channel at a file's data and returns its
 * size, returns -1 for unknown paths, and rejects a file with the wrong magic with an IOException.
 */
package org.syvarel.filepack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The FPK packs that SingleMap and Plate read chart panels and plates from. */
public class FilePackTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private File writePack(String... paths) throws Throwable {
    File f = tmp.newFile("test.fpk");
    // The channel is never closed in the test; done() finishes the pack.
    NewFilePack pack = new NewFilePack(new RandomAccessFile(f, "rw").getChannel());
    for (String p : paths) {
      pack.addFileInfo(p);
    }
    pack.complete();
    // Data is added in the writer's own path order, not in the order given.
    for (String p : pack.getPaths()) {
      byte[] data = ("data of " + p).getBytes(StandardCharsets.UTF_8);
      pack.addFile(p, new ByteArrayInputStream(data), data.length);
    }
    pack.done();
    return f;
  }

  @Test
  public void readerFindsEachFileThatTheWriterPacked() throws Throwable {
    // Unsorted input, with one long path and non-ASCII names, tests both the sorting and the name
    // encoding.
    File f = writePack("sec/1/2.png", "a/long/path/to/a/panel_0_0.png", "sec/1/1.png", "ü/plates/münchen_ö.png");
    try (FileChannel chan = new FileInputStream(f).getChannel()) {
      FilePack fp = new FilePack(chan);
      assertArrayEquals(new String[] {"a/long/path/to/a/panel_0_0.png", "sec/1/1.png", "sec/1/2.png", "ü/plates/münchen_ö.png"},
          fp.getPaths());
      for (String p : new String[] {"sec/1/2.png", "a/long/path/to/a/panel_0_0.png", "sec/1/1.png", "ü/plates/münchen_ö.png"}) {
        int size = fp.getFile(p);
        ByteBuffer buf = ByteBuffer.allocate(size);
        // getFile leaves the channel at the file's data, so the read follows it with no seek.
        chan.read(buf);
        assertEquals("data of " + p, new String(buf.array(), StandardCharsets.UTF_8));
      }
      assertEquals(-1, fp.getFile("sec/1/3.png"));
      assertEquals(-1, fp.getFile("0"));
    }
  }

  @Test
  public void readerRefusesWhatIsNoPack() throws Throwable {
    File f = tmp.newFile("bad.fpk");
    try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
      // Three ints headed by a value the reader does not accept as its magic.
      raf.writeInt(0x12345678);
      raf.writeInt(1);
      raf.writeInt(32);
    }
    try (FileChannel chan = new FileInputStream(f).getChannel()) {
      new FilePack(chan);
      fail("bad magic accepted");
    } catch (IOException expected) {
      assertEquals("bad magic", expected.getMessage());
    }
  }
}
