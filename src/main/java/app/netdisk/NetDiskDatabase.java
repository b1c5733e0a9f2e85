/*
 * Wraps one SQLite file in a folder on external storage and gives typed helpers for four tables:
 * remote-to-local file mappings, upload state, cached thumbnails and download tasks. A single
 * shared instance is used. open must succeed before any table field is touched, because the
 * helpers are built only there and each runs CREATE TABLE IF NOT EXISTS in its constructor. If the
 * database is null, each helper method returns early with false, null, nothing or an empty list.
 */
package app.netdisk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.selmezo.cymevio.FileInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedList;
import java.util.List;

public class NetDiskDatabase {
    static public NetDiskDatabase instance = new NetDiskDatabase();
    public SQLiteDatabase database;
    public NetDiskDatabase(){
        this.database=null;
    }
    /**
     * Returns true at once when the database is already open, so repeated calls keep the same
     * tables. Otherwise it makes the folder if needed, opens or creates the file and builds the
     * table helpers.
     */
    public boolean open(){
        if(this.database!=null) return true;
        String dir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/加密网盘";
        File path= new File(dir);
        if(!path.exists()){
            path.mkdirs();
        }
        this.database= SQLiteDatabase.openOrCreateDatabase(dir+"/safe_netdisk.db",null);
        if(this.database==null)
            return  false;
        // The helpers are created only after the database is open, because each constructor
        // executes SQL on it. The names passed here match the fixed names that the helper methods
        // use in their queries.
        this.localFileMapTable=new LocalFileMapTable("baidu_local_file_map");
        this.uploadStateTable=new UploadStateTable("baidu_upload_state");
        this.thumbsTable=new ThumbsTable("baidu_thumbs");
        this.downloadTaskTable=new DownloadTaskTable("download_tasks");
        return  true;
    }
    public class NamedValue {
        public String value;

        public NamedValue(String value, String name) {
            this.value = value;
        }
    }
    public LocalFileMapTable localFileMapTable;
    public class LocalFileMapTable {
        public LocalFileMapTable(String name){
            // remoteMd5 is the primary key, so each remote hash maps to one local file.
            String sql= "create table if not exists "+name+"(remoteMd5 text primary key, localFilePath text, localFileMd5 text)";
            NetDiskDatabase.this.database.execSQL(sql);
        }

        /**
         * Inserts into the fixed table name, whatever name the constructor received. A second
         * mapping for the same remoteMd5 hits the primary key, insert gives -1, and the method
         * returns false.
         */
        public boolean insertMapping(String md5,String localFilePath,String localMd5){
            if(NetDiskDatabase.this.database==null) return false;
            ContentValues values=new ContentValues();
            values.put("remoteMd5",md5);
            values.put("localFilePath",localFilePath);
            values.put("localFileMd5",localMd5);
            if (NetDiskDatabase.this.database.insert("baidu_local_file_map",null,values)>=0){
                return true;
            } else {
                return false;
            }
        }
    }
    public UploadStateTable uploadStateTable;
    public class UploadStateTable{
        public UploadStateTable(String name){
            String sql="create table if not exists "+name+"(localFilePath text primary key, remoteFilePath text, uploadId text, modifyTime INTEGER, isFinish INTEGER, isPause INTEGER, fileType INTEGER, state INTEGER, encKeyName text)";
            NetDiskDatabase.this.database.execSQL(sql);
        }
        /**
         * localFilePath is the primary key, so at most one row matches. Null means no upload state
         * was ever saved for that path.
         */
        public SyncTask getUploadState(String localFilePath){
            if(NetDiskDatabase.this.database==null) return null;
            Cursor cursor= NetDiskDatabase.this.database.query("baidu_upload_state",new String[]{"localFilePath, remoteFilePath,modifyTime,isFinish,state,isPause,uploadId,encKeyName,fileType"},"localFilePath = ?",new String[]{localFilePath},null,null,null);
            if (!cursor.moveToFirst()){
                cursor.close();
                return null;
            }
            SyncTask row=new SyncTask();
            row.localFilePath = cursor.getString(cursor.getColumnIndex("localFilePath"));
            row.remoteFilePath = cursor.getString(cursor.getColumnIndex("remoteFilePath"));
            row.modifyTime= cursor.getLong(cursor.getColumnIndex("modifyTime"));
            row.isFinish = cursor.getInt(cursor.getColumnIndex("isFinish"));
            row.isPause = cursor.getInt(cursor.getColumnIndex("isPause"));
            row.uploadId = cursor.getString(cursor.getColumnIndex("uploadId"));
            row.encKeyName = cursor.getString(cursor.getColumnIndex("encKeyName"));
            row.fileType = cursor.getInt(cursor.getColumnIndex("fileType"));
            row.state = cursor.getInt(cursor.getColumnIndex("state"));
            cursor.close();
            return row;
        }
        public void markFinished(String localFilePath, boolean finished){
            if(NetDiskDatabase.this.database==null) return;
            // Only the finished flag is written into the SQL, as the literal 1 or 0; the path is
            // bound as a parameter.
            String sql="update " + "baidu_upload_state" + " set isFinish="+(finished? "1" : "0")+" where localFilePath=?";
            NetDiskDatabase.this.database.execSQL(sql, new Object[]{localFilePath});
        }
    }
    public ThumbsTable thumbsTable;
    public class ThumbsTable {
        public ThumbsTable(String name){
            String sql= "create table if not exists "+name+"(remoteMd5 text primary key, tokenDate INTEGER, keyTip text, thumbs BLOB)";
            NetDiskDatabase.this.database.execSQL(sql);
        }

