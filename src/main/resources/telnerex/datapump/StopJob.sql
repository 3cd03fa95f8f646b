declare
  v_job_name varchar2(128) := ?;
  v_owner    varchar2(128) := ?;
  v_restart  varchar2(10)  := ?;
  handle     number;
begin
  -- An empty owner is NULL, which means the current user.
  handle := dbms_datapump.attach(job_name => v_job_name, job_owner => v_owner);
  if v_restart = 'restart' then
    -- Orderly stop that keeps the master table, so the job can be restarted.
    dbms_datapump.stop_job(handle, immediate => 0, keep_master => 1);
  else
    -- Stop at once and drop the master table: the job is gone.
    dbms_datapump.stop_job(handle, immediate => 1, keep_master => 0);
  end if;
  -- stop_job detaches the handle.
end;
