/*
 * Holds fixed string identifiers, each namespaced under a reverse-domain prefix, for events about
 * server sync, network loss and device connection, renaming, firmware upgrade progress and version
 * changes.
 */
package com.beltaria.devices;

public class Messages {
	public static final String SYNC_KNOWLEDGE_FROM_SERVER = "com.beltaria.server.syncknowledge";
	public static final String SYNC_MESSAGES_FROM_SERVER = "com.beltaria.server.syncmessages";
	public static final String SYNC_NO_NETWORK_AVAILABLE = "com.beltaria.server.networkunavailable";
	public static final String DEVICE_CONNECTION = "com.beltaria.device.connection";
	public static final String DEVICE_NAME_UPDATE = "com.beltaria.device.rename";
	public static final String PROGRESS_FIREWARE_UPGRADE = "com.beltaria.device.progressfirewareupgrade";
	public static final String DEVICE_VERSION_CHANGED = "com.beltaria.device.versionchanged";
}
