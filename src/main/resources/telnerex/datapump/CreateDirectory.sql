declare
  v_path varchar2(4000) := ?;
  v_name varchar2(128)  := ?;
begin
  -- A directory object on a server path: plain DDL (RDS directories go through createRDSDirectory).
  execute immediate 'create or replace directory ' || dbms_assert.simple_sql_name(v_name)
                    || ' as ''' || replace(v_path, '''', '''''') || '''';
end;
