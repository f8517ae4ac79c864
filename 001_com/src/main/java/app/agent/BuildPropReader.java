package app.agent;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import logging.AgentLog;
import logging.AgentLogManager;

/**
 * Utility to read the system build properties from the build.prop file.
 */
public class BuildPropReader {

    /**
     * Shared logger for load and close failures in this class.
     */
    public static final AgentLog LOG = AgentLogManager.getAgentLog();

    /**
     * Created lazily by getInstance; stays null until the first load succeeds.
     */
    public static BuildPropReader instance = null;

    public final Properties props = new Properties();

    /**
     * Performs the loading
     * @throws IOException if the file cannot be opened or read
     */
    public BuildPropReader() throws IOException {
        // Reads build.prop from the system root directory; a missing file throws from the
        // constructor.
        InputStream fileInputStream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
        try {
            props.load(fileInputStream);
        } finally {
            try {
                // Closing always runs, even when load throws; a close failure is only logged, so
                // it never hides a load error.
                fileInputStream.close();
            } catch (Exception e) {
                LOG.warn(JsonLogHelper.startMessage("failed to close build prop file: ")
                      .append(e.getMessage())
                      .toString());
            }
        }
    }

    /**
     * @return the singleton instance
     * @throws IOException on any read/load error
     */
    public static synchronized BuildPropReader getInstance() throws IOException {
        // If the constructor throws, instance stays null and the next call tries the load again.
        if (instance == null) {
            instance = new BuildPropReader();
        }
        return instance;
    }

}
