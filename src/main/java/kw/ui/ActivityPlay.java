/*
 * Plays a capture device full screen. A worker thread connects and starts capture, device
 * callbacks draw frames onto a SurfaceView or render into it, and PCM audio goes to an AudioTrack.
 * onCreate builds the views and picks an event listener by device type; the first surfaceChanged
 * attaches it and calls startPlay, and onStarted, the frame and audio handlers and onError follow.
 * The recorder, thread manager, audio track, listener, aspect choice and drawing rects are static,
 * so they outlive a recreated instance. mStopDevice, cleared in onSaveInstanceState, decides
 * whether onStop and surfaceDestroyed call release. Aspect changes flow through updateSourceRect
 * into updateDestRect, which letterboxes frames or resizes the view.
 */
package kw.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import kw.common.R;
import kw.device.CommonData;
import kw.device.DeviceBasic;
import kw.device.DeviceHS602;
import kw.device.DeviceHU319AE;
import kw.device.DeviceHU319E613;
import kw.device.DeviceHU369;
import kw.device.DeviceHU378D;
import kw.device.DeviceHU378F;
import kw.media.recoder.MP4Recorder;
import kw.utils.CommonUtils;
import kw.utils.LogManager;
import kw.utils.ThreadManager;
import kw.utils.uihider.SystemUiHider;

/**
 * Device-specific behaviour throughout is chosen by switching on mDevice.getDeviceType() or by
 * casting mDevice to its concrete device class, so a new device type needs a case in onCreate,
 * surfaceChanged, updateDestRect and startRecording.
 */
public class ActivityPlay extends Activity {
    private static final String LOG_TAG = ActivityPlay.class.getSimpleName();
    
    /**
     * Values held in sAspectRatioValue. The aspect button cycles 0, 1, 2, 3 and back to 0, and
     * every switch over this value treats any other number like the original size.
     */
    public static final int IMAGE_ASPECT_RATIO_ORIGINAL = 0;
    public static final int IMAGE_ASPECT_RATIO_16_9     = 1;
    public static final int IMAGE_ASPECT_RATIO_3_2      = 2;
    public static final int IMAGE_ASPECT_RATIO_4_3      = 3;
    /**
     * 200 × 1024 × 1024 = 209,715,200 bytes. startRecording refuses to start when free space is
     * below it, and the recording watchdog stops a running recording once free space is at or
     * below it.
     */
    public static final long LIMIT_STORAGE = 200 * 1024 * 1024;
    
    /**
     * Taken from CommonData.sTargetDevice in onCreate and dereferenced without a null check from
     * then on, including by the static listeners' callbacks.
     */
    private DeviceBasic mDevice = null;
    /**
     * Lifecycle flags. mPlayDevice starts playback on the first surfaceChanged. mStopDevice allows
     * teardown in onStop and surfaceDestroyed; onSaveInstanceState clears it, onResume sets it.
     * mResetRender re-binds the render target after recreation. mIsDevicePlayDone is false from
     * startPlay until onStarted or stopPlay.
     */
    private boolean mPlayDevice = true;
    private boolean mStopDevice = true;
    private boolean mResetRender = false;
    private boolean mIsDevicePlayDone = true;
    /**
     * Snapshot request set by the capture button on the UI thread and consumed by the next video
     * frame on whatever thread the device delivers frames. It is read and written only through the
     * three synchronized accessors below.
     */
    private boolean mIsCaptureScreen = false;
    
    /**
     * Filled from the first surfaceChanged only; later size changes keep that first value. It
     * serves both as the area painted black before each frame and as the box updateDestRect fits
     * the video into.
     */
    private Rect mSurfaceRect = null;
    /**
     * Painted over the whole surface before each frame so the bars outside sDestRect do not keep
     * pixels from earlier frames.
     */
    private Paint mSurfaceBlackPaint = new Paint();
    /**
     * Anti-aliased paint used when the frame bitmap is stretched into sDestRect.
     */
    private Paint mSurfaceImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The render surface; software-drawn devices lock its canvas per frame, and the HU369, HU378F,
     * HU378D and HS602 listeners hand it to the device through onGetVideoRenderTarget.
     */
    private SurfaceView mSurfaceView = null;
    /**
     * View references bound in initView. They stay null on a tablet created in portrait, because
     * onCreate skips initView there.
     */
    private LinearLayout mRecordInfoLayout = null;
    private TextView mAspectRatioTextView = null;
    private TextView mRecordingDurationTextView = null;
    private TextView mRecordingFPSTextView = null;
    private ImageView mStartRecordImageView = null;
    private ImageView mAspectRatioImageView = null;
    private ImageView mCaptureScreen = null;
    private LinearLayout mClientInfoLayout = null;
    private LinearLayout mFunctionBarLayout = null;
    private TextView mClientInfoTextView = null;
    /**
     * Kept so a repeated snapshot tap cancels the previous toast instead of queuing another one
     * behind it.
     */
    private Toast mSnapshotToast = null;
    /**
     * The one progress dialog, created lazily by showProgressDialog and dismissed and set back to
     * null on the UI thread by hideProgressDialog.
     */
    private ProgressDialog mProgressDialog = null;
    
    /**
     * mUIHider shows and hides the controls with the system UI; mHideRunnable hides them again and
     * is always posted on mHideHandler with a 3000 ms delay after removing any pending copy.
     */
    private SystemUiHider mUIHider = null;
    private Handler mHideHandler = null;
    private Runnable mHideRunnable = null;
    
    /**
     * Acquired in onResume and released in onPause, so the screen is kept dim-awake only while the
     * activity is in front.
     */
    private PowerManager.WakeLock mWakeLock = null;
    
