declare
  v_name varchar2(128) := ?;
begin
  execute immediate 'drop directory ' || dbms_assert.simple_sql_name(v_name);
end;
