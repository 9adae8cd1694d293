/*
 * Builds a dynamic proxy for the given interface that sends every call to one handler. The handler
 * derives a preference key from the method's name and arguments. It then reads or writes that key
 * in a SharedPreferences file named after the interface.
 */
package com.brisalio.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Implements a small interface over SharedPreferences named after the interface. A getter takes
 * (default, key parts...) and a setter (value, key parts...); {@code isX}, {@code x} and
 * {@code setX} read and write the entry X plus its key parts, joined with "_". Values are boolean,
 * int or long.
 */
public final class Preferences {

    private Preferences() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> iface, Context context) {
        // The file name comes from the interface's canonical name, so moving or renaming the
        // interface reads a different, empty file.
        final SharedPreferences prefs = context.getSharedPreferences(iface.getCanonicalName(), Context.MODE_PRIVATE);
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface }, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                // Only the "set" prefix makes a method a setter; every other name is treated as a
                // getter.
                boolean setter = name.startsWith("set");
                if (setter) {
                    name = name.substring(3);
                } else if (name.startsWith("is")) {
                    name = name.substring(2);
                }
                // The first letter is upper-cased, so isSound(false) and sound(false) read the
                // same key "Sound". setSound(true, 4) writes "Sound_4", and sound(false, 4) reads
                // it back.
                StringBuilder key = new StringBuilder(Character.toUpperCase(name.charAt(0)) + name.substring(1));
                for (int i = 1; i < args.length; i++) {
                    key.append('_').append(args[i]);
                }
                // args[0] is the default for a getter and the new value for a setter. Its runtime
                // type picks boolean, int or long storage, and anything else is cast to Long.
                Object value = args[0];
                if (setter) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (value instanceof Boolean) {
                        editor.putBoolean(key.toString(), (Boolean) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key.toString(), (Integer) value);
                    } else {
                        editor.putLong(key.toString(), (Long) value);
                    }
                    // apply updates memory at once and writes to disk in the background.
                    editor.apply();
                    return null;
                }
                if (value instanceof Boolean) {
                    return prefs.getBoolean(key.toString(), (Boolean) value);
                } else if (value instanceof Integer) {
                    return prefs.getInt(key.toString(), (Integer) value);
                }
                return prefs.getLong(key.toString(), (Long) value);
            }
        });
    }
}