        /**
         * Acts as an upsert on remoteMd5: a query decides between insert and update. On insert, a
         * null or empty data array leaves thumbs NULL; on update, data is written as given. The
         * result says whether a row was inserted or at least one row was updated.
         */
        public boolean saveThumb(String remoteMd5, long tokenDate, String keyTip, byte[] data){
            if(NetDiskDatabase.this.database==null) return false;
            boolean exist = false;
            if(NetDiskDatabase.this.database!=null){
                Cursor cursor=NetDiskDatabase.this.database.query("baidu_thumbs",new String[]{"remoteMd5"},"remoteMd5=?",new String[]{remoteMd5},null,null,null);
                if (cursor.moveToFirst()){
                    exist=true;
                }
                cursor.close();
            }
            if(!exist) {
                ContentValues values=new ContentValues();
                values.put("remoteMd5",remoteMd5);
                if (data!=null && data.length>0) {
                    values.put("thumbs", data);
                }
                values.put("tokenDate", tokenDate);
                values.put("keyTip", keyTip);
                long rowId= NetDiskDatabase.this.database.insert("baidu_thumbs",null,values);
                return rowId>=0;
            } else {
                ContentValues values=new ContentValues();
                values.put("thumbs",data);
                values.put("tokenDate", tokenDate);
                values.put("keyTip", keyTip);
               long rowCnt=  NetDiskDatabase.this.database.update("baidu_thumbs",values,"remoteMd5=?",new String[]{remoteMd5});
                return rowCnt>0;
            }
        }

        /**
         * Returns null when no row exists. The bitmap is null when no thumbnail bytes were stored,
         * and BitmapFactory also gives null for bytes it cannot decode.
         */
        public Thumb getThumb(String remoteMd5){
            if(NetDiskDatabase.this.database==null) return null;
            Cursor cursor=NetDiskDatabase.this.database.query("baidu_thumbs",new String[]{"remoteMd5,thumbs,tokenDate,keyTip"},"remoteMd5=?",new String[]{remoteMd5},null,null,null);
            if (cursor.moveToFirst()){
                Thumb thumb = new Thumb();
                byte[] data =cursor.getBlob(cursor.getColumnIndex("thumbs"));
                String keyTip =cursor.getString(cursor.getColumnIndex("keyTip"));
                thumb.tokenDate =cursor.getLong(cursor.getColumnIndex("tokenDate"));
                // The cursor is closed once the columns are read, before the image is decoded.
                cursor.close();
                thumb.bitmap= data==null? null : BitmapFactory.decodeByteArray(data,0,data.length);
                return thumb;
            } else {
                cursor.close();
                return null;
            }
        }
    }

    public class Thumb {
        public Bitmap bitmap;
        public long tokenDate;
    }

    public DownloadTaskTable downloadTaskTable;
    /**
     * One row of download_tasks as read back by queryTasks. The flags are kept as the stored 0/1
     * integers.
     */
    public class DownloadTask {
        public int netDiskType;
        public String localPath;
        public int decryptAfterDownload;
        public int pauseFlag;
        public long downloadSize;
        public Object taskObject;
    }
    public class DownloadTaskTable {

