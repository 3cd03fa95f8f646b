package telnerex.rman;

import archive.Config;
import archive.Controller;

import telnerex.datapump.DataPump;

import dao.DBModelInterface;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import utilities.SystemOut;

/**
 * Backs up an RDS Oracle database with RMAN into an Oracle directory in RDS, copies the pieces to
 * S3 through the RDS S3 integration, and reports database details to the parent. A done file per
 * job id lets a continued job skip straight to the S3 upload.
 */
public class RDS_RMAN extends DataPump {
	protected Config config;
	protected File rmanDoneFile;

	public RDS_RMAN(Controller controller) {
		super(controller);
		this.config = controller.getConfig();
		// The working folder is concatenated directly, so it must end with a separator. Job id 42
		// gives RMAN_DONE_42.txt.
		String rmanDonePath = config.getWorkingFolder() + "RMAN_DONE_" + config.getCurrentJobId() + ".txt";
		rmanDoneFile = new File(rmanDonePath);
	}

	/**
	 * Run an RMAN backup in RDS through rdsadmin.rdsadmin_rman_util, based on
	 * the arguments passed in. See
	 * https://docs.aws.amazon.com/AmazonRDS/latest/UserGuide/Appendix.Oracle.CommonDBATasks.html
	 *
	 * @param connection              The connection used to run the backup
	 * @param owner                   The value passed as p_owner
	 * @param directoryName           The directory name to be used in RDS to store
	 *                                the output of the backup
	 * @param label                   The optional p_label, omitted when null or
	 *                                empty
	 * @param parallel                The parallel degree to use: must be 1 or
	 *                                higher
	 * @param archivelogFlag          If true, backup the archivelog instead of the
	 *                                database
	 * @param incrementalFlag         Run an incremental backup (level 1), not a
	 *                                full backup (level 0). This is ignored if
	 *                                archivelogFlag is true
	 * @param sectionSizeMB           Size of the sections in which large datafiles
	 *                                are backed up. Less than or equal to zero, or
	 *                                an archivelog backup, omits it
	 * @param includeArchiveLogs      If it is a database backup, crosscheck the
	 *                                archivelogs first and include them as well
	 * @param optimize                If it is a database backup, false passes
	 *                                p_optimize => FALSE
	 * @param compress                Compress the backup pieces
	 * @param rmanToDBMSOutput        Send the RMAN output to dbms_output, so that
	 *                                it can be returned as a string from this
	 *                                function
	 * @return The RMAN output of the crosscheck, if any, followed by that of the
	 *         backup
	 * @throws Exception
	 */
	private String backup(Connection connection, String owner, String directoryName,
	                      String label, int parallel, boolean archivelogFlag,
	                      boolean incrementalFlag, int sectionSizeMB, boolean includeArchiveLogs,
	                      boolean optimize, boolean compress,
	                      boolean rmanToDBMSOutput) throws Exception {
		// Checked before the crosscheck, so an invalid degree has no side effects on the database.
		if (parallel <= 0) {
			throw new Exception("parallel must be 1 or greater");
		}

		StringBuffer outputSb = new StringBuffer();
		// The crosscheck runs with p_delete_expired => TRUE. Its output comes before the backup
		// output in the returned string.
		if (includeArchiveLogs && !archivelogFlag) {
			// Crosscheck the archive logs first, using this separate command,
			// which has its own output
			String ret = crosscheckArchivelog(connection, true, rmanToDBMSOutput);
			outputSb.append(ret);
		}
		StringBuffer sb = new StringBuffer();

		String backupCommand;
		if (archivelogFlag) {
			backupCommand = "backup_archivelog_all";

		} else {
			backupCommand = "backup_database_incremental";
		}

		sb.append("BEGIN\nrdsadmin.rdsadmin_rman_util." + backupCommand + "(\np_owner => '");
		sb.append(owner);
		if (label != null && !label.isEmpty()) {
			sb.append("',\np_label => '");
			sb.append(label);
		}
		sb.append("',\np_directory_name => '");
		sb.append(directoryName);
		sb.append("',\np_parallel => ");
		sb.append(parallel);
		// Section size applies only to database backups. Zero or less leaves RDS to use its own
		// default.
		if (sectionSizeMB > 0 && !archivelogFlag) {
			sb.append(",\np_section_size_mb => ");
			sb.append(sectionSizeMB);
		}
		if (compress) {
			sb.append(",\np_compress => TRUE");
		}
		if (rmanToDBMSOutput) {
			sb.append(",\np_rman_to_dbms_output => TRUE");
		}
		if (!archivelogFlag) {
			if (!optimize) {
				sb.append(",\np_optimize => FALSE");
			}
			if (includeArchiveLogs) {
				sb.append(",\np_include_archive_logs => TRUE");
			}
			sb.append(",\np_level => ");
			// Level 1 is incremental and level 0 is full.
			sb.append(incrementalFlag ? "1" : "0");
			sb.append(",\np_include_controlfile => TRUE");
		}
		sb.append(");\nEND;\n");
		controller.pollParent();

		String sql = sb.toString();

		// >>>> Monitor the RMAN output files during the backup

		Connection monConnection = rdsDB.getDataSource().getConnection();

		// rdsDB is only set by getRDSConnection, so that must have run first. The monitor uses its
		// own connection because `connection` is busy running the PL/SQL block until execute
		// returns.
		monitorRMANFiles(monConnection, archivelogFlag);

		// <<<< Monitor the RMAN output files during the backup

		SystemOut.println("Executing backup script:\n" + sql);
		PreparedStatement pStmt = connection.prepareStatement(sql);
		String ret;
		try {
			ret = execute(pStmt, true, true, true, null, true);
		} finally {
			// Stops the background monitor thread, waits for it and closes its connection, whether
			// the backup succeeded or not. Lines it did not send are sent by the caller, using
			// monitoredLines.
			quitMonitoring = true;
			monitorThread.interrupt();
			monitorThread.join();
			monConnection.close();
		}
		SystemOut.println("Backup script completed");

		outputSb.append(ret);
		return outputSb.toString();
	}