    /**
     * Created in each listener's onStarted from the stream's audio format and stopped and released
     * in stopPlay. While it is null, onReceiveAudio skips playback.
     */
    private static AudioTrack sAudioTrack = null;
    /**
     * Full video size reported by onStarted. updateSourceRect reads it without a null check, so it
     * must be set before that method runs, including from the aspect button.
     */
    private static Rect sOriginalRect = null;
    /**
     * Video size after the aspect-ratio adjustment. It is null until onStarted and again after
     * stopPlay; updateDestRect returns at once while it is null, and raw-data recording takes its
     * width and height as the recorded frame size.
     */
    private static Rect sSrcRect = null;
    /**
     * Centred, aspect-preserving area of the surface into which software-drawn frames are
     * stretched by drawBitmap.
     */
    private static Rect sDestRect = null;
    /**
     * Static so the chosen ratio survives activity recreation and carries over to the next
     * session.
     */
    private static int sAspectRatioValue = IMAGE_ASPECT_RATIO_ORIGINAL;
    /**
     * One recorder shared by all instances; its recording state is what isRecording reports, and
     * release() calls its release when the session ends.
     */
    private static MP4Recorder sMP4Recorder = new MP4Recorder();
    /**
     * Built in onCreate for the device type and attached to mDevice on every surfaceChanged.
     * onStop clears it only when the activity is really leaving.
     */
    private static DeviceBasic.IEventListener sEventListener = null;
    /**
     * Every background job in this class runs through it: connecting, starting and stopping a
     * recording, writing a snapshot and the free-space watchdog.
     */
    private static ThreadManager sThreadManager = new ThreadManager();
    /**
     * Requests orientation before super.onCreate and makes the window full screen. Views are built
     * only on phones or on tablets already in landscape. It then replaces the recorder listener,
     * builds the device listener, and hides the snapshot button for device types other than
     * HU319AE and HU319E613.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (CommonUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // Phones stay in their start orientation until onStarted or onRestoreInstanceState
            // switch to SCREEN_ORIENTATION_UNSPECIFIED.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keeping the screen on is left to the wake lock taken in onResume rather than this window
        // flag.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_play);
        
        mDevice = CommonData.sTargetDevice;
        mSurfaceBlackPaint.setColor(Color.rgb(0, 0, 0));
        
        if (CommonUtils.isTablet(this)) {
            if (CommonUtils.isLandscape(this)) {
                initView();
                updateRecordingUI();
                updateAspectRatioUI();
            }
        } else {
            initView();
            updateRecordingUI();
            updateAspectRatioUI();
        }
        // The recorder is static and outlives this instance. Its listener is replaced here and
        // cleared in onStop when the screen is released, so callbacks reach only the current
        // activity.
        sMP4Recorder.setListener(new MP4Recorder.IMP4RecorderEventListener() {
            @Override
            public void onError() {
                // Stops without the progress dialog. The toast is posted with runOnUiThread, so
                // the recorder may call this listener from any thread.
                stopRecording(false);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ActivityPlay.this, getString(R.string.play_record_recording_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onDurationIncreaseOneSec(long duration) {
                updateRecordingTime(duration);
            }
        });
        
        // For any other device type sEventListener is left unchanged, so a listener built by an
        // earlier instance stays in place.
        switch(mDevice.getDeviceType()) {
        case DEVICE_TYPE_HU319AE:
            sEventListener = genHU319AEEventListener();
            break;
        case DEVICE_TYPE_HU319E613:
            sEventListener = genHU319E613EventListener();
            break;
        case DEVICE_TYPE_HU369:
            sEventListener = genHU369EventListener();
            break;
        case DEVICE_TYPE_HU378F:
            sEventListener = genHU378FEventListener();
            break;
        case DEVICE_TYPE_HU378D:
            sEventListener = genHU378DEventListener();
            break;
        case DEVICE_TYPE_HS602:
            sEventListener = genHS602EventListener();
            break;
        default:
            break;
        }
        
        // Snapshots are offered only for HU319AE and HU319E613; for other types the button is
        // hidden here after initView made it visible, and those two listeners set it visible again
        // in onStarted.
        if(mDevice.getDeviceType() != DeviceBasic.DeviceType.DEVICE_TYPE_HU319AE 
                && mDevice.getDeviceType() != DeviceBasic.DeviceType.DEVICE_TYPE_HU319E613){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Null on a tablet created in portrait, which builds no views.
                    if (mCaptureScreen != null) mCaptureScreen.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * A new SCREEN_DIM_WAKE_LOCK is created on each resume, so every acquire here has a matching
     * release in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, LOG_TAG);
        mWakeLock.acquire();
        // Back in front after state was saved: a later exit releases again.
        mStopDevice = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    
    /**
     * No cleanup here; the session is torn down through release from onStop and surfaceDestroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback was started but onStarted has not arrived yet. mStopDevice is forced on so even
        // a stop that follows onSaveInstanceState tears the device down instead of leaving a
        // half-started capture behind.
        if(!mIsDevicePlayDone){
            mStopDevice = true;
        }
        // The listeners are cleared before release(), so teardown runs with nothing attached.
        // When state was saved they are kept: this instance may come back, and surfaceChanged then
        // attaches its listener again (a recreated instance sets its own).
        mDevice.setListener(null);
        if (mStopDevice) sMP4Recorder.setListener(null);
        if (mStopDevice) sEventListener = null;
        if (mStopDevice) release();
        // HS602 drops its render target on every stop, whether state was saved or not;
        // surfaceChanged binds the new SurfaceView again when mResetRender is set.
        if (mDevice.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HS602) {
            ((DeviceHS602) mDevice).resetVideoRenderTarget(null);
        }
    }

    /**
     * Runs on a recreated instance. On phones it unlocks orientation and clears mPlayDevice, so
     * surfaceChanged does not call startPlay again while the static session is still running;
     * tablets keep mPlayDevice and start again. mResetRender makes surfaceChanged rebind the
     * render target and recompute sDestRect.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        
        if (!CommonUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        
        LogManager.DumpDebug(LOG_TAG, "onRestoreInstanceState");
        
        if (!CommonUtils.isTablet(this)) {
            mPlayDevice = false;
        }
        mResetRender = true;
    }

    /**
     * Clearing mStopDevice makes the following onStop and surfaceDestroyed skip release, keeping
     * the static playback session for the next instance; onStop sets it again when playback has
     * not finished starting.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        LogManager.DumpDebug(LOG_TAG, "onSaveInstanceState");
        
        mStopDevice = false;
    }
    
    /**
     * Binds the views, the surface callback, the button handlers and the control-bar auto-hide. It
     * must run after setContentView; later UI code uses the view fields it fills without null
     * checks.
     */
    private void initView() {
        mSurfaceView = (SurfaceView) findViewById(R.id.svRenderVideo);
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format,
                    int width, int height) {
                // Only the first reported size is kept; every later call reuses it.
                if (mSurfaceRect == null) mSurfaceRect = new Rect(0, 0, width, height);
                // Re-attached on every surface change, because onStop detaches it; this is how
                // callbacks reach an instance that returns from the background.
                mDevice.setListener(sEventListener);
                // startPlay runs at most once per instance, on the first surface callback while
                // mPlayDevice is still true.
                if (mPlayDevice) {
                    startPlay();
                    mIsDevicePlayDone = false;
                    mPlayDevice = false;
                }
                // HU319AE and HU319E613 have no render target to rebind, so for them only
                // sDestRect is recomputed.
                if (mResetRender) {
                    if (mDevice.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HU369) {
                        ((DeviceHU369) mDevice).resetVideoRenderTarget(mSurfaceView);
                    } else if (mDevice.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HU378F) {
                        ((DeviceHU378F) mDevice).resetVideoRenderTarget(mSurfaceView);
                    } else if (mDevice.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HU378D) {
                        ((DeviceHU378D) mDevice).resetVideoRenderTarget(mSurfaceView);
                    } else if (mDevice.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HS602) {
                        ((DeviceHS602) mDevice).resetVideoRenderTarget(mSurfaceView);
                    }
                    updateDestRect();
                    mResetRender = false;
                }
                
                // The bottom margin is checked only when the surface has the full real display
                // size, meaning it extends over the area a navigation bar would take; before API
                // 17 getRealMetrics is unavailable and the check always runs.
                boolean checkSoftKey = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics realMetrics = new DisplayMetrics();
                    display.getRealMetrics(realMetrics);
                    int heightPixels = realMetrics.heightPixels;
                    int widthPixels = realMetrics.widthPixels;
                    // Example: real display 1920×1080 with a 1920×1080 surface runs the check; a
                    // 1794×1080 surface already excludes the bar, so no margin is added.
                    if (widthPixels != width || heightPixels != height) {
                        checkSoftKey = false;
                    } else {
                        checkSoftKey = true;
                    }
                } else {
                    checkSoftKey = true;
                }
                
