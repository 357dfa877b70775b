/*
 * Looks up the terminal procedure plates for an airport in the "procedures" table, turns each row
 * into a Plate, and clears out procedure directories whose cycle no longer appears in that table.
 * queryPlates builds the query. getPlateFromCursor maps one row and resolves its state fpk file
 * and page count; a failure posts an error dialog and yields null. platesByIdent and plateByName
 * turn any such null into a null result.
 */
package com.eldatia.core;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

public class TerminalProcedures extends Plates {
	private class TerminalProcedure extends Plate {
	}

	public TerminalProcedures(BaseActivity activity) {
		super(activity, "iap", "procedures");
	}

	/**
	 * Swaps the last four characters for ".PNG", so "ABC.PDF" becomes "ABC.PNG". A name shorter
	 * than four characters throws, and getPlateFromCursor catches that and reports an error.
	 */
	private String documentFixup(String document) {
		document = document.substring(0, document.length()-4) + ".PNG";
		return document;
	}

	@Override
	public void removeOld(SimpleProgressDialog dlg) {
		Cursor cursor = null;

		try {
			dlg.update("Deleting expired "+description, 0, 0);

			// Each child of procdir is one cycle directory. A directory whose name matches a cycle
			// still in the table is nulled out of the array, which keeps it from the deletion pass
			// below.
			File[] ddirs = paths.procdir.listFiles();
			if(ddirs == null)
				return; //no results

			cursor = db.query("procedures", new String[] {"DISTINCT "+Database.SQL_PARSE_CYCLE},
					null, null, null, null, null);
			while(cursor.moveToNext()) {
				String cycle = cursor.getString(0);
				for(int i=0; i<ddirs.length; i++) {
					File dir = ddirs[i];
					if(dir == null)
						continue; //already matched a current cycle
					if(dir.getName().equals(cycle)) {
						// Only for the two cycle names listed here are leftover ".tmp" files
						// removed from a directory that is being kept.
						if(cycle.equals("1108") || cycle.equals("1109")) {
							Util.removeByExt(new File(paths.procdir, cycle), ".tmp");
						}
						ddirs[i] = null;
					}
				}
			}
			for(File dir : ddirs) {
				if(dir == null)
					continue;
				// Only all-digit directory names are treated as cycles, so other files or folders
				// in procdir survive. Files are deleted one level deep before the directory itself
				// is removed.
				if(!dir.isDirectory() || !dir.getName().matches("\\d+"))
					continue;
				File[] stuff = dir.listFiles();
				if(stuff != null)
					for(File file : stuff) {
						String name = file.getName();
						if(!(name.equals(".") || name.equals("..")))
							file.delete();
					}
				dir.delete();
			}

		} catch(Exception e) {
			Util.downloadLogEntry("Removing expired procedures failed with exception: "+e);
			baseActivity.post(new ErrorDialog(baseActivity, "Removal Error", "Failed to remove expired procedures", e));
		} finally {
			Database.safeCloseCursor(cursor);
		}
	}

	private Cursor queryPlates(String ident, String name) {
		String selection = "ident=?";
		String[] selectionArgs;
		if(name != null) {
			selection += " and name=?";
			selectionArgs = new String[] {ident, name};
		} else
			selectionArgs = new String[] {ident};
		// The column order fixes the indices read in getPlateFromCursor: state 0, document 1, type
		// 2, name 3, ident 4.
		String[] columns = new String[] {"state", "document", "type", "name", "ident"};
		return db.query("procedures", columns, selection, selectionArgs, null, null, null);
	}

	private TerminalProcedure getPlateFromCursor(BaseActivity activity, Cursor cursor) {
		TerminalProcedure plate = null;

		try {
			plate = new TerminalProcedure();
			plate.ident = cursor.getString(4);
			plate.state = cursor.getString(0);
			String document = cursor.getString(1);
			plate.document = documentFixup(document);
			plate.type = cursor.getString(2);
			plate.name = cursor.getString(3);
			plate.directory = paths.dir2;
			plate.stateFpk = findFpkFile(db, "iap", plate.state);
			// The page count is looked up with the document name as stored, not the ".PNG" form.
			plate.maxPage = findMaxPage(plate.type, document);
			// A state with no fpk makes the plate unusable, so the caller gets null after the
			// dialog is posted.
			if(plate.stateFpk == null) {
				activity.post(new ErrorDialog(activity, "Error", "No iap fpk found in database for state "+plate.state));
				plate = null;
			}

		} catch(Exception e) {
			e.printStackTrace();

			activity.post(new ErrorDialog(activity, "Error", "Error retrieving plate information"
					+(plate==null || plate.ident == null ? "" : " for "+plate.ident)
					+". Select 'Update Airports' from menu on main screen"));
			plate = null;
		}
		return plate;
	}

	public ArrayList<Plate> platesByIdent(BaseActivity activity, String ident) {
		Cursor cursor = null;
		ArrayList<Plate> plates = null;

		if(activity == null || ident == null)
			return null;
		try {
			cursor = queryPlates(ident, null);
			// No rows returns null. One failed row discards the whole list and also returns null,
			// so callers never get a partial set.
			if(cursor.moveToFirst()) {
				plates = new ArrayList<Plate>();
				do {
					TerminalProcedure plate = getPlateFromCursor(activity, cursor);
					if(plate == null) {
						plates = null; //error
						break;
					}
					plates.add(plate);
				} while(cursor.moveToNext());
				if(plates != null)
					GeoRef.addGeoRefFlag(activity, plates);
			}

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(cursor);
		}
		return plates;
	}

	public Plate plateByName(BaseActivity activity, String ident, String name) {
		Cursor cursor = null;
		TerminalProcedure plate = null;

		if(activity == null || ident == null)
			return null;
		try {
			// With name null this matches any plate for the ident. Only the first row is used
			// either way.
			cursor = queryPlates(ident, name);
			if(cursor.moveToFirst())
				plate = getPlateFromCursor(activity, cursor);

		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			Database.safeCloseCursor(cursor);
		}
		return plate;
	}

	@Override
	public File getSigFile() {
		return paths.iapSigFile;
	}
}
