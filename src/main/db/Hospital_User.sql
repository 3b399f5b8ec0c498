-- Hospital_User.db (app asset, copied to /data/data/tw.org.fennefen.phonereg/database/ when absent).
-- REG_RECORD holds the base columns only: USERNAME, ISFIRST, REGCODE, PATNUMBER, REC_DATETIME, IDTYPE,
-- ROOMID, ROOMCODE, REGNUMBER and NOTICE are added by the ALTER TABLE statements FENNEFENActivity
-- runs after the splash (each in its own try, so a second launch's failing ALTER is ignored).
CREATE TABLE REG_RECORD (
  HOSPITAL VARCHAR(2),
  DEPTCODE VARCHAR(10),
  DEPTNAME VARCHAR(40),
  DATE VARCHAR(20),
  DOCTOR VARCHAR(40),
  DOCTORID VARCHAR(10),
  IDNAMBER VARCHAR(20),
  BIRTHDAY VARCHAR(10),
  OPDTIMEID VARCHAR(2),
  PASSWORD VARCHAR(20)
);
-- Reminder alarms: alarmsn is the alarm's request code (max(alarmsn) + 1 for a new one).
CREATE TABLE Notification (
  alarmsn INT,
  hospitalID VARCHAR(2),
  regCode VARCHAR(20),
  date_notification VARCHAR(14),
  msg VARCHAR(200)
);
