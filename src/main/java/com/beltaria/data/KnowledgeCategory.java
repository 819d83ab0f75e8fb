package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A knowledge center category, filled from either the local table or the server JSON and stored
 * in tblKnowledgeCategory. The server form may carry the category's documents, events and
 * sub-categories in the arrays "documents", "events" and "categories"; persistance stores them
 * too. Root categories have parent_id -1.
 */
public class KnowledgeCategory {

	private int id;
	/**
	 * -1 marks a root category. loadFromServer overwrites it for a nested category whose JSON has
	 * no parent_id.
	 */
	private int parent_id = -1;
	private String title = "";
	private String description = "";
	/**
	 * A row without orderIndex keeps this value, and persistance writes it as it is.
	 */
	private int orderIndex = 99999;
	private String status;

	private List<KnowledgeDocument> documents = new ArrayList<KnowledgeDocument>();
	private List<KnowledgeEvent> events = new ArrayList<KnowledgeEvent>();
	private List<KnowledgeCategory> categories = new ArrayList<KnowledgeCategory>();

	public KnowledgeCategory() {

	}

	/**
	 * Reads a local database row whose key is "_id". A type error on any field returns null
	 * instead of a partial category.
	 */
	public static KnowledgeCategory loadFromDatabase(JSONObject object) {
		KnowledgeCategory knCategory = new KnowledgeCategory();
		try {
			// Without _id the fields keep their defaults and id stays 0, so persistance will not
			// write this category.
			if(object.has("_id")) {
				knCategory.setId(object.getInt("_id"));

				if(object.has("parent_id"))
					knCategory.setParent_id(object.getInt("parent_id"));

				if(object.has("title"))
					knCategory.setTitle(object.getString("title"));

				if(object.has("description"))
					knCategory.setDescription(object.getString("description"));

				if(object.has("orderIndex"))
					knCategory.setOrderIndex(object.getInt("orderIndex"));

				if(object.has("status"))
					knCategory.setStatus(object.getString("status"));
			}

		} catch(Exception e) {
			knCategory = null;
		}
		return knCategory;
	}

	/**
	 * Reads the server form, where the key is "id". Documents and events without a category_id
	 * get this category's id; sub-categories without a parent_id get it as their parent. Type
	 * errors are thrown to the caller.
	 */
	public static KnowledgeCategory loadFromServer(JSONObject object) throws JSONException {
		KnowledgeCategory knCategory = new KnowledgeCategory();
		// Without id, none of the nested arrays are read and id stays 0, so persistance writes
		// nothing at all.
		if(object.has("id")) {
			knCategory.setId(object.getInt("id"));

			if(object.has("parent_id"))
				knCategory.setParent_id(object.getInt("parent_id"));

			if(object.has("title"))
				knCategory.setTitle(object.getString("title"));

			if(object.has("description"))
				knCategory.setDescription(object.getString("description"));

			if(object.has("orderIndex"))
				knCategory.setOrderIndex(object.getInt("orderIndex"));

			if(object.has("status"))
				knCategory.setStatus(object.getString("status"));

			if(object.has("documents")) {
				JSONArray array = object.getJSONArray("documents");
				for(int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					KnowledgeDocument document = KnowledgeDocument.loadFromServer(item);
					// The document is read first and only then given this category's id, so an
					// explicit category_id in the item wins.
					if(!item.has("category_id"))
						document.setCategory_id(knCategory.getId());
					knCategory.documents.add(document);
				}
			}

			if(object.has("events")) {
				JSONArray array = object.getJSONArray("events");
				for(int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					KnowledgeEvent event = KnowledgeEvent.loadFromServer(item);
					if(!item.has("category_id"))
						event.setCategory_id(knCategory.getId());
					knCategory.events.add(event);
				}
			}

			if(object.has("categories")) {
				JSONArray array = object.getJSONArray("categories");
				for(int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					// Each level fills its own children the same way, so a tree of any depth is
					// read. A type error at any depth aborts the whole load.
					KnowledgeCategory category = KnowledgeCategory.loadFromServer(item);
					if(!item.has("parent_id"))
						category.setParent_id(knCategory.getId());
					knCategory.categories.add(category);
				}
			}
		}
		return knCategory;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParent_id() {
		return parent_id;
	}

	public void setParent_id(int parent_id) {
		this.parent_id = parent_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Upserts this category keyed by its id (nothing is written when id is 0 or negative), then
	 * its documents, events and sub-categories.
	 */
	public void persistance(Context context) {
		if(id > 0) {
			SQLiteDatabase db = A2DatabaseHelper.getR2Database(context)
					.getWritableDatabase();

			// Only the row's existence is checked. The key used for the update is that row's own
			// _id, which equals id.
			Cursor c = db.query("tblKnowledgeCategory",
					new String [] {"_id"},
					"_id=?",
					new String[] {String.valueOf(id)},
					null, null, "");

			ContentValues values = new ContentValues();
			// status may be null. ContentValues then stores SQL NULL.
			values.put("parent_id", parent_id);
			values.put("title", title);
			values.put("description", description);
			values.put("orderIndex", orderIndex);
			values.put("status", status);

			if(c.moveToNext()) {
				// A failed update or insert is only printed. The cursor is still closed and the
				// children below are still persisted.
				try {
					db.update("tblKnowledgeCategory",
							values,
							"_id=?",
							new String[] {String.valueOf(c.getInt(0))});
				} catch(Exception e) {
					e.printStackTrace();
				}
			} else {
				// The explicit _id keeps the local key equal to the server id, so later calls
				// update this same row.
				values.put("_id", id);
				try {
					db.insertOrThrow("tblKnowledgeCategory",
							null, values);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			c.close();
		}

		// This runs even when id is 0 or less, so the children of an unwritten category are still
		// stored.
		for(KnowledgeDocument document : documents) {
			document.persistance(context);
		}

		for(KnowledgeEvent event : events) {
			event.persistance(context);
		}

		for(KnowledgeCategory category : categories) {
			category.persistance(context);
		}
	}
}
