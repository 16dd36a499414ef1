// Stand-in for the workbench's shared utilities from the product's maker, which no registry serves.
package com.ibm.rational.test.lt.core.moeb.services.transfer.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Array;

/**
 * JSON transfer of objects on Gson. Every object value (model objects, arrays, collections) is
 * written as {"@class":"&lt;class name&gt;","@value":&lt;its JSON&gt;}, at the top level and inside
 * objects, arrays and collections, so that model objects and arrays are read back as instances of
 * the written class. Strings, numbers, booleans and enum constants are written as Gson writes them.
 */
public class JSONUtils {
	private static final String CLASS = "@class";
	private static final String VALUE = "@value";

	/** Thrown on malformed JSON, an unknown class or an object that cannot be written. */
	public static class JSONException extends Exception {
		private static final long serialVersionUID = 1L;

		public JSONException(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}

	/** Writes the object with its class name. */
	public static String toJson(Object object) throws JSONException {
		try {
			Factory factory = new Factory(JSONUtils.class.getClassLoader());
			return factory.new Typed(TypeToken.get(Object.class)).toJson(object);
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	/** Reads an object written by toJson, with the classes this class sees. */
	public static Object fromJson(String json) throws JSONException {
		return fromJson(json, JSONUtils.class.getClassLoader());
	}

	/** Reads an object written by toJson, with the classes of the given loader. */
	public static Object fromJson(String json, ClassLoader classLoader) throws JSONException {
		try {
			return new Factory(classLoader).any(JsonParser.parseString(json));
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	/** Reads an array (written by toJson, or a plain JSON array) as an array of c. */
	public static Object fromJson(String json, Class c) throws JSONException {
		try {
			Factory factory = new Factory(c.getClassLoader());
			Object read = factory.gson.getAdapter(Array.newInstance(c, 0).getClass()).fromJsonTree(JsonParser.parseString(json));
			if (read == null) {
				return null;
			}
			int length = Array.getLength(read);
			Object array = Array.newInstance(c, length);
			System.arraycopy(read, 0, array, 0, length);
			return array;
		} catch (RuntimeException e) {
			throw new JSONException(e);
		}
	}

	private static boolean isWrapped(JsonElement tree) {
		return tree.isJsonObject() && tree.getAsJsonObject().has(CLASS);
	}

	/** Gives every object type an adapter that carries the class name. */
	private static class Factory implements TypeAdapterFactory {
		private final ClassLoader loader;
		private final Gson gson;

		Factory(ClassLoader loader) {
			this.loader = loader;
			this.gson = new GsonBuilder().registerTypeAdapterFactory(this).create();
		}

		@SuppressWarnings("unchecked")
		public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
			Class<?> raw = type.getRawType();
			if (raw.isPrimitive() || Enum.class.isAssignableFrom(raw) || JsonElement.class.isAssignableFrom(raw) || raw.getName().startsWith("java.lang.")) {
				return null;
			}
			return (TypeAdapter<T>) new Typed(type);
		}

		/** Reads a value whose declared type does not fix its class. */
		Object any(JsonElement tree) {
			if (!isWrapped(tree)) {
				return gson.getAdapter(Object.class).fromJsonTree(tree);
			}
			String name = tree.getAsJsonObject().get(CLASS).getAsString();
			try {
				return body(Class.forName(name, false, loader), tree.getAsJsonObject().get(VALUE));
			} catch (ClassNotFoundException e) {
				throw new JsonParseException("Unknown class " + name, e);
			}
		}

		/** Reads the JSON of a value of class c; the elements of an Object[] are read with any. */
		private Object body(Class<?> c, JsonElement tree) {
			if (c == Object[].class) {
				JsonArray elements = tree.getAsJsonArray();
				Object[] array = new Object[elements.size()];
				for (int i = 0; i < array.length; i++) {
					array[i] = any(elements.get(i));
				}
				return array;
			}
			return gson.getDelegateAdapter(this, TypeToken.get(c)).fromJsonTree(tree);
		}

		/** Writes values with their class name; reads them back as that class. */
		class Typed extends TypeAdapter<Object> {
			private final TypeToken<?> type;

			Typed(TypeToken<?> type) {
				this.type = type;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void write(JsonWriter out, Object value) throws IOException {
				if (value == null) {
					out.nullValue();
				} else {
					out.beginObject().name(CLASS).value(value.getClass().getName()).name(VALUE);
					((TypeAdapter<Object>) gson.getDelegateAdapter(Factory.this, TypeToken.get(value.getClass()))).write(out, value);
					out.endObject();
				}
			}

			@Override
			public Object read(JsonReader in) throws IOException {
				JsonElement tree = JsonParser.parseReader(in);
				if (isWrapped(tree)) {
					return any(tree);
				}
				return gson.getDelegateAdapter(Factory.this, type).fromJsonTree(tree);
			}
		}
	}
}
