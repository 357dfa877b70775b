/*
 * Locates and prunes Airport/Facility Directory page images stored in the AFD directory. Lookups
 * go through the "afd" database table, which maps an identifier to a document and its state.
 * Pruning keeps every file that is still named in the "afd" or "platesigs" tables and deletes all
 * the rest.
 */
package com.eldatia.core;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AFD extends Plates{
	
	private class AFDPage extends Plate {}

	public AFD(BaseActivity parent) {
		super(parent, "afd", "Airport/Facility Directory");
		
	}

	/**
	 * Swaps the last four characters for ".png", so "abc.pdf" becomes "abc.png"; any name shorter
	 * than four characters throws.
	 */
	private String documentFixup(String old) {
		return old.substring(0, old.length()-4) + ".png";
	}
	
	@Override
	public void removeOld(SimpleProgressDialog dialog) {		
		Cursor cur = null;
        try {
			dialog.update("Deleting expired "+description, 0, 0);
			File[] plates = paths.afddir.listFiles();
			if(plates == null) return;
			// Starts from every file in the directory and strikes out each one still referenced,
			// so only unreferenced files are left to delete.
			List<File> plateList =  new ArrayList<File>(Arrays.asList(plates));
			cur = db.query("afd", new String[] {"DISTINCT(pdf)"}, null, null, null, null, null);
			if(cur.moveToFirst()) {
				do {
					String pdf = cur.getString(0);
					File plate = new File(paths.afddir, pdf);
					plateList.remove(plate);
					File image = new File(paths.afddir, pdf.replace(".pdf", ".png"));
					plateList.remove(image);
				} while(cur.moveToNext());
			}
			cur.close();
			// Signature paths resolve against dir2, so they only protect a file in afddir when
			// both resolve to the same location.
			cur = db.query("platesigs", new String[] {"path"}, "type = \"afd\"", null, null, null, null);
			if(cur.moveToFirst()) {
				do {
					String path = cur.getString(0);
					File plate = new File(paths.dir2, path);
					plateList.remove(plate);
				} while(cur.moveToNext());
			}
			cur.close();
			dialog.setMax(plateList.size());
			for(int i = 0; i < plateList.size(); i++) {
				dialog.update(i+1);
				plateList.get(i).delete();
			}
		} catch (Exception e) {
			Util.downloadLogEntry(
					"Removing expired AFD entries failed with exception: " + e);
			baseActivity.post(new ErrorDialog(baseActivity, "Removal Error",
					"Failed to remove expired AFD entries", e));
		} finally {
			Database.safeCloseCursor(cur);
		}		
	}
	
	Plate plateByIdent(BaseActivity parent, String ident) {
		AFDPage page = null;
		Cursor cur = null;
		try {
            // Only the first row matching the identifier is used.
            cur = db.query("afd", new String[] {"pdf", "state"}, "icao=?", new String[] {ident}, null, null, null);
            if(cur.moveToFirst()) {
                page = new AFDPage();
                page.ident = ident;
                String pdf = cur.getString(0);
                page.document = documentFixup(pdf);
                page.state = cur.getString(1);
                page.type = "AFD";
                page.name = "Airport/Facility Directory";
                page.directory = paths.afddir;
                page.urlSubdir = "afd/";
                page.stateFpk = findFpkFile(db, "afd", page.state);
                // The page count is looked up with the original pdf name, not the png name.
                page.maxPage = findMaxPage(page.type, pdf);
                // Without a state archive the page cannot be served, so the user is told and null
                // is returned.
                if(page.stateFpk == null) {
                    parent.post(new ErrorDialog(parent, "Error", 
                                "No afd zip found in database for state " + page.state));
                    page = null;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
        	Database.safeCloseCursor(cur);
        }			
            
        return page;        
    }

	@Override
	public File getSigFile() {
		return paths.afdSigFile;
	}
	
}
