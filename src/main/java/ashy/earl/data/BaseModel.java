/*
 * Maps the annotated fields of model subclasses to and from JSON by reflection. One private parse
 * serves both inputs: server JSON is keyed by apiField where it is set, and local JSON is keyed by
 * field name, the same keys toJson writes, so parseFromJson reads back what toJson produced.
 * Nested models and lists recurse through newInstance and parseList, so every model class needs a
 * no-argument constructor. A parcel holds the class name followed by the JSON text, and CREATOR
 * must read them back in that order.
 */
package ashy.earl.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the data models. Fields marked with {@link ModelField} are read from server JSON (key
 * apiField, else the field name) and kept as JSON under their own field names. Supported field
 * types: String, int, long, float, boolean, a nested model and a List of models (an ArrayList).
 * Unmarked fields are skipped; missing or null keys leave the field as it is. Server values are
 * read leniently: numbers may come as strings and booleans as 0/1 or "true".
 * <p>
 * Models are Parcelable through their JSON form, so subclasses need no CREATOR of their own: the
 * inherited {@link #CREATOR} rebuilds the written class.
 */
public abstract class BaseModel implements Parcelable {

    /**
     * Runtime retention is required because modelFields and parse look the annotation up by
     * reflection while the app runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface ModelField {
        /**
         * Empty means the field name is the key; this value is consulted only when parsing server
         * JSON, never when writing or reading local JSON.
         */
        String apiField() default "";
    }

    public void parseFromApi(JSONObject json) {
        parse(json, true);
    }

    public void parseFromJson(JSONObject json) {
        parse(json, false);
    }

    /**
     * Null fields are left out, so a later parseFromJson keeps that field's default. Every List
     * element is cast to BaseModel, so a list field may hold only models.
     */
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        try {
            for (Field field : modelFields(getClass())) {
                // Primitive fields come back boxed, and private fields are readable because
                // modelFields made them accessible.
                final Object value = field.get(this);
                if (value instanceof BaseModel) {
                    json.put(field.getName(), ((BaseModel) value).toJson());
                } else if (value instanceof List) {
                    final JSONArray array = new JSONArray();
                    for (Object item : (List<?>) value) {
                        array.put(((BaseModel) item).toJson());
                    }
                    json.put(field.getName(), array);
                } else if (value != null) {
                    json.put(field.getName(), value);
                }
            }
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /**
     * The instance comes from the no-argument constructor, which may be private, and is then
     * filled from server keys.
     */
    public static <T extends BaseModel> T parseFromApi(JSONObject json, Class<T> cls) {
        final T model = newInstance(cls);
        ((BaseModel) model).parse(json, true);
        return model;
    }

    public static <T extends BaseModel> ArrayList<T> parseListFromApi(JSONArray array, Class<T> cls) {
        return parseList(array, cls, true);
    }

    public static <T extends BaseModel> ArrayList<T> parseListFromJson(JSONArray array, Class<T> cls) {
        return parseList(array, cls, false);
    }

    /**
     * Entries that are not JSON objects are skipped, so the list can be shorter than the array:
     * [{...}, 5, null, {...}] yields two models.
     */
    private static <T extends BaseModel> ArrayList<T> parseList(JSONArray array, Class<T> cls,
            boolean api) {
        final int size = array.length();
        final ArrayList<T> list = new ArrayList<T>(size);
        for (int i = 0; i < size; i++) {
            final JSONObject json = array.optJSONObject(i);
            if (json != null) {
                final T model = newInstance(cls);
                ((BaseModel) model).parse(json, api);
                list.add(model);
            }
        }
        return list;
    }

    /**
     * Only keys that are present and not JSON null overwrite a field; all other fields keep their
     * current values, so parsing into an existing model merges into it. Field types other than the
     * handled ones are skipped without error.
     */
    private void parse(JSONObject json, boolean api) {
        try {
            for (Field field : modelFields(getClass())) {
                String key = field.getName();
                if (api) {
                    // The annotation is never null here, because modelFields returns only
                    // annotated fields.
                    final String apiField = field.getAnnotation(ModelField.class).apiField();
                    if (apiField.length() > 0) {
                        key = apiField;
                    }
                }
                final Object value = json.opt(key);
                // JSONObject.NULL stands for a JSON null; skipping it leaves the field as it was
                // rather than writing the text "null".
                if (value == null || value == JSONObject.NULL) {
                    continue;
                }

                final Class<?> type = field.getType();
                if (type == String.class) {
                    // Any value is turned into text, so a number 12 becomes "12" and a nested
                    // object becomes its JSON text.
                    field.set(this, value.toString());
                } else if (type == boolean.class) {
                    field.setBoolean(this, toBoolean(value));
                } else if (type == int.class || type == long.class || type == float.class) {
                    // Unparseable text leaves the field unchanged. For "3.7" into an int,
                    // Long.valueOf fails, Double.valueOf gives 3.7, and intValue truncates it to
                    // 3.
                    final Number number = toNumber(value);
                    if (number == null) {
                        continue;
                    }
                    if (type == int.class) {
                        field.setInt(this, number.intValue());
                    } else if (type == long.class) {
                        field.setLong(this, number.longValue());
                    } else {
                        field.setFloat(this, number.floatValue());
                    }
                } else if (BaseModel.class.isAssignableFrom(type)) {
                    // A nested model is always built fresh, so its old values are not merged; a
                    // value that is not an object leaves the field alone.
                    if (value instanceof JSONObject) {
                        final BaseModel model = newInstance(type.asSubclass(BaseModel.class));
                        model.parse((JSONObject) value, api);
                        field.set(this, model);
                    }
                } else if (List.class.isAssignableFrom(type)) {
                    if (value instanceof JSONArray) {
                        // The element class comes from the field's generic declaration, so the
                        // field must be declared as List of a concrete model class. The field then
                        // receives a new ArrayList.
                        final Class<?> itemType = (Class<?>) ((ParameterizedType) field
                                .getGenericType()).getActualTypeArguments()[0];
                        field.set(this, parseList((JSONArray) value,
                                itemType.asSubclass(BaseModel.class), api));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Walks from the runtime class up to BaseModel, subclass fields first, and does this on every
     * call without caching. It only ends for subclasses of BaseModel, which is all it is ever
     * given.
     */
    private static List<Field> modelFields(Class<?> cls) {
        final List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = cls; c != BaseModel.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(ModelField.class)
                        && !Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Order of attempts: a Number is returned as is, a Boolean becomes 1 or 0, and trimmed text is
     * tried first as a long, then as a double. So " 42 " gives 42L, "1e3" gives 1000.0, and "abc"
     * gives null.
     */
    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        final String s = value.toString().trim();
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            /* not a whole number */
        }
        try {
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * "TRUE" gives true; "false" fails toNumber and gives false; "0" gives false; "2" and 0.5 give
     * true.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(value.toString().trim())) {
            return true;
        }
        final Number number = toNumber(value);
        return number != null && number.doubleValue() != 0;
    }

    /**
     * Abstract classes and classes without a no-argument constructor end in IllegalStateException
     * naming the class.
     */
    private static <T extends BaseModel> T newInstance(Class<T> cls) {
        try {
            final Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't create " + cls, e);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The class name goes first because createFromParcel needs it to choose the class before
        // reading the JSON.
        dest.writeString(getClass().getName());
        // Only annotated fields survive the parcel round trip; all other state is lost.
        dest.writeString(toJson().toString());
    }

    /**
     * Found by Parcel for every subclass (getField sees inherited public fields). It reads back the
     * class name and JSON written by {@link #writeToParcel(Parcel, int)}.
     */
    public static final Parcelable.Creator<BaseModel> CREATOR =
            new Parcelable.ClassLoaderCreator<BaseModel>() {

        @Override
        public BaseModel createFromParcel(Parcel source, ClassLoader loader) {
            if (loader == null) {
                // Without a loader, the one that loaded BaseModel is used to resolve the class
                // name.
                loader = BaseModel.class.getClassLoader();
            }
            try {
                final Class<? extends BaseModel> cls = Class.forName(source.readString(), true,
                        loader).asSubclass(BaseModel.class);
                final BaseModel model = newInstance(cls);
                // parseFromJson is used here because toJson wrote field names, not apiField keys.
                model.parseFromJson(new JSONObject(source.readString()));
                return model;
            } catch (ClassNotFoundException | JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public BaseModel createFromParcel(Parcel source) {
            return createFromParcel(source, null);
        }

        @Override
        public BaseModel[] newArray(int size) {
            return new BaseModel[size];
        }
    };
}
