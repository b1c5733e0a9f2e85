/*
 * Wraps one private SharedPreferences file with type-dispatching get and put. Writes go through
 * CommitCompat, which prefers apply() and falls back to commit().
 */
package app.cymevio.listing;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PrefsHelper {
   public String prefName = null;
   public SharedPreferences prefs = null;
   
   public PrefsHelper(Context ctx, String name) {
      this.prefName = name;
      this.prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
   }
   
   public Object get(String key, Object defaultValue) {
      Object value = null;
      // The stored type is chosen from the default's runtime type: get("n", 0) reads with getInt,
      // while get("n", 0L) reads with getLong. A null default or an unsupported type returns null.
      if(defaultValue instanceof String)
         value = prefs.getString(key, (String)defaultValue);
      else if(defaultValue instanceof Integer)
         value = prefs.getInt(key, (Integer) defaultValue);
      else if(defaultValue instanceof Boolean)
         value = prefs.getBoolean(key, (Boolean) defaultValue);
      else if(defaultValue instanceof Float)
         value = prefs.getFloat(key, (Float) defaultValue);
      else if(defaultValue instanceof Long)
         value = prefs.getLong(key, (Long) defaultValue);
      return value;
   }
   
   public void put(String key, Object value) {
      SharedPreferences.Editor editor = prefs.edit();
      // A null or unsupported value adds no change, yet the editor is still applied.
      if(value instanceof Integer)
         editor.putInt(key, (Integer)value);
      else if (value instanceof String)
         editor.putString(key, (String) value);
      else if(value instanceof Float)
         editor.putFloat(key, (Float) value);
      else if(value instanceof Long)
         editor.putLong(key, (Long) value);
      else if(value instanceof Boolean)
         editor.putBoolean(key, (Boolean) value);
      CommitCompat.applyOrCommit(editor);
   }

   // Uses Editor.apply() when it exists, otherwise falls back to commit()
   public static class CommitCompat {
      public static final Method applyMethod;

      static {
         // apply() is looked up once, when the class is first loaded. If it is absent, applyMethod
         // stays null and every write uses commit().
         Method method = null;
         try {
            method = SharedPreferences.Editor.class.getMethod("apply");
         } catch (NoSuchMethodException e) {
            e.printStackTrace();
         }
         applyMethod = method;
      }

      public static void applyOrCommit(SharedPreferences.Editor editor) {
         if (applyMethod != null) {
            try {
               applyMethod.invoke(editor);
               return;
            } catch (IllegalAccessException e) {
               e.printStackTrace();
            } catch (InvocationTargetException e) {
               e.printStackTrace();
            }
         }
         // Also reached when invoking apply() by reflection throws, so the write is still
         // attempted.
         editor.commit();
      }
   }
}
