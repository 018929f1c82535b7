-- Schema of a new database: the change log and the sync log that the triggers write
CREATE TABLE DB_LOG (
    ID           BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    COMPANY_ID   BIGINT,
    FYEAR        VARCHAR(20),
    GEN_ID       BIGINT,
    TABLE_NAME   VARCHAR(128),
    LOG_KEY      INT,
    LOG_VAL      CLOB,
    CREATE_ON    BIGINT,
    CREATE_BY    BIGINT,
    STATUS       INT,
    SAVED_LOCAL  INT,
    SAVED_SERVER INT
);

CREATE TABLE SYNC_LOG (
    ID           BIGINT GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    GEN_ID       BIGINT,
    OPERATION    INT,
    TABLE_NAME   VARCHAR(128),
    DONE         INT
)
