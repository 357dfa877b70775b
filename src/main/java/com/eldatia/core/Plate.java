/*
 * Describes one plate document and loads its image from either loose files or a state file pack.
 * find decides availability: an existing pack wins; otherwise the single image, or every numbered
 * page, must exist in directory. getInputStream and getUri read a page from the loose file when
 * present and otherwise extract it from the pack, reporting failures by posting an ErrorDialog.
 * download fetches each page through Plates, and highlightRunway resolves and caches the runway
 * named on approach plates. Instances travel between components as Parcelables.
 */
package com.eldatia.core;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.syvarel.filepack.FilePack;

public class Plate implements Parcelable {
    enum FileFormat { PNG, ZIP };

    /**
     * Reads fields in exactly the order writeToParcel writes them; maxPage is the only int, and
     * grName, urlSubdir, grFlag and plateRunway are not carried.
     */
    public Plate(Parcel in) {
        ident = in.readString();
        state = in.readString();
        document = in.readString();
        type = in.readString();
        name = in.readString();
        directory = new File(in.readString());
        stateFpk = new File(in.readString());
        maxPage = in.readInt();
    }

    public Plate() { }

    public Plate(File filepack) {
        stateFpk = filepack;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
       out.writeString(ident);
       out.writeString(state);
       out.writeString(document);
       out.writeString(type);
       out.writeString(name);
       // directory and stateFpk are written as path strings and rebuilt as File objects on the
       // reading side.
       out.writeString(directory.toString());
       out.writeString(stateFpk.toString());
       out.writeInt(maxPage);
    }

    /**
     * Plates compare by document name alone.
     */
    public boolean equals(final Plate rhs) {
        return rhs.document.equals(document);
    }

    /**
     * Returns ZIP whenever the pack file exists, without checking that it holds this document;
     * otherwise it returns PNG when the needed loose files exist, or null. With maxPage 3, all of
     * pages 1, 2 and 3 must exist, since a single missing page clears fmt.
     */
    private FileFormat find() {
        if (stateFpk.exists()) {
            return FileFormat.ZIP;
        }

        FileFormat fmt = null;
        if (maxPage <= 1) {
            File f = new File(directory, document);
            if (f.exists()) {
                fmt = FileFormat.PNG;
            }
        } else {
            fmt = FileFormat.PNG;
            for (int i = 1; i <= maxPage; i++) {
                File f = new File(directory, multipageFilename(i));
                if (!f.exists()) {
                    fmt = null;
                }
            }
        }

        if (fmt != null) {
            return fmt;
        }

        return null;
    }

    public boolean exists() {
        FileFormat format = find();
        return format != null;
    }

    public void show(BaseActivity activity0) {
        if (activity0 == null) {
            return;
        }

        // Records the plate in history before showing it; runway highlighting applies only to the
        // full activity.
        if (exists()) {
            activity0.addToHistory(this);
            activity0.showPlate(this);

            if (activity0.isFullActivity()) {
                EldaTiaActivity activity = (EldaTiaActivity)activity0;
                highlightRunway(activity);
            }
        } else {
            activity0.post(new ErrorDialog(activity0, "Error", "No image found for " + name));
        }
    }


    /**
     * Local path of the plate file.
     *
     * @return File
     */
    File getDownloadPath() {
        return new File(directory, document);
    }

    public InputStream getInputStream(BaseActivity activity) {
        return getInputStream(activity, -1);
    }

    /**
     * Inserts the page number before the extension, so document plate.png with page 2 gives
     * plate-2.png.
     */
    private String multipageFilename(int page) {
        return String.format("%s-%d.%s",
            document.substring(0, document.lastIndexOf('.')),
            page,
            document.substring(document.lastIndexOf('.') + 1));
    }

