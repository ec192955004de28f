package com.torberel.portal.design.persistency;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Class helps to determine file names and directories.
 */
public class FileAssistant {
    private static final String POINT = ".";

    private File mDataDirectory;
    private File mAdditionalDirectory;
    private String mFileName;
    private String mFileExtention;
    private String mAdditionalExtension;

    /**
     * Backslashes are first turned into "/" and then "/" into the platform separator, so either
     * form works on any platform. Null passes through unchanged.
     */
    public static final String adjustFileSeparator(String path) {
        return path == null ? path :
                path.replace('\\', '/').replace('/', File.separatorChar);
    }

    /**
     * Method checks if the given id already includes a relative path to the
     * root directory. In that case it automatically creates the missing directory.
     * Hence for rare cases of a relative id this method
     * also has a side effect !
     * @param rootDirectory base directory in which the missing directory is created
     * @param id original id respectively name used by the system. The id is in principle
     * a name of a file storing this designs respectively design parts content.
     */
    public static final void createMissingDirectory(String rootDirectory, String id)
    {
        // Both checks throw IllegalStateException, not IllegalArgumentException, for null or empty
        // input.
        if ((rootDirectory == null) || (rootDirectory.equals("")))
        {
            throw new IllegalStateException("No base directory has been given !");
        }

        if ((id == null) || (id.equals("")))
        {
            throw new IllegalStateException("No id has been given !");
        }

        // accept both back and forward slashes
        String sysId = adjustFileSeparator(id);
        // Empty tokens are dropped, so "a//b" and "/a/b" both count as two segments.
        StringTokenizer strtok = new StringTokenizer(sysId, File.separator, false);
        String token = null;
        ArrayList tokenList = new ArrayList();

        while (strtok.hasMoreTokens())
        {
            token = strtok.nextToken();
            tokenList.add(token);
        }

        // At most one leading directory is allowed: "x" needs nothing, "dir/x" creates
        // rootDirectory/dir, and "a/b/x" is rejected.
        if (tokenList.size() > 2)
        {
            StringBuffer sb = new StringBuffer(128);
            sb.append("Error: id \"").append(id).append("\" has a relative path info of at least two directories !");
            throw new IllegalStateException(sb.toString());
        }
        else  if (tokenList.size() == 2)
        {
            // make sure if the needed directory already exists
            // do not forget to adjust the separator chars
            String sysRootDirectory = adjustFileSeparator(rootDirectory);
            sysRootDirectory = new StringBuffer().append(sysRootDirectory).append(File.separatorChar)
                                              .append(tokenList.get(0)).toString();
            File directory = new File(sysRootDirectory);

            // An existing directory of that name is accepted as is; only a plain file in the way
            // is an error.
            if ((directory.exists()) && (directory.isFile()))
            {
                StringBuffer sb = new StringBuffer(128);
                sb.append("Error: there exists a file named \"").append(directory)
                  .append("\". Hence creation of a directory with that name is impossible !");
                throw new IllegalStateException(sb.toString());
            }
            else if ((!directory.exists()) && (!directory.mkdir()))
            {
                StringBuffer sb = new StringBuffer(128);
                sb.append("Error: the creation of directory \"").append(directory).append("\" failed !");
                throw new IllegalStateException(sb.toString());
            }
        }
    }

    public FileAssistant(
        File dataDirectory,
        File additionalDirectory,
        String fileName,
        String fileExtention,
        String additionalExtension
        ) {
        mDataDirectory = dataDirectory;
        mAdditionalDirectory = additionalDirectory;
        mFileName = fileName;
        mFileExtention = fileExtention;
        mAdditionalExtension = additionalExtension;
    }

    public String getId() {
        return mFileName;
    }

    public String getFileExtention() {
        return mFileExtention;
    }

    public String getRootDirectory() {
        return mDataDirectory.getAbsolutePath();
    }

    public String getAdditionalDir() {
        return mAdditionalDirectory.getAbsolutePath();
    }

    /**
     * A fixed file name set in the constructor overrides the id argument. The extension is always
     * appended after a ".".
     */
    public String getCompleteFileName(String id) {
        StringBuffer sb = new StringBuffer(40).
            append(getRootDirectory()).append(File.separator);
        String lFileName = mFileName!= null ? mFileName : id;
        sb.append(adjustFileSeparator(lFileName));
        return sb.append(POINT).append(getFileExtention()).toString();
    }

    public File getSpecialFile() {
        return getSpecialFile(mFileName);
    }

    /**
     * Builds additionalDir/id.fileExtension.additionalExtension; e.g. id "d1" with extensions
     * "xml" and "bak" gives ".../d1.xml.bak".
     */
    public File getSpecialFile(String id) {
        if ((id == null) || (id.equals("")))
        {
            StringBuffer sb = new StringBuffer(128);
            sb.append("No id specified !").append("Hence no special file could be generated !");
            throw new IllegalStateException(sb.toString());
        }

        return new File(new StringBuffer(256).
            append(getAdditionalDir()).append(File.separator).
            append(adjustFileSeparator(id)).
            append(POINT).append(mFileExtention).append(POINT).append(mAdditionalExtension).
            toString() );
    }
}
