package com.torberel.portal.css.stylesheet.serializer;

/**
 * Creates the serializers that write stylesheets as CSS text.
 */
public class StyleSheetSerializerFactory {

	/**
	 * Returns the default serializer, which writes indented CSS.
	 */
	public ICSSSerializer getNewStyleSheetSerializer() {
		return new CSSSerializer();
	}

	/**
	 * Returns a new instance of the named ICSSSerializer class.
	 */
	public ICSSSerializer getNewStyleSheetSerializer(String className) {
		try {
			// The class needs a public no-argument constructor. Any failure here, including a
			// class of the wrong type, is rethrown as SerializerException.
			return (ICSSSerializer) Class.forName(className).newInstance();
		} catch (Exception ex) {
			throw new SerializerException("Unable to instantiate css serializer \"" + className + "\".", ex);
		}
	}
}
