/*
 * Holds one knowledge event (text, category, media paths and six integer scores) built from JSON
 * in one of two shapes and saved into the tblKnowledgeEvent SQLite table. loadFromDatabase reads a
 * local row that keys its id as "_id" and stores media paths flat. loadFromServer reads a payload
 * that keys its id as "id" and nests the media paths under binaryData. persistance then either
 * updates or inserts the row by id and deletes a cached PNG named after that id. Any field missing
 * from the JSON keeps its Java default: null for strings, 0 for numbers.
 */
package com.beltaria.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeEvent {
	/**
	 * A value of 0 or less means the event is not saved. persistance skips such an event entirely.
	 */
	private long id;
	private int category_id;
	private String title;
	private int orderIndex;
	private String description;
	private String type;
	private String status;
	private String binaryType;
	private String binaryPath;
	private String binaryThumbnail;
	private String creatorName;	
	private int score;
	private int pmScore;
	private int vocScore;
	private int co2Score;
	private int temperatureScore;
	private int humidityScore;	
	/**
	 * Only the setter writes this and only the getter reads it. Neither JSON loader sets it, and
	 * persistance does not store it.
	 */
	private long updateDatetime;
	
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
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
	public long getUpdateDatetime() {
		return updateDatetime;
	}
	public void setUpdateDatetime(long updateDatetime) {
		this.updateDatetime = updateDatetime;
	}
	
	/**
	 * Returns an event whose id stays 0 when the row has no "_id" key, so persistance will ignore
	 * it. The id and category_id are read with getInt, so a value outside the int range is not
	 * kept as a long id.
	 */
	public static KnowledgeEvent loadFromDatabase(JSONObject row){
		KnowledgeEvent event = new KnowledgeEvent();
		
		try {
			// Every other field is read only when "_id" is present. A row without an id therefore
			// yields an object holding only defaults.
			if (row.has("_id")){
				event.setId(row.getInt("_id"));
				if (row.has("category_id"))event.setCategory_id(row.getInt("category_id"));
				if (row.has("title"))event.setTitle(row.getString("title"));
				if (row.has("description"))event.setDescription(row.getString("description"));
				if (row.has("orderIndex"))event.setOrderIndex(row.getInt("orderIndex"));
				if (row.has("status"))event.setStatus(row.getString("status"));
				if (row.has("type"))event.setType(row.getString("type"));
				if (row.has("creatorName"))event.setCreatorName(row.getString("creatorName"));
				if (row.has("binaryType"))event.setBinaryType(row.getString("binaryType"));
				if (row.has("binaryPath"))event.setBinaryPath(row.getString("binaryPath"));
				if (row.has("binaryThumbnail"))event.setBinaryThumbnail(row.getString("binaryThumbnail"));
				
				if (row.has("score"))event.setScore(row.getInt("score"));
				if (row.has("pmScore"))event.setPmScore(row.getInt("pmScore"));				
				if (row.has("vocScore"))event.setVocScore(row.getInt("vocScore"));
				if (row.has("co2Score"))event.setCo2Score(row.getInt("co2Score"));
				if (row.has("temperatureScore"))event.setTemperatureScore(row.getInt("temperatureScore"));				
				if (row.has("humidityScore"))event.setHumidityScore(row.getInt("humidityScore"));								
				
			}
		} catch (Exception e) {
			// Any failure while reading a field, such as a non-numeric "score", discards the
			// partly filled object. Callers must check the result for null.
			event = null;
		}
		
		return event;
	}
	
	/**
	 * Unlike loadFromDatabase, a type mismatch in a field is not caught here. The JSONException
	 * reaches the caller instead of producing null.
	 */
	public static KnowledgeEvent loadFromServer(JSONObject row) throws JSONException{
		KnowledgeEvent event = new KnowledgeEvent();
		
		if (row.has("id")){
			event.setId(row.getInt("id"));
			if (row.has("category_id"))event.setCategory_id(row.getInt("category_id"));
			if (row.has("title"))event.setTitle(row.getString("title"));
			if (row.has("description"))event.setDescription(row.getString("description"));
			if (row.has("orderIndex"))event.setOrderIndex(row.getInt("orderIndex"));
			if (row.has("status"))event.setStatus(row.getString("status"));
			if (row.has("creatorName"))event.setCreatorName(row.getString("creatorName"));
			if (row.has("binaryType"))event.setBinaryType(row.getString("binaryType"));
			if (row.has("type"))event.setType(row.getString("type"));
			// Reads the full-size path from binaryData.data.path. Each level is checked with
			// has(), so a missing level leaves binaryPath null. A level that exists but is not an
			// object still throws.
			if (row.has("binaryData")){
				JSONObject data = row.getJSONObject("binaryData");
				if (data.has("data")){
					JSONObject imageData = data.getJSONObject("data");
					if (imageData.has("path")){
						event.setBinaryPath(imageData.getString("path"));
					}
				}
				// Reads the thumbnail path only from binaryData.thumbnail.n.path. Other keys under
				// thumbnail are ignored.
				if (data.has("thumbnail")){
					JSONObject thumbData = data.getJSONObject("thumbnail");
					if (thumbData.has("n")){
						JSONObject thumbInfo = thumbData.getJSONObject("n");
						if (thumbInfo.has("path")){
							event.setBinaryThumbnail(thumbInfo.getString("path"));
						}
					}
				}
			}
			
			if (row.has("score"))event.setScore(row.getInt("score"));
			if (row.has("pmScore"))event.setPmScore(row.getInt("pmScore"));				
			if (row.has("vocScore"))event.setVocScore(row.getInt("vocScore"));
			if (row.has("co2Score"))event.setCo2Score(row.getInt("co2Score"));
			if (row.has("temperatureScore"))event.setTemperatureScore(row.getInt("temperatureScore"));				
			if (row.has("humidityScore"))event.setHumidityScore(row.getInt("humidityScore"));										
		}
		
		return event;
	}
	
	public int getCategory_id() {
		return category_id;
	}
	public void setCategory_id(int category_id) {
		this.category_id = category_id;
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
	public String getBinaryThumbnail() {
		return binaryThumbnail;
	}
	public void setBinaryThumbnail(String binaryThumbnail) {
		this.binaryThumbnail = binaryThumbnail;
	}
	public String getCreatorName() {
		return creatorName;
	}
	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getPmScore() {
		return pmScore;
	}
	public void setPmScore(int pmScore) {
		this.pmScore = pmScore;
	}
	public int getVocScore() {
		return vocScore;
	}
	public void setVocScore(int vocScore) {
		this.vocScore = vocScore;
	}
	public int getCo2Score() {
		return co2Score;
	}
	public void setCo2Score(int co2Score) {
		this.co2Score = co2Score;
	}
	public int getTemperatureScore() {
		return temperatureScore;
	}
	public void setTemperatureScore(int temperatureScore) {
		this.temperatureScore = temperatureScore;
	}
	public int getHumidityScore() {
		return humidityScore;
	}
	public void setHumidityScore(int humidityScore) {
		this.humidityScore = humidityScore;
	}
	
	/**
	 * Writes this event as a row keyed by its own id, either updating the existing row or
	 * inserting a new one. It then removes the matching cached image under the app's files
	 * directory.
	 */
	public void persistance(Context ctx){
		if (this.id > 0){
			SQLiteDatabase db = A2DatabaseHelper.getR2Database(ctx).getWritableDatabase();
			// The cursor is used only to learn whether a row with this id exists. It is closed
			// after the write below.
			Cursor c = db.query("tblKnowledgeEvent", new String[]{"_id"}, "_id=?", new String[]{String.valueOf(this.id)}, null, null, "");
			
			ContentValues values = new ContentValues();
			values.put("category_id", this.category_id);
			values.put("title", this.title);
			values.put("type", this.type);
			values.put("description", this.description);
			values.put("orderIndex", this.orderIndex);
			values.put("status", this.status);
			values.put("binaryType", this.binaryType);
			values.put("binaryPath", this.binaryPath);
			values.put("binaryThumbnail", this.binaryThumbnail);
			values.put("creatorName", this.creatorName);
			values.put("score", this.score);
			values.put("pmScore", this.pmScore);
			values.put("vocScore", this.vocScore);
			values.put("co2Score", this.co2Score);
			values.put("temperatureScore", this.temperatureScore);
			values.put("humidityScore", this.humidityScore);
			values.put("orderIndex", this.orderIndex);

			// A matching row means update, and a missing row means insert. For example, id 42 with
			// no row in the table takes the insert branch with _id set to 42.
			if (c.moveToNext()){
				try{
					// Update and insert failures are printed and swallowed, so the caller gets no
					// signal that the write failed. Execution still continues to close the cursor
					// and delete the file.
					db.update("tblKnowledgeEvent", values, "_id=?", new String[]{String.valueOf(c.getInt(0))});
				}catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				// The server-assigned id is written as the primary key, so the local row keeps the
				// same id as the server record.
				values.put("_id", this.id);
				try{
					// insertOrThrow returns the new row ID. When the insert fails, the exception
					// skips this assignment and id keeps its earlier value.
					this.id = db.insertOrThrow("tblKnowledgeEvent", null, values);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			c.close();

			// remove the locally stored image for this event
			File thumb = new File(ctx.getFilesDir().getAbsolutePath() + "/binary/ae/" + String.valueOf(this.id) + ".png");
			// delete() returns false rather than throwing when no file exists, so a missing cached
			// image is not an error.
			try{
				thumb.delete();
			}catch(Exception e){
				
			}
		}
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
