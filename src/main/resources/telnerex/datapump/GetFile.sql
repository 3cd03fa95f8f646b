declare
  v_source_dir  varchar2(128)  := ?;
  v_source_file varchar2(4000) := ?;
  v_dest_dir    varchar2(128)  := ?;
  v_dest_file   varchar2(4000) := ?;
  v_link        varchar2(128)  := ?;
begin
  -- Copies a file of the database behind the link into a local directory.
  dbms_file_transfer.get_file(
    source_directory_object      => v_source_dir,
    source_file_name             => v_source_file,
    source_database              => v_link,
    destination_directory_object => v_dest_dir,
    destination_file_name        => v_dest_file);
end;
