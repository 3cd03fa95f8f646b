declare
  v_schemas   varchar2(32767) := ?;
  v_dumpfile  varchar2(4000)  := ?;
  v_filesize  varchar2(100)   := ?;
  v_logfile   varchar2(4000)  := ?;
  v_directory varchar2(128)   := ?;
  v_job_name  varchar2(128)   := ?;
  v_parallel  number          := ?;
  v_wait      varchar2(10)    := ?;
  v_link      varchar2(128)   := ?;
  v_flashback varchar2(10)    := ?;
  handle      number;
  v_state     varchar2(30);
begin
  -- Empty strings arrive as NULL: no link means a local export.
  if v_link is not null then
    handle := dbms_datapump.open(operation => 'EXPORT', job_mode => 'SCHEMA',
                                 remote_link => v_link, job_name => v_job_name);
  else
    handle := dbms_datapump.open(operation => 'EXPORT', job_mode => 'SCHEMA',
                                 job_name => v_job_name);
  end if;

  -- A NULL file size leaves the dump files unlimited.
  dbms_datapump.add_file(handle, v_dumpfile, v_directory, v_filesize,
                         dbms_datapump.ku$_file_type_dump_file);
  dbms_datapump.add_file(handle, v_logfile, v_directory,
                         filetype => dbms_datapump.ku$_file_type_log_file);

  -- v_schemas is a quoted list such as 'A','B'.
  if v_schemas is not null then
    dbms_datapump.metadata_filter(handle, 'SCHEMA_EXPR', 'IN (' || v_schemas || ')');
  end if;

  if v_parallel > 1 then
    dbms_datapump.set_parallel(handle, v_parallel);
  end if;

  -- Consistent export as of the job start.
  if v_flashback = 'yes' then
    dbms_datapump.set_parameter(handle, 'FLASHBACK_TIME', 'SYSTIMESTAMP');
  end if;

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
