declare
  v_job_name varchar2(128) := ?;
  v_owner    varchar2(128) := ?;
  v_wait     varchar2(10)  := ?;
  handle     number;
  v_state    varchar2(30);
begin
  handle := dbms_datapump.attach(job_name => v_job_name, job_owner => v_owner);
  dbms_datapump.start_job(handle);
  if v_wait = 'wait' then
    dbms_datapump.wait_for_job(handle, v_state);
    dbms_output.put_line('Job ' || v_job_name || ' ended in state ' || v_state);
  else
    dbms_datapump.detach(handle);
  end if;
exception
  when others then
    if handle is not null then
      begin dbms_datapump.detach(handle); exception when others then null; end;
    end if;
    raise;
end;
