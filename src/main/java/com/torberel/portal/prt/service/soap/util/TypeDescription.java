/*
 * Holds the description of one field of a transferred object: its type, given either as a Class or
 * as a type-name string, plus name, attribute-or-element flag, default value, nillability,
 * qualified name, schema, array item name, list flag, namespace and simple-type flag. The two long
 * constructors share initField and differ only in how the type is given. The short constructor
 * leaves the array, list, namespace and simple-type settings at null or false, and the schema is
 * set only through setSchema.
 */
package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.service.soap.wsdl.IObjectSchema;

/**
 * 
 * Describe variables for each Field of the object send by the server /Web
 * Services Developer
 * 
 * 
 */

public class TypeDescription
{

    /**
     * When set, it takes precedence over mm_typeStringFormat in getType.
     */
    private Class mm_type = null;

    /**
     * Only the string-typed constructor fills this; getType returns it while mm_type is null.
     */
    private String mm_typeStringFormat = null;

    private String mm_name = null;

    private boolean mm_attributeType = false;

    private String mm_defaultValue = null;

    private boolean mm_nillable = false;

    private QName mm_qname = null;

    /**
     * No constructor sets the schema; it stays null until setSchema is called.
     */
    private IObjectSchema mm_schema = null;
    
    private String mm_arrayItemName = null;
    
    private boolean mm_listArray = false;
    
    private String mm_namespace = null;
    
    private boolean mm_simpleType = false;

    
    public TypeDescription(Class type, String name, boolean attributeType,
    			String defaultValue, boolean nillable, QName qname,String arrayItemName,boolean listArrayType,String namespace,boolean simpleType)
    {
        this.mm_type = type;
        initField( name, attributeType, defaultValue,  nillable,  qname, arrayItemName, listArrayType, namespace,simpleType);
    }
    
	/**
	 * Example: constructed with type "int", getType returns "int" and getTypeClass returns null.
	 */
	public TypeDescription(String type, String name, boolean attributeType,
				String defaultValue, boolean nillable, QName qname,String arrayItemName,boolean listArrayType,String namespace,boolean simpleType)
	{
	   this.mm_typeStringFormat = type;
	   initField( name, attributeType, defaultValue,  nillable,  qname, arrayItemName, listArrayType, namespace,simpleType);
	}
    
    /**
     * Leaves mm_arrayItemName, mm_namespace and mm_schema null and mm_listArray and mm_simpleType
     * false.
     */
    public TypeDescription(Class type, String name, boolean attributeType,
			String defaultValue, boolean nillable, QName qname)
	{
	this.mm_type = type;	
	this.mm_name = name;
	this.mm_attributeType = attributeType;
	this.mm_defaultValue = defaultValue;
	this.mm_nillable = nillable;
	this.mm_qname = qname;
	}
    private void initField(String name, boolean attributeType,
			String defaultValue, boolean nillable, QName qname,String arrayItemName,boolean listArrayType,String namespace,boolean simpleType)
    {
		this.mm_name = name;
		this.mm_attributeType = attributeType;
		this.mm_defaultValue = defaultValue;
		this.mm_nillable = nillable;
		this.mm_qname = qname;
		this.mm_arrayItemName=arrayItemName;
		this.mm_listArray = listArrayType;
		this.mm_namespace  = namespace;
		this.mm_simpleType = simpleType; 
    }
    
    public boolean isAttributeType()
    {
        return this.mm_attributeType;
    }

    public String getDefaultValue()
    {
        return this.mm_defaultValue;
    }

    public String getName()
    {
        return this.mm_name;
    }
    
    public String getType()
    {
       // The string form is used only while no Class is set, so a later setType with a class
       // changes the result.
       if (mm_type == null)
       {
       		return mm_typeStringFormat;
       }
       return XMLValueEncoder.cleanNameClass(mm_type, false);
    }
    
    public Class getTypeClass()
    {
        return this.mm_type;
    }

    public void setAttributeType(boolean b)
    {
        this.mm_attributeType = b;
    }

    public void setDefaultValue(String string)
    {
        this.mm_defaultValue = string;
    }

    public void setName(String string)
    {
        this.mm_name = string;
    }

    /**
     * Passing null makes getType fall back to the type string, if one was given.
     */
    public void setType(Class type)
    {
        this.mm_type = type;
    }

    public boolean isNillable()
    {
        return this.mm_nillable;
    }

    public QName getQname()
    {
        return this.mm_qname;
    }

    public void setNillable(boolean b)
    {
        this.mm_nillable = b;
    }

    public void setQname(QName qname)
    {
        this.mm_qname = qname;
    }

    public IObjectSchema getSchema()
    {
        return mm_schema;
    }

    public void setSchema(IObjectSchema schema)
    {
        this.mm_schema = schema;
    }

	public String getArrayItemName() {
		return mm_arrayItemName;
	}
	
	public void setArrayItemName(String arrayItemName) {
		this.mm_arrayItemName = arrayItemName;
	}
	
	public boolean isListArray() {
		return mm_listArray;
	}
	
	public void setListArray(boolean listArray) {
		this.mm_listArray = listArray;
	}

	public String getBaseNamespace() {
		return mm_namespace;
	}

	public void setBaseNamespace(String baseNamespace) {
		this.mm_namespace = baseNamespace;
	}
	public boolean isSimpleType() {
		return mm_simpleType;
	}
	
	public void setSimpleType(boolean simpleType) {
		this.mm_simpleType = simpleType;
	}
}
