/*
 * Stand-in for the Realm database (io.realm), whose Android library needs native code
 * that does not load here. A small working store: the records of each RealmObject class
 * are kept as JSON in the app's files folder and written on each commitTransaction,
 * so they outlast the app. Only the members that the app calls.
 */
package io.realm;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Realm {
    private final File file;
    private final List<RealmObject> objects = new ArrayList<RealmObject>();

    private Realm(File file) {
        this.file = file;
    }

    /**
     * Each call builds a new instance that reads the file, so two instances do not share records,
     * and a commit from either one rewrites the file with only its own list. Realm's instances of
     * one file all see the same data.
     */
    public static Realm getInstance(Context context) {
        Realm realm = new Realm(new File(context.getFilesDir(), "default.realm"));
        realm.load();
        return realm;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        List<E> found = new ArrayList<E>();
        for (RealmObject object : objects) {
            if (object.getClass() == clazz) {
                found.add(clazz.cast(object));
            }
        }
        return new RealmQuery<E>(found);
    }

    public void beginTransaction() {
    }

    /** Each instance reads the file when it is got and writes it on commit: nothing stays open. */
    public void close() {
    }

    public void commitTransaction() {
        JSONObject all = new JSONObject();
        try {
            for (RealmObject object : objects) {
                JSONObject record = new JSONObject();
                for (Field field : fields(object.getClass())) {
                    record.put(field.getName(), field.get(object));
                }
                String name = object.getClass().getName();
                if (!all.has(name)) {
                    all.put(name, new JSONArray());
                }
                all.getJSONArray(name).put(record);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(all.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IllegalAccessException | IOException e) {
            throw new IllegalStateException("Realm: could not write " + file, e);
        }
    }

    /**
     * Keeps and returns the very object passed in, with no check for an open transaction. Realm
     * throws when written to outside a transaction and returns a managed copy, leaving the object
     * passed in unmanaged.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        object.realm = this;
        objects.add(object);
        return object;
    }

    void remove(RealmObject object) {
        objects.remove(object);
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONArray names = all.names();
            for (int i = 0; names != null && i < names.length(); i++) {
                Class<?> clazz = Class.forName(names.getString(i));
                JSONArray records = all.getJSONArray(names.getString(i));
                for (int k = 0; k < records.length(); k++) {
                    JSONObject record = records.getJSONObject(k);
                    RealmObject object = (RealmObject) clazz.getDeclaredConstructor().newInstance();
                    for (Field field : fields(clazz)) {
                        if (record.has(field.getName())) {
                            Object value = record.get(field.getName());
                            field.set(object, field.getType() == long.class ? ((Number) value).longValue() : value);
                        }
                    }
                    copyToRealm(object);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Realm: could not read " + file, e);
        }
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Object valueOf(RealmObject object, String fieldName) {
        try {
            Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalArgumentException("Realm: no field " + fieldName + " in " + object.getClass().getName(), e);
        }
    }
}
