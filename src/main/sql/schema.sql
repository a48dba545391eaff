-- The tables of one hub's database, and the rows that the field manager reads.
CREATE TABLE IF NOT EXISTS Dcstudy (
  STYIUID VARCHAR(64) NOT NULL PRIMARY KEY,
  FOLDER VARCHAR(64) NOT NULL DEFAULT '',
  SRCSTUDY VARCHAR(64),
  PNAME VARCHAR(128),
  PATID VARCHAR(64),
  MODALITY VARCHAR(16),
  STYDATE CHAR(8),
  STYDESC VARCHAR(128)
);

CREATE TABLE IF NOT EXISTS Dcobject (
  STYIUID VARCHAR(64) NOT NULL,
  SERIESUID VARCHAR(64) NOT NULL,
  SERIESNO INT,
  SERIESDESC VARCHAR(128),
  FILENAME VARCHAR(128) NOT NULL,
  IMAGENO INT,
  SOPIUID VARCHAR(64),
  FRAMES INT,
  IMGSIZE INT,
  CREATOR VARCHAR(64),
  IMGTYPE VARCHAR(64),
  PRIMARY KEY (STYIUID, FILENAME)
);

-- The report field values of a study: the plain value, its HTML, and the checksum of the value
-- that the HTML was made from.
CREATE TABLE IF NOT EXISTS Dcreport (
  STYIUID VARCHAR(64) NOT NULL,
  FIELD VARCHAR(64) NOT NULL,
  VALUE TEXT,
  HTML TEXT,
  CHECKSUM VARCHAR(64),
  PRIMARY KEY (STYIUID, FIELD)
);

-- Field code -> column of a data table; a calculated field has no column.
CREATE TABLE IF NOT EXISTS Dcfields (
  TBL VARCHAR(32) NOT NULL,
  CODE VARCHAR(8) NOT NULL,
  COL VARCHAR(32),
  CALC TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (TBL, CODE)
);

REPLACE INTO Dcfields (TBL, CODE, COL, CALC) VALUES
  ('Dcstudy', 'SYUI', 'STYIUID', 0),
  ('Dcstudy', 'FOLD', 'FOLDER', 0),
  ('Dcstudy', 'SRCS', 'SRCSTUDY', 0),
  ('Dcstudy', 'PNAM', 'PNAME', 0),
  ('Dcstudy', 'PTID', 'PATID', 0),
  ('Dcstudy', 'MODA', 'MODALITY', 0),
  ('Dcstudy', 'STDT', 'STYDATE', 0),
  ('Dcstudy', 'STDS', 'STYDESC', 0),
  ('Dcstudy', 'NOBJ', NULL, 1),
  ('Dcobject', 'SYUI', 'STYIUID', 0),
  ('Dcobject', 'SRUI', 'SERIESUID', 0),
  ('Dcobject', 'SRNM', 'SERIESNO', 0),
  ('Dcobject', 'SRDS', 'SERIESDESC', 0),
  ('Dcobject', 'FNAM', 'FILENAME', 0),
  ('Dcobject', 'IMNM', 'IMAGENO', 0),
  ('Dcobject', 'SPID', 'SOPIUID', 0),
  ('Dcobject', 'FRNO', 'FRAMES', 0),
  ('Dcobject', 'IMSZ', 'IMGSIZE', 0),
  ('Dcobject', 'CRTR', 'CREATOR', 0),
  ('Dcobject', 'IMTY', 'IMGTYPE', 0);
