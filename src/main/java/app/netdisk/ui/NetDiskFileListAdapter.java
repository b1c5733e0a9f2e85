/*
 * Lists one cloud-disk folder in a RecyclerView. loadFileList shows a wait overlay, resets paging
 * state and runs a FileListTask on a new thread with this adapter as callback. onSuccess then
 * hands the entries to a ListUpdateTask on the UI thread, and ScrollEndListener drives
 * loadNextPage for later pages. Binding a row checks the sync service for a local copy and
 * download progress, and the MediaLoader cache for a thumbnail, queuing at most one thumbnail or
 * decrypt task per md5. Opening a file decrypts it to a temporary copy that is shared through
 * ACTION_VIEW; the previous copy is deleted before each new decrypt.
 */
package app.netdisk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.cymevio.listing.DecryptTask;
import app.cymevio.listing.FileListCallback;
import app.cymevio.listing.FileListTask;
import app.media.FileTypeResolver;
import app.media.FileUtils;
import app.media.MediaLoader;
import app.netdisk.DownloadManager;
import app.netdisk.thumb.ThumbEntry;

import com.selmezo.R;
import com.selmezo.cymevio.Downloader;
import com.selmezo.cymevio.FileInfo;
import com.selmezo.core.KeyItem;
import com.selmezo.core.MyException;
import com.selmezo.ui.NetDiskSyncService;
import com.selmezo.ui.ThirdPlayerActivity;
import com.selmezo.util.FileItem;

import java.util.ArrayList;

