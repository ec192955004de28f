package com.torberel.portal.pcd.pl.migration;

/**
 * Configuration data for migration process
 */
public class PcdMigrationConfig {
   

    /**
     * Old and new table names are read and written independently, so a source table can be paired
     * with a differently named target table.
     */
    private String epObjectsOld = "EP_OBJECTS";

    /**
     * The controller passes this value through the shadow table naming before use, so the default
     * is only the base name.
     */
    private String epObjectsNew = "EP_OBJECTS3";

    private String epShortStrsOld = "EP_SHORT_STRS";
    /**
     * Both defaults are the same base name; only the new one is sent through shadow table naming,
     * which is what keeps source and target apart.
     */
    private String epShortStrsNew = "EP_SHORT_STRS";

    private String epAttrNamesOld = "EP_ATTR_NAMES";
    private String epAttrNamesNew = "EP_ATTR_NAMES3";

    /**
     * Header tables keep the same old/new pairing as the other tables even though the new name is
     * declared first here.
     */
    private String epAttrHeadersNew = "EP_ATTR_HEADERS3";
    private String epAttrHeadersOld = "EP_ATTR_HEADERS";

    private String epAttrValuesNew = "EP_ATTR_VALUES3";

    private String epAttrValuesOld = "EP_ATTR_VALUES";

    /**
     * No new counterpart exists for this table and the controller never renames it, so it is used
     * under this name only.
     */
    private String epVersionInfo = "EP_VERSION_INFO";

    private String epAttrs1Old = "EP_ATTRS1";

    /**
     * The new table has a different base name from the old one rather than a "3" suffix.
     */
    private String epAttrs1New = "EP_HORIZ_ATTRS1";

    /**
     * This target has no old counterpart in this class; it is only filled from other source
     * tables.
     */
    private String epUnitAttrsNew = "EP_UNIT_ATTRS3";

    /**
     * Temporary mapping tables are also sent through shadow table naming by the controller, so
     * they sit beside the new tables.
     */
    private String epTmpIdMapping = "EP_TMP_IDMAPPING";

    /**
     * This name is kept as written; the controller passes it to shadow table naming unchanged.
     */
    private String epTmpAttrIdMapping = "EP_TMP_ATTRIDMAPPI";

    /** max length of attribute name in EP_ATTR_NAMES */
    private int attrNameShortStrLength = 105;

    /**
     * Number of objects which can be processed in one batch, inserted in one
     * mass-update
     */
    private int numObjsPerMassOperation = 10000;
    /** number of objects in "in" clause for loading attributes in one time */
    private int numObjsPerAttrSelect = 1000;

    /** size of short_str for storing unit-attr values */
    private int attrShortStrSize = 1000;

    /**
     * Numeric id handed to the migration task through its config; nothing here enforces a range.
     */
    private int progressCounterId = 1000;
    
    /**
     * Null until set; the controller always sets it, to an empty array when no URLs are
     * configured.
     */
    private String[] overrideUrls;
    /**
     * Each row holds a pair from one "a=b" entry, index 0 the left side and index 1 the right; the
     * controller sets an empty array when no pairs are configured.
     */
    private String[][] movedUrls;
    
    

    /**
	 * @return the movedUrls
	 */
	public String[][] getMovedUrls() {
		// Returns the stored array itself, so callers can change the configured pairs.
		return movedUrls;
	}

	/**
	 * @param movedUrls the movedUrls to set
	 */
	public void setMovedUrls(String[][] movedUrls) {
		// Keeps the caller's array reference; later changes to it show through this config.
		this.movedUrls = movedUrls;
	}

	/**
	 * @return the overrideUrls
	 */
	public String[] getOverrideUrls() {
		// Returns the stored array itself, not a copy.
		return overrideUrls;
	}

	/**
	 * @param overrideUrls the overrideUrls to set
	 */
	public void setOverrideUrls(String[] overrideUrls) {
		// Keeps the caller's array reference, as with moved URLs.
		this.overrideUrls = overrideUrls;
	}

	/**
     * @return Returns the epObjectsOld.
     */
    public String getEpObjectsOld() {
        return epObjectsOld;
    }

