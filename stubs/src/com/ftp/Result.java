package com.ftp;

/**
 * Stand-in for the FTP helper library's Result: whether an upload succeeded and the name the
 * file was stored under.
 */
public class Result {

    private final boolean succeed;
    private final String remoteName;

    public Result(boolean succeed, String remoteName) {
        this.succeed = succeed;
        this.remoteName = remoteName;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public String getRemoteName() {
        return remoteName;
    }
}
