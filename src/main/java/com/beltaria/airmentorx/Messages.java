package com.beltaria.airmentorx;

public class Messages {

    /**
     * Broadcast action names; receivers match them with equalsIgnoreCase.
     */
    public static final String SYNC_MESSAGES_FROM_SERVER = "com.beltaria.server.syncmessages";

    public static final String SYNC_KNOWLEDGE_FROM_SERVER = "com.beltaria.server.syncknowledge";

    /**
     * Action name that used for the case the network unavailable.
     */
    public static final String SYNC_NO_NETWORK_AVAILABLE = "com.beltaria.server.networkunavailable";

}
