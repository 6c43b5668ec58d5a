/*
 * Decides whether an organization unit belongs to the SEP root unit's hierarchy by querying the
 * endpoint service twice: first for the root unit, then for the groups under that root's id.
 * Missing or unexpected root data gives false.
 */
package com.lanretro.platform.bridge.common;

import com.mashape.unirest.http.JsonNode;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrganizationUnitUtil
{
    private final static Logger logger = LoggerFactory.getLogger(OrganizationUnitUtil.class);

    /**
     * Checks whether the given OU is part of the SEP root OU hierarchy
     */
    public static boolean isSEPMGroup(String ouId) throws InterruptedException
    {
        try {
            JsonNode rootOUJson = EpmpClientManager.getRootOu();
            if(rootOUJson == null){
                return false;
            }

            JSONObject rootOUObj = rootOUJson.getObject();
            JSONArray array = rootOUObj.getJSONArray("results");

            // Exactly one root is expected; zero or several results leave no single root to search
            // under, so the answer is false.
            if ( array.length() != 1)
            {
                logger.error("OrganizationUnitUtil isSEPMGroup():Something wrong with root we get: {}. it has != 1 results:", rootOUJson);
                return false;
            }

            JSONObject obj = (JSONObject) array.get(0);
            String rootId = obj.getString("id");

            // With one argument, isNoneBlank is true only for a non-null, non-whitespace id.
            if(!StringUtils.isNoneBlank(rootId)) {
                logger.warn("OrganizationUnitUtil isSEPMGroup(): Root OU Id is empty.");

                return false;
            }

            logger.debug("OrganizationUnitUtil isSEPMGroup(): current OU {}",ouId);
            logger.debug("OrganizationUnitUtil isSEPMGroup(): Root OU is {}",rootId);


            JsonNode ouJson = EpmpClientManager.getOuInHierarchy(rootId);
            String children = ouJson.toString();
            logger.debug("OrganizationUnitUtil isSEPMGroup(): {}",children);

            // This is a plain substring search over the serialized hierarchy JSON, so ouId counts
            // as found wherever its text appears in the response.
            if(!children.contains(ouId)){
                return false;
            }

        } catch (InterruptedException e1) {
            logger.error("OrganizationUnitUtil isSEPMGroup() - meet UnirestException: {}", e1.toString());
            throw e1;
        }

        return  true;
    }

}
