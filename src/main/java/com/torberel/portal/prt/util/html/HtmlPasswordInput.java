package com.torberel.portal.prt.util.html;

/**
 * <B>Plugin Runtime (internal):</B><br>
 * This is an Input of type Password.<br>
 * <br>
  */
public class HtmlPasswordInput extends HtmlTextInput {

    public HtmlPasswordInput() {
        setType(InputType.PASSWORD);
    }

    /**
     * Constructor. <br>
     * @param name The name to be given to the input element
     * @param classId The classid to be applied to the input element
     * 
     */
    public HtmlPasswordInput(String name, String classId) {
        // Passes a null value so the password field starts out empty.
        super(name, null, classId);
        // The password type is set after the superclass constructor, which overrides the type it
        // set.
        setType(InputType.PASSWORD);
    }

}
