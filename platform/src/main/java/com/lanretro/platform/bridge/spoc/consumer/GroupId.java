/*
 * Holds a group id and a flag telling whether it is a SEPM group; the constructor logs both at
 * debug level.
 */
package com.lanretro.platform.bridge.spoc.consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupId {
    private static final Logger logger = LoggerFactory.getLogger(GroupId.class);

	String groupId = null;
	boolean isSepmGroup = true;
	
	public GroupId (String groupId, boolean isSepmGroup) {
		this.groupId = groupId;
		this.isSepmGroup = isSepmGroup;
		logger.debug("GroupId> GroupId>> Group ID: {}, is SEPM group: {}", groupId, isSepmGroup);
	}
	
	public String getGroupId() {
		return groupId;
	}
	
	public boolean isSepmGroup() {
		return isSepmGroup;
	}
}
