package app.cymevio.listing;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Thin wrapper over one private SharedPreferences file. The runtime class of the argument decides
 * which typed getter or setter is used.
 */
public class PrefsHelper {
   public String prefName = null;
   public SharedPreferences prefs = null;
   
   public PrefsHelper(Context ctx, String name) {
      this.prefName = name;
      this.prefs = ctx.getSharedPreferences(prefName, Context.MODE_PRIVATE);
   }
   
   /**
    * The default's class picks the getter, so it must match the stored type. A null default, or
    * one of another class such as Double, returns null.
    */
   public Object get(String key, Object defaultValue) {
      Object re = null;
      if(defaultValue instanceof String)
         re = prefs.getString(key, (String)defaultValue);
      else if(defaultValue instanceof Integer)
         re = prefs.getInt(key, (Integer) defaultValue);
      else if(defaultValue instanceof Boolean)
         re = prefs.getBoolean(key, (Boolean) defaultValue);
      else if(defaultValue instanceof Float)
         re = prefs.getFloat(key, (Float) defaultValue);
      else if(defaultValue instanceof Long)
         re = prefs.getLong(key, (Long) defaultValue);
      return re;
   }
   
   /**
    * Only Integer, String, Float, Long and Boolean are written. Any other value, including null,
    * leaves the key untouched but still applies an empty edit.
    */
   public void put(String key, Object obj) {
      SharedPreferences.Editor editor = prefs.edit();
      if(obj instanceof Integer)
         editor.putInt(key, (Integer)obj);
      else if (obj instanceof String)
         editor.putString(key, (String) obj);
      else if(obj instanceof Float)
         editor.putFloat(key, (Float) obj);
      else if(obj instanceof Long)
         editor.putLong(key, (Long) obj);
      else if(obj instanceof Boolean)
         editor.putBoolean(key, (Boolean) obj);
      CommitCompat.applyOrCommit(editor);
   }

   // Uses Editor.apply() when it exists, otherwise falls back to commit()
   public static class CommitCompat {
      /**
       * Looked up once when the class loads. Null means only commit() is used.
       */
      public static final Method applyMethod;

      static {
         Method method = null;
         try {
            method = SharedPreferences.Editor.class.getMethod("apply");
         } catch (NoSuchMethodException e) {
            e.printStackTrace();
         }
         applyMethod = method;
      }

      /**
       * apply() writes asynchronously. If it is missing or the call fails, commit() writes
       * synchronously instead.
       */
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
         editor.commit();
      }
   }
}
