declare
  v_directory varchar2(128)  := ?;
  v_file      varchar2(4000) := ?;
begin
  utl_file.fremove(v_directory, v_file);
end;
