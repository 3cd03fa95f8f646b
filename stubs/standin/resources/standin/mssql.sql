-- Stand-in (see standin.StandinDriver): the SQL Server catalog the project reads, made once per
-- database (MssqlDialect). Names compare as SQL Server's default collation compares them, without
-- case. Schema standin holds the stand-in's own views and records. Statements end with a semicolon
-- at the end of a line.
CREATE SCHEMA dbo;
CREATE SCHEMA sys;
CREATE SCHEMA standin;
CREATE ALIAS dbo.OBJECT_ID FOR 'standin.MssqlDialect.objectId';

-- ==== linked servers: server 0 is this server, the others lead back to it
CREATE TABLE sys.servers(server_id INT PRIMARY KEY, name VARCHAR_IGNORECASE(128) NOT NULL UNIQUE,
    product VARCHAR(128), provider VARCHAR(128), data_source VARCHAR(4000), is_linked BIT DEFAULT 1,
    is_remote_login_enabled BIT DEFAULT 1, is_rpc_out_enabled BIT DEFAULT 0, is_data_access_enabled BIT DEFAULT 1,
    is_collation_compatible BIT DEFAULT 0, uses_remote_collation BIT DEFAULT 1, collation_name VARCHAR(128),
    lazy_schema_validation BIT DEFAULT 0, is_publisher BIT DEFAULT 0, is_subscriber BIT DEFAULT 0,
    is_distributor BIT DEFAULT 0, is_remote_proc_transaction_promotion_enabled BIT DEFAULT 1,
    connect_timeout INT DEFAULT 0, query_timeout INT DEFAULT 0);
INSERT INTO sys.servers(server_id, name, product, provider, data_source, is_linked, is_data_access_enabled)
    VALUES (0, 'STANDIN', 'SQL Server', 'SQLNCLI', 'STANDIN', 0, 0);
CREATE TABLE sys.linked_logins(server_id INT NOT NULL, local_principal_id INT NOT NULL,
    uses_self_credential BIT NOT NULL, remote_name VARCHAR(128), PRIMARY KEY(server_id, local_principal_id));

-- ==== tables and views, columns with SQL Server's type names (char types keep theirs as standin domains)
CREATE VIEW standin.objects AS SELECT MOD(ORA_HASH(UPPER(TABLE_SCHEMA) || '.' || UPPER(TABLE_NAME)), 2147483647) object_id,
    CAST(TABLE_SCHEMA AS VARCHAR_IGNORECASE) schema_name, CAST(TABLE_NAME AS VARCHAR_IGNORECASE) name,
    CASE TABLE_TYPE WHEN 'VIEW' THEN 'V' ELSE 'U' END type
    FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA NOT IN ('INFORMATION_SCHEMA', 'PUBLIC', 'sys', 'standin');
CREATE VIEW sys.objects AS SELECT object_id, name, MOD(ORA_HASH(UPPER(schema_name)), 2147483647) schema_id, type,
    CASE type WHEN 'V' THEN 'VIEW' ELSE 'USER_TABLE' END type_desc FROM standin.objects;
-- INFORMATION_SCHEMA.COLUMNS as SQL Server has it (the dialect reads it here)
CREATE VIEW standin.columns AS SELECT c.TABLE_CATALOG, o.schema_name TABLE_SCHEMA, o.name TABLE_NAME,
    CAST(c.COLUMN_NAME AS VARCHAR_IGNORECASE) COLUMN_NAME, c.ORDINAL_POSITION, c.COLUMN_DEFAULT, c.IS_NULLABLE,
    CAST(COALESCE(CASE WHEN c.DOMAIN_SCHEMA = 'standin' THEN REGEXP_REPLACE(c.DOMAIN_NAME, '\(.*', '') END,
        CASE c.DATA_TYPE WHEN 'CHARACTER VARYING' THEN 'varchar' WHEN 'CHARACTER' THEN 'char' WHEN 'INTEGER' THEN 'int'
        WHEN 'BOOLEAN' THEN 'bit' WHEN 'DOUBLE PRECISION' THEN 'float' WHEN 'TIMESTAMP' THEN 'datetime'
        WHEN 'BINARY VARYING' THEN 'varbinary' WHEN 'CHARACTER LARGE OBJECT' THEN 'varchar' ELSE LOWER(c.DATA_TYPE) END)
        AS VARCHAR_IGNORECASE) DATA_TYPE,
    c.CHARACTER_MAXIMUM_LENGTH, c.NUMERIC_PRECISION, c.NUMERIC_SCALE,
    CASE WHEN c.DATA_TYPE LIKE 'CHARACTER%' THEN 'SQL_Latin1_General_CP1_CI_AS' END COLLATION_NAME
    FROM INFORMATION_SCHEMA.COLUMNS c JOIN standin.objects o ON o.schema_name = c.TABLE_SCHEMA AND o.name = c.TABLE_NAME;
