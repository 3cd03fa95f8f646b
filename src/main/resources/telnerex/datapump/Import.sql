declare
  v_schemas   varchar2(32767) := ?;
  v_tables    varchar2(32767) := ?;
  v_dumpfile  varchar2(4000)  := ?;
  v_logfile   varchar2(4000)  := ?;
  v_directory varchar2(128)   := ?;
  v_job_name  varchar2(128)   := ?;
  v_parallel  number          := ?;
  v_wait      varchar2(10)    := ?;
  v_overwrite varchar2(10)    := ?;
  v_link      varchar2(128)   := ?;
  v_mode      varchar2(10)    := 'SCHEMA';
  handle      number;
  v_state     varchar2(30);
begin
  -- A table list narrows the import to those tables of the listed schemas.
  if v_tables is not null then
    v_mode := 'TABLE';
  end if;

  -- Empty strings arrive as NULL. With a link the data comes over the network
  -- and no dump file is read.
  if v_link is not null then
    handle := dbms_datapump.open(operation => 'IMPORT', job_mode => v_mode,
                                 remote_link => v_link, job_name => v_job_name);
  else
    handle := dbms_datapump.open(operation => 'IMPORT', job_mode => v_mode,
                                 job_name => v_job_name);
    dbms_datapump.add_file(handle, v_dumpfile, v_directory,
                           filetype => dbms_datapump.ku$_file_type_dump_file);
  end if;
  dbms_datapump.add_file(handle, v_logfile, v_directory,
                         filetype => dbms_datapump.ku$_file_type_log_file);

  -- Both lists are quoted, such as 'A','B'.
  if v_schemas is not null then
    dbms_datapump.metadata_filter(handle, 'SCHEMA_EXPR', 'IN (' || v_schemas || ')');
  end if;
  if v_tables is not null then
    dbms_datapump.metadata_filter(handle, 'NAME_EXPR', 'IN (' || v_tables || ')');
  end if;

  if v_overwrite = 'overwrite' then
    dbms_datapump.set_parameter(handle, 'TABLE_EXISTS_ACTION', 'REPLACE');
  end if;

  if v_parallel > 1 then
    dbms_datapump.set_parallel(handle, v_parallel);
  end if;

  -- Tablespace remaps are inserted after the tag below; as read, the tag is only a comment.
  -- java_add_code_here

  dbms_datapump.start_job(handle);

  if v_wait = 'wait' then
    dbms_datapump.wait_for_job(handle, v_state);
    dbms_output.put_line('Job ' || v_job_name || ' ended in state ' || v_state);
  else
    dbms_datapump.detach(handle);
  end if;
exception
  when others then
    -- Detaching a job that never started removes it, so the job name can be used again.
    if handle is not null then
      begin dbms_datapump.detach(handle); exception when others then null; end;
    end if;
    raise;
end;
