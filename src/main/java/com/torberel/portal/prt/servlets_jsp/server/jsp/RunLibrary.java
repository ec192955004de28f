package com.torberel.portal.prt.servlets_jsp.server.jsp;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.servlet.ServletRequest;

/**
 * Helpers that fill bean properties from servlet request parameters.
 */
public class RunLibrary {
	//platform specific separator.    
    static String sepF = File.separator;
	//platform specific separator as char.
    static char sep = File.separator.charAt(0);


  /**
   Converts from String to an object of the requested class. Supported are the
   wrapper and primitive types, String and File.
   @param st Input String
   @param cat Requested Java Class of result Object
   @return the converted object, or null if the class is not supported or the conversion fails
  */
  public static Object convert(String st, Class cat) {
    try {
      // A missing value is read as false for booleans and yields null for every other target type.
      if (st == null) {
        if (!(cat.equals(new Boolean("").getClass()) || cat.equals(boolean.class)))
          return null;
        st = "false";
      }

      // Only "on" or "true", in any case, converts to true; any other value becomes false.
      if (cat.equals(new Boolean("").getClass()) || cat.equals(boolean.class)) {
        if (st.equalsIgnoreCase("on") || st.equalsIgnoreCase("true"))
          st = "true";
        else
          st = "false";
        return new Boolean(st);
      }
      else if (cat.equals(new Byte("0").getClass()) || cat.equals(byte.class)) {
        return new Byte(st);
      }
      else if (cat.equals(new Character(' ').getClass()) || cat.equals(char.class)) {
        // An empty string yields null. Longer strings keep only their first character, so "xyz"
        // gives 'x'.
        if (st.length() > 0)
          return new Character(st.charAt(0));
        else
          return null;
      }
      else if (cat.equals(new Short("0").getClass()) || cat.equals(short.class)) {
        return new Short(st);
      }
      else if (cat.equals(new Integer("0").getClass()) || cat.equals(int.class)) {
        return new Integer(st);
      }
      else if (cat.equals(new Float("0").getClass()) || cat.equals(float.class)) {
        return new Float(st);
      }
      else if (cat.equals(new Long("0").getClass()) || cat.equals(long.class)) {
        return new Long(st);
      }
      else if (cat.equals(new Double("0").getClass()) || cat.equals(double.class)) {
        return new Double(st);
      }
      else if (cat.equals(new String().getClass())) {
        return st;
      }
      else if (cat.equals(new File("").getClass())) {
        return new File(st);
      }
    }
    catch (Exception e) {
      // Parse failures end here and give null, for example "12a" for an int or "300" for a byte.
      return null;
    }
    return null;
  }

  /**
   Uses the request parameters to init a given Obj by a possible matching
   set function. So if the <code>obj</code> has a f(Sub) method where Sub can be made
   by casting from a String, then a Sub is made and the f method invoked.
   Implicitly conversion from String is supported for standard Java classes
   only...
   @param obj Obj to be "init by params"-ed
   @param req Request whose parameters are passed into <code>obj</code>
  */

  public static void introspect(Object obj, ServletRequest req) {
    String name;
    String value;
    Enumeration enumeration = req.getParameterNames();

    while (enumeration.hasMoreElements()) {
      name = (String) enumeration.nextElement();
      value = req.getParameter(name);
      // Empty or absent values are skipped, so they never reach a setter.
      if ((value == null) || value.equals("")) {
        continue;
      }
      introspecthelper(obj, name, value, req);
    }
  }


  /**
   * Sets the bean property whose name matches the parameter, ignoring case. Any failure is
   * swallowed, so the caller never sees an error.
   */
  public static void introspecthelper(Object obj, String name, String value, ServletRequest req) {
    // catch any error in every case to handle File exceptions etc.
    try {
      Method wr = null;
      Class para = null;
      BeanInfo bean;

      bean = Introspector.getBeanInfo(obj.getClass());
      if (bean != null) {
        PropertyDescriptor[] props = bean.getPropertyDescriptors();
        for (int i = 0; i < props.length; i++) {
          // The first property that matches case-insensitively wins.
          if (props[i].getName().equalsIgnoreCase(name)) {
            wr = props[i].getWriteMethod();
            para = props[i].getPropertyType();
            break;
          }
        }
      }

      // No matching property, or a read-only one without a write method, leaves the bean
      // unchanged.
      if (wr == null)
        return;

      if (!para.isArray()) {
        // A null result means an unsupported type or bad input, and the setter is then not called.
        Object prop = convert(value, para);
        if (prop != null)
          wr.invoke(obj, new Object[]{prop});
      }
      else {
        Class component = para.getComponentType();
        // Only String[] properties are filled. Arrays of any other component type are left
        // untouched.
        if (!(component.equals(new String().getClass())))
          return;

        // All values of the parameter are passed, not only the single value handed in.
        String[] contents = req.getParameterValues(name);
        wr.invoke(obj, new Object[]{contents});
      }
    }
    catch (Exception e) {
    }
  }


}
