declare
  v_source_dir  varchar2(128)  := ?;
  v_source_file varchar2(4000) := ?;
  v_dest_dir    varchar2(128)  := ?;
  v_dest_file   varchar2(4000) := ?;
  v_link        varchar2(128)  := ?;
begin
  -- Copies a local file to a directory of the database behind the link.
  dbms_file_transfer.put_file(
    source_directory_object      => v_source_dir,
    source_file_name             => v_source_file,
    destination_directory_object => v_dest_dir,
    destination_file_name        => v_dest_file,
    destination_database         => v_link);
end;