public class NetDiskFileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> 
	implements FileListCallback,FileListOwner,DownloadManager.DownloadListener {

	/**
	 * Looks up the row views once from the netdisk_item layout; each id must exist there, or its
	 * field is null and binding fails.
	 */
	public final class FileViewHolder extends RecyclerView.ViewHolder {

        public ImageView thumbnailView;
        public ImageView statusIcon;
        public ImageView encryptedIcon;
        public ProgressBar progressBar;
        public TextView nameView;
        public TextView dateView;
        public ImageButton menuButton;

        public FileViewHolder(View itemView) {
            super(itemView);
			thumbnailView = itemView.findViewById(R.id.picture_img);
			encryptedIcon = itemView.findViewById(R.id.imageEncrypted);
			nameView = itemView.findViewById(R.id.content_tv);
			dateView = itemView.findViewById(R.id.token_date);
			statusIcon = itemView.findViewById(R.id.imageDownloadStatus);
			menuButton = itemView.findViewById(R.id.imageItemMenu);
			progressBar = itemView.findViewById(R.id.progress_download);
        }
    }
	
	/**
	 * One shared instance is attached to every row's encrypted badge and shows "file is already
	 * encrypted".
	 */
	public class EncryptedClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(activity, "文件已经加密了", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * One shared instance is attached to the status icon of rows whose md5 has a local copy; it
	 * shows "file already downloaded locally".
	 */
	public class LocalFileClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Toast.makeText(activity, "文件已经下载到本地了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Listing callback for batch downloads. For each non-directory entry it starts a download
	 * unless the sync service already knows a local copy by md5, then posts the counts as message
	 * 2. For example, 5 files of which 2 are local give arg1 3 and arg2 2.
	 */
	public class BatchDownloadCallback implements FileListCallback {
		public boolean autoStart;
		public BatchDownloadCallback(boolean autoStart){
			this.autoStart = autoStart;
		}    	
		@Override
		public void onSuccess(String path, ArrayList<FileInfo> infoList, int filter) {
			NetDiskSyncService syncService = NetDiskFileListAdapter.this.syncService;
			// This runs on the listing thread, so the missing-service case goes through message 3,
			// which dismisses the overlay and shows the toast on the handler's thread.
			if (syncService == null) {
				messageHandler.sendEmptyMessage(3);
				return;
			}
			int existCount = 0;
			int startCount = 0;	
			for (FileInfo fi : infoList) {
				if (fi.isdir != 0){
					continue;
				}
				String localPath = syncService.findLocalPath(fi.md5);
				if (localPath == null) {
					String savePath = Downloader.getLocalSavePath(fi);
					syncService.downloadManager.startDownload(fi, savePath, autoStart);
					startCount++;
				}else {
					existCount++;
				}
			}
			Message msg = new Message();
			msg.what = 2;
			msg.arg1 = startCount;
			msg.arg2 = existCount;
			messageHandler.sendMessage(msg);
		}
		@Override
		public void onError(String path, String error) {
		}
	}

	/**
	 * Retry path after a failed decrypt: the key picked in the prompt reopens the same path.
	 */
	public class PasswordPromptCallback implements EncryptionKeyHelper.KeyItemCallback {
		public String path;
		public PasswordPromptCallback(String path) {
			this.path = path;
		}

		@Override
		public void onKeyChosen(KeyItem keyItem) {
			openFile(keyItem, path);	
		}	
	}

	public RecyclerView recyclerView;
	public ArrayList<FileInfo> files;
	public NetDiskSyncService syncService;
	public Activity activity;
	public int nextOffset = 0;
	public boolean freshListing = true;
	public int pageIndex = 0;
	/**
	 * Number of entries requested per listing call, used for the first listing, for later pages
	 * and by navigateUp.
	 */
	public int pageSize = 200;
    public WaitPopup loadingOverlay = new WaitPopup();
	public boolean lastPageReached = false;
	/**
	 * Thumbnails are cropped to squares of itemSize - 35 pixels.
	 */
	public int itemSize;
	public TextView pathView;
	public String accessToken;
	public String currentPath;
	public MediaLoader mediaLoader;

	/**
	 * The no-argument Handler constructor binds it to the looper of the thread that builds the
	 * adapter, so that thread needs one, normally the UI thread. Message 1 rebinds the rows, 2
	 * also puts currentPath into pathView, and 3 reports that the download service is not running.
	 */
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					notifyDataSetChanged();
					break;
				case 2:
					pathView.setText(currentPath);
					notifyDataSetChanged();
					break;
				case 3:
					loadingOverlay.dismissWait();
					Toast.makeText(activity, "下载服务尚未启动，请稍后重试", Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	/**
	 * Content URI of the last decrypted copy, kept so that deleteTempFile can remove it.
	 */
	public Uri tempFileUri = null;
	public LocalFileClickListener localFileListener = new LocalFileClickListener();
	public EncryptedClickListener encryptedListener = new EncryptedClickListener();
	/**
	 * Set to TRUE by loadNextPage when a page request starts, and set back to FALSE by onError so
	 * a later scroll can retry.
	 */
	public Boolean loadingMore = Boolean.FALSE;

    /**
     * The first listing starts inside the constructor, so the activity must already have a window,
     * because loadFileList shows the overlay over its decor view.
     */
    public NetDiskFileListAdapter(RecyclerView view, int itemSize, TextView textView, String token, 
		NetDiskSyncService syncService, Activity activity, String currentPath, MediaLoader mediaLoader) {
        recyclerView = view;
		this.syncService = syncService;
		pathView = textView;
		accessToken = token;
		this.activity = activity;
        files = new ArrayList<FileInfo>();
		this.currentPath = currentPath;
		this.mediaLoader = mediaLoader;
        this.itemSize = itemSize;
		if (this.recyclerView != null) {
			this.recyclerView.addOnScrollListener(new ScrollEndListener(this));
		}
		
		this.loadFileList(token, this, this.currentPath, "time", 1, 0, this.pageSize, true, true, true);
    }

	// 从 nextOffset 处继续获取下一页文件列表
	public static void loadNextPage(NetDiskFileListAdapter adapter) {
		synchronized (adapter.loadingMore) {
			// A nextOffset of 0 means there is no further page to fetch; loadFileList resets it to
			// 0 before every fresh listing. The lastPageReached and loadingMore checks prevent two page
			// requests from overlapping.
			if (adapter.nextOffset != 0 && !adapter.lastPageReached && !adapter.loadingMore) {
				adapter.loadingMore = Boolean.TRUE;
				adapter.activity.runOnUiThread(new LoadingRunnable(adapter));
				new Thread(new FileListTask(adapter.accessToken, adapter, adapter.currentPath, "time", 1, adapter.nextOffset, adapter.pageSize, true, true, true)).start();
			}
		}
	}
	
	/**
	 * Called on the listing thread; it clears loadingMore at once and moves the overlay and toast
	 * work to the UI thread.
	 */
	@Override
	public void onError(String path, String error) {
		loadingMore = Boolean.FALSE;
		activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					loadingOverlay.dismissWait();
					Log.d("GetUserFileList",error);
					Toast.makeText(activity, "获取文件列表失败:" + error, Toast.LENGTH_SHORT).show();
				}
			});
	}

	/**
	 * Download progress callback. Every row is rebound, because each row reads its downloader's
	 * progress only while it is being bound.
	 */
	@Override
	public void onUpdated(Downloader downloader) {
		activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
	}

	/**
	 * The entries are applied on the UI thread by ListUpdateTask rather than here, because
	 * RecyclerView data must only change on the main thread.
	 */
	@Override
	public void onSuccess(String path, ArrayList<FileInfo> files, int filter) {
		if (this.syncService == null) {
			messageHandler.sendEmptyMessage(3);
			return;
		}
		this.activity.runOnUiThread(new ListUpdateTask(this,path,files,filter));
	}

    @Override
    public int getItemCount() {
        return this.files == null ? 0 : this.files.size();
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id moves to another entry whenever entries are inserted
        // or removed.
        return position;
    }
	
	/**
	 * Only these rows get a thumbnail and a visible date.
	 */
	public final boolean canPreview(FileInfo fi) {
		return fi.isVideo() || fi.isPicture() 
			|| fi.isEncryptVideo() || fi.isEncryptPicture(); 
	}

	public final void loadFileList(String access_token, FileListCallback cb, String dir, 
		String order, int desc, int start, int limit, boolean showempty, boolean web, boolean origin) {
		loadingOverlay.show(activity.getWindow().getDecorView(), "正在获取文件列表...");
		// Paging state is reset before the thread starts. While the new folder loads, nextOffset
		// is 0, so a scroll cannot fetch a page of the old folder.
		nextOffset = 0;
		freshListing = true;
		lastPageReached = false;
		new Thread(new FileListTask(access_token, cb, dir, order, desc, start, limit, showempty, web, origin)).start();
	}

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		// The cast holds because onCreateViewHolder creates only FileViewHolder.
		FileViewHolder fvh = (FileViewHolder) holder;
        FileInfo fi = files.get(position);
        int isdir = fi.isdir;
        String fileName = fi.server_filename;
		fvh.nameView.setText(fileName);
		// Listeners are set on every bind because holders are recycled between rows.
		fvh.nameView.setOnClickListener(new ItemNameClickListener(this, fileName));
		// A directory hides every file indicator; otherwise a recycled holder would keep the icons
		// of the file it showed before.
		if (isdir != 0) {
			fvh.encryptedIcon.setVisibility(View.INVISIBLE);
			fvh.thumbnailView.setImageResource(R.drawable.dir);
			fvh.progressBar.setVisibility(View.INVISIBLE);
			fvh.statusIcon.setVisibility(View.INVISIBLE);
			fvh.dateView.setVisibility(View.INVISIBLE);
		}else{
			fvh.encryptedIcon.setVisibility(View.INVISIBLE);
			fvh.thumbnailView.setImageResource(R.drawable.file);
			//文件是否已经下载
			String localPath = syncService.findLocalPath(fi.md5);
			if (localPath != null) {
				fvh.statusIcon.setImageResource(R.drawable.sd_card);
				fvh.statusIcon.setVisibility(View.VISIBLE);
				fvh.statusIcon.setOnClickListener(localFileListener);
			}else {
				fvh.statusIcon.setVisibility(View.INVISIBLE);
			}
			Bitmap bm = null;
			if (this.canPreview(fi)){
				// Thumbnail sources in order: the local copy with its file date, then the cache
				// entry for the md5 with its token date. Failing both, a background task is queued
				// and the placeholder stays until the handler triggers a rebind.
				if (localPath != null) {
					bm = FileUtils.getFileBitmap(activity, localPath);
					fvh.dateView.setText(FileUtils.getFileDate(localPath));
				}else {
					ThumbEntry entry = mediaLoader.thumbStore.cache.find(fi.md5);
					if (entry != null) {
						bm = entry.bm;
						fvh.dateView.setText(FileUtils.formatDate(entry.tokenDate));
					}else {
						Runnable task = null;
						if (fi.isVideo() || fi.isPicture()) {
							// canPreview guarantees that one of these two branches sets task, so
							// submit never receives null.
							task = mediaLoader.new ThumbnailTask(mediaLoader, fi, this.accessToken, fi.url3);
						}else if (fi.isEncryptVideo() || fi.isEncryptPicture()) {
							task = new DecryptTask(mediaLoader, fi, this.accessToken);
						}
						// 缩略图生成后通过 messageHandler 通知刷新，同一文件只提交一次任务
						mediaLoader.handlers.put(fi.md5, this.messageHandler);
						// The handler is replaced on every bind, but pendingTasks keeps repeated
						// binds of the same md5 from queuing a second task.
						if (mediaLoader.pendingTasks.get(fi.md5) == null) {
							mediaLoader.pendingTasks.put(fi.md5, Boolean.TRUE);
							mediaLoader.executor.submit(task);
						}
					}
				}
				fvh.dateView.setVisibility(View.VISIBLE);
				if (bm != null) {
					//还是正方形吧
					int v = itemSize - 35;
					// extractThumbnail scales and center-crops; with itemSize 200 the result is
					// 165 by 165.
					bm = ThumbnailUtils.extractThumbnail(bm, v, v);
					fvh.thumbnailView.setImageBitmap(bm);
					if (fi.isSndFile()) {
						fvh.encryptedIcon.setVisibility(View.VISIBLE);
					}
				}else {
					//还没有缩略图时显示占位图标
					int drawable;
					// isSndFile rows show the badge over a real thumbnail but use a separate
					// placeholder drawable without it.
					if (fi.isSndFile()) {
						drawable = R.drawable.encrypt_picture_file;
					}else {
						drawable = R.drawable.picture_file;
					}
					fvh.thumbnailView.setImageResource(drawable);
					fvh.encryptedIcon.setVisibility(View.INVISIBLE);
				}
			}else{
				if (fi.isSndFile()) {
					fvh.encryptedIcon.setVisibility(View.VISIBLE);
				}
				fvh.dateView.setVisibility(View.INVISIBLE);
			}
			fvh.encryptedIcon.setOnClickListener(this.encryptedListener);
			DownloadManager manager = this.syncService.downloadManager;
			// Downloads are found by remote path, while local copies are found by md5.
			Downloader downloader = manager.downloadsByPath.get(fi.path);
			if (downloader != null) {
				fvh.progressBar.setVisibility(View.VISIBLE);
				fvh.progressBar.setProgress(downloader.getProgress());
			}else {
				fvh.progressBar.setVisibility(View.INVISIBLE);
			}
		}
		fvh.menuButton.setOnClickListener(new FileItemClickListener(this, isdir != 0, fileName, fi));
		fvh.thumbnailView.setOnClickListener(new FileOpenClickListener(this, fi));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing the parent with attachToRoot false gives the row the parent's layout params but
        // leaves attaching to RecyclerView.
        View itemView = inflater.inflate(R.layout.netdisk_item, parent, false);
        return new FileViewHolder(itemView);
    }
	
	//删除上次解密出来的临时文件
	public void deleteTempFile() {
		if (tempFileUri != null) {
			// The URI is the file provider's, not a file path, so the provider deletes the file.
			activity.getContentResolver().delete(tempFileUri, null, null);
			tempFileUri = null;
		}
	}

	public void navigateUp(String topPath) {
		if (currentPath.equals(topPath)) {
			Toast.makeText(activity, "已经是根目录了", Toast.LENGTH_SHORT).show();
			return;
		}
		if (accessToken == null) {
			Toast.makeText(activity, "尚未成功登录百度网盘", Toast.LENGTH_SHORT).show();
			return;
		}

		// Drops the last two characters, then cuts after the last remaining slash:
		// "/apps/abc/def/" becomes "/apps/abc/de" and then "/apps/abc/". currentPath needs a '/'
		// before its last two characters, or substring receives -1 and throws.
		String sub = currentPath.substring(0, currentPath.length() - 2);
		int idx = sub.lastIndexOf('/');
		sub = sub.substring(0, idx) + "/";			
		Log.d("onBackPressed", sub);
		loadFileList(accessToken, this, sub, "time", 1, 0, pageSize, true, true, true);			
	}

	/**
	 * Videos are passed straight to the player by path. Other files are decrypted on a new thread
	 * to a copy whose path is path minus its last four characters, then opened with ACTION_VIEW on
	 * the UI thread. Path must therefore be longer than four characters.
	 */
	public void openFile(final KeyItem keyItem, final String path){
		String localPath = null;
		String playpath = path;
		// The video check uses only the path; videos skip decryption and the popup, so keyItem
		// plays no part for them.
		if (FileTypeResolver.resolve(playpath).getType() == FileItem.Type.VIDEO) {
			Context context = this.activity;
			Intent intent = new Intent(context, ThirdPlayerActivity.class);
			intent.putExtra("path", playpath);
			intent.putExtra("isPlayNow", true);
			context.startActivity(intent);
			return;
		}else {
			localPath = path.substring(0, path.length() - 4);
		}
		View parent = this.activity.getWindow().getDecorView();
		// The popup is neither focusable nor outside-touchable, and it is dismissed on the UI
		// thread whether decryption succeeds or fails.
		final PopupWindow popupWindow = new PopupWindow();
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(false);
		popupWindow.setOutsideTouchable(false);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.diag_wait, null);
		TextView messageLabel = view.findViewById(R.id.textWaitTitle);
		messageLabel.setText("正在解密文件...");
		popupWindow.setContentView(view);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		// The last copy goes before decrypting, as the new copy may have the same path.
		this.deleteTempFile();
		final String outPath = localPath;
		new Thread(new Runnable(){
			@Override
			public void run() {
				MyException excp = null;
				try {
					NetDiskSyncService.decryptFile(keyItem, path, outPath);
				} catch (MyException e) {
					excp = e;
				}
				// The exception is copied to a final local so that the UI-thread runnable can
				// capture it.
				final MyException error = excp;
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						popupWindow.dismiss();
						if (error != null) {
							error.printStackTrace();
							// On failure no viewer starts and tempFileUri stays null; the prompt's
							// callback retries openFile with the chosen key.
							EncryptionKeyHelper.handleDecryptError(activity, keyItem, error, new PasswordPromptCallback(path));
							return;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The URI is stored before the viewer starts, so the next openFile or
						// deleteTempFile removes this copy; the read grant lets the receiving app
						// open the content URI.
						tempFileUri = FileUtils.getUriForFile(activity, outPath);
						String mimeType = FileUtils.getMimeType(outPath);
						intent.setDataAndType(tempFileUri, mimeType);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivity(intent);
					}
				});
			}
		}).start();
	}

	public final void playStream(FileInfo fi) {
		// Files are streamed by their download link, and nothing happens when the link is null or
		// empty.
		String path = fi.dlink;
		if (path != null && path.isEmpty() == false) {
			// The '&' expects dlink to carry a query string already; for example, "D?x=1" with
			// token T becomes "D?x=1&access_token=T".
			path = path + "&access_token=" + this.accessToken;
			String playpath;
			if (fi.isSndFile()) {
				playpath = "snd://" + path;
			}else {
				playpath = path;
			}
			Context context = this.activity;
			Intent intent = new Intent(context, ThirdPlayerActivity.class);
			intent.putExtra("path", playpath);
			intent.putExtra("isPlayNow", true);
			context.startActivity(intent);
		}
	}	

}