    /**
     * @param epObjectsOld
     *            The epObjectsOld to set.
     */
    public void setEpObjectsOld(String epObjectsOld) {
        this.epObjectsOld = epObjectsOld;
    }

    /**
     * @return Returns the epObjectsNew.
     */
    public String getEpObjectsNew() {
        return epObjectsNew;
    }

    /**
     * @param epObjectsNew
     *            The epObjectsNew to set.
     */
    public void setEpObjectsNew(String epObjectsNew) {
        this.epObjectsNew = epObjectsNew;
    }

    /**
     * @return Returns the epShortStrsOld.
     */
    public String getEpShortStrsOld() {
        return epShortStrsOld;
    }

    /**
     * @param epShortStrsOld
     *            The epShortStrsOld to set.
     */
    public void setEpShortStrsOld(String epShortStrsOld) {
        this.epShortStrsOld = epShortStrsOld;
    }

    /**
     * @return Returns the epShortStrsNew.
     */
    public String getEpShortStrsNew() {
        return epShortStrsNew;
    }

    /**
     * @param epShortStrsNew
     *            The epShortStrsNew to set.
     */
    public void setEpShortStrsNew(String epShortStrsNew) {
        this.epShortStrsNew = epShortStrsNew;
    }

    /**
     * @return Returns the epAttrNamesOld.
     */
    public String getEpAttrNamesOld() {
        return epAttrNamesOld;
    }

    /**
     * @param epAttrNamesOld
     *            The epAttrNamesOld to set.
     */
    public void setEpAttrNamesOld(String epAttrNamesOld) {
        this.epAttrNamesOld = epAttrNamesOld;
    }

    /**
     * @return Returns the epAttrNamesNew.
     */
    public String getEpAttrNamesNew() {
        return epAttrNamesNew;
    }

    /**
     * @param epAttrNamesNew
     *            The epAttrNamesNew to set.
     */
    public void setEpAttrNamesNew(String epAttrNamesNew) {
        this.epAttrNamesNew = epAttrNamesNew;
    }

    /**
     * @return Returns the epAttrHeadersNew.
     */
    public String getEpAttrHeadersNew() {
        return epAttrHeadersNew;
    }

    /**
     * @param epAttrHeadersNew
     *            The epAttrHeadersNew to set.
     */
    public void setEpAttrHeadersNew(String epAttrHeadersNew) {
        this.epAttrHeadersNew = epAttrHeadersNew;
    }

    /**
     * @return Returns the epAttrHeadersOld.
     */
    public String getEpAttrHeadersOld() {
        return epAttrHeadersOld;
    }

    /**
     * @param epAttrHeadersOld
     *            The epAttrHeadersOld to set.
     */
    public void setEpAttrHeadersOld(String epAttrHeadersOld) {
        this.epAttrHeadersOld = epAttrHeadersOld;
    }

    /**
     * @return Returns the epAttrValuesNew.
     */
    public String getEpAttrValuesNew() {
        return epAttrValuesNew;
    }

    /**
     * @param epAttrValuesNew
     *            The epAttrValuesNew to set.
     */
    public void setEpAttrValuesNew(String epAttrValuesNew) {
        this.epAttrValuesNew = epAttrValuesNew;
    }

    /**
     * @return Returns the epAttrValuesOld.
     */
    public String getEpAttrValuesOld() {
        return epAttrValuesOld;
    }

    /**
     * @param epAttrValuesOld
     *            The epAttrValuesOld to set.
     */
    public void setEpAttrValuesOld(String epAttrValuesOld) {
        this.epAttrValuesOld = epAttrValuesOld;
    }

    /**
     * @return Returns the epVersionInfo.
     */
    public String getEpVersionInfo() {
        return epVersionInfo;
    }

    /**
     * @param epVersionInfo
     *            The epVersionInfo to set.
     */
    public void setEpVersionInfo(String epVersionInfo) {
        this.epVersionInfo = epVersionInfo;
    }

    /**
     * @return Returns the epAttrs1Old.
     */
    public String getEpAttrs1Old() {
        return epAttrs1Old;
    }

