package app.netdisk;

/**
 * One row of baidu_upload_state: the upload of a local file to the cloud.
 */
public class SyncTask {
    public String localFilePath;
    public String remoteFilePath;
    public String uploadId;
    public String encKeyName;
    public long modifyTime;
    public int isFinish;
    public int isPause;
    public int fileType;
    public int state;
}
