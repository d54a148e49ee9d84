/*
 * Extends Hadoop's file output committer. On an aborted job, after the usual file cleanup, it
 * writes the error onto the database row whose id is in boa.hadoop.jobid. setJobID stores a Hadoop
 * id on a given row. Both go through update, which opens one JDBC connection per call at the URL
 * in system property boa.jobs.url.
 */
package boa.io;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.JobStatus;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.util.StringUtils;

/** Records the Hadoop job id and a failed job's error on its row of jobs. */
public class BoaOutputCommitter extends FileOutputCommitter {
	/**
	 * Error text that abortJob writes; while nothing is stored here, the error column is set to
	 * null.
	 */
	public static Throwable lastSeenEx;

	public BoaOutputCommitter(final Path output, final TaskAttemptContext context) throws IOException {
		super(output, context);
	}

	public static void setJobID(final String id, final int jobId) throws IOException {
		update("UPDATE jobs SET hadoop_id = ? WHERE id = ?", id, jobId);
	}

	@Override
	public void abortJob(final JobContext context, final JobStatus.State state) throws IOException {
		// Super runs first, so the output cleanup happens even if the database write throws.
		super.abortJob(context, state);
		final int jobId = context.getConfiguration().getInt("boa.hadoop.jobid", 0);
		// A missing setting reads as 0, so jobs run without an id skip the database.
		if (jobId > 0) {
			update("UPDATE jobs SET error = ? WHERE id = ?", lastSeenEx == null ? null : StringUtils.stringifyException(lastSeenEx), jobId);
		}
	}

	private static void update(final String sql, final String value, final int jobId) throws IOException {
		try (Connection c = DriverManager.getConnection(System.getProperty("boa.jobs.url", "jdbc:mariadb://localhost/jobs?user=jobs"));
				PreparedStatement s = c.prepareStatement(sql)) {
			s.setString(1, value);
			s.setInt(2, jobId);
			s.executeUpdate();
		} catch (final SQLException e) {
			// SQL failures are wrapped so callers see only IOException, as the Hadoop method
			// signatures allow.
			throw new IOException(e);
		}
	}
}
