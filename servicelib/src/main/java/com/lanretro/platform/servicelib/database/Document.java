package com.lanretro.platform.servicelib.database;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.DoubleNode;
import com.fasterxml.jackson.databind.node.FloatNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.LongNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.POJONode;
import com.fasterxml.jackson.databind.node.ShortNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document is class that simplifies JSON data interface.
 */
public class Document {
	/**
	 * One mapper is shared by every document, so changing its configuration changes parsing and
	 * serialization everywhere.
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	private static final ObjectWriter OBJECT_WRITER_PRETTY = OBJECT_MAPPER
			.writerWithDefaultPrettyPrinter();
	private static final Logger LOGGER = LoggerFactory
			.getLogger(Document.class);

	/**
	 * Rule: at most one of jsonText, objectValue and arrayValue is used at a time. Text stays
	 * unparsed until the first operation that calls parse.
	 */
	private String jsonText; // Json document in text format, not yet parsed.
	private ObjectNode objectValue; // Json document, parsed and in json object
									// form.
	private ArrayNode arrayValue; // Json document, parsed and in json array
									// form.

	/**
	 * Create an empty document. If document is an array structure, then it must
	 * only be used as an array. If document is an object structure, then it
	 * must only be used as an object.
	 */
	public Document() {
		// A default document starts as an empty object, not as empty. Calling add on it throws
		// "Document is an object." Use the ArrayNode constructor or "[...]" text for arrays.
		this.jsonText = null;
		this.objectValue = Document.getObjectMapper().createObjectNode();
		this.arrayValue = null;
	}

	/**
	 * Create a document from another document.
	 * 
	 * @param document
	 *            The document structure to copy into this document.
	 */
	public Document(final Document document) {
		// The source's node references are shared, not deep-copied, so a put through either
		// document shows in both. If the source is still unparsed text, each document parses its
		// own nodes.
		this.jsonText = document.jsonText;
		this.objectValue = document.objectValue;
		this.arrayValue = document.arrayValue;
	}

	/**
	 * Parse input json text into a document. Parsing is not done immediately
	 * but until it is used.
	 * 
	 * @param json
	 *            The json text to use to create document.
	 */
	public Document(final String json) {
		this.setJson(json);
	}

	/**
	 * Parse input json text into a document. This sets the document to the new
	 * json, ignoring what was in the document before.
	 * 
	 * @param json
	 *            The json text to use to create document.
	 */
	public void setJson(final String json) {
		// Trimming lets parse detect a leading '{' or '['. Without it, leading whitespace would
		// make the text look like non-JSON, and parse would discard it.
		this.jsonText = json == null ? null : json.trim();
		this.objectValue = null;
		this.arrayValue = null;
	}

	/**
	 * Use the json object for the document.
	 * 
	 * @param objectNode
	 *            The json object to use for document.
	 */
	public Document(final ObjectNode objectNode) {
		this.jsonText = null;
		this.objectValue = objectNode;
		this.arrayValue = null;
	}

	/**
	 * Use the json array for the document.
	 * 
	 * @param arrayNode
	 *            The json array to use for document.
	 */
	public Document(final ArrayNode arrayNode) {
		this.jsonText = null;
		this.objectValue = null;
		this.arrayValue = arrayNode;
	}

	/**
	 * Create document from the provided map. The map is converted into a json
	 * object by the Jackson object mapper.
	 * 
	 * @param map
	 *            The map to convert into an object document.
	 */
	public Document(final Map map) {
		this.jsonText = null;
		this.objectValue = (ObjectNode) Document.getObjectMapper()
				.valueToTree(map);
		this.arrayValue = null;
	}

	/**
	 * This does not parse. An object with no keys is not empty, so createObjectNode keeps it as it
	 * is.
	 */
	public boolean isEmpty() {
		return ((this.jsonText == null) || this.jsonText.isEmpty())
				&& (this.objectValue == null) && (this.arrayValue == null);
	}

	/**
	 * An array document returns true here whatever its size. Only an object with at least one key
	 * returns false.
	 */
	public boolean isEmptyJson() {
		JsonNode node = this.getJsonNode();
		if (node == null) {
			return true;
		}
		return (!node.isObject() || (node.size() == 0));
	}

	public boolean isObject() {
		// Parsing is a side effect. Text that failed to parse, or that was not JSON, reports
		// false.
		this.parse();
		return this.objectValue != null;
	}

	public boolean isArray() {
		this.parse();
		return this.arrayValue != null;
	}