    private static void closeQuietly(FileChannel fch) {
        if (fch != null) {
            try {
                fch.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * A page of -1 selects the unnumbered document. A missing loose file is extracted from the
     * pack into directory as print.png, which is overwritten on each call, and a FileProvider URI
     * for that file is returned; an entry length of zero or less yields null.
     */
    public Uri getUri(BaseActivity activity0, int page) {
        String filename = document;
        if (page != -1) {
            filename = multipageFilename(page);
        }
        File f = new File(directory, filename);
        if (!f.exists()) {
            FileChannel fch = null;
            try {
                fch = new FileInputStream(stateFpk).getChannel();
                FilePack fp = new FilePack(fch);
                // getFile reports the entry length, and the bytes are then read from the channel
                // into a buffer of exactly that size.
                int len = fp.getFile(filename);
                if (len <= 0) {
                    f = null;
                } else {
                    ByteBuffer buffer = ByteBuffer.allocate(len);
                    fch.read(buffer);
                    ByteArrayInputStream zis = new ByteArrayInputStream(buffer.array());
                    f = new File(directory, "print.png");
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        byte[] b = new byte[1024];
                        int count = zis.read(b);
                        while (count != -1) {
                            out.write(b, 0, count);
                            count = zis.read(b);
                        }
                    } finally {
                        out.close();
                    }
                    zis.close();
                }
            } catch (Exception ex) {
                if (f.exists()) {
                    f.delete();
                }
                String error = String.format("Cannot load %s from %s", filename, stateFpk);
                activity0.post(new ErrorDialog(activity0, "Error", error, ex));
                f = null;
            } finally {
                closeQuietly(fch);
            }
        }

        if (f != null) {
            return FileProvider.getUriForFile(activity0, BaseActivity.FILE_PROVIDER_AUTHORITY, f);
        }
        return null;
    }

    /**
     * Returns a stream over the loose file if it exists, else over the pack entry read fully into
     * memory. Each pack failure posts an ErrorDialog, closes the channel and returns null; a
     * zero-length entry is not treated as missing and yields an empty stream.
     */
    public InputStream getInputStream(BaseActivity activity0, int page) {
        InputStream retval = null;

        String filename = document;
        if (page != -1) {
            filename = multipageFilename(page);
        }

        File f = new File(directory, filename);
        int len = -1;
        if (f.exists()) {
            try {
                retval = new FileInputStream(f);
            } catch (FileNotFoundException ex) {
                String error = "Cannot open " + f;
                activity0.post(new ErrorDialog(activity0, "Error", error, ex));
            }
        } else {
            FileChannel fch = null;
            FilePack fp = null;
            try {
                fch = new FileInputStream(stateFpk).getChannel();
                fp = new FilePack(fch);
            } catch (Exception ex) {
                String error = "Error opening pack " + stateFpk;
                activity0.post(new ErrorDialog(activity0, "Error", error, ex));
                closeQuietly(fch);
                return retval;
            }

            try {
                len = fp.getFile(filename);
            } catch(Exception ex) {
                String error = String.format("Exception finding %s in %s", filename, stateFpk);
                activity0.post(new ErrorDialog(activity0, "Error", error));
                closeQuietly(fch);
                return retval;
            }

            if (len < 0) {
                String error = String.format("Cannot find %s in %s", filename, stateFpk);
                activity0.post(new ErrorDialog(activity0, "Error", error));
                closeQuietly(fch);
                return retval;
            }

            try {
                ByteBuffer buffer = ByteBuffer.allocate(len);
                fch.read(buffer);
                retval = new ByteArrayInputStream(buffer.array());
            } catch (IOException ex) {
                String error = String.format("Cannot load %s from %s", filename, stateFpk);
                activity0.post(new ErrorDialog(activity0, "Error", error, ex));
                retval = null;
            }
            closeQuietly(fch);
        }

        return retval;
    }

    /**
     * Downloads the single document when maxPage is 1 or less, otherwise pages 1 to maxPage under
     * their numbered names, each under urlSubdir. The non-short-circuit &= keeps fetching later
     * pages after a failure, and the result is false if any page failed.
     */
    public boolean download(SimpleProgressDialog p, PathManager pm, boolean verify) {
        boolean retval = true;

        if (maxPage <= 1) {
            p.update("Downloading " + name, 0, 0);
            retval = Plates.downloadPlate(p, pm, urlSubdir + document, verify);
        } else {
            for (int i = 1; i <= maxPage; i++) {
                String filename = multipageFilename(i);
                p.update("Downloading " + name + " (" + i + "/" + maxPage + ")", 0, 0);
                retval &= Plates.downloadPlate(p, pm, urlSubdir + filename, verify);
            }
        }

        return retval;
    }

    /**
     * Looks up the runway only once, and only for IAP plates. For example, RWY 27L in the name
     * yields 27L, which is matched against airport ident like %-27L for this plate's icao, taking
     * the first row ordered by ident and runway. The result, possibly null, is always passed on to
     * the activity.
     */
    public void highlightRunway(EldaTiaActivity activity) {
        if (plateRunway == null && type.equals("IAP")) {
            Pattern pat = Pattern.compile("RWY ([0-9]{2}[RCL]?)");
            Matcher m = pat.matcher(name);
            if (m.find()) {
                Cursor c = activity.db.query("airports", ImageViewer.rwyFields,
                        "icao = ? and ident like ?",
                        new String[] { String.valueOf(ident), "%-" + m.group(1) },
                        null, null,
                        "ident, runway", null);
                if (c.moveToFirst()) {
                    plateRunway = ImageViewer.getRunway(c);
                }
                c.close();
            }
        }

        activity.highlightRunway(plateRunway);
    }

    @Override
    public String toString() {
        return document;
    }

    public static final Creator<Plate> CREATOR =
        new Creator<Plate>() {
            public Plate createFromParcel(Parcel in) {
                return new Plate(in);
            }

            public Plate[] newArray(int size) {
                return new Plate[size];
            }
        };

    String ident;
    String state;
    String document;
    String type;
    String name;
    File directory;
    File stateFpk;

    /**
     * Page count: 0 or 1 means a single unnumbered document, and larger values mean numbered pages
     * starting at 1.
     */
    int maxPage = 0;
    String urlSubdir = "";
    String grName = "";
    ImageViewer.Runway plateRunway = null;

    boolean grFlag = false;
}