	/**
	 * Obtain the timezone information for this database, as given by
	 *       SELECT TO_CHAR(SYSTIMESTAMP, 'TZR') FROM dual;
	 * @param connection A DB connection
	 * @return The timezone (hour, minute)
	 * @throws Exception Any kind of exception
	 */
	public int[] getTimezoneInfo(Connection connection) throws Exception {
		int[] ret = new int[2];
		// example result is: +00:00
		String sql = "select TO_CHAR(SYSTIMESTAMP, 'TZR') FROM dual";
		String dbTimezone = null;
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				// the following value is for example +00:00
				dbTimezone = rs.getString(1);
			}
		}
		// Expects the "+HH:MM" form. The minutes take the sign of the offset, so "+05:30" gives
		// {5, 30} and "-03:30" gives {-3, -30}.
		String[] dbTimezoneVals = dbTimezone.split(":");
		int dbTimezoneHour = Integer.parseInt(dbTimezoneVals[0]);
		int dbTimezoneMin = Integer.parseInt(dbTimezoneVals[1]);
		if (dbTimezoneVals[0].startsWith("-")) {
			dbTimezoneMin = -dbTimezoneMin;
		}
		ret[0] = dbTimezoneHour;
		ret[1] = dbTimezoneMin;
		return ret;
	}

	/**
	 * Run the RMAN query
	 *
	 * @param connection A connection to the RDS database
	 * @return The RMAN query output, a comma-delimited list of completion time,
	 *         Unix time corrected by the DB timezone, thread#, sequence# and
	 *         next_change#
	 * @throws Exception
	 */
	private String runRMANQuery(Connection connection) throws Exception {
		// Query the rman backup and archivelog data from RDS
		String sql = "SELECT TO_CHAR(NEXT_TIME, 'MON DD YYYY HH24:MI:SS')  || ',' || round ((NEXT_TIME - TO_DATE('19700101 000000', 'YYYYMMDD HH24MISS'))*86400)"
				+ " || ',' || A.thread# || ',' || A.sequence# || ',' ||  next_change# as next_scn"
				+ " from gv$backup_redolog A"
				+ " join (select L.resetlogs_change#, thread#, max(sequence#) as max_sequence# "
				+ " from  gv$backup_redolog L, v$database D where L.inst_id = USERENV('instance') and"
				// There may be multiple open incarnations, we should only look at the current one.
				+ " L.resetlogs_change# = D.resetlogs_change# group by thread#, L.resetlogs_change#)"
				+ " T on (A.thread# = T.thread# and A.sequence# = T.max_sequence# and A.resetlogs_change# = T.resetlogs_change#) "
				+ " and A.thread# in (select thread# from gv$thread where status='OPEN' and inst_id = USERENV('instance'))"
				+ " WHERE A.inst_id = USERENV('instance') order by next_scn";
		String rmanQueryOutput = null;
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			// Only the first row is used. No row is an error rather than an empty result.
			if (rs.next()) {
				rmanQueryOutput = rs.getString(1);
				SystemOut.println("RMAN query output: '" + rmanQueryOutput + "'");
			}
		}
		if (rmanQueryOutput == null) {
			throw new Exception("SQL '" + sql + "' had no result");
		}
		int[] tzVals = getTimezoneInfo(connection);
		SystemOut.println("RDS DB timezone is: " + tzVals[0] + ":" + tzVals[1]);
		String[] fields = rmanQueryOutput.split(",");
		String rmanCompletionTimeStr = fields[0];
		String unixEpochStr = fields[1];
		long unixEpoch = Long.parseLong(unixEpochStr);
		// NEXT_TIME is in database local time, so subtracting the offset gives Unix time in UTC.
		// At +02:00, 1700007200 becomes 1700007200 - 7200 = 1700000000.
		if (tzVals[0] != 0 || tzVals[1] != 0) {
			long newUnixEpoch = unixEpoch - (tzVals[0]*3600);
			newUnixEpoch -= tzVals[1]*60;
			SystemOut.println("RMAN Unix time has been corrected from " + unixEpoch + " to " + newUnixEpoch);
			unixEpoch = newUnixEpoch;
		}
		// Rebuilds the same five fields with only the epoch field replaced. This string is also
		// what the done file stores.
		StringBuilder sb = new StringBuilder();
		sb.append(rmanCompletionTimeStr);
		sb.append(",");
		sb.append(unixEpoch);
		sb.append(",");
		sb.append(fields[2]);
		sb.append(",");
		sb.append(fields[3]);
		sb.append(",");
		sb.append(fields[4]);
		return sb.toString();
	}

	/**
	 * Filled by runInstanceQueries. Each takes the first row of its query.
	 */
	private String dbid, dbname, dbversion, dbuniquename, dbcompatible;

	/**
	 * Run several basic queries of the database instance and send the results,
	 * with the RMAN query output and the total size of the files in the RDS
	 * directory, to the parent
	 *
	 * @param connection A connection to the RDS database
	 * @param rmanQueryOutput
	 * @param rdsDirectoryName
	 * @throws Exception
	 */
	private void runInstanceQueries(Connection connection, String rmanQueryOutput, String rdsDirectoryName) throws Exception {
		if (rmanQueryOutput == null) {
			throw new Exception("RMAN query output is missing");
		}

		// Query the database id, name and version
		String sql1 = "select dbid, name from v$database";
		try (PreparedStatement ps = connection.prepareStatement(sql1)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				dbid = rs.getString(1);
				dbname = rs.getString(2);
			}
		}
		String sql2 = "select version from v$instance";
		try (PreparedStatement ps = connection.prepareStatement(sql2)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				dbversion = rs.getString(1);
			}
		}
		String sql3 = "select value from v$parameter where name='db_unique_name'";
		try (PreparedStatement ps = connection.prepareStatement(sql3)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				dbuniquename = rs.getString(1);
			}
		}
		String sql4 = "select value from v$parameter where name='compatible'";
		try (PreparedStatement ps = connection.prepareStatement(sql4)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				dbcompatible = rs.getString(1);
			}
		}
		try {
			SystemOut.println("dbid=" + dbid + ", dbname=" + dbname
					+ ", version=" + dbversion
					+ ", dbUniqueName=" + dbuniquename
					+ ", compatible=" + dbcompatible);
		} catch (Exception ex) {
			SystemOut.println("Ignoring runInstanceQueries exception: " + ex.toString());
		}
		// Each value is checked only after all of them have been logged, so the log shows every
		// value even when one is missing.
		if (dbid == null) {
			throw new Exception("DBID is missing");
		}
		if (dbname == null) {
			throw new Exception("DB name is missing");
		}
		if (dbversion == null) {
			throw new Exception("DB version is missing");
		}
		if (dbuniquename == null) {
			throw new Exception("DB unique name is missing");
		}
		if (dbcompatible == null) {
			throw new Exception("DB compatible version is missing");
		}

		// Count the files in the RDS directory and sum their sizes
		{
			List<Long> sizes = new ArrayList<>();
			// Passing a list collects one size per file. Each file is counted once, and an empty
			// directory reports 0 files and 0 bytes.
			listRDSFiles(connection, rdsDirectoryName, null, sizes, true);
			long totalSize = 0;
			int numFiles = 0;
			for (Long size : sizes) {
				totalSize += size;
				numFiles++;
			}
			SystemOut.println("There are " + numFiles + " files with total size " + totalSize + " bytes");

			// The parent reads these by position: dbid, name, version, unique name, compatible,
			// RMAN query output, total size.
			ArrayList<String> params = new ArrayList<>();
			params.add(dbid);
			params.add(dbname);
			params.add(dbversion);
			params.add(dbuniquename);
			params.add(dbcompatible);
			params.add(rmanQueryOutput);
			params.add(Long.toString(totalSize));
			controller.opToParent("RDS_QUERIES", params, true);
		}
	}

	//
	// >>>> Monitor RMAN files during backup
	//

	protected Exception monitoringException = null;
	protected long monitoredLines = 0;
	protected volatile boolean quitMonitoring = false;
	protected Object syncObject = new Object();
	protected Thread monitorThread;

	/**
	 * Takes the snapshot of existing rds-rman files in the calling thread before starting the
	 * thread. The caller then starts the backup, so the first file not in the snapshot is taken to
	 * be this backup's output.
	 */
	protected void monitorRMANFiles(Connection connection, boolean archivelogFlag) throws Exception {

		final Set<String> outputFilesBefore = listRMANFiles(connection, false);
		// Each backup attempt has its own monitor, which starts clean
		monitoredLines = 0;
		quitMonitoring = false;
		monitoringException = null;

		Thread t = new Thread() {

			public void run() {
				String outputFilename = null;

				// Give up after 1800 attempts to find the new RMAN output file
				int loopCount = 0;

				while (outputFilename == null && !quitMonitoring) {
					// With a 100 ms sleep per attempt, 1800 attempts is at least three minutes.
					if (++loopCount > 30 * 60) {
						SystemOut.println("Ending attempt to monitor RMAN output in the background");
						return;
					}
					// Check for an RMAN file if it has not yet been found

					try {
						Set<String> outputFilesNow = listRMANFiles(connection, true);
						for (String filename : outputFilesNow) {
							if (!outputFilesBefore.contains(filename)) {
								outputFilename = filename;
								SystemOut.println("RMAN output file is: " + filename);
								break;
							}
						}
					} catch (Exception e1) {
						monitoringException = e1;
						SystemOut.println("Exception while monitoring RMAN files: " + e1.toString());
						break;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
						// Do nothing if interrupted
					}
				}
				if (monitoringException != null || quitMonitoring) {
					// Give up as there is an exception or quitMonitoring has
					// been set
					return;
				}

				// Keep logging any new output lines to the job log
				while (!quitMonitoring) {
					try {
						// Rereads the whole file each time and sends only the lines past
						// monitoredLines. The count is kept under syncObject so the caller's
						// post-backup pass can skip the same lines.
						List<String> lines = readRDSFile(connection, "BDUMP", outputFilename, true);
						synchronized (syncObject) {
							long count = 0;
							long newMonitoredLines = 0;
							for (String line : lines) {
								newMonitoredLines++;
								// The first monitoredLines lines were sent on an earlier pass.
								if (++count <= monitoredLines) {
									// Skip this line, which is an old, previously
									// monitored line
									continue;
								}
								sendLogLineToParent(line, archivelogFlag);
							}
							monitoredLines = newMonitoredLines;
						}
					} catch (Exception e1) {
						SystemOut.println("Exception while monitoring RMAN output: " + e1.toString());
						monitoringException = e1;
						break;
					}
					// Sleep for 30 seconds
					try {
						Thread.sleep(30 * 1000);
					} catch (InterruptedException ie) {
						// The backup's end interrupts the sleep, and is no error
						if (!quitMonitoring) {
							SystemOut.println("Interrupted exception while monitoring RMAN output: " + ie.toString());
							monitoringException = ie;
						}
						return;
					}
				}
			}
		};

		monitorThread = t;
		t.start();
	}

	boolean sentRMANIncremental = false;

	/**
	 * Every line goes to the job results. sentRMANIncremental stays true for the life of this
	 * object, so the op is sent at most once.
	 */
	protected void sendLogLineToParent(String line, boolean archivelogFlag) throws Exception {
		controller.jobResultsToParent(line);
		// For an archivelog backup, a failed archived log validation is
		// reported once to the parent as an RMAN_INCREMENTAL op
		if (archivelogFlag) {
			if (line.contains("ORA-19625:") || line.contains("validation failed for archived log")) {
				if (!sentRMANIncremental) {
					controller.opToParent("RMAN_INCREMENTAL", "", false);
					sentRMANIncremental = true;
				}
			}
		}
	}

	//
	// <<<< Monitor RMAN files during backup
	//

	protected String crosscheckArchivelogInternal(Connection connection, boolean deleteExpired,
	                                              boolean rmanToDBMSOutput)
			throws Exception {
		StringBuffer sb = new StringBuffer();

		// Parameters are named, so p_rman_to_dbms_output may follow p_delete_expired. A leading
		// comma is only needed from the second parameter on.
		sb.append("BEGIN\nrdsadmin.rdsadmin_rman_util.crosscheck_archivelog(");
		if (deleteExpired) {
			sb.append("\np_delete_expired => TRUE");
		} else {
			sb.append("\np_delete_expired => FALSE");
		}
		if (rmanToDBMSOutput) {
			sb.append(",\np_rman_to_dbms_output => TRUE");
		}
		sb.append(");\nEND;\n");
		controller.pollParent();

		String sql = sb.toString();
		SystemOut.println("Executing crosscheck archivelog script:\n" + sql);
		PreparedStatement pStmt = connection.prepareStatement(sql);
		String ret = execute(pStmt, true, true, true, null, true);
		SystemOut.println("Crosscheck archivelog script completed");
		return ret;
	}

	/**
	 * Return a list (set) of filenames in the BDUMP folder that start with
	 * 'rds-rman'
	 *
	 * @param connection      The connection to be used for the search
	 * @param quietFlag       If true, do not write any messages to the job log file
	 * @return The list of existing filenames
	 * @throws Exception
	 */
	protected Set<String> listRMANFiles(Connection connection, boolean quietFlag) throws Exception {
		// A set, so the monitor can test membership of a filename quickly.
		TreeSet<String> ret = new TreeSet<String>();
		List<String> filesList = listRDSFiles(connection, "BDUMP", "where filename like 'rds-rman%'", null, quietFlag);
		for (String file : filesList) {
			ret.add(file);
		}
		return ret;
	}

	/**
	 * Call the RDS procedure that crosschecks the archive logs. Retry up to
	 * NUM_TRIES times if ORU-10027 is seen, as it occasionally is
	 */
	public String crosscheckArchivelog(Connection connection, boolean deleteExpired,
	                                   boolean rmanToDBMSOutput)
			throws Exception {
		// Retries happen immediately, with no pause between tries. Any error other than ORU-10027
		// is rethrown on the first occurrence.
		final int NUM_TRIES = 20;
		for (int i = 0; i < NUM_TRIES; i++) {
			try {
				if (i > 0) {
					SystemOut.println("Retrying...");
				}
				return crosscheckArchivelogInternal(connection, deleteExpired, rmanToDBMSOutput);

			} catch (Exception ex) {
				String exString = ex.toString();
				SystemOut.println("Caught: " + exString);
				if (exString.contains("ORU-10027:")) {
					// Retry, in the hope it was a one-time anomaly
				} else {
					throw ex;
				}
			}
		}
		throw new Exception("Giving up after too many buffer overflow failures in crosscheck_archivelog");
	}

	/**
	 * Escape a value for use inside a single-quoted SQL string literal
	 */
	private static String sqlLiteral(String value) {
		// Doubling quotes keeps the value inside its literal: a'b becomes a''b. A null value
		// becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Upload files to an S3 bucket which can be accessed by the RDS S3 integration
	 *
	 * @param connection    The connection to be used for the upload
	 * @param bucketName    The name of the S3 bucket (without any "/" or "s3://"
	 *                      prefix)
	 * @param prefix        The prefix to be used by the RDS Oracle directory to
	 *                      match possibly multiple files in the local Oracle
	 *                      directory
	 * @param s3Prefix      The S3 prefix to give to the files uploaded from the RDS
	 *                      system
	 * @param directoryName The RDS Oracle directory to upload files from
	 * @return The task name.
	 */
	public String uploadFilesToS3(Connection connection, String bucketName, String prefix, String s3Prefix,
	                              String directoryName) throws Exception {
		StringBuilder sb = new StringBuilder();

		// Example:
		// SELECT rdsadmin.rdsadmin_s3_tasks.upload_to_s3(
		// p_bucket_name => 'example-bucket',
		// p_prefix => 'job1',
		// p_s3_prefix => 'example-folder',
		// p_directory_name => 'UPLOAD_TO_S3')
		// AS TASK_ID FROM DUAL;

		sb.append("SELECT rdsadmin.rdsadmin_s3_tasks.upload_to_s3(\n");
		sb.append("      p_bucket_name => '");
		// An empty prefix matches every file in the directory.
		sb.append(sqlLiteral(bucketName));
		sb.append("',\n      p_prefix => '");
		sb.append(sqlLiteral(prefix));
		sb.append("',\n      p_s3_prefix => '");
		sb.append(sqlLiteral(s3Prefix));
		sb.append("',\n      p_directory_name => '");
		sb.append(sqlLiteral(directoryName));
		sb.append("')\n   AS TASK_ID FROM DUAL");
		String sql = sb.toString();

		SystemOut.println("Running " + sql);
		String taskName = null;
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				taskName = rs.getString(1);
			}
		}
		if (taskName == null) {
			throw new Exception("The S3 upload task name could not be determined");
		}
		return taskName;
	}

	/**
	 * Download files from an S3 bucket to an RDS Oracle DIRECTORY which can be
	 * accessed by the RDS S3 integration
	 *
	 * @param connection    The connection to be used for the download
	 * @param bucketName    The name of the S3 bucket (without any "/" or "s3://"
	 *                      prefix)
	 * @param s3Prefix      The S3 filename prefix to match in the search for objects
	 *                      in the given S3 bucket
	 * @param directoryName The RDS Oracle directory to download files to
	 * @return The task name.
	 */
	public String downloadFilesFromS3(Connection connection, String bucketName, String s3Prefix, String directoryName)
			throws Exception {
		StringBuilder sb = new StringBuilder();

		// See
		// https://docs.aws.amazon.com/AmazonRDS/latest/UserGuide/Oracle.Procedural.Importing.html

		sb.append("SELECT rdsadmin.rdsadmin_s3_tasks.download_from_s3(\n");
		sb.append("      p_bucket_name => '");
		sb.append(sqlLiteral(bucketName));
		sb.append("',\n      p_s3_prefix => '");
		sb.append(sqlLiteral(s3Prefix));
		sb.append("',\n      p_directory_name => '");
		sb.append(sqlLiteral(directoryName));
		sb.append("')\n   AS TASK_ID FROM DUAL");
		String sql = sb.toString();

		SystemOut.println("Running " + sql);
		String taskName = null;
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				taskName = rs.getString(1);
			}
		}
		if (taskName == null) {
			throw new Exception("The S3 download task name could not be determined");
		}
		return taskName;
	}

	public List<String> readTaskLogFile(Connection connection, String taskName) throws Exception {
		return readRDSFile(connection, "BDUMP", taskLogFileName(taskName), true);
	}

	/**
	 * Task "123" reads BDUMP file dbtask-123.log.
	 */
	public String taskLogFileName(String taskName) {
		return "dbtask-" + taskName + ".log";
	}

	public void logLines(List<String> lines) {
		for (String line : lines) {
			SystemOut.println(line);
		}
	}

	/**
	 * Monitor a task until it is done
	 *
	 * @param connection   The connection to use for monitoring the task
	 * @param taskName     The taskName as returned originally by
	 *                     uploadFilesToS3 or downloadFilesFromS3
	 * @param taskType     The task description used in messages
	 * @param sleepSeconds The number of seconds between reads of the task log
	 * @throws Exception An exception for database errors, a failed task, etc.
	 */
	public void waitForTaskCompletion(Connection connection, String taskName, String taskType, int sleepSeconds) throws Exception {
		int sleepMsec = sleepSeconds * 1000;
		int sleepSecTotal = 0;
		int lastSleepSecTotal = 0;
		final int numSecondsBetweenPolls = 30;
		int lastLinesRead = 0;
		SystemOut.println("Monitoring RDS task log " + taskLogFileName(taskName) + " in BDUMP folder");
		// The loop ends only when the last log line reports success or failure, or an exception
		// propagates. Only new lines are printed, tracked by lastLinesRead.
		for (; ; ) {
			List<String> lines = null;
			try {
				lines = readTaskLogFile(connection, taskName);
				for (int lineNo = lastLinesRead + 1; lineNo <= lines.size(); lineNo++) {
					SystemOut.println(lines.get(lineNo - 1));
				}
				lastLinesRead = lines.size();
			} catch (Exception ex) {
				String exStr = ex.toString();
				// ORA-29283 (the log file is not there yet) and any error
				// after the first 60 seconds are ignored
				if (!exStr.contains("ORA-29283") && sleepSecTotal <= 60) {
					SystemOut.println("Exception during reading log file: " + ex);
					SystemOut.printStackTrace(ex, false);
					throw ex;
				}
			}
			if (lines != null && lines.size() > 0) {
				String lastLine = lines.get(lines.size() - 1);
				if (lastLine.contains("The task finished successfully")) {
					SystemOut.println(taskType + " task " + taskName + " completed successfully, logging "
							+ lines.size() + " lines");
					break;
				} else if (lastLine.contains("The task failed")) {
					SystemOut.println(taskType + " task " + taskName + " failed, logging " + lines.size() + " lines");
					String lastError = null;
					// When several lines carry [ERROR], the last one's text goes into the
					// exception message.
					for (String line : lines) {
						String errorPrefix = "[ERROR] ";
						int idx = line.indexOf(errorPrefix);
						if (idx >= 0) {
							lastError = line.substring(idx + errorPrefix.length());
						}
					}
					String msg = "The " + taskType + " task failed";
					if (lastError != null) {
						msg += ": " + lastError;
					}
					throw new Exception(msg);
				}
			}
			// sleepSecTotal counts only sleep time. With 5 second sleeps the parent is polled
			// every 35 seconds, the first total above 30.
			if (sleepSecTotal - lastSleepSecTotal > numSecondsBetweenPolls) {
				controller.pollParent();
				lastSleepSecTotal = sleepSecTotal;
			}
			Thread.sleep(sleepMsec);
			// This runs even in the catch path above, so errors ignored after 60 seconds keep
			// advancing the total.
			sleepSecTotal += sleepSeconds;
		}
	}

	/**
	 * Perform a backup to a folder in an S3 bucket based on the arguments passed
	 * in.
	 *
	 * @param backupMode
	 * @throws Exception
	 */
	public void runBackupToS3(Config.BackupMode backupMode) throws Exception {

		Connection rdsConnection = getRDSConnection();
		long jobId = config.getCurrentJobId();
		int archiveLogRetentionHours = config.getArchiveLogRetentionHours();
		final String jobLabel = getName(jobId, config.getInstanceId(), config.getSubClientId());
		// Instance 12 and subclient 34 give CVRM_12_34_DIR. A rerun for the same subclient reuses
		// the same directory name.
		String rdsDirectoryName = jobLabel + "_DIR";
		String ownerUser = "SYS";
		boolean incrementalFlag = (backupMode == Config.BackupMode.INCREMENTAL);
		boolean archivelogFlag = (backupMode == Config.BackupMode.LOGS);
		String s3Bucket = config.getS3Bucket();
		String s3Folder = config.getS3Folder();
		String testFile = config.getTestFile();

		// An empty prefix means the upload and cleanup cover every file in the directory.
		String prefix = "";
		// ========================================
		//
		// Run the backup in RDS, unless the procedure is being continued after
		// a crash, in which case that part is already done
		String rmanQueryOutput;
		// The done file exists only after a backup and RMAN query succeeded for this job id.
		boolean rmanDoneFlag = rmanDoneFile.exists();
		String ORA_20001_RETENTION_ERROR = "ORA-20001: archivelog retention hours must be at least 1";
		if (!rmanDoneFlag) {
			SystemOut.println("Creating RDS Oracle directory " + rdsDirectoryName);
			try {
				createRDSDirectory(rdsConnection, rdsDirectoryName);
			} catch (Exception ex) {
				String exStr = ex.toString();
				// ORA-00955 means the directory already exists. It is reused after being emptied,
				// so stale files are not uploaded.
				if (exStr.contains("ORA-00955")) {
					SystemOut.println("Ignoring RDS directory already exists, but removing any files in the directory");
					removeFilesFromRDS(rdsConnection, rdsDirectoryName, "");
				} else {
					throw ex;
				}
			}
			// A small test file is uploaded first, so S3 access problems show up before the backup
			// runs.
			createTestFile(rdsConnection, rdsDirectoryName, testFile, "Test");
			try {
				String s3TaskName = uploadFilesToS3(rdsConnection, s3Bucket, testFile, s3Folder, rdsDirectoryName);
				waitForTaskCompletion(rdsConnection, s3TaskName, "S3 upload", 5);
			} catch (Exception ex) {
				SystemOut.println("Caught exception during S3 test upload: " + ex.toString());
				SystemOut.printStackTrace(ex, false);
				try {
					removeFilesFromRDS(rdsConnection, rdsDirectoryName, "");
					dropRDSDirectory(rdsConnection, rdsDirectoryName);
				} catch (Exception ex1) {
					SystemOut.println("Ignoring exception during RDS directory cleanup: " + ex1.toString());
					SystemOut.printStackTrace(ex1, false);
				}
				throw new Exception(
						"Test upload to S3 bucket " + s3Bucket + " has failed. Please ensure that it exists and is accessible to RDS, using S3_Integration.");
			}

			// Removes the test file so that only backup pieces are in the directory when the
			// backup starts.
			removeFilesFromRDS(rdsConnection, rdsDirectoryName, "");

			// At most two attempts. The second runs only after the ORA-20001 retention error on
			// the first, as an exception or in the output. On the second attempt that error is
			// fatal, so the loop always ends by break or throw.
			for (int i = 0; i < 2; i++) {
				String output = null;
				try {
					// Section size is 250 MB and archivelogs are crosschecked and included.
					// Optimize is off and the label is omitted.
					output = backup(rdsConnection, ownerUser, rdsDirectoryName, "",
							config.getParallelism(), archivelogFlag,
							incrementalFlag, 250, true,
							false, config.isRMANBackupCompressionEnabled(),
							false);
				} catch (InterruptedException ie) {
					SystemOut.println("***Cleaning up upon backup interruption***");
					try {
						// The original connection may still be running the backup block. Cleanup
						// therefore uses a fresh connection, which the try-with-resources closes.
						rdsConnection.close();
					} catch (Exception ex) {
						// Ignored
					}
					try (Connection cleanupConnection = rdsDB.getDataSource().getConnection()) {
						cleanup(cleanupConnection, rdsDirectoryName, prefix);
					}
					throw ie;
				} catch (Exception ex) {
					String exString = ex.toString();

					if (i == 0 && exString.contains(ORA_20001_RETENTION_ERROR)) {
						SystemOut.println("***Caught: " + exString);
						// Set the archiveLog retention hours and retry
						setArchiveLogRetentionHours(rdsConnection, archiveLogRetentionHours);
					} else {
						SystemOut.println("***Cleaning up upon backup failure: " + exString);
						cleanup(rdsConnection, rdsDirectoryName, prefix);
						throw ex;
					}
					continue;
				}
				// \R splits on any line break sequence.
				String[] lines = output.split("\\R");
				boolean ora20001Flag = false;
				String firstFatalError = null;

				long count = 0;
				// Holding syncObject stops the monitor thread from sending lines while this pass
				// decides which ones it already sent.
				synchronized (syncObject) {
					SystemOut.println("The first " + monitoredLines + " lines (of " + lines.length
							+ " lines) have been monitored in the background");
					for (String line : lines) {
						if (++count > monitoredLines) {
							sendLogLineToParent(line, archivelogFlag);
						}
						// The retention error counts only on the first attempt. Any other line
						// with "ORA-" becomes the first fatal error.
						if (i == 0 && line.contains(ORA_20001_RETENTION_ERROR)) {
							ora20001Flag = true;
						} else if (line.contains("ORA-") && firstFatalError == null) {
							firstFatalError = line;
						}
					}
				}
				if (!ora20001Flag) {
					if (firstFatalError != null) {
						SystemOut.println("***Logging RMAN output before cleaning up and throwing an error exception: " + firstFatalError);
						for (String line : lines) {
							SystemOut.println(line);
						}
						SystemOut.println("***Cleaning up and throwing an error exception: " + firstFatalError);
						cleanup(rdsConnection, rdsDirectoryName, prefix);
						throw new Exception(firstFatalError);
					}
					break;
				}
				SystemOut.println("***Logging RMAN output before setting archiveLog retention hours to "
						+ archiveLogRetentionHours + ", and then retrying***");
				for (String line : lines) {
					SystemOut.println(line);
				}
				setArchiveLogRetentionHours(rdsConnection, archiveLogRetentionHours);
			}
			// The done file is written only after the query succeeds, so a continued job resumes
			// at the upload with the same query output.
			rmanQueryOutput = runRMANQuery(rdsConnection);

			byte[] bytes = rmanQueryOutput.getBytes(StandardCharsets.UTF_8);
			Files.write(rmanDoneFile.toPath(), bytes);

			controller.percentProgressToParent(25);
		} else {
			// Get the results of the RMAN query previously output

			SystemOut.println("RMAN backup portion has already completed. Proceeding directly to S3 upload.");
			rmanQueryOutput = new String(Files.readAllBytes(rmanDoneFile.toPath()), StandardCharsets.UTF_8);
		}

		// ========================================
		//
		// Upload the files to the given S3 folder in the given bucket

		try {
			// A continued job uploads whatever backup pieces remain in the RDS directory.
			String s3TaskName = uploadFilesToS3(rdsConnection, s3Bucket, prefix, s3Folder, rdsDirectoryName);
			waitForTaskCompletion(rdsConnection, s3TaskName, "S3 upload", 5);
		} catch (InterruptedException ie) {
			// No cleanup here, so the backup files and the done file are left in place.
			SystemOut.println("S3 upload has been interrupted. Skipping cleanup.");
			throw ie;
		} catch (Exception ex) {
			SystemOut.println("Caught exception during S3 upload: " + ex.toString());
			SystemOut.printStackTrace(ex, false);
			cleanup(rdsConnection, rdsDirectoryName, prefix);
			// The cleanup removed the backup pieces, so a continued job backs up again
			rmanDoneFile.delete();
			throw ex;
		}

		// ========================================
		//
		// Query the database instance details and report them to the parent

		runInstanceQueries(rdsConnection, rmanQueryOutput, rdsDirectoryName);

		// Remove the files uploaded to S3 from the RDS Oracle directory

		cleanup(rdsConnection, rdsDirectoryName, prefix);
	}

	/**
	 * Finish up from or during a backup
	 *
	 * @param rdsConnection    The connection to the RDS database
	 * @param rdsDirectoryName The RDS Oracle directory name
	 * @param prefix           Only files starting with this prefix are removed,
	 *                         or all files if it is empty
	 */
	protected void cleanup(Connection rdsConnection, String rdsDirectoryName, String prefix) {
		try {
			SystemOut.println("Cleaning up RDS directory " + rdsDirectoryName);
			removeFilesFromRDS(rdsConnection, rdsDirectoryName, prefix);
		} catch (Exception ex) {
			SystemOut.println("Ignoring exception during files removal cleanup: " + ex.toString());
		}
		try {
			SystemOut.println("Removing Oracle directory object " + rdsDirectoryName + " from RDS");
			dropRDSDirectory(rdsConnection, rdsDirectoryName);
		} catch (Exception ex) {
			SystemOut.println("Ignoring exception during directory cleanup: " + ex.toString());
		}
	}

	/**
	 * Remove all files matching the given prefix from the given RDS directory
	 */
	protected void removeFilesFromRDS(Connection rdsConnection, String rdsDirectoryName, String prefix) throws Exception {
		// prefix must not be null. An empty prefix removes every file.
		for (String basename : listRDSFiles(rdsConnection, rdsDirectoryName)) {
			if (!prefix.isEmpty() && !basename.startsWith(prefix)) {
				SystemOut.println("Ignoring " + basename);
				continue;
			}
			removeRDSFile(rdsConnection, rdsDirectoryName, basename, true);
		}
	}

	/**
	 * Set the archiveLog retention hours, in case we get that ORA-20001
	 * exception because the archivelog retention hours is too small.
	 * @param rdsConnection		The RDS connection
	 * @param hours				The new number of hours to set the archivelog
	 *                          retention hours to
	 */
	public void setArchiveLogRetentionHours(Connection rdsConnection, int hours) throws Exception {
		SystemOut.println("Setting archiveLog retention hours to " + hours
				+ ", and then retrying");
		StringBuffer sb = new StringBuffer();
		sb.append("BEGIN\nrdsadmin.rdsadmin_util.set_configuration(\nname => ");
		sb.append("'archivelog retention hours',\nvalue => '");
		sb.append(hours);
		sb.append("');\nEND;\n");
		String sql = sb.toString();
		SystemOut.println("Executing script:\n" + sql);
		try (Statement stmt = rdsConnection.createStatement()) {
			stmt.execute(sql);
		}
	}

	/**
	 * Build the job label from the instance and subclient ids, or from the job
	 * id if either of them is zero
	 */
	public String getName(long jobId, long instanceId, long subclientId) {
		StringBuilder sb = new StringBuilder();
		sb.append("CVRM_");
		// Both ids must be non-zero. Otherwise the job id is used, e.g. CVRM_42.
		if (instanceId != 0 && subclientId != 0) {
			sb.append(Long.toString(instanceId));
			sb.append("_");
			sb.append(Long.toString(subclientId));
		} else {
			sb.append(Long.toString(jobId));
		}
		return sb.toString();
	}

	/**
	 * Return the string to be used as the database link name
	 * @throws Exception Possible missing database link parameters
	 */
	protected String remoteLink() throws Exception {
		// Sets the rds connection fields as a side effect, even when a check below then throws.
		rdsHost = config.getDestHost();
		rdsPort = config.getDestPort();
		rdsSid = config.getDestDbName();
		rdsUser = config.getDestUser();
		rdsPassword = config.getDestPassword();

		if (rdsHost == null) {
			throw new Exception("RDS host is not set");
		} else if (rdsPort == null || rdsSid == null || rdsUser == null || rdsPassword == null) {
			throw new Exception("RDS host, port, sid, user, and password must all be set");
		}
		long jobId = config.getCurrentJobId();
		return "CV_DL_" + jobId;
	}

	protected String rdsHost;
	protected String rdsPort;
	protected String rdsSid;
	protected String rdsUser;
	protected String rdsPassword;

	protected DBModelInterface rdsDB = null;

	protected Connection getRDSConnection() throws Exception {
		// The source DB model is fetched once and reused. rdsDB stays null until this first runs.
		if (rdsDB == null) {
			rdsDB = controller.getSrcDB();
		}
		return rdsDB.getConnection();
	}
}
