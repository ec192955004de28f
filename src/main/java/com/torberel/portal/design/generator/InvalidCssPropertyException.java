package com.torberel.portal.design.generator;

/**
 * Represents an invalid value for a css property.
 */

class InvalidCssPropertyException
extends GeneratorException
{
    /**
     * Thrown for a css property value that cannot be accepted.
     */
    InvalidCssPropertyException()
    {
        super();
    }

    InvalidCssPropertyException(String message)
    {
        super(message);
    }

    InvalidCssPropertyException(String message, Exception e)
    {
        super(message,e);
    }

}
