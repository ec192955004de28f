package com.torberel.portal.pcd.gl.healthchecks;

public interface HealthChecksMBean
{
    /**
     * Counts the number of objects that have no parent id <=> orphaned objects
     * meaning that the object is not a sub-object of a folder/iview/levelregistry.
     * Note that it returns the number of objects in the db that are
     * not sub-objects of some other object!
     *
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
	 *
     * @return number of orphaned objects, -1 if no time consuming healthcheck was performed so far
	 *
     */
    long getCountParentlessObjects();

	/**
     * Counts the number of unit attributes that have no object <=> number of
     * object alias in the db, where the object-id field is not in the level-tree.
     *
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
	 *
     * @return number of unit-attributes
	 *
     */
    long getCountObjectlessUnitAttributes();

	/**
     * Counts the number of attribute-headers that have no object <=>
     * number of entries in the attribute database,
     * where the object-id field is not in the level-tree.
     *
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
	 *
     * @return number of orphaned attribute headers
	 */
    long getCountObjectlessAttributeHeaders();

	/**
     * Counts the number of attribute values that have no values
     * e.g string value (TL_ATTRIBUTEVALUE.VALUESTRING)
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
	 *
     * @return number of headerless attribute values
	 *
     */
    long getCountHeaderlessAttributeValues();

	/**
     * Counts the number of unit-attributes that have no header but have a value
     *
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
	 *
     * @return number of unit-attributes
	 *
     */
    long getCountNamelessAttributeNumbersFromHeaders();

	/**
     * Counts the number of unit-attributes that have value but no header
     *
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
	 *
     * @return number of unit-attributes
	 *
     */
    long getCountNamelessAttributeNumbersFromValues();

	/**
     * Counts the number of rel-attributes that have no relation
     * 1... - rel-attribute header that are TL_ATTRIBUTE*
     * 2... - rel-attribute header that have file = TL_RELATIONATTRIBUTES
     * 3... - compare in 1. and 2 whether the id is unique.
     *
	 * <br>Note that this action can be a time consuming one and it is therefore not
	 * executed everytime the health check is called with this option, but only from
	 * time to time. In the mean time the result of the last run is returned.
	 * <br> If no time consuming healthcheck was performed, so far the method returns -1
     *
     * Note that we also return 0 if there are pb when reading the DB
	 *
     * @return number of rel-attributes without relation
     *
     */
    long getCountObjectlessRelationAttributes();

	/**
	 * Returns the date+time the health checks that need to be run manually were run.
	 * If they were never run, a message saying so is returned.
	 */
	String getLastRunTime();

    /**
     * Number of objects waiting in the personalization cleanup queue, read directly on every call.
     * Returns Long.MAX_VALUE if the personalization context cannot be obtained.
     */
    long getNumberOfObjectsInPersCleanupQueue();
}
