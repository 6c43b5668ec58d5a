package com.lanretro.platform.servicelib;

import com.lanretro.platform.servicelib.database.Document;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A Privilege Set is a Simple class that wraps around a Document (JSON Object) that is some subset of what a document
 * also does.It is assumed that Document is the only source of truth; this class only operates can that Document. A
 * PrivilegeSet has the following format:
 * <ul>
 * <li>ver : data format version</li>
 * <li>feature_id_1 : true</li>
 * <li>feature_id_2 : [[path1,path2],[path3,path4,path5]]</li>
 * </ul>
 * Where feature_id_1 exists, it is accepted as a subject to have privilege; where key feature_id contains an array of
 * arrays (or depth not more than 2), then these are lists of paths to include the feature as an multi-actor operation
 * that will be restricted to resource specified in the path. Note that path scoping is not cumulative. In the example
 * above, the set of scoped documents we can match on is path1 OR path1+path2 OR path3+path4+path5. Supplying any one of
 * these is sufficient to give access. A PrivilegeSet provides the following functionality:
 * <ul>
 * <li>Constructor from map (from a Document or JWT)</li>
 * <li>Constructor from JSON (from a Document.getJSON or a JWT value)</li>
 * </ul>
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class PrivilegeSet extends Document {

    // A new set always starts with the ver marker, which getPrivileges hides.
    public PrivilegeSet() {
        super();
        // Initialize with the version number.
        put("ver", 1);
    }

    // Map input is taken as is; no ver entry is added.
    public PrivilegeSet(Map map) {
        super(map);
    }

    /**
     * Here we attempt to migrate data
     *
     * @param json input data
     */
    public PrivilegeSet(final String json) {
        // super parses json first. Input starting with "[" is the array form and is rewritten,
        // e.g. ["a","b"] becomes {"ver":1,"a":true,"b":true}.
        super(json);
        if (json != null && json.trim().startsWith("[")) {
            try {
                // Convert a privilege array to the object format.
                JSONObject privilegeSetJson = new JSONObject();
                privilegeSetJson.put("ver", 1);
                JSONArray privs = new JSONArray(json);
                for (int i = 0; i < privs.length(); i++) {
                    privilegeSetJson.put(privs.getString(i), true);
                }

                // If parsing or any element read fails, the catch leaves the document exactly as
                // super(json) built it.
                setJson(privilegeSetJson.toString());
            } catch (Exception e) {
                // Unable to parse.. don't do anything.
            }
        }
    }

    /**
     * Adds the specified privilege to the underlying JSON document.
     *
     * @param privilege : name of the privilege to add.
     */
    public void addPrivilege(String privilege) {
        // Unscoped wins: an existing scope array is replaced by true; an existing true or other
        // non-array value is left alone.
        if (!has(privilege)) {
            put(privilege, true);
        }
        else {
            Object existingValue = get(privilege);
            // If we're overriding an unscoped priv.. need to remove the scoped priv... and revert to unscoped.
            if ((existingValue instanceof Document) && ((Document)existingValue).isArray()) {
                put(privilege, true);
            }
        }
    }

    /**
     * Adds the specified privilege based on scoping information to the underlying JSON document.
     *
     * @param privilege : name of the privilege to add.
     * @param privilegeScope : array of paths defining the scope.
     */
    public void addScopedPrivilege(String privilege, String[] privilegeScope) {
        // A null scope adds nothing, not even an unscoped entry.
        if (privilegeScope == null) {
            return;
        }

        // If this privilege does not yet exist.
        if (!has(privilege)) {
            // A new privilege starts as an array holding this single path list.
            Document newValue = new Document("[]");
            newValue.add(privilegeScope);
            put(privilege, newValue);
        }
        else {
            // An existing true is kept, so adding a scope never narrows an unscoped privilege.
            Object existingValue = get(privilege);
            // If the key is pointing to a Document array, add this item to that array.
            if (existingValue instanceof Document && ((Document)existingValue).isArray()) {
                ((Document)existingValue).add(privilegeScope);
            }
        }
    }

    /**
     * Determines whether the underlying JSON document contains the specified privilege.
     *
     * @param privilege : name of the privilege to check for.
     * @return : true if the specified privilege could be found in the JSON document or false if not.
     */
    public boolean containsPrivilege(String privilege) {
        return has(privilege);
    }

    /**
     * Get the entire set of privileges.
     *
     * @return all privileges in this set.
     */
    public Set<String> getPrivileges() {
        Set<String> result = new HashSet<String>();
        // Every top-level key except ver counts, whether scoped or unscoped.
        result.addAll(this.keySet());

        // Remove the version number entry
        result.remove("ver");
        return result;
    }

    /**
     * Get the set of scoped paths for a specific privilege.
     *
     * @param privilege : name of the privilege whose scopes to retrieve.
     * @return : set of scoping paths, or null if the privilege is not present.
     */
    public Set<String[]> getPrivilegeScopes(String privilege) {
        // Null means the privilege is absent; an empty set means it is present without scopes, so
        // callers can tell the two apart.
        if (!has(privilege)) {
            return null;
        }
        else {
            // A HashSet of arrays compares by identity, so equal paths are not merged.
            Set<String[]> scopingPaths = new HashSet<String[]>();

            Object existingValue = get(privilege);
            // If the key is pointing to an array, collect its scoping paths.
            if (existingValue instanceof Document && ((Document) existingValue).isArray()) {
                // Elements may be nested arrays, bare strings taken as one-element paths, or
                // String[] values; anything else is skipped.
                for (Object o : ((Document) existingValue).toList()) {
                    if (o instanceof Document && ((Document) o).isArray()) {
                        String[] privilegeScope = ((Document) o).toList().toArray(new String[0]);
                        scopingPaths.add(privilegeScope);
                    } else if (o instanceof String) {
                        scopingPaths.add(new String[] { (String) o });
                    } else if (o instanceof String[]) {
                        scopingPaths.add((String[]) o);
                    }
                }
            }

            return scopingPaths;
        }
    }
}
