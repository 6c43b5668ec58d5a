package com.lanretro.spoc.client.endpoint;

/**
 * Stand-in for the SPOC client library's entity: an entity id on a channel at a revision, plus
 * the payload and push fields of the last notification.
 */
public class SpocEntity {

    private final String entityID;
    private final int channel;
    private final int revision;
    private String payload;
    private String apns;
    private String gcm;
    private String wns;

    public SpocEntity(String entityID, int channel, int revision) {
        this.entityID = entityID;
        this.channel = channel;
        this.revision = revision;
    }

    SpocEntity withNotification(int newRevision, String newPayload, String newApns, String newGcm, String newWns) {
        SpocEntity next = new SpocEntity(entityID, channel, newRevision);
        next.payload = newPayload;
        next.apns = newApns;
        next.gcm = newGcm;
        next.wns = newWns;
        return next;
    }

    public String getEntityID() { return entityID; }
    public int getChannel() { return channel; }
    public int getRevision() { return revision; }
    public String getPayload() { return payload; }
    public String getApns() { return apns; }
    public String getGcm() { return gcm; }
    public String getWns() { return wns; }
}