        public DownloadTaskTable(String name) {
            // remoteFilePath is the primary key, so each remote file has at most one download
            // task.
            String sql= "create table if not exists "+name+"(remoteFilePath text primary key, localFilePath text, downloadSize INTEGER, netDiskType INTEGER, isFinish INTEGER, isPause INTEGER, obj BLOBS, isDecryptAfterDownload INTEGER)";
            NetDiskDatabase.this.database.execSQL(sql);
        }
        /**
         * Writes a new row that is unfinished, unpaused and has zero bytes downloaded. taskObject
         * is stored by Java serialization, so it must be Serializable, or writeObject throws
         * NotSerializableException, which is an IOException. A repeat insert for the same
         * remoteFilePath returns false.
         */
        public boolean insertTask(int netDiskType,String localFilePath,String remoteFilePath,Boolean decryptAfterDownload,Object taskObject)throws IOException{
            if(NetDiskDatabase.this.database==null) return false;
            ContentValues values = new ContentValues();
            values.put("localFilePath",localFilePath);
            values.put("netDiskType",netDiskType);
            values.put("remoteFilePath",remoteFilePath);
            values.put("isDecryptAfterDownload",decryptAfterDownload?1:0);
            values.put("downloadSize",0);
            values.put("isFinish",0);
            values.put("isPause",0);
            byte[] serializedData;
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream)) {
                    objectOutputStream.writeObject(taskObject);
                }
                serializedData = byteArrayOutputStream.toByteArray();
            }
            values.put("obj",serializedData);
            long rowId = NetDiskDatabase.this.database.insert("download_tasks",null,values);
            return rowId >= 0;
        }
        public List<DownloadTask> queryTasks(boolean isFinish) throws IOException,ClassNotFoundException {
            LinkedList<DownloadTask> tasks = new LinkedList<DownloadTask>();
            if(NetDiskDatabase.this.database==null) return tasks;
            // isFinish selects finished rows (1) or pending rows (0).
            Cursor cursor=NetDiskDatabase.this.database.query("download_tasks",new String[]{"localFilePath, netDiskType, remoteFilePath,isDecryptAfterDownload,isFinish,isPause,downloadSize,obj"},"isFinish = ?",new String[]{isFinish?"1":"0"},null,null,null);
            if (cursor==null){
                return tasks;
            }
            // moveToNext starts before the first row, so every matching row is visited, including
            // the first.
            while (cursor.moveToNext()){
                DownloadTask task = new DownloadTask();
                task.localPath=cursor.getString(cursor.getColumnIndex("localFilePath"));
                String remoteFilePath=cursor.getString(cursor.getColumnIndex("remoteFilePath"));
                task.netDiskType=cursor.getInt(cursor.getColumnIndex("netDiskType"));
                task.decryptAfterDownload=cursor.getInt(cursor.getColumnIndex("isDecryptAfterDownload"));
                int finishFlag = cursor.getInt(cursor.getColumnIndex("isFinish"));
                task.pauseFlag=cursor.getInt(cursor.getColumnIndex("isPause"));
                task.downloadSize=cursor.getLong(cursor.getColumnIndex("downloadSize"));
                byte[] taskBytes = cursor.getBlob(cursor.getColumnIndex("obj"));
                try(ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(taskBytes);
                ObjectInputStream objectInputStream=new ObjectInputStream(byteArrayInputStream){
                    // the database lies on shared storage: only the FileInfo that insertTask stores is read back
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!FileInfo.class.getName().equals(desc.getName())) {
                            throw new InvalidClassException(desc.getName(), "not a download task");
                        }
                        return super.resolveClass(desc);
                    }
                }){
                    // A failure on any row closes the cursor and rethrows, so the tasks already
                    // read are discarded with it.
                    task.taskObject=objectInputStream.readObject();
                    tasks.add(task);
                } catch (IOException | ClassNotFoundException e) {
                    cursor.close();
                    throw e;
                }
            }
            cursor.close();
            return tasks;
        }
        public void updateTaskProgress(String remoteFilePath,boolean isFinish,boolean pauseFlag,long downloadSize){
            if(NetDiskDatabase.this.database==null) return ;
            // The flags and size are formatted into the SQL, and only the path is bound. For
            // example, finished, not paused and 2048 bytes gives: update download_tasks set
            // isFinish=1, isPause=0, downloadSize=2048 where remoteFilePath=?. If no row matches,
            // nothing changes.
            String sql=String.format("update %s set isFinish=%d, isPause=%d, downloadSize=%d where remoteFilePath=?","download_tasks",isFinish?1:0,pauseFlag?1:0,downloadSize);

            NetDiskDatabase.this.database.execSQL(sql, new Object[]{remoteFilePath});
        }
    }
}
