package org.callera.tim.profiler;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Simple filename filter that accepts only csv file names
 */
public class CSVFileNameFilter implements FilenameFilter {

    /**
     *
     * @param dir The directory
     * @param filename The filename to be tested
     * @return true if file name ends with 'csv'
     */
    @Override
    public boolean accept(File dir, String filename) {

        // Matches any name ending in these three letters, with or without a dot. The check is
        // case-sensitive, so "DATA.CSV" is rejected.
        return filename.endsWith("csv");
    }
}