	/**
	 * Get json node that corresponds to the document structure.
	 * 
	 * @return The json node representation of this document or null if document
	 *         is not really object or an array.
	 */
	public JsonNode getJsonNode() {
		this.parse();
		if (this.isObject()) {
			return this.toObjectNode();
		} else if (this.isArray()) {
			return this.toArrayNode();
		}
		return null; // Document is neither object or array.
	}

	/**
	 * Check if object document contains the given key.<br>
	 * For object document, has key string. <br>
	 * For array document, has (key) object.
	 * 
	 * @param key
	 *            The key to check for.
	 * @return True if key exists.
	 */
	public boolean has(final String key) {
		this.parse();
		if (this.objectValue != null) {
			return this.objectValue.has(key);
		} else if (this.arrayValue != null) {
			// On an array document, the key is looked up as a plain string value.
			return this.has((Object) key);
		}
		return false;
	}

	/**
	 * Check if array document contains the given value.
	 * 
	 * @param value
	 *            The value to check for
	 * @return True if value exists.
	 */
	public boolean has(final Object value) {
		this.parse();
		// Array elements are unwrapped before comparing, so "x" matches a text node "x". Integer 1
		// does not match Long 1. Object and array elements become new Document instances, which
		// compare by identity, so only scalar values can match.
		Object v = wrapValue(value);
		if (this.objectValue != null) {
			return this.has(v.toString());
		} else if (this.arrayValue != null) {
			for (int i = 0; i < this.arrayValue.size(); i++) {
				Object vi = wrapValue(this.arrayValue.get(i));
				if ((vi != null) && vi.equals(v)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get array value.
	 * 
	 * @param index
	 *            The array index.
	 * @return The good ol' object.
	 */
	public Object get(final int index) {
		this.IsNotObject();
		if (this.arrayValue != null) {
			// An index out of range gives a null node from Jackson, which comes back as null.
			return wrapValue(this.arrayValue.get(index));
		} else {
			return null;
		}
	}

	/**
	 * Get object value of the provided key.
	 * 
	 * @param key
	 *            The key for the value.
	 * @return Object of a key.
	 */
	public Object get(final String key) {
		this.IsNotArray();
		if (this.objectValue != null) {
			// A missing key and a JSON null both give null. Object and array values come back as
			// Documents over the same nodes, so changes to them write through.
			return wrapValue(this.objectValue.get(key));
		} else {
			return null;
		}
	}

	/**
	 * Get document node value of the provided key.
	 * 
	 * @param key
	 *            The key for the value.
	 * @return Document of a key.
	 */
	public Document getDocument(final String key) {
		this.IsNotArray();
		if (this.objectValue != null) {
			// A scalar is wrapped in a new one-key object. For example, with {"n":5},
			// getDocument("n") returns {"n":5}.
			return wrapValueAsDocument(key, this.objectValue.get(key));
		} else {
			return null;
		}
	}

	/**
	 * Get string value of the provided key.
	 * 
	 * @param key
	 *            The key for the value.
	 * @return String of a key.
	 */
	public String getString(final String key) {
		this.IsNotArray();
		if (this.objectValue != null) {
			// The key must exist: a missing key makes get return null, and the call fails with a
			// NullPointerException. A non-text value yields null.
			return this.objectValue.get(key).textValue();
		} else {
			return null;
		}
	}

	/**
	 * Get integer value of the provided key.
	 * 
	 * @param key
	 *            The key for the value.
	 * @return Integer of a key.
	 */
	public int getInt(final String key) {
		this.IsNotArray();
		if (this.objectValue != null) {
			// A non-numeric value yields 0. The -1 is returned only when there is no object, for
			// example when the text failed to parse.
			return this.objectValue.get(key).intValue();
		} else {
			return -1;
		}
	}

	/**
	 * Get boolean value of the provided key.
	 * 
	 * @param key
	 *            The key for the value.
	 * @return Boolean of a key.
	 */
	public boolean getBoolean(final String key) {
		this.IsNotArray();
		if (this.objectValue != null) {
			// A non-boolean value yields false.
			return this.objectValue.get(key).booleanValue();
		} else {
			return false;
		}
	}

	/**
	 * Get JSON node of the provided key.
	 * 
	 * @param key
	 *            The key for the value.
	 * @return JSON node
	 */
	public JsonNode getJsonNode(final String key) {
		this.IsNotArray();
		if (this.objectValue != null) {
			return this.objectValue.get(key);
		}
		return null;
	}

	/**
	 * Get nested value from the provided key.<br>
	 * For example, if document has:<br>
	 * {"first": {"second": 2} }<br>
	 * Then the key name to use to get nested value is key="first.second".<br>
	 * 
	 * @param key
	 *            The dotted key for the value.
	 * @return Value (string, number, boolean), or null if the key does not
	 *         exist.
	 * @throws Exception
	 *             if document does not have the next level nested document as
	 *             defined by the key, or if the value is a subdocument.
	 */
	public Object getNested(final String key) throws Exception {
		this.IsNotArray();
		if (this.objectValue != null) {
			ObjectNode obj = this.objectValue;
			// Worked example with {"a":{"b":2}}: "a.b" gives 2 and "a.x" gives null. "a" throws
			// because the value is a subdocument. "a.b.c" throws because 2 has no subdocument. A
			// JSON null anywhere on the path gives null.
			String[] keyComponents = key.split("\\.");
			for (int i = 0; i < keyComponents.length; i++) {
				String k = keyComponents[i];
				JsonNode v = obj.get(k);
				if ((v == null) || v.isNull()) {
					return null; // Key does not exists so return null value.
				} else if (v.isObject()) {
					obj = (ObjectNode) v;
				} else if (i < (keyComponents.length - 1)) {
					// obj is the level currently being walked, so the _id in the message is that
					// level's, and null if it has none.
					throw new Exception("Document " + obj.get("_id")
							+ " field " + key
							+ " does not have a subdocument named " + k + ".");
				} else {
					return wrapValue(v);
				}
			}
			// This is reached only when the last component names an object.
			throw new Exception("Document " + obj.get("_id") + " field " + key
					+ " is a subdocument.");
		} else {
			return null;
		}
	}

	/**
	 * Put object value in a document using the provided key. This value may
	 * also include arrays/objects/values.
	 * 
	 * @param key
	 *            The key to use for the put.
	 * @param value
	 *            Any object to set, integer/float/string/document/array.
	 * @return Document containing newly put key-value.
	 */
	public Document put(final String key, final Object value) {
		// Wrapping first turns a Document argument into its node. That node is then copied into a
		// new container by putArrayNode or putObjectNode. Types not listed here, such as Byte or
		// BigDecimal, are stored as POJOs.
		Object actValue = wrapValue(value);
		if (actValue instanceof String) {
			return this.putString(key, (String) actValue);
		} else if (actValue instanceof Short) {
			return this.putShort(key, (Short) actValue);
		} else if (actValue instanceof Integer) {
			return this.putInt(key, (Integer) actValue);
		} else if (actValue instanceof Long) {
			return this.putLong(key, (Long) actValue);
		} else if (actValue instanceof Float) {
			return this.putFloat(key, (Float) actValue);
		} else if (actValue instanceof Double) {
			return this.putDouble(key, (Double) actValue);
		} else if (actValue instanceof Boolean) {
			return this.putBoolean(key, (Boolean) actValue);
		} else if (actValue instanceof ArrayNode) {
			return this.putArrayNode(key, (ArrayNode) actValue);
		} else if (actValue instanceof ObjectNode) {
			return this.putObjectNode(key, (ObjectNode) actValue);
		} else {
			return this.putPOJO(key, actValue);
		}
	}

	/**
	 * Set the provided short value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Short data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putShort(final String key, final short value) {
		// If the text failed to parse, objectValue stays null. The put is then dropped silently,
		// and this document is still returned.
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Object short data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putShort(final String key, final Short value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided int value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Integer data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putInt(final String key, final int value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Object Integer data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putInt(final String key, final Integer value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided long value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Long data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putLong(final String key, final long value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Object long data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putLong(final String key, final Long value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided float value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Float data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putFloat(final String key, final float value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Object float data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putFloat(final String key, final Float value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided double value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Double data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putDouble(final String key, final double value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Object double data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putDouble(final String key, final Double value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided String value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            String data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putString(final String key, final String value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided boolean value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Boolean data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putBoolean(final String key, final boolean value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Boolean data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putBoolean(final String key, final Boolean value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided bytes value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Bytes data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putBytes(final String key, final byte[] value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.put(key, value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Object data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putPOJO(final String key, final Object value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			this.objectValue.putPOJO(key, value);
		}
		return this;
	}

	/**
	 * Set the provided array value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to a
	 * object type. <br>
	 * Note that arrays are no longer referenced when placed in a document. Even
	 * though the calling function has a reference to the array, the array that
	 * is in the document is a copy of the provided array.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            Array data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putArrayNode(final String key, final ArrayNode value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			// An existing value under the key is replaced. Only the outer array is new; the
			// elements are the caller's nodes.
			this.objectValue.putArray(key).addAll(value);
		}
		return this;
	}

	/**
	 * Set the provided object value using key. Document must be an object
	 * document. If it is an empty document, then it will be initialized to an
	 * object type.
	 * 
	 * @param key
	 *            The name of the object data.
	 * @param value
	 *            ObjectNode data to attach the key.
	 * @return A pointer to this document.
	 */
	public Document putObjectNode(final String key, final ObjectNode value) {
		this.createObjectNode();
		if (this.objectValue != null) {
			// This copy is shallow. Nested nodes inside value stay shared with the caller.
			this.objectValue.putObject(key).setAll(value);
		}
		return this;
	}

	/**
	 * Put nested object using dotted key. Object may be string/integer/float,
	 * etc, document, and array.<br>
	 * 
	 * @param key
	 *            The dotted key to the next level in document and name for the
	 *            new nested document. For example, if attaching object to this
	 *            document, key as "first.second.third", the document would look
	 *            like:<br>
	 *            {"first": {"second": { "third": &lt;new-object&gt; } } } <br>
	 * 
	 * @param value
	 *            Object data to attach the key.
	 * @return A pointer to this document.
	 * @throws Exception
	 *             If any subdocument on dotted key is not an object.
	 */
	public Document putNested(final String key, final Object value)
			throws Exception {
		this.createObjectNode();
		if (this.objectValue != null) {
			ObjectNode obj = this.objectValue;
			String[] keyComponents = key.split("\\.");
			for (int i = 0; i < keyComponents.length; i++) {
				String k = keyComponents[i];
				if (i == (keyComponents.length - 1)) {
					// The value is stored as a POJO node, even for scalars. get and getNested
					// unwrap it, but getString on it returns null and getDocument returns null for
					// a scalar.
					obj.putPOJO(k, wrapValue(value));
					return this;
				}
				// Missing intermediate levels are created. An existing non-object value, including
				// JSON null, throws with the dotted path so far. For example, "a.b" on {"a":1}
				// reports field "a".
				JsonNode v = obj.get(k);
				if (v == null) {
					v = obj.putObject(k);
				}
				if (v.isObject()) {
					obj = (ObjectNode) v;
				} else {
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j <= i; j++) {
						if (sb.length() != 0) {
							sb.append(".");
						}
						sb.append(keyComponents[j]);
					}
					throw new Exception("Document " + obj.get("_id")
							+ " field " + sb.toString()
							+ " is not a subdocument.");
				}
			}
		}
		// This is reached when no object could be set up, or when a key made only of dots splits
		// into no components. Callers that chain on the result must allow for null.
		return null;
	}

	/**
	 * Put nested object using dotted key. Object may be string/integer/float,
	 * etc, document, and array.<br>
	 * 
	 * @param key
	 *            The dotted key to the next level in document and name for the
	 *            new nested document. For example, if attaching object to this
	 *            document, key as "first.second.third", the document would look
	 *            like:<br>
	 *            {"first": {"second": { "third": &lt;new-object&gt; } } } <br>
	 * 
	 * @param value
	 *            JsonNode data to attach to the key.
	 * @return A pointer to this document.
	 * @throws Exception
	 *             If any subdocument on dotted key is not an object.
	 */
	public Document putNested(final String key, final JsonNode value)
			throws Exception {
		this.createObjectNode();
		if (this.objectValue != null) {
			ObjectNode obj = this.objectValue;
			String[] keyComponents = key.split("\\.");
			for (int i = 0; i < keyComponents.length; i++) {
				String k = keyComponents[i];
				if (i == (keyComponents.length - 1)) {
					// A JSON null or a Java null removes the key instead of storing null. Null
					// fields inside an object value are stripped in place, which changes the
					// caller's node.
					JsonNode updatedValue = this.checkAndRemoveNullNode(value);
					if (updatedValue != null) {
						// The node itself is stored, not a copy, unlike putObjectNode.
						obj.set(k, updatedValue);
					} else {
						obj.remove(k);
					}
					return this;
				}
				JsonNode v = obj.get(k);
				if (v == null) {
					v = obj.putObject(k);
				}
				if (v.isObject()) {
					obj = (ObjectNode) v;
				} else {
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j <= i; j++) {
						if (sb.length() != 0) {
							sb.append(".");
						}
						sb.append(keyComponents[j]);
					}
					throw new Exception("Document " + obj.get("_id")
							+ " field " + sb.toString()
							+ " is not a subdocument.");
				}
			}
		}
		return null;
	}

	/**
	 * Remove key from object document. For an array document, the key is
	 * removed as a value.
	 * 
	 * @param key
	 *            The key to remove.
	 * @return A pointer to this document.
	 */
	public Document remove(final String key) {
		this.parse();
		if (this.objectValue != null) {
			this.objectValue.remove(key);
		} else if (this.arrayValue != null) {
			// On an array document, elements equal to the key string are removed.
			this.remove((Object) key);
		}
		return this;
	}

	/**
	 * Remove all occurrences of value from array document.
	 * 
	 * @param value
	 *            The value to remove.
	 * @return The document after elements removed. If document is an object
	 *         document, the value is removed as a key.
	 */
	public Document remove(final Object value) {
		this.parse();
		Object v = wrapValue(value);
		if (this.objectValue != null) {
			return this.remove(v.toString());
		} else if (this.arrayValue != null) {
			int i = 0;
			// i is advanced only when nothing was removed, because removal shifts the next element
			// into position i.
			while (i < this.arrayValue.size()) {
				Object vi = wrapValue(this.arrayValue.get(i));
				if (this.arrayValue.get(i).equals(v) || ((vi != null) && vi.equals(v))) {
					this.arrayValue.remove(i);
				} else {
					i++;
				}
			}
		}
		return this;
	}

	/**
	 * Add the string value to ending of array.
	 * 
	 * @param value
	 *            The value to append.
	 * @return Document with value appended. Document will be created as an
	 *         array if it does not exist.
	 */
	public Document add(final String value) {
		// This throws on an object document, including one made with the default constructor.
		this.createArrayNode();
		if (this.arrayValue != null) {
			this.arrayValue.add(value);
		}
		return this;
	}

	/**
	 * Add an object to the end of the array as a POJO value.
	 * 
	 * @param value
	 *            The value to append.
	 * @return Document with value appended. Document will be created as an
	 *         array if it does not exist.
	 */
	public Document add(final Object value) {
		this.createArrayNode();
		if (this.arrayValue != null) {
			// Even nodes and Documents are added as POJOs. Reads unwrap them through wrapValue.
			this.arrayValue.addPOJO(value);
		}
		return this;
	}

	/**
	 * Add the string value(s) to ending of array.
	 * 
	 * @param values
	 *            The values to append.
	 * @return Document with values appended. Document will be created as an
	 *         array if it does not exist.
	 */
	public Document add(final String[] values) {
		this.createArrayNode();
		if (this.arrayValue != null) {
			for (String v : values) {
				this.add(v);
			}
		}
		return this;
	}

	/**
	 * Add collection to array.
	 * 
	 * @param values
	 *            The collection of values to append.
	 * @return Document with values appended. Document will be created as an
	 *         array if it does not exist.
	 */
	public Document addAll(final Collection<? extends Object> values) {
		// An empty collection adds nothing and does not turn an empty document into an array. A
		// Set<String> argument selects the other overload, which adds text nodes instead of POJOs.
		for (Object v : values) {
			this.add(v);
		}
		return this;
	}

	/**
	 * Add set to array.
	 * 
	 * @param values
	 *            The set of strings to append.
	 * @return Document with values appended. Document will be created as an
	 *         array if it does not exist.
	 */
	public Document addAll(final Set<String> values) {
		for (String v : values) {
			this.add(v);
		}
		return this;
	}

	/**
	 * Check existence of value.
	 * 
	 * @param value
	 *            The value to check for in array (or key in document).
	 * @return True if array (or hash) contains the provided value.
	 */
	public boolean contains(final Object value) {
		return this.has(value);
	}

	/**
	 * Get length of document, number of elements in array, or number of keys in
	 * hash.
	 * 
	 * @return Length/size of document.
	 */
	public int length() {
		this.parse();
		if (this.objectValue != null) {
			return this.objectValue.size();
		} else if (this.arrayValue != null) {
			return this.arrayValue.size();
		}
		return 0;
	}

	/**
	 * Convert json document keys into set of strings.<br>
	 * If document is an object with no keys, an empty set is returned.<br>
	 * If document is an array, exception is thrown.
	 */
	public Set<String> keySet() {
		IsNotArray();
		if (this.objectValue != null) {
			// This returns a new HashSet, so key order is lost. The set is a snapshot, so the
			// document can be changed while iterating it.
			Set<String> fields = new HashSet<String>();
			Iterator<Map.Entry<String, JsonNode>> fieldsIt = this.objectValue
					.fields();
			while (fieldsIt.hasNext()) {
				Map.Entry<String, JsonNode> field = fieldsIt.next();
				fields.add(field.getKey());
			}
			return fields;
		}
		return new HashSet<String>();
	}

	/**
	 * Convert json document values into list of "document-parsed" value
	 * objects. Values in the list might be document, string, int, double,
	 * boolean, float.<br>
	 * If document is an array with no elements, an empty list is returned.<br>
	 * If document is an object, exception is thrown.
	 */
	public List<Object> toList() {
		IsNotObject();
		if (this.arrayValue != null) {
			List<Object> values = new ArrayList<Object>(this.arrayValue.size());
			for (int i = 0; i < this.arrayValue.size(); i++) {
				values.add(wrapValue(this.arrayValue.get(i)));
			}
			return values;
		}
		return new ArrayList<Object>();
	}

	/**
	 * Get json format string.
	 * 
	 * @return Json format string of document.
	 */
	@Override
	public String toString() {
		// This does not parse. Unparsed text is returned as trimmed, and a document with no
		// content gives "".
		if (this.objectValue != null) {
			return this.objectValue.toString();
		} else if (this.arrayValue != null) {
			return this.arrayValue.toString();
		} else if (this.jsonText != null) {
			return this.jsonText;
		} else {
			return "";
		}
	}

	/**
	 * Get Json document in pretty format.
	 * 
	 * @return Pretty formatted string.
	 * @throws JsonProcessingException
	 *             if error during json parsing in pretty print.
	 */
	public String toStringPretty() throws JsonProcessingException {
		// Unlike toString, this parses first, so unparsed text comes back reformatted.
		this.parse();
		if (this.objectValue != null) {
			return Document.OBJECT_WRITER_PRETTY
					.writeValueAsString(this.objectValue);
		} else if (this.arrayValue != null) {
			return Document.OBJECT_WRITER_PRETTY
					.writeValueAsString(this.arrayValue);
		} else if (this.jsonText != null) {
			return this.jsonText;
		} else {
			return "";
		}
	}

	/**
	 * Return as document of object type.
	 * 
	 * @return Object value.
	 */
	public ObjectNode toObjectNode() {
		this.parse();
		return this.objectValue;
	}

	/**
	 * Return as document of array type.
	 * 
	 * @return Array value.
	 */
	public ArrayNode toArrayNode() {
		this.parse();
		return this.arrayValue;
	}

	/**
	 * Parse json string into either setting the object or array of this
	 * document structure. If the document is empty, is an object, already
	 * parsed, or is not a json (text doesn't begin with object or array
	 * character) then no parsing is done.
	 * 
	 * @return False if reading the json text failed, otherwise true.
	 */
	public boolean parse() {
		boolean parsed = true;
		try {
			// Text that starts with neither '{' nor '[' is discarded, and the document becomes
			// empty.
			if (!this.isEmpty() && (this.jsonText != null)) {
				if (this.jsonText.startsWith("{")) {
					this.objectValue = (ObjectNode) OBJECT_MAPPER.readTree(this.jsonText);
					this.arrayValue = null;
				} else if (this.jsonText.startsWith("[")) {
					this.objectValue = null;
					this.arrayValue = (ArrayNode) OBJECT_MAPPER.readTree(this.jsonText);
				} // else do nothing. For now empty doc or string.
				// This is not reached when readTree throws. The text is kept, so every later call
				// retries the parse and logs the error again.
				this.jsonText = null;
			}
		} catch (IOException e) {
			LOGGER.error("Failed to parse input json {}: {}", this.jsonText, e);
			parsed = false;
		}
		return parsed;
	}

	/**
	 * Accessor for the Jackson object mapper external resource.
	 * 
	 * @return ObjectMapper Jackson object mapper.
	 */
	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}
	
	/**
     * Removes null fields from the given node, recursing into nested
     * objects. The node is modified in place.
     *
     * @param toTraverse
     *          Node to clean.
     *
     * @return Null if the node is a null node, otherwise the cleaned node.
     */
    private JsonNode checkAndRemoveNullNode(final JsonNode toTraverse) {
        
        if (toTraverse instanceof NullNode) {
            return null;
        } else if (toTraverse instanceof ObjectNode) {
            // Keys are taken from a separate parsed copy, so removing fields from toTraverse
            // inside the loop does not disturb the iteration.
            Document doc = new Document(toTraverse.toString());
            Set<String> fields = doc.keySet();
            
            for (String field : fields) {
                JsonNode nodeValue = toTraverse.get(field);
                
                if (nodeValue instanceof ObjectNode) {
                    
                    // An object result is never null, so a nested object left empty is kept.
                    // Worked example: {"a":{"b":null},"c":null} becomes {"a":{}}. Nulls inside
                    // arrays are not visited and stay.
                    JsonNode newNode = checkAndRemoveNullNode(
                            nodeValue);
                    //Recursive call to handle nested Objects.
                    
                    if (newNode == null) {
                        ((ObjectNode) toTraverse).remove(field);
                    } else {
                        ((ObjectNode) toTraverse).set(field, newNode);
                    }
                } else if (nodeValue instanceof NullNode) {
                    ((ObjectNode) toTraverse).remove(field);
                }
            }
        }
        
        return toTraverse;
    }

	/**
	 * Throw exception if document structure is already an array, so that
	 * following operation is prohibited.
	 */
	private void IsNotArray() {
		// isArray parses, so every guarded call also parses pending text.
		if (this.isArray()) {
			throw new RuntimeException("Document is an array.");
		}
	}

	/**
	 * Throw exception if document structure is already an object, so that
	 * following operation is prohibited.
	 */
	private void IsNotObject() {
		if (this.isObject()) {
			throw new RuntimeException("Document is an object.");
		}
	}

	/**
	 * If document is empty, then create an object value. Callers of this
	 * function will fail to modify document if document is not previously
	 * empty.
	 */
	private void createObjectNode() {
		this.IsNotArray(); // Cannot use object instance if array instance.
		// A document that already has content is left unchanged.
		if (this.isEmpty()) {
			this.objectValue = Document.getObjectMapper().createObjectNode();
		}
	}

	/**
	 * If document is empty, then create an array value. Callers of this
	 * function will fail to modify document if document is not previously
	 * empty.
	 */
	private void createArrayNode() {
		this.IsNotObject(); // Cannot use array instance if object instance.
		if (this.isEmpty()) {
			this.arrayValue = Document.getObjectMapper().createArrayNode();
		}
	}

	/**
	 * Convert json node into inner document types.<br>
	 * - Text, number and boolean nodes to their java values.<br>
	 * - Object node to document type.<br>
	 * - Array node to document type.<br>
	 * - Document to its object or array node.<br>
	 * 
	 * @param value
	 *            Json node value to convert to regular java type.
	 * @return Value converted to wrapped type.
	 */
	private Object wrapValue(final Object value) {

		// The mapping runs both ways: nodes become Java values or Documents, and a Document
		// becomes its node. Node types not listed, such as big-number nodes, are returned
		// unchanged.
		if ((value == null) || (value instanceof NullNode)) {
			return null;
		} else if (value instanceof ObjectNode) {
			return new Document((ObjectNode) value);
		} else if (value instanceof ArrayNode) {
			return new Document((ArrayNode) value);
		} else if (value instanceof TextNode) {
			return ((TextNode) value).textValue();
		} else if (value instanceof IntNode) {
			return Integer.valueOf(((IntNode) value).intValue());
		} else if (value instanceof ShortNode) {
			return Short.valueOf(((ShortNode) value).shortValue());
		} else if (value instanceof LongNode) {
			return Long.valueOf(((LongNode) value).longValue());
		} else if (value instanceof FloatNode) {
			return Float.valueOf(((FloatNode) value).floatValue());
		} else if (value instanceof DoubleNode) {
			return Double.valueOf(((DoubleNode) value).doubleValue());
		} else if (value instanceof BooleanNode) {
			return Boolean.valueOf(((BooleanNode) value).booleanValue());
		} else if (value instanceof POJONode) { // Can come as POJO, e.g.,
												// POJONode
			Object pojoValue = ((POJONode) value).getPojo();
			if (pojoValue instanceof ObjectNode) {
				return new Document((ObjectNode) pojoValue);
			} else if (pojoValue instanceof ArrayNode) {
				return new Document((ArrayNode) pojoValue);
			} else {
				return pojoValue;
			}
		} else if (value instanceof Document) {
			Document valueDocument = (Document) value;
			valueDocument.parse();
			if (valueDocument.objectValue != null) {
				return valueDocument.objectValue;
			} else if (valueDocument.arrayValue != null) {
				return valueDocument.arrayValue;
			} else {
				// A Document with no content maps to null, so putting it stores a null value.
				return null;
			}
		}
		// else - POJO, no worries to convert back into json text.
		return value;
	}

	/**
	 * Convert json node into inner document types.<br>
	 * - Object node to document type.<br>
	 * - Array node to document type.<br>
	 * - Text, number and boolean nodes to an object document holding the
	 * value under the key.<br>
	 * 
	 * @param key
	 *            Field name used when wrapping a single value.
	 * @param value
	 *            Json node value to convert to regular java type.
	 * @return Document with value inside it, or null if value does not exists.
	 */
	private Document wrapValueAsDocument(final String key, final Object value) {

		if ((value == null) || (value instanceof NullNode)) {
			return null;
		} else if (value instanceof ObjectNode) {
			return new Document((ObjectNode) value);
		} else if (value instanceof ArrayNode) {
			return new Document((ArrayNode) value);
		}
		// Build up a document around the value.
		else if (value instanceof TextNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((TextNode) value).textValue());
			return new Document(node);
		} else if (value instanceof IntNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((IntNode) value).intValue());
			return new Document(node);
		} else if (value instanceof ShortNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((ShortNode) value).shortValue());
			return new Document(node);
		} else if (value instanceof LongNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((LongNode) value).longValue());
			return new Document(node);
		} else if (value instanceof FloatNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((FloatNode) value).floatValue());
			return new Document(node);
		} else if (value instanceof DoubleNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((DoubleNode) value).doubleValue());
			return new Document(node);
		} else if (value instanceof BooleanNode) {
			ObjectNode node = OBJECT_MAPPER.createObjectNode();
			node.put(key, ((BooleanNode) value).booleanValue());
			return new Document(node);
		} else if (value instanceof POJONode) { // Can come as POJO, e.g.,
												// POJONode
			Object pojoValue = ((POJONode) value).getPojo();
			if (pojoValue instanceof ObjectNode) {
				return new Document((ObjectNode) pojoValue);
			} else if (pojoValue instanceof ArrayNode) {
				return new Document((ArrayNode) pojoValue);
			} else {
				// A POJO holding a scalar gives null here, not a one-key document.
				return null;
			}
		} else if (value instanceof Document) {
			return (Document) value;
		}
		return null;
	}

	/**
	 * Compares documents by a dotted field; a leading "-" sorts descending.
	 */
	public static class DocumentComparator implements Comparator<Document> {

		private final String sortField;
		private final int order;
		/**
		 * This is always false, so strings are compared after lowercasing.
		 */
		private final boolean caseSensitive = false;

		public DocumentComparator(final String sortField) {
			// For example, "-price" sorts on "price" in descending order. Dotted keys reach nested
			// fields.
			if (sortField.startsWith("-")) {
				this.sortField = sortField.substring(1);
				this.order = -1;
			} else {
				this.sortField = sortField;
				this.order = 1;
			}
		}

		/**
		 * Compare two documents.
		 * 
		 * @param o1
		 *            First document
		 * @param o2
		 *            Second document
		 * @return Return zero if 0 and 1 are equal, -1 if o1 before o2, or +1
		 *         if o1 after o2.
		 */
		@Override
		public int compare(final Document o1, final Document o2) {
			Object value1 = null;
			Object value2 = null;
			int result;

			// A missing field, a JSON null and a path error all count as null.
			try {
				value1 = o1.getNested(this.sortField);
			} catch (Exception e) {
				// Ignore error if unable to extract field.
			}
			try {
				value2 = o2.getNested(this.sortField);
			} catch (Exception e) {
				// Ignore error if unable to extract field.
			}

			if (value1 == null && value2 == null) {
				result = 0;
			} else if (value1 == null) { // Value2 must not be null.
				// Nulls sort first in ascending order and last in descending order, because the
				// result is multiplied by order.
				result = -1;
			} else if (value2 == null) { // Value1 must not be null.
				result = +1;
			} else if (!value1.getClass().equals(value2.getClass())) { // Different
																		// types.
				if ((value1 instanceof Number) && (value2 instanceof Number)) {
					// Mixed numeric types are compared by value, so Integer 2 equals Double 2.0. A
					// NaN or infinite double makes this constructor throw NumberFormatException.
					BigDecimal number1 = new BigDecimal(value1.toString());
					BigDecimal number2 = new BigDecimal(value2.toString());
					result = number1.compareTo(number2);
				} else {
					// Any other type mix throws, and the exception propagates out of a sort.
					throw new RuntimeException(
							"Comparing objects of different types");
				}
			} else if (value1 instanceof String) { // Same type Strings.
				if (this.caseSensitive) {
					result = ((String) value1).compareTo((String) value2);
				} else {
					result = ((String) value1).toLowerCase().compareTo(
							((String) value2).toLowerCase());
				}
			} else { // Same comparable type, not string.
				if (value1 instanceof Comparable) {
					@SuppressWarnings({ "unchecked", "rawtypes" })
					Comparable comparable = (Comparable) value1;
					result = comparable.compareTo(value2);
				} else {
					// Object and array values come back as Documents, which are not Comparable, so
					// sorting on them throws.
					throw new RuntimeException(
							"Object does not implement Comparable");
				}
			}
			return result * this.order;
		}
	}
}