CREATE VIEW sys.columns AS SELECT o.object_id, c.COLUMN_NAME name, c.ORDINAL_POSITION column_id, c.COLLATION_NAME collation_name
    FROM standin.columns c JOIN standin.objects o ON o.schema_name = c.TABLE_SCHEMA AND o.name = c.TABLE_NAME;

-- ==== indexes: clustered or not as the DDL said, else by SQL Server's defaults (MssqlDialect records
-- it; the primary key's index_name is ' ')
CREATE TABLE standin.index_kinds(schema_name VARCHAR_IGNORECASE(128), table_name VARCHAR_IGNORECASE(128),
    index_name VARCHAR_IGNORECASE(128), type_desc VARCHAR(20), PRIMARY KEY(schema_name, table_name, index_name));
CREATE VIEW sys.indexes AS SELECT o.object_id, CAST(c.CONSTRAINT_NAME AS VARCHAR_IGNORECASE) name,
    COALESCE(k.type_desc, 'CLUSTERED') type_desc, 1 is_unique, 1 is_primary_key
    FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN standin.objects o ON o.schema_name = c.TABLE_SCHEMA AND o.name = c.TABLE_NAME
    LEFT JOIN standin.index_kinds k ON k.schema_name = c.TABLE_SCHEMA AND k.table_name = c.TABLE_NAME AND k.index_name = ' '
    WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY'
    UNION ALL SELECT o.object_id, CAST(i.INDEX_NAME AS VARCHAR_IGNORECASE), COALESCE(k.type_desc, 'NONCLUSTERED'),
    CASE i.INDEX_TYPE_NAME WHEN 'UNIQUE INDEX' THEN 1 ELSE 0 END, 0
    FROM INFORMATION_SCHEMA.INDEXES i JOIN standin.objects o ON o.schema_name = i.TABLE_SCHEMA AND o.name = i.TABLE_NAME
    LEFT JOIN standin.index_kinds k ON k.schema_name = i.TABLE_SCHEMA AND k.table_name = i.TABLE_NAME AND k.index_name = i.INDEX_NAME
    WHERE NOT i.IS_GENERATED;

-- ==== DatabaseMetaData answers (MssqlDialect.metaData), names compared without case
CREATE VIEW standin.meta_tables AS SELECT schema_name TABLE_SCHEM, name TABLE_NAME,
    CASE type WHEN 'V' THEN 'VIEW' ELSE 'TABLE' END TABLE_TYPE FROM standin.objects;
CREATE VIEW standin.meta_columns AS SELECT TABLE_SCHEMA TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE TYPE_NAME,
    COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION) COLUMN_SIZE, NUMERIC_SCALE DECIMAL_DIGITS, ORDINAL_POSITION,
    IS_NULLABLE FROM standin.columns;
CREATE VIEW standin.meta_primary_keys AS SELECT CAST(k.TABLE_SCHEMA AS VARCHAR_IGNORECASE) TABLE_SCHEM,
    CAST(k.TABLE_NAME AS VARCHAR_IGNORECASE) TABLE_NAME, k.COLUMN_NAME, k.ORDINAL_POSITION KEY_SEQ, k.CONSTRAINT_NAME PK_NAME
    FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS c JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE k
    ON k.CONSTRAINT_SCHEMA = c.CONSTRAINT_SCHEMA AND k.CONSTRAINT_NAME = c.CONSTRAINT_NAME WHERE c.CONSTRAINT_TYPE = 'PRIMARY KEY';
CREATE VIEW standin.meta_imported_keys AS SELECT p.TABLE_SCHEMA PKTABLE_SCHEM, p.TABLE_NAME PKTABLE_NAME,
    p.COLUMN_NAME PKCOLUMN_NAME, CAST(f.TABLE_SCHEMA AS VARCHAR_IGNORECASE) FKTABLE_SCHEM,
    CAST(f.TABLE_NAME AS VARCHAR_IGNORECASE) FKTABLE_NAME, f.COLUMN_NAME FKCOLUMN_NAME, f.ORDINAL_POSITION KEY_SEQ,
    r.CONSTRAINT_NAME FK_NAME, r.UNIQUE_CONSTRAINT_NAME PK_NAME
    FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r
    JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE f ON f.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND f.CONSTRAINT_NAME = r.CONSTRAINT_NAME
    JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA
    AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = f.POSITION_IN_UNIQUE_CONSTRAINT;
