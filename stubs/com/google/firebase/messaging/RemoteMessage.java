// Stand-in for Firebase Cloud Messaging's RemoteMessage: one received message, made from its
// sender, its data payload and, when a title or body is given, its notification payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final String mFrom;
	private final Map<String, String> mData;
	private final Notification mNotification;

	public RemoteMessage(String from, Map<String, String> data) {
		this(from, data, null, null);
	}

	public RemoteMessage(String from, Map<String, String> data, String title, String body) {
		mFrom = from;
		mData = Collections.unmodifiableMap(new HashMap<String, String>(data));
		mNotification = title == null && body == null ? null : new Notification(title, body);
	}

	public String getFrom() {
		return mFrom;
	}

	public Map<String, String> getData() {
		return mData;
	}

	public Notification getNotification() {
		return mNotification;
	}

	@Override
	public String toString() {
		return "RemoteMessage{from=" + mFrom + ", data=" + mData + ", notification=" + mNotification + "}";
	}

	public static class Notification {
		private final String mTitle;
		private final String mBody;

		Notification(String title, String body) {
			mTitle = title;
			mBody = body;
		}

		public String getTitle() {
			return mTitle;
		}

		public String getBody() {
			return mBody;
		}

		@Override
		public String toString() {
			return "Notification{title=" + mTitle + ", body=" + mBody + "}";
		}
	}
}
