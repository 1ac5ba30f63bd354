package com.zensavo.myapp.bm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks whether to update, downloads the package from url into savePath + saveFileName with a
 * progress dialog, then hands the file to the package installer. Set url, path and file name
 * before checkUpdateInfo.
 */
public class BmUpdateManager {
	/**
	 * Message codes for _handler. DOWN_UPDATE carries a percentage in arg1, and DOWN_OVER ends the
	 * download.
	 */
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private Context _cxt = null;
	private int _layoutId = 0;
	private int _progressBarId = 0;
	private String _url = "";
	private String _savePath = "";
	private String _saveFileName = "";
	private AlertDialog _downloadDialog = null;
	private ProgressBar _progressBar = null;

	/**
	 * Download progress comes from the worker thread and is shown on the main thread.
	 */
	private Handler _handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				_progressBar.setProgress(msg.arg1);
				break;
			case DOWN_OVER:
				// The dialog closes before the installer starts. This only happens after a
				// download that reached the end of the stream.
				_downloadDialog.dismiss();
				installApk();
				break;
			}
		}
	};

	/**
	 * layoutId is the progress dialog's layout and progressBarId its ProgressBar.
	 */
	public BmUpdateManager(Context context, int layoutId, int progressBarId) {
		this._cxt = context;
		this._layoutId = layoutId;
		this._progressBarId = progressBarId;
	}

	public void setUrl(String url) {
		this._url = url;
	}

	/**
	 * Plain concatenation with the file name, so the path must end with a slash.
	 */
	public void setSavePath(String savePath) {
		this._savePath = savePath;
	}

	public void setSaveFileName(String saveFileName) {
		this._saveFileName = saveFileName;
	}

	public void checkUpdateInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_cxt);
		builder.setTitle("软件版本更新");
		builder.setMessage("有最新的软件包，是否下载？");
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The prompt closes before the progress dialog opens.
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_cxt);
		builder.setTitle("软件版本更新");
		View v = LayoutInflater.from(_cxt).inflate(_layoutId, null);
		// Assigned before downloadApk starts, since the progress messages use it.
		_progressBar = (ProgressBar) v.findViewById(_progressBarId);
		builder.setView(v);
		_downloadDialog = builder.create();
		_downloadDialog.show();
		// The download starts at once, and the dialog has no button to cancel it.
		downloadApk();
	}

	/**
	 * A failed download is only logged, and the progress dialog stays open.
	 */
	private void downloadApk() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(_url).openConnection();
					conn.connect();
					// This is -1 when the server sends no length.
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					File path = new File(_savePath);
					if (!path.exists()) {
						path.mkdirs();
					}
					// An existing file of that name is overwritten.
					FileOutputStream fos = new FileOutputStream(new File(_savePath + _saveFileName));
					int count = 0;
					// One progress message is sent per read. For example, 512 of 2048 bytes read
					// gives arg1 25.
					byte[] buf = new byte[1024];
					int numread;
					while ((numread = is.read(buf)) != -1) {
						fos.write(buf, 0, numread);
						count += numread;
						// An unknown length (-1) gives a negative value, which the bar shows as 0.
						_handler.obtainMessage(DOWN_UPDATE, (int) (((float) count / length) * 100), 0).sendToTarget();
					}
					fos.close();
					is.close();
					// Sent only after both streams are closed, so the installer reads the whole
					// file.
					_handler.sendEmptyMessage(DOWN_OVER);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void installApk() {
		File apkFile = new File(_savePath + _saveFileName);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		// Needed because _cxt need not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_cxt.startActivity(intent);
	}
}
