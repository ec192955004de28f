package com.torberel.portal.pcd.pl;

/**
 * Used to read/write attribute property values.
 */
class PlAttributePropertyDescriptor
{
    private int lowestBit; // lowest significant bit
    private int numberOfBits;
    private int bitPattern = 0; // bit pattern with only responsible bits set to 1
    private int bitPatternInvers; // complement of bitPattern
    private int greatesValue = 0; // largest value that fits into numberOfBits bits

    /**
     * Covers bits lowestBit up to lowestBit+numberOfBits-1. Example: lowestBit 2, numberOfBits 3
     * gives bitPattern 0b11100 (28) and greatesValue 7.
     */
    PlAttributePropertyDescriptor(int lowestBit, int numberOfBits)
    {
        this.lowestBit = lowestBit;
        this.numberOfBits = numberOfBits;
        int bitCount = this.lowestBit;
        for (int i = 0; i < this.numberOfBits; i++)
        {
            int bitPos =
                1 << bitCount;
            bitPattern |= bitPos;
            greatesValue |= 1 << i;
            bitCount++;
        }
        // the bit pattern inverse will be necessary to reset bit (0 = false)
        bitPatternInvers = ~bitPattern;
    }

    /**
     * Sets the property bits in the given field value to 1 (true) or 0
     * (false) and returns the new field value.
     *
     * @param oldIntFieldValue
     *            field value to set the property in
     * @param propValue
     *            value to set to (true or false)
     * @return new value of the field, containing the property value
     */
    int setBoolean(int oldIntFieldValue, boolean propValue)
    {
        if (propValue)
        {
            // Sets every property bit, so with more than one bit getInt then returns greatesValue.
            return oldIntFieldValue | bitPattern;
        }
        else
        {
            return oldIntFieldValue & bitPatternInvers;
        }
    }

    /**
     * Decodes the value of this boolean property: true if any of the
     * property bits is set in the given field value.
     *
     * @param intValue
     *            The field value, with a boolean property packed into it.
     */
    boolean getBoolean(int intValue)
    {
        // Any set bit counts as true, so a multi-bit field holding a nonzero int reads as true.
        if ((intValue & bitPattern) != 0) // bit pattern has ["numberOfBits"] 1's starting at (from the right) at position ["lowestBit"]
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Stores an integer property value in the property bits of the given
     * field value. The value must lie between 0 and the largest value that
     * fits into the property bits.
     *
     * @param oldIntFieldValue
     *            value to set the property in
     * @param propValue
     *            value to set to
     * @return new value of the field, containing the property value
     */
    int setInt(int oldIntFieldValue, int propValue)
    {
        // Rejects values that would spill into neighbouring properties; with 3 bits, 8 throws.
        if ((propValue < 0) || (propValue > greatesValue))
        {
            throw new PlRuntimeException("Property value " + propValue + " is not allowed.");
        }
        else
        {
            // Clearing first stops old bits from ORing with the new value. Example: bits 2..4
            // holding 5, setting 2: 20 becomes 0, then 8.
            int ret = oldIntFieldValue & bitPatternInvers; // reset the bits where the new value should be stored
            ret |= (propValue << lowestBit); // the new value is shifted to occupy the correct bit positions
            return ret;
        }
    }

    /**
     * Decodes the value of this integer property by masking the property bits
     * and shifting them down by lowestBit.
     *
     * @param intFieldValue
     *            value that contains a significant property.
     * @return int The value that is stored in the field.
     */
    int getInt(int intFieldValue)
    {
        int ret = intFieldValue & bitPattern; // this operation yields only those bits where the significant part of the property has 1's all other bits = 0
        // Arithmetic shift; a field reaching bit 31 would yield a negative value.
        ret = ret >> lowestBit; // the relevant bits shifted down to the lowest positions of the int
        return ret;
    }
}
