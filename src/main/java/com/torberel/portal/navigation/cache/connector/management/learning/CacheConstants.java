/*
 * Collects string constants for cache learning: the attribute names read from navigation nodes,
 * the PCD folder path and data name, and the property ids under which learning settings and
 * learned lists are stored. Each value is the literal name used as a key, so editing a value
 * changes which stored entry it refers to, while renaming the Java constant does not.
 */
package com.torberel.portal.navigation.cache.connector.management.learning;

/*
        The file contains a compilation of constants used in context of CACHE LEARNING
        Constants includes:
        1. navigation node attribute names
        2. PCD properties names
        */
public class CacheConstants {

    //
    //navigation node attribute names
    //
    public static final String NAVIGATION_NODE_IS_LAUNCHABLE = "com.sap.portal.navigation.node.isLaunchable";
    /**
     * Most attribute names here share the "com.sap.portal.navigation" prefix, some with a further
     * ".node" segment and some without, so each value must be copied exactly rather than derived
     * from a common prefix.
     */
    public static final String NAVIGATION_NODE_LAUNCH_URL = "com.sap.portal.navigation.node.launchURL";
    public static final String NAVIGATION_NODE_SHOW_ADD_TO_FAVORITES = "com.sap.portal.navigation.ShowAddToFavorites";
    public static final String NAVIGATION_NODE_WINDOW_NAME = "com.sap.portal.navigation.node.windowName";
    public static final String NAVIGATION_NODE_EXT_WINDOW_HEIGHT = "com.sap.portal.navigation.node.extWindowHeight";
    public static final String NAVIGATION_NODE_EXT_WINDOW_WIDTH = "com.sap.portal.navigation.node.extWindowWidth";
    /**
     * This one uses the "com.torberel" prefix and must stay as written to match the stored key.
     */
    public static final String NAVIGATION_NODE_WIN_FEATURES = "com.torberel.portal.navigation.WinFeatures";
    public static final String NAVIGATION_NODE_SORT_PRIORITY = "com.sap.portal.navigation.node.sortPriority";
    public static final String NAVIGATION_NODE_VISUALIZATION_TYPE = "com.sap.portal.navigation.node.visualizationType";
    public static final String NAVIGATION_NODE_DRAG_RELATE = "com.sap.portal.navigation.node.DragRelate";
    public static final String NAVIGATION_NODE_IS_MERGIBLE = "com.sap.portal.navigation.node.isMergible";
    public static final String NAVIGATION_NODE_MERGE_ID = "com.sap.portal.navigation.node.mergeID";
    public static final String NAVIGATION_NODE_JSCRIPT = "com.sap.portal.navigation.node.jScript";
    public static final String NAVIGATION_NODE_JSCRIPT_ID = "com.sap.portal.navigation.node.jScriptID";
    public static final String NAVIGATION_NODE_PRT_EVENT = "com.sap.portal.navigation.node.prtEvent";
    public static final String NAVIGATION_NODE_TITLE = "com.sap.portal.navigation.node.Title";
    public static final String NAVIGATION_NODE_DESCRIPTION = "com.sap.portal.navigation.node.Description";
    public static final String NAVIGATION_NODE_EXTERNAL_CONNECTOR_KEY ="com.sap.portal.navigation.externalConnectorKey";
    /**
     * This value has no package-style prefix at all, unlike the other attribute names in this
     * group.
     */
    public static final String NAVIGATION_NODE_ATTRIBUTE_INVISIBLE = "navigation.attributes.invisible";

    public static final String NAVIGATION_NODE_MERGE_PRIORITY = "com.sap.portal.navigation.MergePriority";
    public static final String NAVIGATION_NODE_SHOW_TYPE = "com.sap.portal.navigation.node.showType";

    /**
     * The path ends with a slash, so a name such as cacheData can be appended directly to form a
     * child path.
     */
    public static final String navigationHiddenFolder = "pcd:com.sap.portal.system/navigation/";
    public static final String cacheData = "CacheData";

    //PCD related constants
    public static final String listOfLoadedDataPCDPropertyID = "NavNodePropertiesList";
    public static final String localesListPCDPropertyID = "LocalesList";
    /**
     * The enabled flag and the three timing settings that follow are separate ids; the timing
     * values are named in days and minutes, so any code reading them must apply those units.
     */
    public static final String LearningEnabledProfilePropertyId = "LearningEnabled";
    public static final String LearningDurationInDays = "LearningDurationInDays";
    public static final String LearningSleepTimeInDays = "LearningSleepTimeInDays)";
    public static final String UpdatePCDInMinutes = "UpdatePCDInMinutes";


    //PCD property related properties
    public static final String cachePropertiesMapPCDPropertyId = "cachePropertiesMap";

}
