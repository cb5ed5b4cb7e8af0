package com.ftp;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Stand-in for the FTP helper library's FTP: uploads files through commons-net's FTPClient.
 * Settings come from the system properties ftp.host, ftp.port, ftp.user, ftp.password, and
 * ftp.url (the web address the FTP root is published under).
 */
public class FTP {

    private FTPClient client;
    private String remoteDir = "";

    public static FTP getFTP() {
        return new FTP();
    }

    public void openConnect() throws IOException {
        client = new FTPClient();
        client.setControlEncoding("UTF-8");
        client.connect(System.getProperty("ftp.host", "ftp.media.example"), Integer.getInteger("ftp.port", 21));
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            closeConnect();
            throw new IOException("FTP server refused the connection");
        }
        if (!client.login(System.getProperty("ftp.user", "anonymous"), System.getProperty("ftp.password", ""))) {
            closeConnect();
            throw new IOException("FTP login failed");
        }
        client.enterLocalPassiveMode();
        client.setFileType(FTPClient.BINARY_FILE_TYPE);
    }

    /**
     * Stores the file in remoteDir (made if missing) under a new unique name that keeps the
     * file's extension.
     */
    public Result uploading(File localFile, String remoteDir) {
        String name = UUID.randomUUID().toString().replace("-", "");
        int dot = localFile.getName().lastIndexOf('.');
        if (dot >= 0) {
            name += localFile.getName().substring(dot);
        }
        InputStream in = null;
        try {
            client.changeWorkingDirectory("/");
            for (String part : remoteDir.split("/")) {
                if (part.length() > 0 && !client.changeWorkingDirectory(part)) {
                    client.makeDirectory(part);
                    if (!client.changeWorkingDirectory(part)) {
                        return new Result(false, name);
                    }
                }
            }
            in = new FileInputStream(localFile);
            boolean stored = client.storeFile(name, in);
            if (stored) {
                this.remoteDir = remoteDir.endsWith("/") ? remoteDir.substring(0, remoteDir.length() - 1) : remoteDir;
            }
            return new Result(stored, name);
        } catch (IOException e) {
            return new Result(false, name);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Public address of a file stored by the last upload. */
    public String getRemoteUrl(String remoteName) {
        return System.getProperty("ftp.url", "http://media.example") + remoteDir + "/" + remoteName;
    }

    public void closeConnect() {
        if (client == null || !client.isConnected()) {
            return;
        }
        try {
            client.logout();
        } catch (IOException ignored) {
        }
        try {
            client.disconnect();
        } catch (IOException ignored) {
        }
    }
}