                // checkSoftKeys fills point. In landscape point.y, in portrait point.x becomes the
                // bottom margin of rlFunctionPanel, lifting the controls clear of the bar; a zero
                // value leaves the layout untouched.
                if (checkSoftKey) {
                    boolean isLandscape = CommonUtils.isLandscape(ActivityPlay.this);
                    int navkey_height = 0;
                    Point point = new Point();
                    if (CommonUtils.checkSoftKeys(ActivityPlay.this, point)) {
                        if (isLandscape && point.y != 0) {
                            navkey_height = point.y;
                        }
                        if (!isLandscape && point.x != 0) {
                            navkey_height = point.x;
                        }
                        if (navkey_height > 0) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)findViewById(R.id.rlFunctionPanel).getLayoutParams();
                            params.setMargins(0, 0, 0, navkey_height);
                            findViewById(R.id.rlFunctionPanel).setLayoutParams(params);
                        }
                    }
                }
            }
            
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Only when the activity is really leaving; after onSaveInstanceState the surface
                // goes away but the session is kept for the recreated instance.
                if (mStopDevice) release();
            }
        });
        // A tap anywhere on the render mask shows the controls, or restarts their 3000 ms hide
        // timer when they are already shown.
        findViewById(R.id.rlRenderMask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowControlBar();
            }
        });
        
        mAspectRatioTextView = (TextView) findViewById(R.id.tvAspectRatio);
        mAspectRatioTextView.setText(getString(R.string.common_video_size_original));
        mAspectRatioTextView.setVisibility(
                (CommonData.sEnableAspectRatioControl) ? View.VISIBLE : View.GONE);
        
        mRecordInfoLayout = (LinearLayout) findViewById(R.id.llRecordInfoPanel);
        // Both info panels start hidden; updateRecordingUI shows the record panel and
        // onUpdateClientNumber shows the client panel.
        mRecordInfoLayout.setVisibility(View.GONE);
        mRecordingFPSTextView = (TextView) findViewById(R.id.tvRecordingFPS);
        mRecordingDurationTextView = (TextView) findViewById(R.id.tvRecordingDuration);
        mFunctionBarLayout = (LinearLayout) findViewById(R.id.function_bar);
        mClientInfoLayout = (LinearLayout) findViewById(R.id.llClientInfoPanel);
        mClientInfoLayout.setVisibility(View.GONE);
        mClientInfoTextView = (TextView) findViewById(R.id.tvClientInfo);
        
        mStartRecordImageView = (ImageView) findViewById(R.id.imStartRecord);
        // Toggles on the recorder's own state; stopping shows a progress dialog while the file is
        // closed, starting shows one during the checks.
        mStartRecordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	ShowControlBar();
                if (isRecording()) {
                    stopRecording(true);
                } else {
                    startRecording();
                }
            }
        });
        
        mAspectRatioImageView = (ImageView) findViewById(R.id.imAspectRatio);
        mAspectRatioImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowControlBar();
                // Cycles Original, 16:9, 3:2, 4:3 and back, then refreshes the label and
                // recomputes sSrcRect and sDestRect. updateSourceRect reads sOriginalRect, so the
                // button depends on onStarted having run.
                switch (sAspectRatioValue) {
                case IMAGE_ASPECT_RATIO_ORIGINAL:
                    sAspectRatioValue = IMAGE_ASPECT_RATIO_16_9;
                    break;
                case IMAGE_ASPECT_RATIO_16_9:
                    sAspectRatioValue = IMAGE_ASPECT_RATIO_3_2;
                    break;
                case IMAGE_ASPECT_RATIO_3_2:
                    sAspectRatioValue = IMAGE_ASPECT_RATIO_4_3;
                    break;
                default:
                    sAspectRatioValue = IMAGE_ASPECT_RATIO_ORIGINAL;
                    break;
                }
                updateAspectRatioUI();
                updateSourceRect();
            }
        });
        mCaptureScreen = (ImageView) findViewById(R.id.imCaptureScreen);
        mCaptureScreen.setVisibility(View.VISIBLE);
        // The tap only raises the flag; the next frame handled by onReceiveVideo saves the
        // picture, so the finished toast appears before the file is written.
        mCaptureScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSnapshotToast != null)
                    mSnapshotToast.cancel();
                ShowControlBar();
                setScreenCaptureOn();
                mSnapshotToast = Toast.makeText(ActivityPlay.this,
                        R.string.play_snapshot_finished, Toast.LENGTH_SHORT);
                mSnapshotToast.show();
            }
        });
        mAspectRatioImageView.setVisibility(
                (CommonData.sEnableAspectRatioControl) ? View.VISIBLE : View.GONE);
        
        mHideHandler = new Handler();
        mHideRunnable = new Runnable() {
            @Override
            public void run() {
                mUIHider.hide();
            }
        };
        mUIHider = SystemUiHider.getInstance(this, mSurfaceView, 6);
        mUIHider.setup();
        // The panels follow the system UI's visibility, and each time they appear a hide is
        // scheduled 3000 ms later, replacing any pending one.
        mUIHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean visible) {
                findViewById(R.id.rlFunctionPanel).setVisibility(visible ? View.VISIBLE : View.GONE);
                findViewById(R.id.rlPlayInfoPanel).setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    mHideHandler.removeCallbacks(mHideRunnable);
                    mHideHandler.postDelayed(mHideRunnable, 3000);
                }
            }
        });
        // Hiding then showing leaves the controls visible on entry with a hide already scheduled
        // 3000 ms later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mUIHider.hide();
                mUIHider.show();
                mHideHandler.removeCallbacks(mHideRunnable);
                mHideHandler.postDelayed(mHideRunnable, 3000);
            }
        });
    }
    
    /**
     * Ends the session: stops capture and audio, closes any recording without a dialog,
     * disconnects HS602, releases and resets the shared thread manager and recorder, then finishes
     * the activity. onStop and surfaceDestroyed both call it when mStopDevice is set.
     */
    private void release() {
        stopPlay();
        stopRecording(false);
        if (mDevice.getDeviceType() == DeviceBasic.DeviceType.DEVICE_TYPE_HS602) {
            ((DeviceHS602) mDevice).disconnect();
        }
        sThreadManager.Release();
        sThreadManager.Reset();
        sMP4Recorder.release();
        finish();
    }
    
    /**
     * If the controls are hidden, showing them lets the visibility listener arm the timer; if they
     * are visible, only the 3000 ms hide is pushed back.
     */
    private void ShowControlBar() {
        if (!mUIHider.isVisible()) {
            mUIHider.show();
        } else {
            mHideHandler.removeCallbacks(mHideRunnable);
            mHideHandler.postDelayed(mHideRunnable, 3000);
        }
    }
    
    /**
     * Shows the connecting dialog, then on a worker thread checks the connection and calls
     * startCapture. On success the dialog switches to the parsing message and stays until the
     * listener's onStarted hides it; on any failure it is hidden and an alert whose OK finishes
     * the activity is shown.
     */
    private void startPlay() {
        showProgressDialog(
                getString(R.string.common_preparing), 
                getString(R.string.play_connect_connecting_to_device));
        sThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
            @Override
            public void OnRun(AtomicBoolean killed) {
                boolean isError = false;
                String szMessage = null;
                // Failed connection check: after a 1000 ms pause the connect-failed message is
                // chosen and startCapture is never called.
                if (!DeviceBasic.isConnecting(ActivityPlay.this, DeviceBasic.sCommonSetting.mEnableAllDevices, mDevice)) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    isError = true;
                    szMessage = getString(R.string.play_connect_failed_to_connect_to_device);
                } else {
                    if (!mDevice.startCapture()) {
                        isError = true;
                    } else {
                        showProgressDialog(
                                getString(R.string.common_preparing), 
                                getString(R.string.play_connect_parsing_ts));
                    }
                    // startCapture failing has no message of its own, so the connect-failed text
                    // is reused; a non-null szMessage is the only error signal used below.
                    if (isError) {
                        if (szMessage == null) {
                            szMessage = getString(R.string.play_connect_failed_to_connect_to_device);
                        }
                    }
                }
                
                if (szMessage != null) {
                    hideProgressDialog();
                    showAlertDialog(
                            getString(R.string.common_warning), 
                            szMessage, 
                            false, 
                            getString(R.string.common_ok), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }, 
                            null, 
                            null);
                }
            }
        });
    }
    
    /**
     * Stops capture and audio output and clears sSrcRect, so updateDestRect does nothing until the
     * next onStarted. Setting mIsDevicePlayDone stops onStop from forcing teardown for a start
     * that is no longer pending.
     */
    private void stopPlay() {
        mDevice.stopCapture();
        if (sAudioTrack != null) {
            sAudioTrack.stop();
            sAudioTrack.release();
            sAudioTrack = null;
        }
        sSrcRect = null;
        mIsDevicePlayDone = true;
    }

    /**
     * Synchronized so a flag set on the UI thread is seen by the thread that delivers frames.
     */
    synchronized private boolean isScreenCapture() {
        return mIsCaptureScreen;
    }
    
    synchronized private void setScreenCaptureOn() {
        mIsCaptureScreen = true;
    }
    
    synchronized private void setScreenCaptureOff() {
        mIsCaptureScreen = false;
    }
    
    /**
     * Saves one frame as a JPEG under Movies/APP_NAME, named by a timestamp, after stretching it
     * to the chosen aspect ratio. The button is disabled on the UI thread first, and the scaling
     * and file writing run on a worker thread so frame delivery continues meanwhile.
     */
    private void captureScreen(final Bitmap bitmap) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The button is disabled until the JPEG is written. It is re-enabled when scaling
                // produced a bitmap, or when the file could not be made.
                mCaptureScreen.setImageResource(R.drawable.ic_snapshot_enable);
                mCaptureScreen.setEnabled(false);
            }
        });
        
        sThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
            @Override
            public void OnRun(AtomicBoolean killed) {
                try {
                    // The trailing S is the millisecond field, which separates snapshots taken
                    // within the same second.
                    SimpleDateFormat formatter = 
                            new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_S", Locale.getDefault());
                    Date date = new Date();
                    String szImageName = formatter.format(date);
                    
                    String szLocation = 
                            Environment
                            .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                            .getAbsolutePath() + "/" + CommonData.APP_NAME;
                    File file = new File(szLocation);
                    // mkdirs creates the Movies folder and the app folder as needed; its result is
                    // not checked, so a folder that cannot be made shows up as the
                    // FileNotFoundException below.
                    if (!file.exists()) file.mkdirs();
                    szImageName = szLocation + "/" + szImageName + ".jpg";
                    FileOutputStream FOut = new FileOutputStream(szImageName);
                    
                    // 轉檔前的寬高比
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    
                    // 轉換
                    switch (sAspectRatioValue) {
                        // Same arithmetic as updateSourceRect: the side that is too short for the
                        // target ratio is lengthened and rounded to the nearest multiple of 16, so
                        // nothing is cropped. Example 16:9 on 1920×1440: 1.33 < 1.78, width =
                        // (2560 + 8) / 16 × 16 = 2560, giving 2560×1440.
                        case IMAGE_ASPECT_RATIO_16_9: {
                            float fBitmapRatio = (float) width / height;
                            float fTargetRatio = (float) 16 / 9;
                            // 最後轉換成16的倍數
                            if (fBitmapRatio > fTargetRatio) {
                                height = ((int) (width * 9.0F / 16.0F) + 8) / 16 * 16;
                            } else if (fBitmapRatio < fTargetRatio) {
                                width = ((int) (height * 16.0F / 9.0F) + 8) / 16 * 16;
                            }
                            break;
                        }
                        case IMAGE_ASPECT_RATIO_3_2: {
                            float fBitmapRatio = (float) width / height;
                            float fTargetRatio = (float) 3 / 2;
                            // 最後轉換成16的倍數
                            if (fBitmapRatio > fTargetRatio) {
                                height = ((int) (width * 2.0F / 3.0F) + 8) / 16 * 16;
                            } else if (fBitmapRatio < fTargetRatio) {
                                width = ((int) (height * 3.0F / 2.0F) + 8) / 16 * 16;
                            }
                            break;
                        }
                        case IMAGE_ASPECT_RATIO_4_3: {
                            float fBitmapRatio = (float) width / height;
                            float fTargetRatio = (float) 4 / 3;
                            // 最後轉換成16的倍數
                            if (fBitmapRatio > fTargetRatio) {
                                height = ((int) (width * 3.0F / 4.0F) + 8) / 16 * 16;
                            } else if (fBitmapRatio < fTargetRatio) {
                                width = ((int) (height * 4.0F / 3.0F) + 8) / 16 * 16;
                            }
                            break;
                        }
                        case IMAGE_ASPECT_RATIO_ORIGINAL:
                        default:
                            break;
                    }
                    
                    // With the original ratio, or an exact match of the target, width and height
                    // are unchanged and the scale factors are both 1.
                    Bitmap scaledBitmap = zoomBitmap(bitmap, width, height);
                    
                    if(scaledBitmap != null){
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, FOut);
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                mCaptureScreen.setEnabled(true);
                                mCaptureScreen.setImageResource(R.drawable.ic_snapshot);
                            }
                        });
                    }
                    
                    try {
                        CommonUtils.addMediaToSystem(ActivityPlay.this, new File(szImageName));
                        FOut.flush();
                        FOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // No file: the button comes back for another try.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCaptureScreen.setEnabled(true);
                            mCaptureScreen.setImageResource(R.drawable.ic_snapshot);
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Scales the whole bitmap to width × height with a filtered matrix; the factors are target
     * over current per axis. Example: 1920×1440 to 2560×1440 gives 1.333 horizontally and 1.0
     * vertically, a horizontal stretch.
     */
    private Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) width / w);
        float scaleHeight = ((float) height / h);
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        if (newbmp != null) {
            return newbmp;
        } else {
            return null;
        }
    }
    
    /**
     * Recording state lives in the static recorder, so it survives activity recreation and is
     * shared by every callback that checks it.
     */
    private boolean isRecording() {
        return sMP4Recorder.isRecording();
    }
    
    /**
     * duration is divided by 1,000,000 to get seconds, so it is taken as microseconds, and shown
     * as HH:MM:SS with hours not wrapped. Example: 3,725,000,000 gives 3725 s, 62 min and 1 h;
     * 3725 % 60 = 5 and 62 % 60 = 2, so "01:02:05".
     */
    private void updateRecordingTime(long duration) {
        int duration_in_second = (int) (duration / 1000000);
        int duration_in_minute = duration_in_second / 60;
        int duration_in_hour = duration_in_minute / 60;
        final int second = duration_in_second % 60;
        final int minute = duration_in_minute % 60;
        final int hour = duration_in_hour;
        DecimalFormat formatter = new DecimalFormat("00");
        final String recordTime = 
                formatter.format(hour) + ":" + 
                formatter.format(minute) + ":" + 
                formatter.format(second);
        // Any exception in this UI update is swallowed, so a failure only skips this one-second
        // tick.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mRecordingDurationTextView.setText(recordTime);
                    // %2.1f keeps one decimal, so 29.97 FPS shows as "30.0 FPS".
                    mRecordingFPSTextView.setText(String.format("%2.1f", sMP4Recorder.getVideoRecordFPS()) + " FPS");
                    // For the two raw-frame device types the text is dark green when the recorder
                    // reports hardware video encoding and red otherwise; every other type always
                    // shows dark green.
                    switch (mDevice.getDeviceType()) {
                        case DEVICE_TYPE_HU319AE:
                            if (sMP4Recorder.isVideoHWEncode()) {
                                mRecordingFPSTextView.setTextColor(Color.rgb(0x40, 0x80, 0x00));
                            } else {
                                mRecordingFPSTextView.setTextColor(Color.rgb(0xFF, 0x00, 0x00));
                            }
                            break;
                        case DEVICE_TYPE_HU319E613:
                            if (sMP4Recorder.isVideoHWEncode()) {
                                mRecordingFPSTextView.setTextColor(Color.rgb(0x40, 0x80, 0x00));
                            } else {
                                mRecordingFPSTextView.setTextColor(Color.rgb(0xFF, 0x00, 0x00));
                            }
                            break;
                        default:
                            mRecordingFPSTextView.setTextColor(Color.rgb(0x40, 0x80, 0x00));
                            break;
                    }
                } catch (Exception e) {
                }
                
            }
        });
    }

    /**
     * HU319AE listener. Frames arrive as decoded bitmaps and audio as PCM, so it draws each frame
     * itself, serves snapshot requests, and feeds both streams into the recorder's raw-data path
     * while recording.
     */
    private DeviceBasic.IEventListener genHU319AEEventListener() {
        return new DeviceHU319AE.IHU319AEEventListener() {
            // Called once the stream format is known: hides the progress dialog, opens an
            // AudioTrack matching the audio format, stores the video size and derives the drawing
            // rects, then posts the format toast. Setting mIsDevicePlayDone tells onStop that
            // starting has finished.
            @Override
            public void onStarted(
                    String videoMIME, 
                    int videoWidth, 
                    int videoHeight, 
                    String audioMIME, 
                    int audioSampleRate, 
                    int audioChannelCount, 
                    int audioBitsPerSample) {
                hideProgressDialog();
                
                // Initialize Audio
                int channelConfig;
                // Any channel count other than 2 is played as mono, and any sample size other than
                // 8 bits as 16-bit PCM.
                if (audioChannelCount == 2) 
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                else 
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat;
                if (audioBitsPerSample == 8)
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                else 
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                // The platform's minimum streaming buffer for this format is used unchanged as the
                // track's buffer size.
                int bufferSize = AudioTrack.getMinBufferSize(
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat);
                sAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                sAudioTrack.play();
                
                // sOriginalRect has to be set before updateSourceRect, which reads it; from here
                // on the aspect button also has a size to work with.
                sOriginalRect = new Rect(0, 0, videoWidth, videoHeight);
                updateSourceRect();
                
                final String mediaInfo =
                        getString(R.string.play_connect_ts_format) + ":\n" +
                        ">\t" + getString(R.string.common_video) + " MIME: " + videoMIME + "\n" +
                        ">\t" + getString(R.string.common_video_resolution) + ": " + videoWidth + " x " + videoHeight + "\n" +
                        ">\t" + getString(R.string.common_audio) + " MIME: " + audioMIME + "\n" +
                        ">\t" + getString(R.string.common_audio_channel) + ": " + audioChannelCount + "\n" +
                        ">\t" + getString(R.string.common_audio_sample_rate) + ": " + 
                        audioSampleRate + 
                        " Hz";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCaptureScreen.setVisibility(View.VISIBLE);
                        Toast.makeText(
                                ActivityPlay.this, 
                                mediaInfo, 
                                Toast.LENGTH_LONG)
                        .show();
                        // From here on a phone follows the sensor, which onRestoreInstanceState
                        // also allows after recreation.
                        if (!CommonUtils.isTablet(ActivityPlay.this)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                });
                mIsDevicePlayDone = true;
            }
            
            // Per frame: takes a pending snapshot, clears the surface to black, stretches the
            // frame into sDestRect and, while recording, passes the same bitmap to the recorder.
            @Override
            public void onReceiveVideo(Bitmap bitmap) {
                try{
                    // The flag is cleared before captureScreen so only this one frame is saved; an
                    // exception from the snapshot path is logged and the frame is still drawn.
                    if(isScreenCapture()){
                        setScreenCaptureOff();
                        captureScreen(bitmap);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                
                // lockCanvas yields null when no surface is available; drawing is then skipped but
                // the recorder still receives the frame.
                Canvas canvas = mSurfaceView.getHolder().lockCanvas();
                if (canvas != null) {
                    // A null source rect makes drawBitmap stretch the whole bitmap into sDestRect,
                    // which is how the aspect-adjusted shape reaches the screen.
                    canvas.drawRect(mSurfaceRect, mSurfaceBlackPaint);
                    canvas.drawBitmap(bitmap, null, sDestRect, mSurfaceImagePaint);
                    mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
                if (isRecording()) {
                    sMP4Recorder.addVideoRawData(bitmap);
                }
            }
            
            // Each PCM buffer is written whole to the audio track for playback and, while
            // recording, also copied into the recorder's audio track.
            @Override
            public void onReceiveAudio(byte[] buffer) {
                if (sAudioTrack != null) {
                    sAudioTrack.write(buffer, 0, buffer.length);
                }
                if (isRecording()) {
                    sMP4Recorder.addAudioRawData(buffer, 0, buffer.length);
                }
            }
            
            // Posted to the UI thread. -1 stops capture and shows the ts_format_changed alert
            // whose OK finishes the activity; -2 stops capture and shows only the
            // check_input_source toast, leaving the activity open without video; other codes are
            // ignored.
            @Override
            public void onError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == -1) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_format_changed),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -2) {
                            mDevice.stopCapture();
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_check_input_source), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        };
    }
    
    /**
     * HU319E613 listener with the same behaviour as the HU319AE one: self-drawn bitmap frames, PCM
     * playback, snapshot support and raw-data recording.
     */
    private DeviceBasic.IEventListener genHU319E613EventListener() {
    	return new DeviceHU319E613.IHU319E613EventListener() {
            @Override
            public void onStarted(
                    String videoMIME, 
                    int videoWidth, 
                    int videoHeight, 
                    String audioMIME, 
                    int audioSampleRate, 
                    int audioChannelCount, 
                    int audioBitsPerSample) {
                hideProgressDialog();
                
                // Initialize Audio
                int channelConfig;
                if (audioChannelCount == 2) 
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                else 
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat;
                if (audioBitsPerSample == 8)
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                else 
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSize = AudioTrack.getMinBufferSize(
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat);
                sAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                sAudioTrack.play();
                
                // As for HU319AE, the size must be stored before updateSourceRect reads it.
                sOriginalRect = new Rect(0, 0, videoWidth, videoHeight);
                updateSourceRect();
                
                final String mediaInfo =
                        getString(R.string.play_connect_ts_format) + ":\n" +
                        ">\t" + getString(R.string.common_video) + " MIME: " + videoMIME + "\n" +
                        ">\t" + getString(R.string.common_video_resolution) + ": " + videoWidth + " x " + videoHeight + "\n" +
                        ">\t" + getString(R.string.common_audio) + " MIME: " + audioMIME + "\n" +
                        ">\t" + getString(R.string.common_audio_channel) + ": " + audioChannelCount + "\n" +
                        ">\t" + getString(R.string.common_audio_sample_rate) + ": " + 
                        audioSampleRate + 
                        " Hz";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCaptureScreen.setVisibility(View.VISIBLE);
                        Toast.makeText(
                                ActivityPlay.this, 
                                mediaInfo, 
                                Toast.LENGTH_LONG)
                        .show();
                        if (!CommonUtils.isTablet(ActivityPlay.this)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                });
                mIsDevicePlayDone = true;
            }
            
            @Override
            public void onReceiveVideo(Bitmap bitmap) {
                try{
                    // Clearing the flag first keeps the snapshot to this single frame.
                    if(isScreenCapture()){
                        setScreenCaptureOff();
                        captureScreen(bitmap);
                    }
                }
                catch(Exception e){
                    e.printStackTrace();
                }
                
                Canvas canvas = mSurfaceView.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(mSurfaceRect, mSurfaceBlackPaint);
                    canvas.drawBitmap(bitmap, null, sDestRect, mSurfaceImagePaint);
                    mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
                if (isRecording()) {
                    sMP4Recorder.addVideoRawData(bitmap);
                }
            }
            
            @Override
            public void onReceiveAudio(byte[] buffer) {
                if (sAudioTrack != null) {
                    sAudioTrack.write(buffer, 0, buffer.length);
                }
                if (isRecording()) {
                    sMP4Recorder.addAudioRawData(buffer, 0, buffer.length);
                }
            }
            
            @Override
            public void onError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same error handling as HU319AE: -1 ends with an alert that finishes, -2
                        // only stops capture and toasts.
                        if (errorCode == -1) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_format_changed),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -2) {
                            mDevice.stopCapture();
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_check_input_source), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        };
    }

    /**
     * HU369 listener. Decoded frames and PCM serve display and sound, while recording receives the
     * separately delivered encoded video and audio. The device can also be given the SurfaceView
     * through onGetVideoRenderTarget. Its onReceiveVideo does not check the snapshot flag.
     */
    private DeviceBasic.IEventListener genHU369EventListener() {
        return new DeviceHU369.IHU369EventListener() {
            @Override
            public void onStarted(
                    String videoMIME, 
                    int videoWidth, 
                    int videoHeight, 
                    String audioMIME, 
                    int audioSampleRate, 
                    int audioChannelCount, 
                    int audioBitsPerSample) {
                hideProgressDialog();
                
                // Initialize Audio
                int channelConfig;
                if (audioChannelCount == 2) 
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                else 
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat;
                if (audioBitsPerSample == 8)
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                else 
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSize = AudioTrack.getMinBufferSize(
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat);
                sAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                sAudioTrack.play();
                
                sOriginalRect = new Rect(0, 0, videoWidth, videoHeight);
                updateSourceRect();
                
                final String mediaInfo =
                        getString(R.string.play_connect_ts_format) + ":\n" +
                        ">\t" + getString(R.string.common_video) + " MIME: " + videoMIME + "\n" +
                        ">\t" + getString(R.string.common_video_resolution) + ": " + videoWidth + " x " + videoHeight + "\n" +
                        ">\t" + getString(R.string.common_audio) + " MIME: " + audioMIME + "\n" +
                        ">\t" + getString(R.string.common_audio_channel) + ": " + audioChannelCount + "\n" +
                        ">\t" + getString(R.string.common_audio_sample_rate) + ": " + 
                        audioSampleRate + 
                        " Hz";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                ActivityPlay.this, 
                                mediaInfo, 
                                Toast.LENGTH_LONG)
                        .show();
                        if (!CommonUtils.isTablet(ActivityPlay.this)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                });
                mIsDevicePlayDone = true;
            }

            // Hands the device the current SurfaceView; after recreation surfaceChanged rebinds
            // the new one through resetVideoRenderTarget.
            @Override
            public SurfaceView onGetVideoRenderTarget() {
                return mSurfaceView;
            }

            // Lets the device ask whether encoded data is wanted, answered from the shared
            // recorder's state.
            @Override
            public boolean onCheckRecording() {
                return isRecording();
            }

            @Override
            public void onReceiveVideo(Bitmap bitmap) {
                Canvas canvas = mSurfaceView.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(mSurfaceRect, mSurfaceBlackPaint);
                    canvas.drawBitmap(bitmap, null, sDestRect, mSurfaceImagePaint);
                    mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            
            @Override
            public void onReceiveAudio(byte[] buffer) {
                if (sAudioTrack != null) {
                    sAudioTrack.write(buffer, 0, buffer.length);
                }
            }

            // pts, dts and the keyframe flag go to the recorder unchanged, and only while
            // recording.
            @Override
            public void onReceiveEncodedVideo(
                    byte[] buffer, 
                    long pts, 
                    long dts, 
                    boolean isKeyframe) {
                if (isRecording()) {
                    sMP4Recorder.addVideoEncodedData(buffer, pts, dts, isKeyframe);
                }
            }

            @Override
            public void onReceiveEncodedAudio(
                    byte[] buffer, 
                    long pts, 
                    long dts) {
                // Exactly 7 bytes are dropped, the ADTS header length when no CRC follows, so the
                // buffer must hold at least 7 bytes. Example: a 371-byte ADTS frame becomes a
                // 364-byte payload copied from offset 7.
                if (isRecording()) {
                    // strip the 7-byte ADTS header
                    byte[] adts = new byte[
                            buffer.length - 7];
                    System.arraycopy(
                            buffer, 
                            7, 
                            adts, 
                            0, 
                            buffer.length - 7);
                    sMP4Recorder.addAudioEncodedData(adts, pts, dts);
                }
            }

            // Posted to the UI thread. -1 (ts_format_changed) and -2 (check_input_source) stop
            // capture and show an alert whose OK finishes the activity; -3 stops capture with only
            // a toast, leaving the activity open; other codes are ignored.
            @Override
            public void onError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == -1) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_format_changed),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -2) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_check_input_source),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -3) {
                            mDevice.stopCapture();
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_check_input_source), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        };
    }

    /**
     * HU378F listener: like the HU369 one, but its onReceiveVideo also serves snapshot requests
     * before drawing.
     */
    private DeviceBasic.IEventListener genHU378FEventListener() {
        return new DeviceHU378F.IHU378FEventListener() {
            @Override
            public void onStarted(
                    String videoMIME, 
                    int videoWidth, 
                    int videoHeight, 
                    String audioMIME, 
                    int audioSampleRate, 
                    int audioChannelCount, 
                    int audioBitsPerSample) {
                hideProgressDialog();
                
                // Initialize Audio
                int channelConfig;
                if (audioChannelCount == 2) 
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                else 
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat;
                if (audioBitsPerSample == 8)
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                else 
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSize = AudioTrack.getMinBufferSize(
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat);
                sAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                sAudioTrack.play();
                
                sOriginalRect = new Rect(0, 0, videoWidth, videoHeight);
                updateSourceRect();
                
                final String mediaInfo =
                        getString(R.string.play_connect_ts_format) + ":\n" +
                        ">\t" + getString(R.string.common_video) + " MIME: " + videoMIME + "\n" +
                        ">\t" + getString(R.string.common_video_resolution) + ": " + videoWidth + " x " + videoHeight + "\n" +
                        ">\t" + getString(R.string.common_audio) + " MIME: " + audioMIME + "\n" +
                        ">\t" + getString(R.string.common_audio_channel) + ": " + audioChannelCount + "\n" +
                        ">\t" + getString(R.string.common_audio_sample_rate) + ": " + 
                        audioSampleRate + 
                        " Hz";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                ActivityPlay.this, 
                                mediaInfo, 
                                Toast.LENGTH_LONG)
                        .show();
                        if (!CommonUtils.isTablet(ActivityPlay.this)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                });
                mIsDevicePlayDone = true;
            }

            @Override
            public SurfaceView onGetVideoRenderTarget() {
                return mSurfaceView;
            }

            @Override
            public boolean onCheckRecording() {
                return isRecording();
            }

            @Override
            public void onReceiveVideo(Bitmap bitmap) {
                try{
                    if(isScreenCapture()){
                        setScreenCaptureOff();
                        captureScreen(bitmap);
                    }
                }
                catch(Exception e){
                    // A failing snapshot shows a short toast on the UI thread and is logged;
                    // drawing the frame still goes ahead.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ActivityPlay.this, "snapshot err", Toast.LENGTH_SHORT).show();
                        }
                    });
                    
                    e.printStackTrace();
                }
                
                Canvas canvas = mSurfaceView.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(mSurfaceRect, mSurfaceBlackPaint);
                    canvas.drawBitmap(bitmap, null, sDestRect, mSurfaceImagePaint);
                    mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            
            @Override
            public void onReceiveAudio(byte[] buffer) {
                if (sAudioTrack != null) {
                    sAudioTrack.write(buffer, 0, buffer.length);
                }
            }

            @Override
            public void onReceiveEncodedVideo(
                    byte[] buffer, 
                    long pts, 
                    long dts, 
                    boolean isKeyframe) {
                if (isRecording()) {
                    sMP4Recorder.addVideoEncodedData(buffer, pts, dts, isKeyframe);
                }
            }

            @Override
            public void onReceiveEncodedAudio(
                    byte[] buffer, 
                    long pts, 
                    long dts) {
            	if (isRecording()) {
                    // strip the 7-byte ADTS header
                    byte[] adts = new byte[
                            buffer.length - 7];
                    System.arraycopy(
                            buffer, 
                            7, 
                            adts, 
                            0, 
                            buffer.length - 7);
                    sMP4Recorder.addAudioEncodedData(adts, pts, dts);
                }
            }

            // Same code mapping as HU369: -1 and -2 end with an alert that finishes the activity,
            // -3 only toasts after stopping capture.
            @Override
            public void onError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == -1) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_format_changed),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -2) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_check_input_source),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -3) {
                            mDevice.stopCapture();
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_check_input_source), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        };
    }

    /**
     * HU378D listener with the same structure as the HU369 one: encoded streams for recording,
     * decoded frames and PCM for display and sound, no snapshot handling.
     */
    private DeviceBasic.IEventListener genHU378DEventListener() {
        return new DeviceHU378D.IHU378DEventListener() {
            @Override
            public void onStarted(
                    String videoMIME, 
                    int videoWidth, 
                    int videoHeight, 
                    String audioMIME, 
                    int audioSampleRate, 
                    int audioChannelCount, 
                    int audioBitsPerSample) {
                hideProgressDialog();
                
                // Initialize Audio
                int channelConfig;
                if (audioChannelCount == 2) 
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                else 
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat;
                if (audioBitsPerSample == 8)
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                else 
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSize = AudioTrack.getMinBufferSize(
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat);
                sAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                sAudioTrack.play();
                
                sOriginalRect = new Rect(0, 0, videoWidth, videoHeight);
                updateSourceRect();
                
                final String mediaInfo =
                        getString(R.string.play_connect_ts_format) + ":\n" +
                        ">\t" + getString(R.string.common_video) + " MIME: " + videoMIME + "\n" +
                        ">\t" + getString(R.string.common_video_resolution) + ": " + videoWidth + " x " + videoHeight + "\n" +
                        ">\t" + getString(R.string.common_audio) + " MIME: " + audioMIME + "\n" +
                        ">\t" + getString(R.string.common_audio_channel) + ": " + audioChannelCount + "\n" +
                        ">\t" + getString(R.string.common_audio_sample_rate) + ": " + 
                        audioSampleRate + 
                        " Hz";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                ActivityPlay.this, 
                                mediaInfo, 
                                Toast.LENGTH_LONG)
                        .show();
                        if (!CommonUtils.isTablet(ActivityPlay.this)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                });
                mIsDevicePlayDone = true;
            }

            @Override
            public SurfaceView onGetVideoRenderTarget() {
                return mSurfaceView;
            }

            @Override
            public boolean onCheckRecording() {
                return isRecording();
            }

            // Draws into sDestRect, which updateDestRect only computes when hardware decoding is
            // off.
            @Override
            public void onReceiveVideo(Bitmap bitmap) {
                Canvas canvas = mSurfaceView.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(mSurfaceRect, mSurfaceBlackPaint);
                    canvas.drawBitmap(bitmap, null, sDestRect, mSurfaceImagePaint);
                    mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            
            @Override
            public void onReceiveAudio(byte[] buffer) {
                if (sAudioTrack != null) {
                    sAudioTrack.write(buffer, 0, buffer.length);
                }
            }

            @Override
            public void onReceiveEncodedVideo(
                    byte[] buffer, 
                    long pts, 
                    long dts, 
                    boolean isKeyframe) {
                if (isRecording()) {
                    sMP4Recorder.addVideoEncodedData(buffer, pts, dts, isKeyframe);
                }
            }

            @Override
            public void onReceiveEncodedAudio(
                    byte[] buffer, 
                    long pts, 
                    long dts) {
            	if (isRecording()) {
                    // strip the 7-byte ADTS header
                    byte[] adts = new byte[
                            buffer.length - 7];
                    System.arraycopy(
                            buffer, 
                            7, 
                            adts, 
                            0, 
                            buffer.length - 7);
                    sMP4Recorder.addAudioEncodedData(adts, pts, dts);
                }
            }

            // -1 and -2 stop capture and show an alert whose OK finishes; -3 stops capture and
            // only toasts.
            @Override
            public void onError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == -1) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_format_changed),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -2) {
                            mDevice.stopCapture();
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_check_input_source),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -3) {
                            mDevice.stopCapture();
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_check_input_source), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                });
            }
        };
    }

    /**
     * HS602 listener: HU369-style media handling plus a client-count callback. Unlike the others,
     * its errors also stop audio and any recording through stopPlay and stopRecording.
     */
    private DeviceBasic.IEventListener genHS602EventListener() {
        return new DeviceHS602.IHS602EventListener() {
            @Override
            public void onStarted(
                    String videoMIME, 
                    int videoWidth, 
                    int videoHeight, 
                    String audioMIME, 
                    int audioSampleRate, 
                    int audioChannelCount, 
                    int audioBitsPerSample) {
                hideProgressDialog();
                
                // Initialize Audio
                int channelConfig;
                if (audioChannelCount == 2) 
                    channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
                else 
                    channelConfig = AudioFormat.CHANNEL_OUT_MONO;
                int audioFormat;
                if (audioBitsPerSample == 8)
                    audioFormat = AudioFormat.ENCODING_PCM_8BIT;
                else 
                    audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                int bufferSize = AudioTrack.getMinBufferSize(
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat);
                sAudioTrack = new AudioTrack(
                        AudioManager.STREAM_MUSIC, 
                        audioSampleRate, 
                        channelConfig, 
                        audioFormat, 
                        bufferSize, 
                        AudioTrack.MODE_STREAM);
                sAudioTrack.play();
                
                sOriginalRect = new Rect(0, 0, videoWidth, videoHeight);
                updateSourceRect();
                
                final String mediaInfo =
                        getString(R.string.play_connect_ts_format) + ":\n" +
                        ">\t" + getString(R.string.common_video) + " MIME: " + videoMIME + "\n" +
                        ">\t" + getString(R.string.common_video_resolution) + ": " + videoWidth + " x " + videoHeight + "\n" +
                        ">\t" + getString(R.string.common_audio) + " MIME: " + audioMIME + "\n" +
                        ">\t" + getString(R.string.common_audio_channel) + ": " + audioChannelCount + "\n" +
                        ">\t" + getString(R.string.common_audio_sample_rate) + ": " + 
                        audioSampleRate + 
                        " Hz";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                ActivityPlay.this, 
                                mediaInfo, 
                                Toast.LENGTH_LONG)
                        .show();
                        if (!CommonUtils.isTablet(ActivityPlay.this)) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    }
                });
                mIsDevicePlayDone = true;
            }

            @Override
            public SurfaceView onGetVideoRenderTarget() {
                return mSurfaceView;
            }

            @Override
            public boolean onCheckRecording() {
                return isRecording();
            }

            @Override
            public void onReceiveVideo(Bitmap bitmap) {
                Canvas canvas = mSurfaceView.getHolder().lockCanvas();
                if (canvas != null) {
                    canvas.drawRect(mSurfaceRect, mSurfaceBlackPaint);
                    canvas.drawBitmap(bitmap, null, sDestRect, mSurfaceImagePaint);
                    mSurfaceView.getHolder().unlockCanvasAndPost(canvas);
                }
            }
            
            @Override
            public void onReceiveAudio(byte[] buffer) {
                if (sAudioTrack != null) {
                    sAudioTrack.write(buffer, 0, buffer.length);
                }
            }

            @Override
            public void onReceiveEncodedVideo(
                    byte[] buffer, 
                    long pts, 
                    long dts, 
                    boolean isKeyframe) {
                if (isRecording()) {
                    sMP4Recorder.addVideoEncodedData(buffer, pts, dts, isKeyframe);
                }
            }

            @Override
            public void onReceiveEncodedAudio(
                    byte[] buffer, 
                    long pts, 
                    long dts) {
                if (isRecording()) {
                    // strip the 7-byte ADTS header
                    byte[] adts = new byte[
                            buffer.length - 7];
                    System.arraycopy(
                            buffer, 
                            7, 
                            adts, 
                            0, 
                            buffer.length - 7);
                    sMP4Recorder.addAudioEncodedData(adts, pts, dts);
                }
            }
            
            // Shows the client panel on the first report and writes "order / totalNum", for
            // example "2 / 3".
            @Override
            public void onUpdateClientNumber(final int order, final int totalNum) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mClientInfoLayout.getVisibility() == View.GONE) {
                            mClientInfoLayout.setVisibility(View.VISIBLE);
                        }
                        mClientInfoTextView.setText(order + " / " + totalNum);
                    }
                });
            }

            // 0 only toasts not_first and keeps playing. -1, -2 and -4 hide the progress dialog,
            // which can still be up when the error comes before onStarted, stop playback and
            // recording, and show an alert whose OK finishes. -3 does the same stops but only
            // toasts, so the activity stays open with playback stopped.
            @Override
            public void onError(final int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) {
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_not_first), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else if (errorCode == -1) {
                            hideProgressDialog();
                            stopPlay();
                            stopRecording(false);
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_format_changed),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -2) {
                            hideProgressDialog();
                            stopPlay();
                            stopRecording(false);
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_check_input_source),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        } else if (errorCode == -3) {
                            hideProgressDialog();
                            stopPlay();
                            stopRecording(false);
                            Toast.makeText(
                                    ActivityPlay.this, 
                                    getString(R.string.play_connect_check_input_source), 
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else if (errorCode == -4) {
                            hideProgressDialog();
                            stopPlay();
                            stopRecording(false);
                            showAlertDialog(
                                    getString(R.string.common_warning), 
                                    getString(R.string.play_connect_ts_disconnect),
                                    false, 
                                    getString(R.string.common_ok), 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    }, 
                                    null, 
                                    null);
                        }
                    }
                });
            }
        };
    }

    /**
     * Derives sSrcRect from sOriginalRect and the chosen ratio, then refreshes sDestRect. The side
     * that is too short for the target is lengthened and rounded to the nearest multiple of 16 by
     * adding 8 before the integer /16*16; frames are later stretched to that shape, never cropped.
     * An exact match, such as 1920×1080 at 16:9, is left unrounded.
     */
    private void updateSourceRect() {
        int source_vid_width = sOriginalRect.width();
        int source_vid_height = sOriginalRect.height();
        switch(sAspectRatioValue) {
        // Example 16:9 on 720×480: 1.5 < 1.78, width = (int)(853.3) = 853, (853 + 8) / 16 = 53, ×
        // 16 = 848, giving 848×480.
        case IMAGE_ASPECT_RATIO_16_9: {
            float fBitmapRatio = (float)source_vid_width / source_vid_height;
            float fTargetRatio = (float)16 / 9;
            // 最後轉換成16的倍數
            if (fBitmapRatio > fTargetRatio) {
                source_vid_height = ((int) (source_vid_width * 9.0F / 16.0F) + 8) / 16 * 16;
            } else if (fBitmapRatio < fTargetRatio) {
                source_vid_width = ((int) (source_vid_height * 16.0F / 9.0F) + 8) / 16 * 16;
            }
            break;
        }
        // Example 3:2 on 720×576: 1.25 < 1.5, width = (864 + 8) / 16 × 16 = 864, giving 864×576.
        case IMAGE_ASPECT_RATIO_3_2: {
            float fBitmapRatio = (float)source_vid_width / source_vid_height;
            float fTargetRatio = (float)3 / 2;
            // 最後轉換成16的倍數
            if (fBitmapRatio > fTargetRatio) {
                source_vid_height = ((int) (source_vid_width * 2.0F / 3.0F) + 8) / 16 * 16;
            } else if (fBitmapRatio < fTargetRatio) {
                source_vid_width = ((int) (source_vid_height * 3.0F / 2.0F) + 8) / 16 * 16;
            }
            break;
        }
        // Example 4:3 on 720×480: 1.5 > 1.33, height = (540 + 8) / 16 × 16 = 544, giving 720×544.
        case IMAGE_ASPECT_RATIO_4_3: {
            float fBitmapRatio = (float)source_vid_width / source_vid_height;
            float fTargetRatio = (float)4 / 3;
            // 最後轉換成16的倍數
            if (fBitmapRatio > fTargetRatio) {
                source_vid_height = ((int) (source_vid_width * 3.0F / 4.0F) + 8) / 16 * 16;
            } else if (fBitmapRatio < fTargetRatio) {
                source_vid_width = ((int) (source_vid_height * 4.0F / 3.0F) + 8) / 16 * 16;
            }
            break;
        }
        case IMAGE_ASPECT_RATIO_ORIGINAL:
        default:
            break;
        }
        // Always non-null from here, also for the original size, which unlocks updateDestRect and
        // the raw-data recording size.
        sSrcRect = new Rect(0, 0, source_vid_width, source_vid_height);
        updateDestRect();
    }
    
    /**
     * Fits sSrcRect inside mSurfaceRect, keeping its shape and centring it. Software-drawn frames
     * get the result as sDestRect. With hardware decoding for HU369, HU378F, HU378D and HS602 the
     * SurfaceView's layout size is changed instead and sDestRect is left as it was. mSurfaceRect
     * is never updated, so every call fits against the first surface size.
     */
    private void updateDestRect() {
        if (sSrcRect == null) {
            return;
        }
        switch (mDevice.getDeviceType()) {
        case DEVICE_TYPE_HU319AE:
            // Source wider than the surface: full width, centred vertically. Example: 1024×576 on
            // 1280×800, 1.78 > 1.6, h = 576 × 1.25 = 720, y = (800 − 720) / 2 = 40, giving (0, 40,
            // 1280, 760).
            if ((float)sSrcRect.width() / (float)sSrcRect.height() > 
            (float)mSurfaceRect.width() / (float)mSurfaceRect.height()) {
                int h = (int) (sSrcRect.height() * ((float)mSurfaceRect.width() / sSrcRect.width()));
                int y = (mSurfaceRect.height() - h) / 2;
                sDestRect = new Rect(0, y, mSurfaceRect.width(), h + y);
            } else {
                // Source narrower: full height, centred horizontally. Example: 720×544 on
                // 1280×720, w = (int)(720 × 720 / 544) = 952, x = (1280 − 952) / 2 = 164, giving
                // (164, 0, 1116, 720).
                int w = (int) (sSrcRect.width() * ((float)mSurfaceRect.height() / sSrcRect.height()));
                int x = (mSurfaceRect.width() - w) / 2;
                sDestRect = new Rect(x, 0, w + x, mSurfaceRect.height());
            }
            break;
        case DEVICE_TYPE_HU319E613:
            if ((float)sSrcRect.width() / (float)sSrcRect.height() > 
            (float)mSurfaceRect.width() / (float)mSurfaceRect.height()) {
                int h = (int) (sSrcRect.height() * ((float)mSurfaceRect.width() / sSrcRect.width()));
                int y = (mSurfaceRect.height() - h) / 2;
                sDestRect = new Rect(0, y, mSurfaceRect.width(), h + y);
            } else {
                int w = (int) (sSrcRect.width() * ((float)mSurfaceRect.height() / sSrcRect.height()));
                int x = (mSurfaceRect.width() - w) / 2;
                sDestRect = new Rect(x, 0, w + x, mSurfaceRect.height());
            }
            break;
        case DEVICE_TYPE_HU369:
        case DEVICE_TYPE_HU378F:
        case DEVICE_TYPE_HU378D:
        case DEVICE_TYPE_HS602:
            // Software decoding on these types: the same centred fit into sDestRect as above.
            if (!DeviceBasic.sCommonSetting.mIsHardwareDecoding) {
                if ((float)sSrcRect.width() / (float)sSrcRect.height() > 
                (float)mSurfaceRect.width() / (float)mSurfaceRect.height()) {
                    int h = (int) (sSrcRect.height() * ((float)mSurfaceRect.width() / sSrcRect.width()));
                    int y = (mSurfaceRect.height() - h) / 2;
                    sDestRect = new Rect(0, y, mSurfaceRect.width(), h + y);
                } else {
                    int w = (int) (sSrcRect.width() * ((float)mSurfaceRect.height() / sSrcRect.height()));
                    int x = (mSurfaceRect.width() - w) / 2;
                    sDestRect = new Rect(x, 0, w + x, mSurfaceRect.height());
                }
            } else {
                // Hardware decoding: the view size is shrunk along one axis to the source shape.
                // Example: 1920×1080 in a 1280×800 view, 1.78 > 1.6, height = 1080 / (1920 / 1280)
                // = 720, so the view becomes 1280×720.
                int nViewWidth = mSurfaceRect.width();
                int nViewHeight = mSurfaceRect.height();
                int nSourceWidth = sSrcRect.width();
                int nSourceHeight = sSrcRect.height();
                final float fScaleValue = (float) nSourceWidth / (float) nSourceHeight;
                final float fScaleValueView = (float) nViewWidth / (float) nViewHeight;

                // 須要Scale 長或高，以較少者為基準長寬固定  (縮小)
                if (fScaleValue > fScaleValueView) {
                    nViewHeight = (int) ((float) nSourceHeight / ((float) nSourceWidth / (float) nViewWidth));
                } else {
                    nViewWidth = (int) ((float) nSourceWidth / ((float) nSourceHeight / (float) nViewHeight));
                }
                
                final int nViewWidthTemp = nViewWidth;
                final int nViewHeightTemp = nViewHeight;
                // Layout changes are posted to the UI thread because this method also runs from
                // onStarted on the device's callback thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup.LayoutParams params = mSurfaceView.getLayoutParams();
                        params.width = nViewWidthTemp;
                        params.height = nViewHeightTemp;
                        mSurfaceView.setLayoutParams(params);
                    }
                });
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Labels the current ratio; the original size uses a localized string. It touches the view
     * directly, so it must run on the UI thread, as both its callers do.
     */
    private void updateAspectRatioUI() {
        switch(sAspectRatioValue) {
        case IMAGE_ASPECT_RATIO_16_9:
            mAspectRatioTextView.setText("16:9");
            break;
        case IMAGE_ASPECT_RATIO_3_2:
            mAspectRatioTextView.setText("3:2");
            break;
        case IMAGE_ASPECT_RATIO_4_3:
            mAspectRatioTextView.setText("4:3");
            break;
        case IMAGE_ASPECT_RATIO_ORIGINAL:
        default:
            mAspectRatioTextView.setText(getString(R.string.common_video_size_original));
            break;
        }
    }
    
    /**
     * Switches the controls between recording and idle, based on the recorder state when the
     * posted runnable runs, not when it was posted. While recording the aspect control is disabled
     * and the counters reset to 00:00:00 and 0.0 FPS in white.
     */
    private void updateRecordingUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRecording()) {
                    mAspectRatioTextView.setVisibility(View.GONE);
                    mRecordInfoLayout.setVisibility(View.VISIBLE);
                    mStartRecordImageView.setImageResource(R.drawable.ic_stop_record);
                    if (CommonData.sEnableAspectRatioControl) {
                        mAspectRatioImageView.setEnabled(false);
                        mAspectRatioImageView.setImageResource(R.drawable.ic_image_aspect_ratio_disable);
                    }
                    mRecordingDurationTextView.setText("00:00:00");
                    mRecordingFPSTextView.setTextColor(Color.rgb(0xFF, 0xFF, 0xFF));
                    mRecordingFPSTextView.setText("0.0 FPS");
                } else {
                    mStartRecordImageView.setImageResource(R.drawable.ic_record);
                    if (CommonData.sEnableAspectRatioControl) {
                        mAspectRatioImageView.setEnabled(true);
                        mAspectRatioImageView.setImageResource(R.drawable.ic_image_aspect_ratio);
                    }
                    mAspectRatioTextView.setVisibility(View.VISIBLE);
                    mRecordInfoLayout.setVisibility(View.GONE);
                }
            }
        });
    }
    
    /**
     * Checks and opens a recording on a worker thread. It refuses HDCP-protected input, storage
     * shared over USB, or less than LIMIT_STORAGE free; otherwise it opens a timestamp-named MP4
     * and sets up tracks, raw frames for the HU319 types and encoded streams for the others.
     * Success starts a free-space watchdog and refreshes the UI; every failure ends in an error
     * alert.
     */
    private void startRecording() {
        showProgressDialog(
                getString(R.string.play_record_start_recording), 
                getString(R.string.common_please_wait));
        sThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
            @Override
            public void OnRun(AtomicBoolean killed) {
                boolean isHdcpProtected = mDevice.isHDCPProtected();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                hideProgressDialog();
                String szMessage = null;
                if (isHdcpProtected) {
                    szMessage = getString(R.string.play_record_hdcp_protected);
                } else {
                    String szState = Environment.getExternalStorageState();
                    // MEDIA_SHARED means external storage is exported over USB mass storage and
                    // cannot be written by the app.
                    if (Environment.MEDIA_SHARED.equals(szState)) {
                        szMessage = getString(R.string.play_record_mass_storage);
                    } else {
                        String sdCardPath = 
                                Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                                .getAbsolutePath() + "/" + CommonData.APP_NAME;
                        File file = new File(sdCardPath);
                        if (!file.exists()) file.mkdirs();
                        // Free bytes = available blocks × block size, widened to long before
                        // multiplying so it cannot overflow int. Example: 51,200 blocks × 4096 =
                        // 209,715,200, exactly LIMIT_STORAGE, which passes this check but trips
                        // the watchdog's <= at once.
                        StatFs stats = new StatFs(file.getPath());
                        stats.restat(file.getPath());
                        long external_storage_bytes = 
                                (long) stats.getAvailableBlocks() * stats.getBlockSize();
                        if(external_storage_bytes < LIMIT_STORAGE)
                            szMessage =getString(R.string.play_record_space_not_enough2);
                        else {
                            SimpleDateFormat formatter = 
                                    new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                            Date date = new Date();
                            String fileName = formatter.format(date);
                            boolean isError = true;
                            switch (mDevice.getDeviceType()) {
                            case DEVICE_TYPE_HU319AE:
                                // Raw path: the frame size comes from sSrcRect, so the file gets
                                // the aspect-adjusted size, and sSrcRect must be set, meaning
                                // onStarted has run. && stops at the first failing step and leaves
                                // isError true.
                                if (sMP4Recorder.open(
                                        sdCardPath, 
                                        fileName, 
                                        mDevice.isNeedVideoTimestampCorrection(), 
                                        Long.MAX_VALUE) &&
                                    sMP4Recorder.setupVideoWithRawData(
                                            sSrcRect.width(), 
                                            sSrcRect.height(), 
                                            mDevice.getRecordingBitrate(), 
                                            mDevice.getVideoFPS(), 
                                            1, 
                                            DeviceBasic.sCommonSetting.mIsForcedSwEncodingVideo) &&
                                    sMP4Recorder.setupAudioWithRawData(
                                            mDevice.getAudioSampleRate(), 
                                            mDevice.getAudioChannelCount(), 
                                            mDevice.getAudioFrameSize())) {
                                    isError = false;
                                }
                                break;
                            case DEVICE_TYPE_HU319E613:
                                if (sMP4Recorder.open(
                                        sdCardPath, 
                                        fileName, 
                                        mDevice.isNeedVideoTimestampCorrection(), 
                                        Long.MAX_VALUE) &&
                                    sMP4Recorder.setupVideoWithRawData(
                                            sSrcRect.width(), 
                                            sSrcRect.height(), 
                                            mDevice.getRecordingBitrate(), 
                                            mDevice.getVideoFPS(), 
                                            1, 
                                            DeviceBasic.sCommonSetting.mIsForcedSwEncodingVideo) &&
                                    sMP4Recorder.setupAudioWithRawData(
                                            mDevice.getAudioSampleRate(), 
                                            mDevice.getAudioChannelCount(), 
                                            mDevice.getAudioFrameSize())) {
                                    isError = false;
                                }
                                break;
                            default:
                                // Encoded path: the device's own video size and its extra-info
                                // buffers 0 and 1 go to the recorder, and the FPS is rounded up,
                                // for example 29.97 to 30.
                                if (sMP4Recorder.open(
                                        sdCardPath, 
                                        fileName, 
                                        mDevice.isNeedVideoTimestampCorrection(), 
                                        Long.MAX_VALUE) &&
                                    sMP4Recorder.setupVideoWithEncodedData(
                                            mDevice.getVideoWidth(), 
                                            mDevice.getVideoHeight(), 
                                            mDevice.getVideoExtraInfo(0), 
                                            mDevice.getVideoExtraInfo(1), 
                                            (int) Math.ceil(mDevice.getVideoFPS())) &&
                                    sMP4Recorder.setupAudioWithEncodedData(
                                            mDevice.getAudioSampleRate(), 
                                            mDevice.getAudioChannelCount(), 
                                            mDevice.getAudioFrameSize(),
                                            mDevice.isRecordingEnableAVSync())) {
                                    isError = false;
                                }
                                break;
                            }
                            if (!isError) {
                                // Watchdog: while recording it re-reads free space about every 1
                                // ms; at or below LIMIT_STORAGE it stops the recording and warns.
                                // The loop also exits once isRecording turns false after any other
                                // stop.
                                sThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
                                    @Override
                                    public void OnRun(AtomicBoolean killed) {
                                        File file = new File(sdCardPath);
                                        StatFs stats = new StatFs(file.getPath());
                                        while (isRecording()) {
                                            try {
                                                Thread.sleep(1);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                            stats.restat(file.getPath());
                                            long external_storage_bytes = 
                                                    (long) stats.getAvailableBlocks() * stats.getBlockSize();
                                            if(external_storage_bytes <= LIMIT_STORAGE){
                                                stopRecording(false);
                                                showAlertDialog(
                                                        getString(R.string.common_warning), 
                                                        getString(R.string.play_record_space_not_enough1), 
                                                        false, 
                                                        getString(R.string.common_ok), 
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }, 
                                                        null, 
                                                        null);
                                                break;
                                            }
                                        }
                                    }
                                });
                                // Success returns here and skips the error alert below.
                                updateRecordingUI();
                                return;
                            }
                            // Open or track setup failed: the mass-storage message is reused and
                            // stopRecording closes the recorder.
                            szMessage = getString(R.string.play_record_mass_storage);
                            stopRecording(false);
                        }
                    }
                }
                // Reached only with szMessage set by one of the failure branches above.
                showAlertDialog(
                        getString(R.string.common_error), 
                        szMessage, 
                        false, 
                        getString(R.string.common_ok), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }, 
                        null, 
                        null);
            }
        });
    }
    
    /**
     * Closes the recording on a worker thread and clears the device's capture data, then after 100
     * ms hides the optional dialog and refreshes the UI. A non-null file name from close is passed
     * to CommonUtils.addMediaToSystem.
     */
    private void stopRecording(final boolean showProgressDialog) {
        if (showProgressDialog) {
            showProgressDialog(
                    getString(R.string.common_please_wait), 
                    getString(R.string.play_record_stop_recording));
        }
        sThreadManager.CreateThread(new ThreadManager.IThreadCallback() {
            @Override
            public void OnRun(AtomicBoolean killed) {
                // close returns the finished file's name, or null, in which case nothing is
                // registered.
                String szFileName = sMP4Recorder.close();
                mDevice.clearCaptureData();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (showProgressDialog) {
                    hideProgressDialog();
                }
                updateRecordingUI();
                if (szFileName != null) {
                    CommonUtils.addMediaToSystem(ActivityPlay.this, new File(szFileName));
                }
            }
        });
    }
    
    /**
     * Callable from any thread. hideProgressDialog is queued first, so the old dialog is dismissed
     * and a fresh one is built with the new texts; startPlay uses this to switch from connecting
     * to parsing. Exceptions while showing are swallowed.
     */
    private void showProgressDialog(
            final String szTitle, 
            final String szMessage) {
        hideProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(ActivityPlay.this);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.setIndeterminate(false);
                        mProgressDialog.setCancelable(false);
                    }
                    mProgressDialog.setTitle(szTitle);
                    mProgressDialog.setMessage(szMessage);
                    mProgressDialog.setProgress(50);
                    mProgressDialog.setMax(100);
                    mProgressDialog.show();
                } catch (Exception e) {
                }
            }
        });
    }
    
    /**
     * The early null check avoids posting when nothing is shown. Dismissal and clearing happen on
     * the UI thread, so a showProgressDialog queued after this builds a new dialog.
     */
    private void hideProgressDialog() {
        if (mProgressDialog == null) return ;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }
    
    /**
     * Builds and shows an AlertDialog on the UI thread, so worker threads can call it; a null
     * button text leaves that button out. Every caller here passes isCancelable false and only a
     * positive button, so the user must press OK. Exceptions while showing are swallowed.
     */
    private void showAlertDialog(
            final String szTitle,
            final String szMessage,
            final boolean isCancelable,
            final String szPositiveButtonText,
            final DialogInterface.OnClickListener positiveClickListener,
            final String szNegativeButtonText,
            final DialogInterface.OnClickListener negativeClickListener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityPlay.this);
                    builder.setTitle(szTitle);
                    builder.setMessage(szMessage);
                    builder.setCancelable(isCancelable);
                    if (szPositiveButtonText != null) {
                        builder.setPositiveButton(szPositiveButtonText, positiveClickListener);
                    }
                    if (szNegativeButtonText != null) {
                        builder.setNegativeButton(szNegativeButtonText, negativeClickListener);
                    }
                    builder.show();
                } catch (Exception e) {
                } 
            }
        });
    }
    
    /**
     * Default back handling finishes the activity; with mStopDevice set by onResume, the following
     * onStop runs release.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
