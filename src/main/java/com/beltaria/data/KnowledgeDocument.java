/*
 * Models one knowledge document and moves it between three forms: a JSON row from the local
 * database, a JSON record from the server, and a row in the tblKnowledgeDocument SQLite table. The
 * two static loaders copy only the keys that are present, so absent keys leave fields null or 0,
 * and both skip every field when the id key is missing. persistance writes the current fields back
 * by id, updating an existing row or inserting a new one. It then removes any cached PNG for that
 * id.
 */
package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeDocument {

	private long id;
	private int category_id;
	private String title;
	private int orderIndex;
	private String description;
	private String status;
	private String binaryType;
	private String binaryPath;
	private String binaryThumbnail;
	private String creatorName;
	private String attribute;
	
	public KnowledgeDocument() {
		
	}
	
	/**
	 * Expects keys named like the table's columns, including "_id". Without "_id" the document
	 * comes back empty with id 0, which persistance ignores. Any exception, such as a value of the
	 * wrong type for getInt, makes the method return null instead.
	 */
	public static KnowledgeDocument loadFromDatabase(JSONObject object) {
		KnowledgeDocument knDocument = new KnowledgeDocument();
		try {
			if(object.has("_id")) {
				knDocument.setId(object.getInt("_id"));
			
				if(object.has("category_id"))
					knDocument.setCategory_id(object.getInt("category_id"));
				
				if(object.has("title"))
					knDocument.setTitle(object.getString("title"));
				
				if(object.has("attribute"))
					knDocument.setAttribute(object.getString("attribute"));
				
				if(object.has("description"))
					knDocument.setDescription(object.getString("description"));
				
				if(object.has("orderIndex"))
					knDocument.setOrderIndex(object.getInt("orderIndex"));
				
				if(object.has("status"))
					knDocument.setStatus(object.getString("status"));
				
				if(object.has("creatorName"))
					knDocument.setCreatorName(object.getString("creatorName"));
				
				if(object.has("binaryType"))
					knDocument.setBinaryType(object.getString("binaryType"));
				
				if(object.has("binaryPath"))
					knDocument.setBinaryPath(object.getString("binaryPath"));
				
				if(object.has("binaryThumbnail"))
					knDocument.setBinaryThumbnail(object.getString("binaryThumbnail"));
			}					
			
		} catch(Exception e) {
			knDocument = null;
		}
		return knDocument;
	}
	
	/**
	 * Unlike loadFromDatabase, this reads the id from "id" and lets JSONException reach the
	 * caller. The binary path comes from binaryData.data.path and the thumbnail from
	 * binaryData.thumbnail.n.path. Each is set only when every level of its chain is present.
	 */
	public static KnowledgeDocument loadFromServer(JSONObject object) throws JSONException {
		KnowledgeDocument knDocument = new KnowledgeDocument();
		if(object.has("id")) {
			knDocument.setId(object.getInt("id"));
		
			if(object.has("category_id"))
				knDocument.setCategory_id(object.getInt("category_id"));
			
			if(object.has("title"))
				knDocument.setTitle(object.getString("title"));
			
			if(object.has("attribute"))
				knDocument.setAttribute(object.getString("attribute"));
			
			if(object.has("description"))
				knDocument.setDescription(object.getString("description"));
			
			if(object.has("orderIndex"))
				knDocument.setOrderIndex(object.getInt("orderIndex"));
			
			if(object.has("status"))
				knDocument.setStatus(object.getString("status"));
			
			if(object.has("creatorName"))
				knDocument.setCreatorName(object.getString("creatorName"));
			
			if(object.has("binaryType"))
				knDocument.setBinaryType(object.getString("binaryType"));
			
			if(object.has("binaryData")) {
				JSONObject binaryData = object.getJSONObject("binaryData");				
				if(binaryData.has("data")) {
					JSONObject data = binaryData.getJSONObject("data");
					if(data.has("path"))
						knDocument.setBinaryPath(data.getString("path"));
				}
				
				if(binaryData.has("thumbnail")) {
					JSONObject data = binaryData.getJSONObject("thumbnail");
					if(data.has("n")) {
						JSONObject d = data.getJSONObject("n");
						if(d.has("path"))
							knDocument.setBinaryThumbnail(d.getString("path"));
					}
				}
			}
		}
		return knDocument;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCategory_id() {
		return category_id;
	}

	public void setCategory_id(int category_id) {
		this.category_id = category_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBinaryType() {
		return binaryType;
	}

	public void setBinaryType(String binaryType) {
		this.binaryType = binaryType;
	}

	public String getBinaryPath() {
		return binaryPath;
	}

	public void setBinaryPath(String binaryPath) {
		this.binaryPath = binaryPath;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public String getBinaryThumbnail() {
		return binaryThumbnail;
	}

	public void setBinaryThumbnail(String binaryThumbnail) {
		this.binaryThumbnail = binaryThumbnail;
	}
	
	/**
	 * Does nothing unless id is positive, so a document built without an id is never stored.
	 */
	public void persistance(Context context) {
		if(id > 0) {
			SQLiteDatabase db = A2DatabaseHelper.getR2Database(context)
					.getWritableDatabase();
			
			// Looks up the row by _id first, so that the code below can choose between update and
			// insert.
			Cursor c = db.query("tblKnowledgeDocument",
					new String [] {"_id"},
					"_id=?", 
					new String[] {String.valueOf(id)}, 
					null, null, "");
			
			ContentValues values = new ContentValues();
			values.put("category_id", category_id);
			values.put("title", title);
			values.put("attribute", attribute);
			values.put("description", description);
			values.put("orderIndex", orderIndex);
			values.put("status", status);
			values.put("binaryType", binaryType);
			values.put("binaryPath", binaryPath);
			values.put("binaryThumbnail", binaryThumbnail);
			values.put("creatorName", creatorName);
			values.put("orderIndex", orderIndex);
			
			if(c.moveToNext()) {
				try {
					// A failed update is only printed. The cursor is still closed and the cached
					// image is still removed below.
					db.update("tblKnowledgeDocument", 
							values,
							"_id=?", 
							new String[] {String.valueOf(c.getInt(0))});
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				// On insert the row keeps the document's own id as _id, and the row id returned by
				// insertOrThrow is stored back into id. If the insert throws, the error is only
				// printed and id keeps its value.
				values.put("_id", id);
				try {
					id = db.insertOrThrow("tblKnowledgeDocument",
							null, values);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
			
			// drop the cached image so it is reloaded
			File imageFile = new File(context.getFilesDir().getAbsolutePath() +
					"/binary/kd/" + String.valueOf(id) + ".png");
			try {
				// File.delete reports a missing file by returning false, so a document with no
				// cached image needs no special case.
				imageFile.delete();
			} catch (Exception e) {				
			}
		}
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
}