    /**
     * @param epAttrs1Old
     *            The epAttrs1Old to set.
     */
    public void setEpAttrs1Old(String epAttrs1Old) {
        this.epAttrs1Old = epAttrs1Old;
    }

    /**
     * @return Returns the epAttrs1New.
     */
    public String getEpAttrs1New() {
        return epAttrs1New;
    }

    /**
     * @param epAttrs1New
     *            The epAttrs1New to set.
     */
    public void setEpAttrs1New(String epAttrs1New) {
        this.epAttrs1New = epAttrs1New;
    }

    /**
     * @return Returns the epTmpIdMapping.
     */
    public String getEpTmpIdMapping() {
        return epTmpIdMapping;
    }

    /**
     * @param epTmpIdMapping
     *            The epTmpIdMapping to set.
     */
    public void setEpTmpIdMapping(String epTmpIdMapping) {
        this.epTmpIdMapping = epTmpIdMapping;
    }

    /**
     * @return Returns the epTmpAttrIdMapping.
     */
    public String getEpTmpAttrIdMapping() {
        return epTmpAttrIdMapping;
    }

    /**
     * @param epTmpAttrIdMapping
     *            The epTmpAttrIdMapping to set.
     */
    public void setEpTmpAttrIdMapping(String epTmpAttrIdMapping) {
        this.epTmpAttrIdMapping = epTmpAttrIdMapping;
    }

    /**
     * @return Returns the attrNameShortStrLength.
     */
    public int getAttrNameShortStrLength() {
        return attrNameShortStrLength;
    }

    /**
     * @param attrNameShortStrLength
     *            The attrNameShortStrLength to set.
     */
    public void setAttrNameShortStrLength(int attrNameShortStrLength) {
        // Names longer than this do not fit a short string of that size; keep it in step with the
        // column it describes.
        this.attrNameShortStrLength = attrNameShortStrLength;
    }

    /**
     * @return Returns the numObjsPerMassOperation.
     */
    public int getNumObjsPerMassOperation() {
        return numObjsPerMassOperation;
    }

    /**
     * @param numObjsPerMassOperation
     *            The numObjsPerMassOperation to set.
     */
    public void setNumObjsPerMassOperation(int numObjsPerMassOperation) {
        // Larger values mean fewer, bigger batch writes and more memory per batch; zero or
        // negative is not checked here.
        this.numObjsPerMassOperation = numObjsPerMassOperation;
    }

    /**
     * @return Returns the numObjsPerAttrSelect.
     */
    public int getNumObjsPerAttrSelect() {
        return numObjsPerAttrSelect;
    }

    /**
     * @param numObjsPerAttrSelect
     *            The numObjsPerAttrSelect to set.
     */
    public void setNumObjsPerAttrSelect(int numObjsPerAttrSelect) {
        // This count becomes the size of one IN list, and many databases limit how many items such
        // a list may hold, so raising it can make the select fail.
        this.numObjsPerAttrSelect = numObjsPerAttrSelect;
    }

    /**
     * @return Returns the attrShortStrSize.
     */
    public int getAttrShortStrSize() {
        return attrShortStrSize;
    }

    /**
     * @param attrShortStrSize
     *            The attrShortStrSize to set.
     */
    public void setAttrShortStrSize(int attrShortStrSize) {
        // Values longer than this cannot go into one short string entry; this must match the
        // column size of the target table.
        this.attrShortStrSize = attrShortStrSize;
    }

    /**
     * @return Returns the progressCounterId.
     */
    public int getProgressCounterId() {
        return progressCounterId;
    }

    /**
     * @param progressCounterId
     *            The progressCounterId to set.
     */
    public void setProgressCounterId(int progressCounterId) {
        this.progressCounterId = progressCounterId;
    }
    
    /**
	 * @return the epUnitAttrsNew
	 */
	public String getEpUnitAttrsNew() {
		return epUnitAttrsNew;
	}

	/**
	 * @param epUnitAttrsNew the epUnitAttrsNew to set
	 */
	public void setEpUnitAttrsNew(String epUnitAttrsNew) {
		this.epUnitAttrsNew = epUnitAttrsNew;
	}
}
