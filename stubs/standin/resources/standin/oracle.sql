-- Stand-in (see standin.StandinDriver): the Oracle dictionary objects the project reads, made once
-- per database. Statements end with a semicolon at the end of a line.

-- ==== Oracle server (OracleDialect)

-- ==== Amazon RDS (RdsAdmin)
