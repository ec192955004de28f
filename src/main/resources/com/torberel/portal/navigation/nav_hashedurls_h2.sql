-- Hashed navigation URLs of HashingServicesDBHandler: the "navurl://" key (without prefix) and its URL.
CREATE TABLE IF NOT EXISTS NAV_HASHEDURLS (
  HASHEDVALUE VARCHAR(256) NOT NULL PRIMARY KEY,
  URL VARCHAR(16384) NOT NULL
);
