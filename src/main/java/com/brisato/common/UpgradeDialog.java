/*
 * Shows an in-app upgrade prompt over an activity, checks a server for a newer build and downloads
 * and installs the APK. After construction, init must be called: it builds the view tree and then
 * calls update, which fetches the server's version info and posts show() to the main thread if
 * that version is newer. Tapping the update button either installs an APK already found under
 * apkPath or enqueues a DownloadManager download. The download is followed by a Handler that polls
 * progress every 250 ms and by a completion receiver that calls checkDownloadStatus. mTaskId is
 * the shared state across these paths, and -1 means no download is active.
 */
package com.brisato.common;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeDialog {
    private static final String TAG = "UpgradeDialog";
    /**
     * Directory expected to hold "<newVersion>.apk"; both the existing-file check and the install
     * after a download build their path from it.
     */
    private String apkPath;
    /**
     * Stays -1 until the server responds; it also names the downloaded file, e.g. version 105
     * gives "105.apk".
     */
    private long newVersion;
    private String apkUrl;
    private String updateMessage;
    /**
     * When true, show() removes the cancel button, leaving updating as the only option.
     */
    private boolean isForce;
    private Activity activity;
    private LinearLayout linearOut;
    private LinearLayout linearInner;
    private Dialog dialog;
    private ProgressBar progressBar;
    private TextView txtProgress;
    private RelativeLayout relativeLayout;
    private Button btnOk;
    private Button btnCancel;
    private TextView txtContent;
    private Handler progressHandler;
    private DownloadManager downloadManager;
    /**
     * DownloadManager id of the running download, or -1 when none; the polling handler stops
     * rescheduling and the cancel button skips cleanup once it is -1.
     */
    public long mTaskId;
    /**
     * Registered only after a download is enqueued; it reacts to any download-complete broadcast,
     * and checkDownloadStatus narrows the query to mTaskId.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();
        }
    };

    /**
     * Only resets fields; activity, views and the dialog exist only after init, so no other method
     * works before it.
     */
    public UpgradeDialog() {
        apkPath = "";
        newVersion = -1;
        apkUrl = "";
        updateMessage = "";
        isForce = false;
        linearOut = null;
        linearInner = null;
        dialog = null;
        progressBar = null;
        txtProgress = null;
        relativeLayout = null;
        btnOk = null;
        btnCancel = null;
        txtContent = null;
        progressHandler = null;
        downloadManager = null;
        mTaskId = -1;
    }

    public void init(final Activity activity, String apkPath){
        this.activity = activity;
        this.apkPath = apkPath;

        dialog = new Dialog(activity, R.style.pt_common_dialog);
        // Back and outside taps cannot close the dialog, so it closes only through the cancel
        // button or the install paths.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        int screenWidth = Utils.getScreenDp(activity)[0];
        int screenHeight = Utils.getScreenDp(activity)[1];
        LogUtils.d(TAG, "WIDTH : " + screenWidth);
        LogUtils.d(TAG, "HEIGHT : " + screenHeight);

        int dialogWidth;
        int dialogHeight;
        int contentWidth;
        int contentHeight;
        int contentMargin;
        int titleSize;
        int contentSize;
        int btnWidth;
        int btnHeight;
        // Height greater than width selects the portrait set, and a square screen takes the
        // landscape set. Landscape sizes are about 1.43 times the portrait ones, e.g. dialog
        // 297x181 dp against 425x259 dp; all of them go through dp2px before use.
        if (screenHeight > screenWidth) { // 竖屏
            LogUtils.d(TAG, "竖屏");
            dialogWidth = 297;
            dialogHeight = 181;
            contentWidth = 182;
            contentHeight = 45;
            contentMargin = 17;
            // 字体大小
            titleSize = 17;
            contentSize = 11;
            btnWidth = 244;
            btnHeight = 45;
        } else { // 横屏
            LogUtils.d(TAG, "横屏");
            dialogWidth = 425;
            dialogHeight = 259;
            contentWidth = 260;
            contentHeight = 65;
            contentMargin = 25;
            // 字体大小
            titleSize = 25;
            contentSize = 16;
            btnWidth = 349;
            btnHeight = 65;
        }

        linearOut = new LinearLayout(activity);
        linearOut.setOrientation(LinearLayout.VERTICAL);
        linearOut.setGravity(Gravity.CENTER);

        linearInner = new LinearLayout(activity);
        ViewGroup.LayoutParams layoutParamsInner = new ViewGroup.LayoutParams(Utils.dp2px(activity, dialogWidth), Utils.dp2px(activity, dialogHeight));
        linearInner.setLayoutParams(layoutParamsInner);
        linearInner.setBackgroundDrawable(new BitmapDrawable(Utils.getAssetBitmap(activity, "brisato/pt_upgrade_popup.png")));
        linearInner.setOrientation(LinearLayout.VERTICAL);
        linearInner.setGravity(Gravity.CENTER);

        // 标题文字
        TextView txtTitle = new TextView(activity);
        txtTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        txtTitle.setText("游戏版本升级");
        txtTitle.setTextSize(titleSize);
        txtTitle.setTextColor(Color.BLACK);

        // 提示内容
        txtContent = new TextView(activity);
        LinearLayout.LayoutParams layoutParamsContent = new LinearLayout.LayoutParams(Utils.dp2px(activity, contentWidth), LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsContent.topMargin = Utils.dp2px(activity, contentMargin);
        txtContent.setMinHeight(Utils.dp2px(activity, contentHeight));
        txtContent.setLayoutParams(layoutParamsContent);
        // Message is capped at three lines with 1.5x spacing, and the minimum height keeps the box
        // from shrinking for short text.
        txtContent.setMaxLines(3);
        txtContent.setTextSize(contentSize);
        txtContent.setLineSpacing(0, 1.5f);
        txtContent.setTextColor(Color.parseColor("#999999"));

        // 马上更新按钮
        btnOk = new Button(activity);
        LinearLayout.LayoutParams layoutParamsOk = new LinearLayout.LayoutParams(Utils.dp2px(activity, btnWidth), Utils.dp2px(activity, btnHeight));
        layoutParamsOk.topMargin = Utils.dp2px(activity, contentMargin);
        btnOk.setLayoutParams(layoutParamsOk);
        btnOk.setBackgroundDrawable(new BitmapDrawable(Utils.getAssetBitmap(activity, "brisato/pt_upgrade_buttonN.png")));
        btnOk.setText("马上更新");
        btnOk.setTextSize(22);
        btnOk.setTextColor(Color.WHITE);
        // Reuses an already present APK without downloading; otherwise swaps the button for the
        // progress bar and starts the download.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file = new File(apkPath+"/"+newVersion+".apk");
                if (file.exists()) { // 安装包已存在
                    dialog.dismiss();
                    Utils.installApk(activity, file.getAbsolutePath());
                    BaseAdWrapper.isFirstEnter = true;
                    activity.finish();
                    return;
                }
                // btnOk is the last child of linearInner, so adding relativeLayout at the end puts
                // the progress bar in the button's place.
                linearInner.removeView(btnOk);
                linearInner.addView(relativeLayout);

                // 设置下载请求
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                request.setAllowedOverRoaming(false);
                // MIME type comes from the URL's extension, e.g. a URL ending in ".apk" gives the
                // Android package archive type.
                String extension = MimeTypeMap.getFileExtensionFromUrl(apkUrl);
                String mimeString = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                request.setMimeType(mimeString);
                // 不在通知栏中显示
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                request.setVisibleInDownloadsUi(true);
                // Saved at the root of the app-specific external files directory under the new
                // version number.
                request.setDestinationInExternalFilesDir(activity, "", newVersion+".apk");
                downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                mTaskId = downloadManager.enqueue(request);
                // Registered right after enqueueing; success, failure and cancel each unregister
                // it.
                activity.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                // Created inside the click listener on the UI thread, so it runs there. Each tick
                // queries the percent twice, once for the bar and once for the label, and
                // reschedules itself 250 ms later while mTaskId is not -1.
                progressHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        progressBar.setProgress(getDownloadPercent(mTaskId));
                        txtProgress.setText(getDownloadPercent(mTaskId)+"%");
                        if (mTaskId != -1) {
                            progressHandler.sendMessageDelayed(new Message(), 250);
                        }
                    }
                };
                // Starts the first tick immediately rather than waiting 250 ms.
                progressHandler.sendEmptyMessage(0);
            }
        });

        // 相对布局
        relativeLayout = new RelativeLayout(activity);
        // Same size and top margin as btnOk, so swapping the two does not shift the layout.
        LinearLayout.LayoutParams layoutParamsRelative = new LinearLayout.LayoutParams(Utils.dp2px(activity, btnWidth), Utils.dp2px(activity, btnHeight));
        layoutParamsRelative.topMargin = Utils.dp2px(activity, contentMargin);
        relativeLayout.setLayoutParams(layoutParamsRelative);

        // 进度条
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams layoutParamsProgress = new LinearLayout.LayoutParams(Utils.dp2px(activity, btnWidth), Utils.dp2px(activity, btnHeight));
        progressBar.setLayoutParams(layoutParamsProgress);
        progressBar.setMax(100);
        // 背景层:完全显示
        ClipDrawable clipPressed = new ClipDrawable(new BitmapDrawable(Utils.getAssetBitmap(activity, "brisato/pt_upgrade_buttonP.png")), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // Level 10000 is ClipDrawable's maximum, so the background image shows in full.
        clipPressed.setLevel(10000);
        // 进度层:按进度裁剪显示
        ClipDrawable clipProgress = new ClipDrawable(new BitmapDrawable(Utils.getAssetBitmap(activity, "brisato/pt_upgrade_buttonN.png")), Gravity.LEFT, ClipDrawable.HORIZONTAL);
        // The ProgressBar sets each clip layer's level from progress/max, e.g. progress 40 of 100
        // gives level 4000, revealing the left 40% of the normal-button image over the pressed
        // one.
        Drawable[] drawables = {clipPressed, clipProgress, clipProgress};
        LayerDrawable layerDrawable = new LayerDrawable (drawables);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(layerDrawable);

        // 进度文字
        txtProgress = new TextView(activity);
        RelativeLayout.LayoutParams layoutParamsTxtProgress = new RelativeLayout.LayoutParams(Utils.dp2px(activity, btnWidth), Utils.dp2px(activity, btnHeight));
        // Centers the "N%" label on top of the bar inside the same-sized RelativeLayout.
        layoutParamsTxtProgress.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        txtProgress.setLayoutParams(layoutParamsTxtProgress);
        txtProgress.setTextColor(Color.WHITE);
        txtProgress.setTextSize(22);
        txtProgress.setGravity(Gravity.CENTER);

        relativeLayout.addView(progressBar);
        relativeLayout.addView(txtProgress);

        // 取消升级按钮
        btnCancel = new Button(activity);
        LinearLayout.LayoutParams layoutParamsCancel = new LinearLayout.LayoutParams(Utils.dp2px(activity, 32), Utils.dp2px(activity, 32));
        layoutParamsCancel.topMargin = Utils.dp2px(activity, 25);
        btnCancel.setLayoutParams(layoutParamsCancel);
        btnCancel.setBackgroundDrawable(new BitmapDrawable(Utils.getAssetBitmap(activity, "brisato/pt_upgrade_cancel.png")));
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard makes sure the receiver is unregistered only when a download was
                // started and is still running. Resetting mTaskId also stops the polling handler.
                if (downloadManager != null && mTaskId != -1) {
                    downloadManager.remove(mTaskId);
                    mTaskId = -1;
                    activity.unregisterReceiver(receiver);
                }
                dialog.dismiss();
            }
        });

        linearInner.addView(txtTitle);
        linearInner.addView(txtContent);
        linearInner.addView(btnOk);
        linearOut.addView(linearInner);
        linearOut.addView(btnCancel);

        dialog.setContentView(linearOut);

        // 检查更新
        update(activity.getPackageName(), PmdasConfig.STAT_CHANNEL, Long.valueOf(Utils.getMetaData(activity, "BRISATO_VERSION")));
    }

    /**
     * Puts the update button back and removes the download. downloadManager is assigned only when
     * a download starts, so this must not be called before that.
     */
    public void remove () {
        linearInner.removeView(relativeLayout);
        linearInner.addView(btnOk);
        downloadManager.remove(mTaskId);
        mTaskId = -1;
    }

    /**
     * Runs on the main thread through the Runnable posted in update, after the response fields are
     * filled in.
     */
    private void show () {
        if (isForce) {
            linearOut.removeView(btnCancel);
        }
        txtContent.setText(updateMessage);
        dialog.show();
    }

    /**
     * 监测下载状态，并作相应处理
     */
    private void checkDownloadStatus() {
        // 查询下载状态
        DownloadManager.Query query = new DownloadManager.Query();
        // Only terminal states act; paused, pending and running states are just logged.
        query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    LogUtils.d(TAG, ">>>下载暂停");
                    break;
                case DownloadManager.STATUS_PENDING:
                    LogUtils.d(TAG, ">>>下载延迟");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    LogUtils.d(TAG, ">>>正在下载");
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成安装APK
                    LogUtils.d(TAG, ">>>下载完成");
                    // On success, restores the button and clears mTaskId to stop polling. It then
                    // unregisters the receiver, starts the install, dismisses the dialog and
                    // finishes the activity.
                    linearInner.removeView(relativeLayout);
                    linearInner.addView(btnOk);
                    mTaskId = -1;
                    activity.unregisterReceiver(receiver);
                    Utils.installApk(activity, apkPath+"/"+newVersion+".apk");
                    dialog.dismiss();
                    BaseAdWrapper.isFirstEnter = true;
                    activity.finish();
                    break;
                case DownloadManager.STATUS_FAILED:
                    // remove() restores the button and drops the task; the dialog stays open, so
                    // the user can tap update again to retry.
                    remove();
                    activity.unregisterReceiver(receiver);
                    LogUtils.d(TAG, ">>>下载失败");
                    break;
            }
        }
        // Closed on every path, including when no row matches the id.
        c.close();
    }

    /**
     * Computes whole-number progress as bytes downloaded times 100 divided by the total, in long
     * arithmetic. For example, 3,500,000 of 10,000,000 bytes gives 35. A total of zero or less, or
     * no matching row, gives 0.
     */
    private int getDownloadPercent(long taskId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(taskId);
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long bytesTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            int percent = bytesTotal > 0 ? (int)((bytesSoFar * 100) / bytesTotal) : 0;
            cursor.close();
            return percent;
        }
        cursor.close();
        return 0;
    }

    /**
     * The version parameter is left out when the local version is -1. The response must contain
     * version, url, message and force; a missing key throws JSONException, which is only printed,
     * so the dialog is not shown. The dialog appears only when the server version is greater, e.g.
     * local 104 and server 105.
     */
    private void update (final String packageName, final String channel, final long version) {
        StringBuilder url_sb = new StringBuilder();
        url_sb.append(Global.AD_CONFIG_HOST + Global.NET_API_UPDATE)
                .append("?package=").append(packageName)
                .append("&channel=").append(channel);
        if (version != -1) {
            url_sb.append("&version=").append(version);
        }
        String url = url_sb.toString();
        Utils.urlGet(url, new Utils.UrlCallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    newVersion = jsonObject.getLong("version");
                    apkUrl = jsonObject.getString("url");
                    updateMessage = jsonObject.getString("message");
                    isForce = jsonObject.getBoolean("force");
                    if (newVersion > version) {
                        // Posting to the main looper makes show() touch views on the UI thread
                        // whichever thread delivers the callback.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                show();
                            }
                        });
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError (String message) {

            }
        });
    }
}
