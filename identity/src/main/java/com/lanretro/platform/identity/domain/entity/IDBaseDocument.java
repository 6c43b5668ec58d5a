/*
 * Backs each identity entity with one JSON object plus an id kept outside it, and converts between
 * three forms: JSON text, a flat database row map and the entity itself. Creating a fresh document
 * stamps the type, the version and identical created and modified times, while parsing JSON text
 * fills only those that are missing. When writing a row, nested objects are flattened into keys
 * joined with "$". The map constructor splits such keys back into nested objects, and Timestamp
 * columns become JSON date strings on the way in and Timestamps again on the way out.
 */
package com.lanretro.platform.identity.domain.entity;

import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.json.JSONObject;

/**
 * This is the base class for most of IDService domain classes
 */
public class IDBaseDocument {
    
    /**
     * Shared with subclasses, whose accessors read and write keys here directly; it holds every
     * field except id.
     */
    protected JSONObject jsonObject;
    
    /**
     * id is a plain field, so it is absent from jsonObject and from toJSON output, and
     * toMySqlDatabaseMap adds it separately.
     */
    @Getter
    @Setter
    private String id;
    
    
    /**
     * Constructor for IDBaseDocument with an id and the json document data
     * @param id
     * @param json json document data
     */
    public IDBaseDocument(final String id,
                          final String json) {
        this.jsonObject = new JSONObject(json);
        setId(id);
        String curDate = DateTools.dateToJSONValue(new Date());
        // Existing timestamps are kept, so reloading stored JSON does not reset them; missing ones
        // both get the same current time.
        if (getCreated() == null) {
            setCreated(curDate);
        }
        if (getModified() == null) {
            setModified(curDate);
        }
        // Writes the version back, defaulting to 1 when "ver" is absent, so every parsed document
        // carries an explicit ver key.
        setVer(getVer());
    }
    
    /**
     * Constructor for IDBaseDocument
     * @param map map retrieved from database
     */
    IDBaseDocument(final String id, final Map<String, Object> map)  {
        // Delegating with "{}" pre-fills created, modified and ver; map values with those keys
        // then overwrite them.
        this(id, "{}");
        for(String key : map.keySet()) {
            Object value = map.get(key);
            if (null == value) {
                continue;
            }
            // Column names are lowercased before use, so "CLIENT_ID" and "client_id" land on the
            // same key.
            key = key.toLowerCase();
            if(key.contains("$")) {
                // subdocument detected
                JSONObject currentJsonDoc = jsonObject;
                // A key such as "a$b$c" with value v becomes {"a":{"b":{"c":v}}}, reusing any
                // nested object already created by an earlier key with the same prefix.
                String[] subDoc = key.split("\\$");
                for (int i = 0; i < subDoc.length - 1; i++) {
                    Object nextJsonDoc = currentJsonDoc.opt(subDoc[i]);
                    if (nextJsonDoc == null) {
                        nextJsonDoc = new JSONObject();
                        currentJsonDoc.put(subDoc[i], nextJsonDoc);
                    }
                    assert nextJsonDoc instanceof JSONObject;
                    currentJsonDoc = (JSONObject) nextJsonDoc;
                }
                currentJsonDoc.put(subDoc[subDoc.length - 1], value);
            }
            else {
                jsonObject.put(key, value);
            }
        }
        
        // Convert Timestamps to JSON date format
        for(String timestampKey :  new String[] { "created", "modified" }) {
            // Looks up the original map keys, so only entries named exactly "created" and
            // "modified" that hold a Timestamp are converted.
            Object timestamp = map.get(timestampKey);
            if(timestamp instanceof Timestamp) {
                jsonObject.put(timestampKey, DateTools.dateToJSONValue(new Date(((Timestamp) timestamp).getTime())));
            }
        }
    }
    
    /**
     * Constructor for IDBaseDocument with customer and domain Ids, type and version
     * @param customerId
     * @param domainId
     * @param id
     * @param type document type
     * @param version document version
     */
    public IDBaseDocument(final String customerId, final String domainId, final String id,
                          final String type, final int version) {
        this.jsonObject = new JSONObject();
        setId(id);
        setCustomerId(customerId);
        setDomainId(domainId);
        setType(type);
        String curDate = DateTools.dateToJSONValue(new Date());
        setCreated(curDate);
        setModified(curDate);
        setVer(version);
    }
    
    public JSONObject getJsonObject() {
        return this.jsonObject;
    }
    
    public String getCreated() {
        return jsonObject.optString("created", null);
    }
    
    public void setCreated(final String created) {
        this.jsonObject.put("created", created);
    }
    
    public String getModified() {
        return jsonObject.optString("modified", null);
    }
    
    public void setModified(final String modified) {
        this.jsonObject.put("modified", modified);
    }
    
    public int getVer() {
        return jsonObject.optInt("ver", 1);
    }
    
    public void setVer(final int version) {
        this.jsonObject.put("ver", version);
    }
    
    public String getDomainId() {
        return jsonObject.optString("domain_id", null);
    }
    
    public void setDomainId(final String domainId) {
        jsonObject.put("domain_id", domainId);
    }
    
    public String getCustomerId() {
        return jsonObject.optString("customer_id", null);
    }
    
    public void setCustomerId(final String customerId) {
        jsonObject.put("customer_id", customerId);
    }
    
    public String getType() {
        return jsonObject.optString("type", null);
    }
    
    public void setType(final String type) {
        jsonObject.put("type", type);
    }
    
    /**
     * Returns a Map representation of this document that is suitable
     * to be searched or inserted into MySQL.
     * @return a map version of this object
     * @throws ServiceException
     */
    public Map<String, Object> toMySqlDatabaseMap() throws ServiceException {
        // Flattening here mirrors the "$" split in the map constructor, for example
        // {"scopes":{"read":"x"}} becomes the column "scopes$read".
        Map<String, Object> map = toDatabaseMapHelper(this.jsonObject);
        
        // Add the document id
        map.put("id", this.getId());
        
        // Convert JSON date format to Timestamps
        try {
            // Both dates must parse as JSON date strings; a ParseException is wrapped in a
            // ServiceException that names the document id.
            map.put("created", new Timestamp(DateTools.JSONValueToDate((String) map.get("created")).getTime()));
            map.put("modified", new Timestamp(DateTools.JSONValueToDate((String) map.get("modified")).getTime()));
        } catch (ParseException e) {
            throw new ServiceException("Date parse error on conversion of id [" + this.getId() +  "]", e);
        }
        return map;
    }
    
    private Map<String, Object> toDatabaseMapHelper(final JSONObject json) {
        
        Map<String, Object> map = new HashMap<>();
        
        for(String key : json.keySet()) {
            
            Object value = json.get(key);
            
            if(value == null) {
                continue;
            }
            
            // Flatten subdocuments into keys joined with "$"
            if(value instanceof JSONObject) {
                Map<String, Object> submap = toDatabaseMapHelper((JSONObject) value);
                // An empty nested object, such as a fresh empty scopes object, yields no entries
                // and so leaves no column behind.
                submap.forEach((subkey, subvalue) -> map.put(key + "$" + subkey, subvalue));
            }
            else {
                map.put(key, value);
            }
            
        }
        return map;
        
    }
    
    
}
