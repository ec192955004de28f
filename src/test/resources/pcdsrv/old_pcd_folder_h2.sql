-- Run after old_pcd_h2.sql: the plain folder pcdsrv_plain (no unit) with its own last change, and on the object page a
-- text attribute whose header holds the English text while its value row holds the text without locale.
MERGE INTO EP_OBJECTS KEY (ID) VALUES (20, -2000, 0, 'pcdsrv_plain', 0, 1, 'com.sap.portal.pcd.gl.GlContext', 0, 0);
MERGE INTO EP_ATTR_HEADERS KEY (ID, ATTR_NAME_NUM, DELTA_LINK_TYPE)
  VALUES (20, 2, 0, 0, 8, 1, 1, 1, 0, 1200000000000, NULL, NULL, NULL, NULL, NULL, NULL, NULL);
MERGE INTO EP_ATTR_HEADERS KEY (ID, ATTR_NAME_NUM, DELTA_LINK_TYPE)
  VALUES (20, 3, 0, 0, 4, 1, 1, 1, 12, NULL, NULL, NULL, 'folderauthor', NULL, NULL, NULL, NULL);
MERGE INTO EP_ATTR_NAMES KEY (ATTR_NAME_NUM) VALUES (13, 'com.torberel.pcdsrv.Title', NULL);
MERGE INTO EP_ATTR_HEADERS KEY (ID, ATTR_NAME_NUM, DELTA_LINK_TYPE)
  VALUES (11, 13, 0, 0, 6, 1, 1, 2, 5, NULL, NULL, NULL, 'Hello', NULL, 'en', NULL, NULL);
MERGE INTO EP_ATTR_VALUES KEY (ID, ATTR_NAME_NUM, DELTA_LINK_TYPE, SORT_INDEX)
  VALUES (11, 13, 0, 0, 7, NULL, NULL, NULL, 'Default', NULL, NULL, NULL);
