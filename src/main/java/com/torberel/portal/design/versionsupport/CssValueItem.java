/*
 * Abstract CSS value part reporting its kind, FIXED or VARIABLE, through getType.
 */
package com.torberel.portal.design.versionsupport;

abstract class CssValueItem
{
   public static final int FIXED = 1;
   public static final int VARIABLE = 2;
   
   abstract int getType();   
}
